/*
 * Carries three on/off switches read from JSON by the Jackson creator constructor and written back
 * under the same snake_case keys by the annotated getters. Each value is set once at construction,
 * and no method here changes it afterwards.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FeatureFlags implements Serializable {

    private final boolean switchToViaPassEnabled;
    private boolean showReferFriendsInToolbar;
    private boolean mShowEmptyRideCreditOptionsPlaceholder;

    /**
     * With Jackson's default settings, a key missing from the JSON leaves its primitive boolean
     * parameter false, so every switch defaults to off.
     */
    @JsonCreator
    public FeatureFlags(@JsonProperty("switch_to_via_pass_enabled") boolean switchToViaPassEnabled,
                        @JsonProperty("show_refer_friends_in_toolbar") boolean showReferFriendsInToolbar,
                        @JsonProperty("enable_empty_ride_credit_options_placeholder") boolean showEmptyRideCreditOptionsPlaceholder) {
        this.switchToViaPassEnabled = switchToViaPassEnabled;
        this.showReferFriendsInToolbar = showReferFriendsInToolbar;
        mShowEmptyRideCreditOptionsPlaceholder = showEmptyRideCreditOptionsPlaceholder;
    }

    @JsonProperty("switch_to_via_pass_enabled")
    public boolean isSwitchToViaPassEnabled() {
        return switchToViaPassEnabled;
    }

    @JsonProperty("show_refer_friends_in_toolbar")
    public boolean showReferFriendsInToolbar() {
        return showReferFriendsInToolbar;
    }

    @JsonProperty("enable_empty_ride_credit_options_placeholder")
    public boolean showEmptyRideCreditOptionsPlaceholder() {
        return mShowEmptyRideCreditOptionsPlaceholder;
    }

}
