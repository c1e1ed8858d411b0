/*
 * Adds no state; the message, Announcement, frontend error and uuid pass unchanged to TException's
 * four-argument constructor.
 */
package via.rider.frontend.error;

import via.rider.frontend.dto.Announcement;

/**
 * The server's VoucherCodeError error (ApiErrorCode.VoucherCodeError); it carries the server's announcement.
 */
public class VoucherCodeError extends TException {

    public VoucherCodeError(String pMessage, Announcement announcement, String pFrontendError, String pUuid) {
        super(pMessage, announcement, pFrontendError, pUuid);
    }
}
