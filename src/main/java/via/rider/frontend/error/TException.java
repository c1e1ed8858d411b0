/*
 * Adds no state of its own; every field lives in APIError. The constructors add detail step by
 * step: message only, then message and frontend error, then those plus the uuid, and finally the
 * four-argument form with an Announcement. Each subclass picks one of these shapes and passes its
 * arguments through unchanged.
 */
package via.rider.frontend.error;

import via.rider.frontend.dto.Announcement;

/**
 * Base of the errors the server names with an ApiErrorCode (NetworkErrorParser builds one subclass
 * per code). Its message is meant to be shown to the rider as it came. Each constructor forwards its
 * arguments to the APIError constructor of the same shape.
 */
public class TException extends APIError {

    public TException(String pMessage) {
        super(pMessage);
    }

    public TException(String pMessage, String pFrontendError) {
        super(pMessage, pFrontendError);
    }

    public TException(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }

    /**
     * Used by the few error types that carry the server's announcement.
     */
    public TException(String pMessage, Announcement announcement, String pFrontendError, String pUuid) {
        super(pMessage, announcement, pFrontendError, pUuid);
    }
}
