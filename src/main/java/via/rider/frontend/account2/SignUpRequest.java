/*
 * Sign-up payload that maps to and from JSON: name, contact, password, optional photo, activation
 * and promo codes, and initial payment method details. The three optional strings carry NON_NULL
 * on both field and getter, so a null one is left out of the JSON. Name, contact, password and
 * payment details are written under their keys even when null, unless the mapper is configured
 * otherwise.
 */
package via.rider.frontend.account2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.payment3.PaymentMethodRequest;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;

public class SignUpRequest implements Serializable {
    private final PersonName personName;
    private final ContactInfo contactDetails;
    private final String password;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("photo_blob")
    private final String photoBlob;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("activation_code")
    private final String activationCode;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("promo_code")
    private final String promoCode;

    /**
     * Key is the singular payment_method_details, unlike the plural key in RiderAccount, and the
     * value is a single PaymentMethodRequest rather than a list.
     */
    private final PaymentMethodRequest mPaymentMethodDetails;

    @JsonCreator
    public SignUpRequest(@JsonProperty("name") PersonName personName,
                         @JsonProperty("contact") ContactInfo contactDetails,
                         @JsonProperty("password") String password,
                         @JsonProperty("photo_blob") String photoBlob,
                         @JsonProperty("activation_code") String activationCode,
                         @JsonProperty("promo_code") String promoCode,
                         @JsonProperty("payment_method_details") PaymentMethodRequest mPaymentMethodDetails) {
        this.personName = personName;
        this.contactDetails = contactDetails;
        this.password = password;
        this.photoBlob = photoBlob;
        this.activationCode = activationCode;
        this.promoCode = promoCode;
        this.mPaymentMethodDetails = mPaymentMethodDetails;
    }

    @JsonProperty("name")
    public PersonName getPersonName() {
        return personName;
    }

    @JsonProperty("contact")
    public ContactInfo getContactDetails() {
        return contactDetails;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("photo_blob")
    public String getPhotoBlob() {
        return photoBlob;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("activation_code")
    public String getActivationCode() {
        return activationCode;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("promo_code")
    public String getPromoCode() {
        return promoCode;
    }

    /**
     * Getter name differs from the field; the annotation sets the key, so renaming this method
     * does not change the JSON.
     */
    @JsonProperty("payment_method_details")
    public PaymentMethodRequest getPaymentMethodForInit() {
        return mPaymentMethodDetails;
    }

}
