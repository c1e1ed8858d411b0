/*
 * Settings read from the about key of the features object. They cover link alignment, whether to
 * show an extra link and which link types to use, the social network entries, and two visibility
 * flags. Jackson fills the fields through the annotated constructor. Each getter repeats its key,
 * which is what lets the show-prefixed methods be serialized.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

import via.rider.share.RemoteConfigs.AboutConfig;

public class FooterConfig implements Serializable {
    /**
     * A raw int taken straight from JSON and passed on as given; nothing here validates it.
     */
    private final int bottomLinksGravity;
    private final boolean showAdditionalLink;
    /**
     * A list despite the singular name, so several link types can be configured at once. A missing
     * key leaves null, not an empty list.
     */
    private final ArrayList<AboutConfig.AboutLinkType> additionalLinkType;
    /**
     * As with the link types, a missing key gives null rather than an empty list.
     */
    private final ArrayList<SocialNetwork> socialNetworks;
    private final boolean showReferFriendsInToolbar;
    private final boolean showTopAppLogo;

    @JsonCreator
    public FooterConfig(@JsonProperty("bottom_links_gravity") int bottomLinksGravity,
                        @JsonProperty("show_additional_link") boolean showAdditionalLink,
                        @JsonProperty("additional_link_type") ArrayList<AboutConfig.AboutLinkType> additionalLinkType,
                        @JsonProperty("social_networks") ArrayList<SocialNetwork> socialNetworks,
                        @JsonProperty("show_refer_friends_in_toolbar") boolean showReferFriendsInToolbar,
                        @JsonProperty("show_top_app_logo") boolean showTopAppLogo) {
        this.bottomLinksGravity = bottomLinksGravity;
        this.showAdditionalLink = showAdditionalLink;
        this.additionalLinkType = additionalLinkType;
        this.socialNetworks = socialNetworks;
        this.showReferFriendsInToolbar = showReferFriendsInToolbar;
        this.showTopAppLogo = showTopAppLogo;
    }

    @JsonProperty("bottom_links_gravity")
    public int getBottomLinksGravity() {
        return bottomLinksGravity;
    }

    @JsonProperty("show_additional_link")
    public boolean showAdditionalLink(){
        return showAdditionalLink;
    }

    @JsonProperty("additional_link_type")
    public ArrayList<AboutConfig.AboutLinkType> getAdditionalLinkType() {
        return additionalLinkType;
    }

    @JsonProperty("social_networks")
    public ArrayList<SocialNetwork> getSocialNetworks() {
        return socialNetworks;
    }

    @JsonProperty("show_refer_friends_in_toolbar")
    public boolean showReferFriendsInToolbar() {
        return showReferFriendsInToolbar;
    }

    @JsonProperty("show_top_app_logo")
    public boolean showTopAppLogo(){
        return showTopAppLogo;
    }
}
