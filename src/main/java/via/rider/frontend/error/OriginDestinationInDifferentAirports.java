/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's OriginDestinationInDifferentAirports error (ApiErrorCode.OriginDestinationInDifferentAirports).
 */
public class OriginDestinationInDifferentAirports extends TException {

    public OriginDestinationInDifferentAirports(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
