/*
 * Adds no state of its own; the message, frontend error and uuid pass unchanged to TException.
 */
package via.rider.frontend.error;

/**
 * The server's AirportServiceInactive error (ApiErrorCode.AirportServiceInactive).
 */
public class AirportServiceInactive extends TException {

    public AirportServiceInactive(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
