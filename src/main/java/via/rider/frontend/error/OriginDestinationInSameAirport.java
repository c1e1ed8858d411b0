/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to
 * TException.
 */
package via.rider.frontend.error;

/**
 * The server's OriginDestinationInSameAirport error (ApiErrorCode.OriginDestinationInSameAirport).
 */
public class OriginDestinationInSameAirport extends TException {

    public OriginDestinationInSameAirport(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
