/*
 * Groups the per-feature settings found under the features key of the root config. Jackson builds
 * each nested object from its own key; for example, set_pu_do becomes a MapIconConfig and
 * logger_config becomes a LoggerConfig. Absent keys leave the matching field null, so each getter
 * in a chain that reaches a leaf value can return null. The two lists hold ThirdPartySdk values
 * and ShareChannel entries, and both are returned without copying.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class FeaturesConfig implements Serializable{

    private final LocationConfig locationManager;
    private final ItemStyleConfig notificationCenter;
    private final MarketingOptInConfig signUp;
    private final FeatureFlags rideCredit;
    private final BillingConfig billing;
    /**
     * profile and changePassword share the FooterImageConfig type but come from separate keys, so
     * each is set independently.
     */
    private final FooterImageConfig profile;
    private final ViaPassConfig viaPass;
    private final MenuItemConfig referFriends;
    private final FooterConfig about;
    private final RideProposalConfig proposal;
    private final MenuConfig menu;
    private final MapIconConfig setPickupDropoff;
    /**
     * With Jackson's defaults, entries are matched to ThirdPartySdk constants by name, and an
     * unknown name fails the parse.
     */
    private final ArrayList<ThirdPartySdk> frameworks;
    private final ArrayList<ShareChannel> sharingOptions;
    private final ToolbarConfig toolbar;
    private final FooterImageConfig changePassword;
    /**
     * The field keeps an m prefix, its key is logger_config and its getter is getLogger. The JSON
     * binding comes only from the annotations, so renaming the field or the getter does not change
     * the key.
     */
    private final LoggerConfig mLogger;

    /**
     * Parameter order differs from field order here (proposal comes before about), which is
     * harmless because Jackson binds by key. Adding a feature means adding a field, a constructor
     * parameter and an annotated getter, all using the same key.
     */
    @JsonCreator
    public FeaturesConfig(@JsonProperty("location_manager") LocationConfig locationManager,
                          @JsonProperty("notification_center") ItemStyleConfig notificationCenter,
                          @JsonProperty("signup") MarketingOptInConfig signUp,
                          @JsonProperty("ride_credit") FeatureFlags rideCredit,
                          @JsonProperty("billing") BillingConfig billing,
                          @JsonProperty("profile") FooterImageConfig profile,
                          @JsonProperty("via_pass") ViaPassConfig viaPass,
                          @JsonProperty("refer_friends") MenuItemConfig referFriends,
                          @JsonProperty("proposal") RideProposalConfig proposal,
                          @JsonProperty("about") FooterConfig about,
                          @JsonProperty("menu") MenuConfig menu,
                          @JsonProperty("set_pu_do") MapIconConfig setPickupDropoff,
                          @JsonProperty("frameworks") ArrayList<ThirdPartySdk> frameworks,
                          @JsonProperty("sharing_options") ArrayList<ShareChannel> sharingOptions,
                          @JsonProperty("toolbar") ToolbarConfig toolbar,
                          @JsonProperty("change_password") FooterImageConfig changePassword,
                          @JsonProperty("logger_config") LoggerConfig mLogger) {
        this.locationManager = locationManager;
        this.notificationCenter = notificationCenter;
        this.signUp = signUp;
        this.rideCredit = rideCredit;
        this.billing = billing;
        this.profile = profile;
        this.viaPass = viaPass;
        this.referFriends = referFriends;
        this.about = about;
        this.proposal = proposal;
        this.menu = menu;
        this.setPickupDropoff = setPickupDropoff;
        this.frameworks = frameworks;
        this.sharingOptions = sharingOptions;
        this.toolbar = toolbar;
        this.changePassword = changePassword;
        this.mLogger = mLogger;
    }

    @JsonProperty("location_manager")
    public LocationConfig getLocationManager() {
        return locationManager;
    }

    @JsonProperty("notification_center")
    public ItemStyleConfig getNotificationCenter() {
        return notificationCenter;
    }

    @JsonProperty("signup")
    public MarketingOptInConfig getSignUp() {
        return signUp;
    }

    @JsonProperty("ride_credit")
    public FeatureFlags getRideCredit() {
        return rideCredit;
    }

    @JsonProperty("billing")
    public BillingConfig getBilling() {
        return billing;
    }

    @JsonProperty("profile")
    public FooterImageConfig getProfile() {
        return profile;
    }

    @JsonProperty("via_pass")
    public ViaPassConfig getViaPass() {
        return viaPass;
    }

    @JsonProperty("refer_friends")
    public MenuItemConfig getReferFriends() {
        return referFriends;
    }

    @JsonProperty("about")
    public FooterConfig getAbout() {
        return about;
    }

    @JsonProperty("proposal")
    public RideProposalConfig getProposal() {
        return proposal;
    }

    @JsonProperty("menu")
    public MenuConfig getMenu() {
        return menu;
    }

    @JsonProperty("set_pu_do")
    public MapIconConfig getSetPickupDropoff() {
        return setPickupDropoff;
    }

    /**
     * Returns the stored list itself, so a change made by one caller is visible to every other
     * holder of this config.
     */
    @JsonProperty("frameworks")
    public ArrayList<ThirdPartySdk> getFrameworks() {
        return frameworks;
    }

    @JsonProperty("sharing_options")
    public ArrayList<ShareChannel> getSharingOptions() {
        return sharingOptions;
    }

    @JsonProperty("toolbar")
    public ToolbarConfig getToolbar(){
        return toolbar;
    }

    @JsonProperty("change_password")
    public FooterImageConfig getChangePassword() {
        return changePassword;
    }

    @JsonProperty("logger_config")
    public LoggerConfig getLogger() {
        return mLogger;
    }
}
