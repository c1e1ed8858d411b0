/*
 * Carries a phone number, a country code and a verification code as strings, with the session,
 * city id and client details handed to ContextualRequest; all are set once in the constructor.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class PhoneVerificationRequest extends ContextualRequest {

    private String mPhone;
    private String mCountryCode;
    private String mVerificationCode;

    @JsonCreator
    public PhoneVerificationRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                                    @JsonProperty("client_details") ClientContext clientDetails,
                                    @JsonProperty("phone") String phone,
                                    @JsonProperty("country_code") String countryCode,
                                    @JsonProperty("verification_code") String wayOfCommunication,
                                    @JsonProperty("city_id") Long cityId) {
        super(accountSession, cityId, clientDetails);
        mPhone = phone;
        mCountryCode = countryCode;
        // The value bound to verification_code arrives as wayOfCommunication and is stored in
        // mVerificationCode; all three names refer to the same value.
        mVerificationCode = wayOfCommunication;
    }

    @JsonProperty("phone")
    public String getPhone() {
        return mPhone;
    }

    @JsonProperty("country_code")
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Serialized under verification_code despite the getter name.
     */
    @JsonProperty("verification_code")
    public String getWayOfCommunication() {
        return mVerificationCode;
    }

}
