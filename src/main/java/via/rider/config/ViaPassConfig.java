/*
 * Three pass-related flags read from the via_pass key of the features object: whether switching to
 * ride credit is enabled, and whether the autorenew and profiles options are shown. Jackson passes
 * false for any missing key because the parameters are primitive booleans. The is-prefixed getter
 * would be detected on its own, but the two show-prefixed ones rely on their annotations to be
 * serialized.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ViaPassConfig implements Serializable {

    private final boolean switchToRideCreditEnabled;
    private final boolean showAutorenew;
    private final boolean showProfiles;

    @JsonCreator
    public ViaPassConfig(@JsonProperty("switch_to_ride_credit_enabled") boolean switchToRideCreditEnabled,
                         @JsonProperty("show_autorenew") boolean showAutorenew,
                         @JsonProperty("show_profiles") boolean showProfiles) {
        this.switchToRideCreditEnabled = switchToRideCreditEnabled;
        this.showAutorenew = showAutorenew;
        this.showProfiles = showProfiles;
    }

    @JsonProperty("switch_to_ride_credit_enabled")
    public boolean isSwitchToRideCreditEnabled() {
        return switchToRideCreditEnabled;
    }

    @JsonProperty("show_autorenew")
    public boolean showAutorenew() {
        return showAutorenew;
    }

    @JsonProperty("show_profiles")
    public boolean showProfiles(){
        return showProfiles;
    }
}
