/*
 * Sends a phone number, its country code and the way the rider wants to be reached, on top of the
 * session, city and client details. Jackson fills all three through the constructor and writes
 * them back under phone, country_code and way_of_communication.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.verification.ContactMethod;

public class PhoneContactRequest extends ContextualRequest {
    /**
     * The number and the country code are held as two separate strings, exactly as received; this
     * class neither joins nor checks them.
     */
    private String mPhone;
    private String mCountryCode;
    /**
     * The ContactMethod value chosen by the client, passed through unchanged.
     */
    private ContactMethod mWayOfCommunication;

    @JsonCreator
    public PhoneContactRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                               @JsonProperty("client_details") ClientContext client_details,
                               @JsonProperty("phone") String phone,
                               @JsonProperty("country_code") String countryCode,
                               @JsonProperty("way_of_communication") ContactMethod wayOfCommunication,
                               @JsonProperty("city_id") Long city_id) {
        super(whos_asking, city_id, client_details);
        this.mPhone = phone;
        this.mCountryCode = countryCode;
        this.mWayOfCommunication = wayOfCommunication;
    }

    @JsonProperty("phone")
    public String getPhone() {
        return mPhone;
    }

    @JsonProperty("country_code")
    public String getCountryCode() {
        return mCountryCode;
    }

    @JsonProperty("way_of_communication")
    public ContactMethod getWayOfCommunication() {
        return mWayOfCommunication;
    }
}
