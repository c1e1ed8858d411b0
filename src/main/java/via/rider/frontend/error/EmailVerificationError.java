/*
 * Adds no state; the message, the server's Announcement, the frontend error and the uuid are
 * passed unchanged to TException's four-argument constructor.
 */
package via.rider.frontend.error;

import via.rider.frontend.dto.Announcement;

/**
 * The server's EmailVerificationError error (ApiErrorCode.EmailVerificationError); it carries the server's announcement.
 */
public class EmailVerificationError extends TException {

    public EmailVerificationError(String pMessage, Announcement announcement, String pFrontendError, String pUuid) {
        super(pMessage, announcement, pFrontendError, pUuid);
    }
}
