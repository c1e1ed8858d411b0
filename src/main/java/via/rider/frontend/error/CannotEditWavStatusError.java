/*
 * Adds no state; the message, the server's Announcement, the frontend error and the uuid are
 * passed unchanged to TException's four-argument constructor.
 */
package via.rider.frontend.error;

import via.rider.frontend.dto.Announcement;

/**
 * The server's CannotEditWavStatusError error (ApiErrorCode.CannotEditWavStatusError); it carries the server's announcement.
 */
public class CannotEditWavStatusError extends TException {

    public CannotEditWavStatusError(String pMessage, Announcement announcement, String pFrontendError, String pUuid) {
        super(pMessage, announcement, pFrontendError, pUuid);
    }
}
