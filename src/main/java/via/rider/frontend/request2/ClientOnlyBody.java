/*
 * Has the same shape as the base-only body: the Jackson creator reads whos_asking, city_id and
 * client_details and forwards them to ContextualRequest, adding no fields of its own.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class ClientOnlyBody extends ContextualRequest {

    @JsonCreator
    public ClientOnlyBody(@JsonProperty("whos_asking") AccountSession whosAsking,
            @JsonProperty("city_id") Long cityId,
            @JsonProperty("client_details") ClientContext clientDetails) {
        super(whosAsking, cityId, clientDetails);
    }
}
