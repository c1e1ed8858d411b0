/*
 * Serves app settings read from a bundled JSON asset, grouped by screen or feature into static
 * nested classes. Every getter goes through getConfig, which parses the asset on first use and
 * keeps the resulting AppConfig in a static field. If reading or parsing fails, the field stays
 * null and the next call tries again. Each getter has a hard-coded fallback for the null case:
 * some settings default to on, others to off. Icon getters turn a configured resource name into a
 * drawable id, falling back to a bundled drawable when no name is set.
 */
package via.rider.share;

import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.config.AppConfig;
import via.rider.config.Country;
import via.rider.config.TemplatesConfig;
import via.rider.config.ShareChannel;
import via.rider.config.SocialNetwork;
import via.rider.config.ThirdPartySdk;
import via.rider.constants.CityIds;
import via.rider.frontend.common.listeners.City;
import via.rider.frontend.place.Coordinate;
import via.rider.model.DrawerItem;
import via.rider.repository.CityRepository;
import via.rider.repository.RiderConfigurationRepository;
import via.rider.util.FileUtils;
import via.rider.util.ViaLogger;

public class RemoteConfigs {

    /**
     * Null until a parse succeeds. Once set it is never reassigned, so later edits to the asset
     * are not picked up while the process lives.
     */
    private static AppConfig config;
    private static final ViaLogger log = ViaLogger.forClass(RemoteConfigs.class);

    /**
     * Lazy access point for every nested getter. It returns null when the asset is missing, empty
     * or unparsable, and each such call reads the asset again.
     */
    public static AppConfig getConfig() {
        if (config == null) {
            loadConfig();
        }
        return config;
    }

    // Parses the bundled config.json asset, ignoring unknown properties.
    private static void loadConfig() {
        // A null or empty result skips parsing and leaves config unset.
        String json = FileUtils.readAsset(ViaRiderApplication.getInstance(), "config.json");
        if (!TextUtils.isEmpty(json)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                config = mapper.readValue(json, AppConfig.class);
                log.debug("CHECK_CONFIGS, flavors = " + config);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null when no config is loaded, so callers must handle a missing templates object.
     */
    public static TemplatesConfig getTemplates() {
        AppConfig config = getConfig();
        return config != null ? config.getTemplates() : null;
    }

    public static String getInstagramUsername() {
        AppConfig config = getConfig();
        return config != null ? config.getInstagramUsername() : null;
    }

    public static class NotificationCenterConfig {

        /**
         * Resolves the configured icon name against this app's drawable resources on each call. A
         * null config or an empty name falls back to the bundled inbox category drawable.
         */
        public static int getItemIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getNotificationCenter().getIconNameItemBg() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_inbox_category;
        }

        /**
         * Same name-to-drawable lookup as the item icon, with the empty-inbox drawable as
         * fallback.
         */
        public static int getBgIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getNotificationCenter().getIconNameBg() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_app_inbox_empty;
        }

        public static int getItemBgAlignRule() {
            AppConfig config = getConfig();
            // A configured value of 0 is treated as unset and becomes ALIGN_PARENT_BOTTOM, so 0
            // itself cannot be chosen from config. Any other value is returned as a RelativeLayout
            // rule without checks.
            int itemBgAlignRule = config != null ? config.getFeatures().getNotificationCenter().getItemBgAlignRule() : 0;
            return itemBgAlignRule == 0 ? RelativeLayout.ALIGN_PARENT_BOTTOM : itemBgAlignRule;
        }
    }

