/*
 * Holds a user's contact data as read from and written to JSON by Jackson: email, phone, a nested
 * PhoneDetails, and two optional Boolean flags. The constructor takes every value by JSON key, and
 * the getters write them back under the same keys.
 */
package via.rider.frontend.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Contact info of the user: email, phone and phone details
 */

public class ContactInfo implements Serializable {

    /**
     * The email of the user
     */
    private final String email;

    /**
     * The phone of the user
     */
    private final String phone;

    /**
     * The phone details of the user
     */
    private final PhoneDetails mPhoneDetails;


    /**
     * Boxed so the flag can be absent; when it is null, subscribe_to_mailing_list is left out of
     * the JSON.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("subscribe_to_mailing_list")
    private Boolean mSubscribeEmail;

    /**
     * The same rule applies here: a null omits override_suspicious_email, while true or false is
     * sent as given.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("override_suspicious_email")
    private final Boolean mOverrideSuspiciousEmail;

    @JsonCreator
    public ContactInfo(@JsonProperty("email") String email,
                       @JsonProperty("phone") String phone,
                       @JsonProperty("phone_details") PhoneDetails phoneDetails,
                       @JsonProperty("subscribe_to_mailing_list") Boolean subscribeToEmails,
                       @JsonProperty("override_suspicious_email")
                               Boolean overrideSuspiciousEmail) {
        this.email = email;
        this.phone = phone;
        mPhoneDetails = phoneDetails;
        mSubscribeEmail = subscribeToEmails;
        mOverrideSuspiciousEmail = overrideSuspiciousEmail;
    }

    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("subscribe_to_mailing_list")
    public Boolean isSubscribeEmail() {
        return mSubscribeEmail;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("phone")
    public String getPhone() {
        return phone;
    }

    /**
     * Nested object written with PhoneDetails' own keys country_iso_code, e164Format and
     * country_code.
     */
    @JsonProperty("phone_details")
    public PhoneDetails getPhoneDetails() {
        return mPhoneDetails;
    }

    /**
     * Returns the boxed value unchanged, so callers must handle null; unlike Persona's flags,
     * there is no fallback to false.
     */
    @JsonProperty("override_suspicious_email")
    public Boolean overrideSuspiciousEmail() {
        return mOverrideSuspiciousEmail;
    }
}
