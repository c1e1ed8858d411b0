/*
 * Checked exception for a failed API call. It carries the server's message and, when known, the
 * frontend error code, request uuid, announcement and network time. Each constructor fills a
 * different subset of these, and any field it leaves out stays null, or 0 for the time.
 * NetworkErrorParser builds these from error bodies and passes the wire error code as the frontend
 * error.
 */
package via.rider.frontend.error;

import via.rider.frontend.dto.Announcement;

/**
 * Exception returned when an API error occurred.
 *
 * Echoes back inner error detail if available.
 */
public class APIError extends Exception {

    private String mFrontendError;
    private String uuid;
    private Announcement announcement;

    /**
     * Stays 0 unless setNetworkTimeMs is called after construction.
     */
    private long mNetworkTimeMs;

    public APIError() { }

    public APIError(String pMessage) {
        super(pMessage);
    }

    public APIError(String pMessage, String pFrontendError) {
        super(pMessage);
        mFrontendError = pFrontendError;
    }

    public APIError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage);
        mFrontendError = pFrontendError;
        uuid = pUuid;
    }

    public APIError(String pMessage, Announcement announcement, String pFrontendError, String pUuid) {
        super(pMessage);
        this.announcement = announcement;
        mFrontendError = pFrontendError;
        uuid = pUuid;
    }

    public APIError(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

    public APIError(Throwable pCause) {
        super(pCause);
    }

    /**
     * Package-private, so only classes in via.rider.frontend.error can record the time;
     * getNetworkTimeMs returns 0 until this runs.
     */
    void setNetworkTimeMs(long pNetworkTimeMs) {
        mNetworkTimeMs = pNetworkTimeMs;
    }

    public long getNetworkTimeMs() {
        return mNetworkTimeMs;
    }

    public String getFrontendError() {
        return mFrontendError;
    }

    public String getUUID() {
        return uuid;
    }

    public Announcement getAnnouncement() {
        return announcement;
    }
}
