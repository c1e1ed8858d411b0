/*
 * Sends a list of key strings along with the caller's session, city id and client details, which
 * go up to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

/**
 * Contains a list of keys
 */
public class ApiKeysRequest extends ContextualRequest{

    private final List<String> keys;

    @JsonCreator
    public ApiKeysRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                          @JsonProperty("client_details") ClientContext clientContext,
                          @JsonProperty("city_id") Long cityId,
                          @JsonProperty("keys") List<String> keys) {
        super(accountSession, cityId, clientContext);
        // The list is stored as passed, not copied, so changes the caller makes to it afterwards
        // show in the serialized request.
        this.keys = keys;
    }

    @JsonProperty("keys")
    public List<String> getKeys() {
        return keys;
    }

}
