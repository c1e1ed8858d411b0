/*
 * Base for the request bodies: it holds optional client details and, on serialization, adds a
 * rider_service_flag read from the app's current account. toString renders the whole object to
 * JSON with a fresh ObjectMapper.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import via.rider.ViaRiderApplication;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.response.AccountResponse;

/**
 * Parent class for the requests, carrying the client details
 *
 */
public abstract class ClientRequest implements Serializable {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("client_details")
    private ClientContext mClientDetails;

    @JsonCreator
    public ClientRequest(@JsonProperty("client_details") ClientContext clientDetails) {
        mClientDetails = clientDetails;
    }

    @Override
    public String toString() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // toString never throws; a Jackson error gives an empty string instead.
            return "";
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("client_details")
    public ClientContext getClientDetails() {
        return mClientDetails;
    }

    @JsonProperty("rider_service_flag")
    public int getServiceType() {
        // Read from global shared state each time the request is serialized, so the flag follows
        // whichever account is current then; with no account it is 0.
        AccountResponse accountSession = ViaRiderApplication.getInstance().getSharedState().getAccount();
        if(accountSession != null){
            return accountSession.getServerProvider();
        }

        return 0;
    }

}
