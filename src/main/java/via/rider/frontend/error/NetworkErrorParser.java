/*
 * Turns a failed Retrofit response into an APIError or one of its subclasses. parseNetworkError
 * reads the error body once as text and maps it to ApiErrorBody with a lenient Jackson mapper. It
 * then switches on the "error" code to build the matching typed exception from message, code, uuid
 * and sometimes the announcement. A few codes are instead deserialized straight from the same text
 * into their own class. A missing response or body, or any exception while reading or parsing,
 * yields an empty APIError instead of propagating.
 */
package via.rider.frontend.error;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import retrofit2.Response;
import via.rider.frontend.dto.Announcement;

public final class NetworkErrorParser {

    /**
     * A new mapper is built on every call; extra properties in the error body are ignored rather
     * than failing the parse, and enums are read by name instead of toString().
     */
    private static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return mapper;
    }

    public static APIError parseNetworkError(Response<?> response) {
        try {
            // Skips to the empty APIError when either the response or its error body is null.
            if (response != null && response.errorBody() != null) {
                // string() consumes the body stream, so the text is kept in errBody and reused by
                // the class-specific parses below instead of being read twice.
                String errBody = response.errorBody().string();
                // A body that is not valid JSON for ApiErrorBody throws here and lands in the
                // catch, giving an empty APIError.
                ApiErrorBody apiErrorBody = parseError(errBody, ApiErrorBody.class);
                String message = apiErrorBody.getMessage();
                String errCode = apiErrorBody.getError();
                String uuid = apiErrorBody.getUuid();
                Announcement announcement = apiErrorBody.getAnnouncement();

                // Without a code there is no typed exception: {"message":"Try later"} gives
                // APIError("Try later"), and adding "uuid":"x" gives APIError("Try later", null,
                // "x") so the uuid survives; an empty message takes the branch below and is
                // dropped.
                if (errCode == null && !TextUtils.isEmpty(message)) {
                    return TextUtils.isEmpty(uuid) ? new APIError(message) : new APIError(message, null, uuid);
                } else if (errCode == null) {
                    return TextUtils.isEmpty(uuid) ? new APIError() : new APIError(null, null, uuid);
                }

                // Checked first because valueOf throws IllegalArgumentException for an unknown
                // name; an unrecognized code skips the switch.
                if (ApiErrorCode.getValues().contains(errCode)) {

                    // Most cases pass message, the code string as frontend error, and uuid; the
                    // announcement is forwarded only for EmailVerificationError, VoucherCodeError,
                    // CannotEditWavStatusError and SubscriptionRequiredError and dropped for every
                    // other code.
                    switch (ApiErrorCode.valueOf(errCode)) {
                        case AccountExistsError:
                            return new AccountExistsError(message, errCode, uuid);
                        case NameInvalidError:
                            return new NameInvalidError(message, errCode, uuid);
                        case AccountInactiveError:
                            return new AccountInactiveError(message, errCode, uuid);
                        case ContactDataInvalid:
                            return new ContactDataInvalid(message, errCode, uuid);
                        case CreditCardInvalid:
                            return new CreditCardInvalid(message, errCode, uuid);
                        case UnsupportedAppVersion:
                            return new UnsupportedAppVersion(message, errCode, uuid);
                        case AuthError:
                            return new AuthError(message, errCode, uuid);
                        case NoServiceNow:
                            return new NoServiceNow(message, errCode, uuid);
                        case OriginInvalid:
                            return new OriginInvalid(message, errCode, uuid);
                        case DestinationInvalid:
                            return new DestinationInvalid(message, errCode, uuid);
                        case WrongRideDirection:
                            return new WrongRideDirection(message, errCode, uuid);
                        case OriginNearDestination:
                            return new OriginNearDestination(message, errCode, uuid);
                        case RideRequestRefused:
                            // Rebuilt by Jackson from the raw body text, so the properties that
                            // class maps are read directly rather than only the four in
                            // ApiErrorBody; a mapping failure here also ends in the catch.
                            return parseError(errBody, RideRequestRefused.class);
                        case ServiceInactiveError:
                            return new ServiceInactiveError(message, errCode, uuid);
                        case NoSuchProposal:
                            return new NoSuchProposal(message, errCode, uuid);
                        case ProposalAcceptanceRefused:
                            return new ProposalAcceptanceRefused(message, errCode, uuid);
                        case StaleProposal:
                            return new StaleProposal(message, errCode, uuid);
                        case NoSuchRide:
                            return new NoSuchRide(message, errCode, uuid);
                        case RideStatusError:
                            return new RideStatusError(message, errCode, uuid);
                        case InvalidPromoCode:
                            return new InvalidPromoCode(message, errCode, uuid);
                        case IncorrectIdentificationDetailsError:
                            return new IncorrectIdentificationDetailsError(message, errCode, uuid);
                        case PaymentError:
                            return new PaymentError(message, errCode, uuid);
                        case CardDoesNotBelongToRiderError:
                            return new CardDoesNotBelongToRiderError(message, errCode, uuid);
                        case NumberOfCreditCardsExceededError:
                            return new NumberOfCreditCardsExceededError(message, errCode, uuid);
                        case OriginDestinationInSameAirport:
                            return new OriginDestinationInSameAirport(message, errCode, uuid);
                        case OriginDestinationInDifferentAirports:
                            return new OriginDestinationInDifferentAirports(message, errCode, uuid);
                        case AirportServiceInactive:
                            return new AirportServiceInactive(message, errCode, uuid);
                        case MustHaveSubscriptionToAutoRenewError:
                            return new MustHaveSubscriptionToAutoRenewError(message, errCode, uuid);
                        case LoginByBlockedUser:
                            // The enum constant and the class name differ here, as with
                            // CouldNotGetRiderCurrentRideRoute below; adding a code needs both an
                            // enum constant and a case in this switch.
                            return new LoginByBlockedUserError(message, errCode, uuid);
                        case PrescheduledRideError:
                            return new PrescheduledRideError(message, errCode, uuid);
                        case PrescheduledRideOverbookingError:
                            return new PrescheduledRideOverbookingError(message, errCode, uuid);
                        case PrescheduledRideTimeslotError:
                            return new PrescheduledRideTimeslotError(message, errCode, uuid);
                        case PrescheduledRideStatusError:
                            return new PrescheduledRideStatusError(message, errCode, uuid);
                        case CannotAcquireLockError:
                            return new CannotAcquireLockError(message, errCode, uuid);
                        case CannotDeleteCreditCardError:
                            return new CannotDeleteCreditCardError(message, errCode, uuid);
                        case CannotUpdateCreditCardError:
                            return new CannotUpdateCreditCardError(message, errCode, uuid);
                        case CantProposalSmallVanWithCommuterBenefitsError:
                            return new CantProposalSmallVanWithCommuterBenefitsError(message, errCode, uuid);
                        case NoAlternativeCreditCardError:
                            return new NoAlternativeCreditCardError(message, errCode, uuid);
                        case PreScheduleProposalFailed:
                            return new PreScheduleProposalFailed(message, errCode, uuid);
                        case InvalidPersonaEmail:
                            return new InvalidPersonaEmail(message, errCode, uuid);
                        case InvalidPersona:
                            return new InvalidPersona(message, errCode, uuid);
                        case TooManyPersonas:
                            return new TooManyPersonas(message, errCode, uuid);
                        case CannotRemoveLastCreditCardError:
                            return new CannotRemoveLastCreditCardError(message, errCode, uuid);
                        case CannotPerformActionWithVirtualPM:
                            return new CannotPerformActionWithVirtualPM(message, errCode, uuid);
                        case CouldNotUpdateDefaultToGooglePayError:
                            return new CouldNotUpdateDefaultToGooglePayError(message, errCode, uuid);
                        case CouldNotUpdateToCommuterBenefitsCard:
                            return new CouldNotUpdateToCommuterBenefitsCard(message, errCode, uuid);
                        case PhoneVerificationUserError:
                            // Both phone verification errors are deserialized from the raw body,
                            // like RideRequestRefused.
                            return parseError(errBody, PhoneVerificationUserError.class);
                        case PhoneVerificationGeneralError:
                            return parseError(errBody, PhoneVerificationGeneralError.class);
                        case CouldNotGetRiderCurrentRideRoute:
                            return new CouldNotGetRiderCurrentRideRouteError(message, errCode, uuid);
                        case SuspiciousEmail:
                            return new SuspiciousEmail(message, errCode, uuid);
                        case DoubleBookingError:
                            return new DoubleBookingError(message, errCode, uuid);
                        case EmailVerificationError:
                            return new EmailVerificationError(message, announcement, errCode, uuid);
                        case VoucherCodeError:
                            return new VoucherCodeError(message, announcement, errCode, uuid);

                        case CannotEditWavStatusError:
                            return new CannotEditWavStatusError(message, announcement, errCode, uuid);
                        case SubscriptionRequiredError:
                            return new SubscriptionRequiredError(message, announcement, errCode, uuid);
                        case TException:
                            return new TException(message, errCode, uuid);
                        // Every current constant has a case, so this is reached only by a constant
                        // added to ApiErrorCode without a matching case.
                        default:
                            return new APIError(message, errCode, uuid);
                    }
                }
                // An unrecognized code still yields an APIError whose getFrontendError() returns
                // the raw code string, so callers can inspect it.
                return new APIError(message, errCode, uuid);
            }
            // The response or its errorBody() result is null.
            return new APIError();
        } catch (Exception e) {
            // Read and parse failures are turned into an APIError with no message, code or cause
            // instead of being thrown to the caller.
            return new APIError();
        }
    }

    /**
     * Jackson's parse and mapping exceptions are IOException subtypes; parseNetworkError catches
     * them rather than letting them reach its callers.
     */
    private static <T> T parseError(String errorString, Class<T> type) throws IOException {
        return getObjectMapper().readValue(errorString, type);
    }

}
