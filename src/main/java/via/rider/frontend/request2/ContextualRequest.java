/*
 * Base for the request types here: it stores who is asking and the city, and hands the client
 * details up to ClientRequest. Jackson reads and writes both values under whos_asking and city_id.
 * Each subclass constructor passes these three values through to it before setting its own fields.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class ContextualRequest extends ClientRequest {
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("whos_asking")
    private AccountSession mWhoAmI;
    private Long mCityId;

    @JsonCreator
    public ContextualRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                             @JsonProperty("city_id") Long city_id,
                             @JsonProperty("client_details") ClientContext client_details) {
        super(client_details);
        this.mWhoAmI = whos_asking;
        this.mCityId = city_id;
    }


    /**
     * The NON_NULL rule on the getter matches the field, so a request without a session writes no
     * whos_asking key.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("whos_asking")
    public AccountSession getWhosAsking() {
        return mWhoAmI;
    }

    @JsonProperty("city_id")
    public Long getCityId() {
        return mCityId;
    }
}
