/*
 * A request body with only the shared base fields. Its Jackson creator maps whos_asking, city_id
 * and client_details from JSON and passes them unchanged to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class BaseOnlyBody extends ContextualRequest {
    @JsonCreator
    public BaseOnlyBody(@JsonProperty("whos_asking") AccountSession whosAsking, @JsonProperty("city_id") Long cityId,
                        @JsonProperty("client_details") ClientContext clientDetails) {
    super(whosAsking, cityId, clientDetails);
  }
}
