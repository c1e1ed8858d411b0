/*
 * Holds ride proposal display settings from JSON: two detail icon names, a flag for formatted ETA
 * time and the name of a proposal animation. Every value passes through unchanged except the
 * animation name, which falls back to a bundled default.
 */
package via.rider.config;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class RideProposalConfig implements Serializable {
    private final String iconNamePickupDetails;
    private final String iconNameDropoffDetails;
    private final boolean showFormattedEtaTime;
    private final String proposalAnimationName;

    /**
     * The parameter order differs from the field order. Jackson matches by key, but direct callers
     * must pass the flag first.
     */
    @JsonCreator
    public RideProposalConfig(@JsonProperty("show_formatted_eta_time") boolean showFormattedEtaTime,
                              @JsonProperty("icon_name_pu_details") String iconNamePickupDetails,
                              @JsonProperty("icon_name_do_details") String iconNameDropoffDetails,
                              @JsonProperty("proposal_animation_name") String proposalAnimationName) {
        this.iconNamePickupDetails = iconNamePickupDetails;
        this.iconNameDropoffDetails = iconNameDropoffDetails;
        this.showFormattedEtaTime = showFormattedEtaTime;
        this.proposalAnimationName = proposalAnimationName;
    }


    @JsonProperty("icon_name_pu_details")
    public String getIconNamePickupDetails() {
        return iconNamePickupDetails;
    }

    @JsonProperty("icon_name_do_details")
    public String getIconNameDropoffDetails() {
        return iconNameDropoffDetails;
    }

    @JsonProperty("show_formatted_eta_time")
    public boolean showFormattedEtaTime() {
        return showFormattedEtaTime;
    }

    @JsonProperty("proposal_animation_name")
    public String getProposalAnimationName() {
        // A null or empty value becomes "lottie_proposal.json", so serializing writes that default
        // back instead of the empty value.
        return TextUtils.isEmpty(proposalAnimationName) ? "lottie_proposal.json" : proposalAnimationName;
    }
}
