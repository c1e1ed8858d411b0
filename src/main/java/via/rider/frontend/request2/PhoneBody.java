/*
 * Carries a phone number and its PhoneDetails next to the shared session, city and client context;
 * the getters expose them as phone and phone_details.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.profile.PhoneDetails;

public class PhoneBody extends ContextualRequest {
    private String mPhone;
    private PhoneDetails mPhoneDetails;

    /**
     * The creator takes client details before city id, unlike ContextualRequest, and reorders them
     * in the super call; callers must follow this order.
     */
    @JsonCreator
    public PhoneBody(@JsonProperty("whos_asking") AccountSession whosAsking,
                     @JsonProperty("client_details") ClientContext clientDetails,
                     @JsonProperty("city_id") Long cityId,
                     @JsonProperty("phone") String phone, @JsonProperty("phone_details") PhoneDetails phoneDetails) {
        super(whosAsking, cityId, clientDetails);
        this.mPhone = phone;
        this.mPhoneDetails = phoneDetails;
    }

    @JsonProperty("phone")
    public String getPhone() {
        return mPhone;
    }

    @JsonProperty("phone_details")
    public PhoneDetails getPhoneDetails() {
        return mPhoneDetails;
    }


}
