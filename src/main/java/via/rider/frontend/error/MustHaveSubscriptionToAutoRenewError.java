/*
 * Adds no state of its own; the message, frontend error and uuid are passed unchanged to the
 * TException constructor.
 */
package via.rider.frontend.error;

/**
 * The server's MustHaveSubscriptionToAutoRenewError error (ApiErrorCode.MustHaveSubscriptionToAutoRenewError).
 */
public class MustHaveSubscriptionToAutoRenewError extends TException {

    public MustHaveSubscriptionToAutoRenewError(String pMessage, String pFrontendError, String pUuid) {
        super(pMessage, pFrontendError, pUuid);
    }
}
