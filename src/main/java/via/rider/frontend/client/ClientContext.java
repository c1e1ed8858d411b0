/*
 * Bundles the description of the calling app and device with its current state into one JSON
 * object under client_spec and client_state, each mapped by Jackson through the constructor and
 * getters.
 */
package via.rider.frontend.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientContext {
    private final ClientSpec clientSpec;
    private final ClientState clientState;

    @JsonCreator
    public ClientContext(
            @JsonProperty("client_spec") ClientSpec clientSpec,
            @JsonProperty("client_state") ClientState clientState) {
        this.clientSpec = clientSpec;
        this.clientState = clientState;
    }

    @JsonProperty("client_spec")
    public ClientSpec getClientSpec() { return clientSpec; }

    @JsonProperty("client_state")
    public ClientState getClientState() { return clientState; }
}
