/*
 * Sends one email address with the shared session, city and client details. Jackson fills it
 * through the constructor and writes it out under the email key.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class EmailRequest extends ContextualRequest{
    /**
     * Stored as given; no format check is made here.
     */
    private String email;

    @JsonCreator
    public EmailRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                        @JsonProperty("email") String email,
                        @JsonProperty("city_id") Long city_id,
                        @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
        this.email = email;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }
}
