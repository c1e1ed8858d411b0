/*
 * Carries a batch of location fixes with the shared session, city and client context. The
 * constructor stores the list, an optional proposal id, the battery level and a background flag.
 * Each getter is bound to the same JSON key its creator parameter reads, so the body keeps the
 * same names both ways through Jackson.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.LocationFix;

public class LocationUpdateBody extends ContextualRequest {
    /**
     * Stored as passed and not copied, so later changes to the caller's list show up in this body.
     */
    private List<LocationFix> locationData;
    private Long proposalId;
    private final Integer batteryLevel;
    private boolean isBackground;

    @JsonCreator
    public LocationUpdateBody(@JsonProperty("whos_asking") AccountSession whosAsking,
                              @JsonProperty("city_id") Long cityId,
                              @JsonProperty("location_data") List<LocationFix> locationData,
                              @JsonProperty("client_details") ClientContext clientDetails,
                              @JsonProperty("proposal_id") Long proposalId, @JsonProperty("client_battery_level") Integer batteryLevel,
                              @JsonProperty("is_background") boolean isBackground) {
        super(whosAsking, cityId, clientDetails);
        this.locationData = locationData;
        this.proposalId = proposalId;
        this.batteryLevel = batteryLevel;
        this.isBackground = isBackground;
    }

    @JsonProperty("location_data")
    public List<LocationFix> getLocationData() {
        return locationData;
    }

    @JsonProperty("proposal_id")
    public Long getProposalId() {
        return proposalId;
    }

    /**
     * The explicit name matters: without it Jackson would expose this is-prefixed getter as
     * "background".
     */
    @JsonProperty("is_background")
    public boolean isBackground() {
        return isBackground;
    }

    @JsonProperty("client_battery_level")
    public Integer getBatteryLevel() {
        return batteryLevel;
    }


}
