/*
 * Error codes the client turns into typed exceptions. Each constant name must equal the server's
 * "error" string exactly, because NetworkErrorParser checks the string against getValues() before
 * calling valueOf. A code not listed here becomes a plain APIError, and renaming a constant
 * changes which wire string it matches.
 */
package via.rider.frontend.error;

import java.util.HashSet;

public enum ApiErrorCode {
    NumberOfCreditCardsExceededError,
    CardDoesNotBelongToRiderError,
    OriginDestinationInSameAirport,
    OriginDestinationInDifferentAirports,
    AirportServiceInactive,
    AccountExistsError,
    NameInvalidError,
    AccountInactiveError,
    ContactDataInvalid,
    CreditCardInvalid,
    UnsupportedAppVersion,
    AuthError,
    NoServiceNow,
    OriginInvalid,
    DestinationInvalid,
    WrongRideDirection,
    OriginNearDestination,
    RideRequestRefused,
    ServiceInactiveError,
    NoSuchProposal,
    ProposalAcceptanceRefused,
    StaleProposal,
    NoSuchRide,
    RideStatusError,
    InvalidPromoCode,
    IncorrectIdentificationDetailsError,
    PaymentError,
    /**
     * Maps to the base TException class itself rather than a subclass.
     */
    TException,
    MustHaveSubscriptionToAutoRenewError,
    LoginByBlockedUser,
    PrescheduledRideTimeslotError,
    PrescheduledRideOverbookingError,
    PrescheduledRideError,
    PrescheduledRideStatusError,
    PreScheduleProposalFailed,
    CannotAcquireLockError,
    CannotDeleteCreditCardError,
    CannotUpdateCreditCardError,
    CantProposalSmallVanWithCommuterBenefitsError,
    NoAlternativeCreditCardError,
    InvalidPersonaEmail,
    InvalidPersona,
    TooManyPersonas,
    CannotRemoveLastCreditCardError,
    CannotPerformActionWithVirtualPM,
    CouldNotUpdateDefaultToGooglePayError,
    CouldNotUpdateToCommuterBenefitsCard,
    PhoneVerificationUserError,
    PhoneVerificationGeneralError,
    CouldNotGetRiderCurrentRideRoute,
    SuspiciousEmail,

    DoubleBookingError,
    EmailVerificationError,
    VoucherCodeError,
    CannotEditWavStatusError,
    SubscriptionRequiredError;

    /**
     * Builds a new set of every constant name on each call, so callers can test a string without
     * valueOf throwing IllegalArgumentException; matching is case-sensitive, so "AuthError" is
     * contained and "authError" is not.
     */
    public static HashSet<String> getValues() {
        HashSet<String> set = new HashSet<String>();
        ApiErrorCode[] codes = values();
        for (ApiErrorCode code : codes) {
            set.add(code.name());
        }
        return set;
    }
}
