/*
 * Carries only the session, city and client details that ContextualRequest holds, for calls that
 * need no other payload. Its constructor just hands them to the base class.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class PlainClientRequest extends ContextualRequest {
    @JsonCreator
    public PlainClientRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                              @JsonProperty("city_id") Long city_id,
                              @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
    }


}
