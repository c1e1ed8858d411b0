/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's CannotPerformActionWithVirtualPM error (ApiErrorCode.CannotPerformActionWithVirtualPM).
 */
public class CannotPerformActionWithVirtualPM extends TException {

    public CannotPerformActionWithVirtualPM(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
