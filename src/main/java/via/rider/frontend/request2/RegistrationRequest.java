/*
 * Carries contact details and a city id, and optionally a password and person name, with client
 * details passed to ClientRequest. The full constructor sets all four fields; the short one sets
 * only contact and city, leaving password and personName null.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.client.ClientContext;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;

public class RegistrationRequest extends ClientRequest {

    private ContactInfo contactDetails;
    private Long mCityId;
    private String password;
    private PersonName personName;

    @JsonCreator
    public RegistrationRequest(@JsonProperty("contact") ContactInfo contactDetails,
                               @JsonProperty("password") String password,
                               @JsonProperty("person_name") PersonName personName,
                               @JsonProperty("client_details") ClientContext clientDetails,
                               @JsonProperty("city_id") Long cityId) {
        super(clientDetails);
        this.contactDetails = contactDetails;
        this.password = password;
        this.personName = personName;
        mCityId = cityId;
    }

    /**
     * Second creator for the contact-and-city case; with a default ObjectMapper, the null password
     * and person_name still appear as JSON null.
     */
    @JsonCreator
    public RegistrationRequest(@JsonProperty("contact") ContactInfo contactDetails,
                               @JsonProperty("city_id") Long cityId,
                               @JsonProperty("client_details") ClientContext clientDetails) {
        super(clientDetails);
        this.contactDetails = contactDetails;
        mCityId = cityId;
    }

    @JsonProperty("contact")
    public ContactInfo getContactDetails() {
        return contactDetails;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("person_name")
    public PersonName getPersonName() {
        return personName;
    }

    /**
     * City id travels at the top level here, since this class extends ClientRequest directly
     * rather than ContextualRequest.
     */
    @JsonProperty("city_id")
    public Long getCityId() {
        return mCityId;
    }
}
