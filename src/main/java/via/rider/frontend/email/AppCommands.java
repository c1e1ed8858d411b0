/*
 * Immutable and Serializable; Jackson fills the flag through the annotated constructor. The flag
 * is a boxed Boolean, so callers must tell null (key absent) apart from false, for example by
 * comparing with Boolean.TRUE, because unboxing null throws NullPointerException.
 */
package via.rider.frontend.email;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Commands the server sends to the app under "app_commands" (account creation and heartbeat
 * replies). Only the upgrade prompt is bound; it is null when the key is missing.
 */
public class AppCommands implements Serializable {

    private final Boolean askToUpgradeClient;

    @JsonCreator
    public AppCommands(@JsonProperty("ask_to_upgrade_client") Boolean askToUpgradeClient) {
        this.askToUpgradeClient = askToUpgradeClient;
    }

    @JsonProperty("ask_to_upgrade_client")
    public Boolean getAskToUpgradeClient() {
        return askToUpgradeClient;
    }
}
