/*
 * Carries an email, a phone number and a city id with client details, all set once in the
 * constructor.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.client.ClientContext;

public class ContactRequest extends ClientRequest {

    private final String email;
    private final String phone;
    private Long cityId;

    @JsonCreator
    public ContactRequest(@JsonProperty("email") String email,
                          @JsonProperty("phone") String phone,
                          @JsonProperty("client_details") ClientContext clientDetails,
                          @JsonProperty("city_id") Long cityId) {
        // A null clientDetails is allowed; ClientRequest then omits client_details from the JSON.
        super(clientDetails);
        this.email = email;
        this.phone = phone;
        this.cityId = cityId;
    }

    /**
     * Any of email, phone or city id may be null; with a default ObjectMapper, as toString uses,
     * nulls are written as JSON null.
     */
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("phone")
    public String getPhone() {
        return phone;
    }

    @JsonProperty("city_id")
    public Long getCityId(){
        return cityId;
    }

}
