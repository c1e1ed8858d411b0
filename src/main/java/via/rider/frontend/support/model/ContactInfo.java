/*
 * Carries the contact targets a native action can use: a phone number, an e-mail address and a
 * URL, all plain strings with no format checks. Jackson builds it through the constructor, leaving
 * the field null for any key absent from the JSON, and the getters write the same keys back.
 */
package via.rider.frontend.support.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The data related to Contact information
 */
public class ContactInfo implements Serializable {
    private String mDriverPhoneNumber;
    private String mSupportEmail;
    private String mUrl;

    @JsonCreator
    public ContactInfo(@JsonProperty("driver_phone_number") String driverPhoneNumber,
                         @JsonProperty("support_email") String supportEmail,
                         @JsonProperty("url") String url) {
        mDriverPhoneNumber = driverPhoneNumber;
        mSupportEmail = supportEmail;
        mUrl = url;
    }

    @JsonProperty("driver_phone_number")
    public String getDriverPhoneNumber() {
        return mDriverPhoneNumber;
    }

    @JsonProperty("support_email")
    public String getSupportEmail() {
        return mSupportEmail;
    }

    @JsonProperty("url")
    public String getUrl() {
        return mUrl;
    }
}