    public static class ProfileConfig {
        /**
         * Off unless a loaded config turns it on.
         */
        public static boolean showFooterImage() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getProfile().showFooterImage();
        }
    }

    public static class PickupDropoffIcons {

        /**
         * Same lookup as the notification icons, with the bundled pickup pin head as fallback.
         */
        public static int getPickupIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getSetPickupDropoff().getIconNameSetPickup() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_pu_pin_head;
        }

        /**
         * Falls back to the bundled dropoff pin head when no name is configured.
         */
        public static int getDropoffIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getSetPickupDropoff().getIconNameSetDropoff() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_do_pin_head;
        }

        public static int getOozIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getSetPickupDropoff().getIconNameOOZ() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_ooz_pin_head;
        }

        /**
         * Marked as a drawable id for lint. A configured name is looked up the same way as the
         * other pins, falling back to ic_ertic_marker.
         */
        @DrawableRes
        public static int getReassigningIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getSetPickupDropoff().getIconNameReassigning() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_ertic_marker;
        }

        /**
         * Both the street-name order flag and the dropoff popup flag default to off without
         * config.
         */
        public static boolean showStreetNameBeforeNumber() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSetPickupDropoff().shouldShowStreetNameBeforeNumber();
        }

        public static boolean showDropoffManualSelectionPopup() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSetPickupDropoff().shouldShowDropoffManualSelectionPopup();
        }
    }

    /**
     * Holds the proposal screen's animation asset and two detail icons, resolved like the pin
     * icons.
     */
    public static class ProposalConfig {

        public static String getAnimationName() {
            AppConfig config = getConfig();
            // With no config, the animation asset name falls back to lottie_proposal.json. With a
            // config, the proposal section's value is returned unchanged.
            return config != null ? config.getFeatures().getProposal().getProposalAnimationName() : "lottie_proposal.json";
        }

        public static int getPickupDetailsIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getProposal().getIconNamePickupDetails() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_pu_details;
        }

        /**
         * Falls back to the bundled dropoff details drawable when no name is configured.
         */
        public static int getDropoffDetailsIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getProposal().getIconNameDropoffDetails() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_do_details;
        }

    }

    public static class LoggingConfig {

        public static boolean isWriteLogsEnabled() {
            AppConfig config = getConfig();
            // System log writing stays on unless a loaded config has a logger section that
            // disables it. A missing config and a missing logger section both count as enabled.
            return config == null || config.getFeatures().getLogger() == null || config.getFeatures().getLogger().isWriteLogsToSystemEnabled();
        }

    }

    /**
     * Each channel is enabled only when a loaded config lists it among its sharing options. With
     * no config, every channel check and hasSharingOptions return false.
     */
    public static class SharingConfig {

        public static boolean isShareBlocked() {
            return false;
        }

        public static boolean isFacebookShareEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSharingOptions().contains(ShareChannel.FACEBOOK);
        }

        public static boolean isSmsShareEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSharingOptions().contains(ShareChannel.SMS);
        }

        public static boolean isEmailShareEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSharingOptions().contains(ShareChannel.EMAIL);
        }

        public static boolean isTwitterShareEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSharingOptions().contains(ShareChannel.TWITTER);
        }

        public static boolean isWhatsAppShareEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSharingOptions().contains(ShareChannel.WHATSAPP);
        }

        public static boolean isGeneralShareEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSharingOptions().contains(ShareChannel.GENERAL);
        }

        /**
         * True as soon as the configured sharing list holds at least one entry.
         */
        public static boolean hasSharingOptions() {
            AppConfig config = getConfig();
            return config != null && !config.getFeatures().getSharingOptions().isEmpty();
        }

    }

    public static class SignUpConfig {

        /**
         * Off without config.
         */
        public static boolean shouldShowMarketingOptIn() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getSignUp().shouldShowMarketingOptIn();
        }

        /**
         * The default-state flag is a nullable Boolean. No config or a null value both give true;
         * only an explicit false gives false.
         */
        public static boolean isMarketingOptInDefault() {
            AppConfig config = getConfig();
            return config == null ||
                    config.getFeatures().getSignUp().defaultStateMarketingOptIn() == null
                    || config.getFeatures().getSignUp().defaultStateMarketingOptIn();
        }
        /**
         * Same null-means-true rule as the default state above.
         */
        public static boolean isMarketingOptOut() {
            AppConfig config = getConfig();
            return config == null ||
                    config.getFeatures().getSignUp().isMarketingOptOut() == null
                    || config.getFeatures().getSignUp().isMarketingOptOut();
        }
    }

    public static class RideCreditConfig {

        public static boolean isSwitchToViaPassEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getRideCredit().isSwitchToViaPassEnabled();
        }

        /**
         * Needs three things to be true: a loaded config, the share drawer item not hidden, and
         * the ride credit section's toolbar flag. For example, with the toolbar flag on but
         * DRAWER_SHARE hidden, the result is false.
         */
        public static boolean shouldShowReferFriendsInToolbar() {
            AppConfig config = getConfig();
            return config != null && MenuConfig.shouldShowShareItem() && config.getFeatures().getRideCredit().showReferFriendsInToolbar();
        }

        /**
         * Off without config; otherwise follows the ride credit section's placeholder flag.
         */
        public static boolean shouldShowEmptyRideCreditPlaceholder() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getRideCredit().showEmptyRideCreditOptionsPlaceholder();
        }

    }

    public static class ToolbarConfig {

        /**
         * Both logo flags are off unless a loaded config enables them.
         */
        public static boolean showLogoNearHamburger() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getToolbar().showLogoNearHamburger();
        }

        public static boolean showLogoShadow() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getToolbar().showLogoShadow();
        }

    }

    public static class MenuConfig {

        /**
         * Drawer items default to shown. With no config these return true; otherwise they return
         * false only when the item is in the hide list.
         */
        public static boolean shouldShowShareItem() {
            AppConfig config = getConfig();
            return config == null || !config.getMenuItemsToHide().contains(DrawerItem.DRAWER_SHARE);
        }

        public static boolean shouldShowBillingItem() {
            AppConfig config = getConfig();
            return config == null || !config.getMenuItemsToHide().contains(DrawerItem.DRAWER_BILLING);
        }

        public static boolean shouldShowRideCreditItem() {
            AppConfig config = getConfig();
            return config == null || !config.getMenuItemsToHide().contains(DrawerItem.DRAWER_RIDECREDIT);
        }

        public static boolean showMenuBottomImage() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getMenu().showMenuBottomImage();
        }

        public static boolean showMenuBgImage() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getMenu().showMenuBgImage();
        }

        /**
         * Unlike the named item checks above, this one returns false when no config is loaded.
         */
        public static boolean isItemVisible(DrawerItem drawerItem) {
            AppConfig config = getConfig();
            return config != null && !config.getMenuItemsToHide().contains(drawerItem);
        }

        /**
         * Falls back to the bundled menu_bg drawable when no name is configured.
         */
        public static int getBgIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getMenu().getIconNameMenuBg() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.menu_bg;
        }

        public static boolean showMenuContactIcon() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getMenu().showMenuContactIcon();
        }
    }

    public static class LocationConfig {

        /**
         * Without config, returns a fixed coordinate built here. With config, returns the location
         * manager's default location as parsed.
         */
        public static Coordinate getDefaultLocation() {
            AppConfig config = getConfig();
            if (config != null) {
                return config.getFeatures().getLocationManager().getDefaultLocation();
            }
            return new Coordinate(40.762991, -73.965038);
        }

        public static Country getDefaultCountry() {
            AppConfig config = getConfig();
            // Fallback country used only when no config is loaded; the configured country replaces
            // it entirely rather than being merged with it.
            Country country = new Country("United States", "US", "+1", "us_flag");
            if (config != null) {
                country = config.getFeatures().getLocationManager().getCountry();
            }
            // The flag id is looked up by the country's icon name among mipmap resources and
            // written onto the returned object on every call. An unmatched name gives 0.
            country.setFlagResId(ViaRiderApplication.getInstance().getResources()
                    .getIdentifier(country.getIconName(), "mipmap", ViaRiderApplication.getInstance().getPackageName()));
            return country;
        }

        /**
         * Without config the border width is 6; otherwise the location manager's value is
         * returned.
         */
        public static float getPolygonBorderWidth() {
            AppConfig config = getConfig();
            if (config != null) {
                return config.getFeatures().getLocationManager().getPolygonBorderWidth();
            }
            return 6;
        }

    }

    public static class ViaPassConfig {

        /**
         * Switching to ride credit defaults to off without config, while autorenew and profiles
         * below default to shown.
         */
        public static boolean isSwitchToRideCreditEnabled() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getViaPass().isSwitchToRideCreditEnabled();
        }

        public static boolean shouldShowAutorenew() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getViaPass().showAutorenew();
        }

        public static boolean shouldShowProfiles() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getViaPass().showProfiles();
        }
    }

    public static class ReferFriendsConfig {

        /**
         * Link-style text and the promo code both default to on without config.
         */
        public static boolean isTextStyleLink() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getReferFriends().isTextStyleLink();
        }

        public static boolean isAlwaysDisabled() {
            AppConfig config = getConfig();
            return false;
        }

        public static boolean shouldShowPromoCode() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getReferFriends().showPromoCode();
        }

        /**
         * Menu and toolbar gift icons use the same drawable lookup, each with its own bundled
         * fallback.
         */
        public static int getMenuIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getReferFriends().getMenuIconName() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_menu_invite_friends_gift;
        }

        public static int getToolbarIconId() {
            AppConfig config = getConfig();
            String iconName = config != null ? config.getFeatures().getReferFriends().getToolbarIconName() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            return !TextUtils.isEmpty(iconName)
                    ? resources.getIdentifier(iconName, "drawable", ViaRiderApplication.getInstance().getPackageName())
                    : R.drawable.ic_refer_toolbar_gift;
        }

        public static int getBackgroundLayoutId() {
            AppConfig config = getConfig();
            String backgroundLayoutName = config != null ? config.getFeatures().getReferFriends().getBackgroundLayoutName() : null;

            Resources resources = ViaRiderApplication.getInstance().getResources();
            // Resolves a layout resource, not a drawable. An unmatched name gives 0, and the default
            // is used then too.
            int layoutId = !TextUtils.isEmpty(backgroundLayoutName)
                    ? resources.getIdentifier(backgroundLayoutName, "layout", ViaRiderApplication.getInstance().getPackageName())
                    : 0;
            return layoutId != 0 ? layoutId : R.layout.spread_the_love_bg_gifts;
        }
    }

    public static class AboutConfig {

        /**
         * Without config the links are centered horizontally. With config, the stored gravity
         * value is returned as it is.
         */
        public static int getBottomLinksGravity() {
            AppConfig config = getConfig();
            return config != null ? config.getFeatures().getAbout().getBottomLinksGravity() : Gravity.CENTER_HORIZONTAL;
        }

        public static boolean showTopAppLogo() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getAbout().showTopAppLogo();
        }

        /**
         * Both the top logo and the additional link are off unless a loaded config enables them.
         */
        public static boolean showAdditionalLink() {
            AppConfig config = getConfig();
            return config != null && config.getFeatures().getAbout().showAdditionalLink();
        }

        // Returns the first configured link type that is available for the current city.
        public static AboutLinkType getAdditionalLink() {
            AppConfig config = getConfig();
            if (config != null) {
                List<AboutLinkType> linkTypes = config.getFeatures().getAbout().getAdditionalLinkType();
                if (linkTypes != null && !linkTypes.isEmpty()) {
                    // Every configured type is checked, so each isAvailable call reads the current
                    // city again, and the order of the configured list sets priority. For example,
                    // the list [CHICAGO_TNP, FAQ] in a city whose id is not CHICAGO_CITY_ID yields
                    // FAQ if a FAQ link is set, and null otherwise. A missing config or an empty
                    // list also gives null.
                    List<AboutLinkType> availableTypes = new ArrayList<>();
                    for (AboutLinkType linkType : linkTypes) {
                        if (linkType.isAvailable()) {
                            availableTypes.add(linkType);
                        }
                    }
                    return !availableTypes.isEmpty() ? availableTypes.get(0) : null;
                }
            }
            return null;
        }

        /**
         * Social network links default to shown without config; otherwise a network is shown only
         * if it is listed.
         */
        public static boolean isInstagramEnabled() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getAbout().getSocialNetworks().contains(SocialNetwork.INSTAGRAM);
        }

        public static boolean isFacebookEnabled() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getAbout().getSocialNetworks().contains(SocialNetwork.FACEBOOK);
        }

        public static boolean isTwitterEnabled() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getAbout().getSocialNetworks().contains(SocialNetwork.TWITTER);
        }

        /**
         * Same three-part condition as the ride credit toolbar check, but reading the about
         * section's flag.
         */
        public static boolean shouldShowReferFriendsInToolbar() {
            AppConfig config = getConfig();
            return config != null && MenuConfig.shouldShowShareItem() && config.getFeatures().getAbout().showReferFriendsInToolbar();
        }

        /**
         * Additional about-screen link types, each with a title string resource; FAQ and
         * WASHINGTON_FAQ share the same title.
         */
        public enum AboutLinkType {
            CHICAGO_TNP(R.string.chicago_tnp_title),
            FAQ(R.string.faqs_title),

            WASHINGTON_FAQ(R.string.faqs_title);

            private int titleResId;

            AboutLinkType(int titleResId) {
                this.titleResId = titleResId;
            }

            /**
             * The two city-specific types return fixed addresses, with a bundled asset page for
             * CHICAGO_TNP. FAQ falls to the default branch, which reads the FAQ link from the
             * stored rider configuration on each call.
             */
            public String getUrl() {
                switch (this) {
                    case CHICAGO_TNP:
                        return "file:///android_asset/web/chicago.html";

                    case WASHINGTON_FAQ:
                        return "http://support-dc.example/";
                    default:
                        return new RiderConfigurationRepository(ViaRiderApplication.getInstance()).getFaqLink();
                }
            }

            public int getTitleResId() {
                return titleResId;
            }

            /**
             * A city-specific type is available only when the stored city's id equals its
             * constant. FAQ is available whenever its looked-up link is non-empty.
             */
            public boolean isAvailable() {
                City city = new CityRepository(ViaRiderApplication.getInstance()).getCity();
                switch (this) {
                    case CHICAGO_TNP:
                        return Objects.equals(city.getCityId(), CityIds.CHICAGO_CITY_ID);
                    case WASHINGTON_FAQ:
                        return Objects.equals(city.getCityId(), CityIds.WASHINGTON_CITY_ID);
                    default:
                        return !TextUtils.isEmpty(getUrl());
                }
            }
        }

    }

    public static class FrameworkConfig {

        /**
         * Third-party SDKs default to enabled without config. With a config, each is enabled only
         * when it is listed among the frameworks.
         */
        public static boolean isLeanplumEnabled() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getFrameworks().contains(ThirdPartySdk.LEANPLUM);
        }

        public static boolean isAppsFlyerEnabled() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getFrameworks().contains(ThirdPartySdk.APPSFLYER);
        }

    }

    public static class BillingConfig {

        /**
         * Adding a payment method is allowed unless a loaded config's billing section says
         * otherwise.
         */
        public static boolean canAddPaymentMethod() {
            AppConfig config = getConfig();
            return config == null || config.getFeatures().getBilling().canAddPaymentMethod();
        }

    }

}
