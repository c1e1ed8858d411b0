/*
 * Names a polygon by id and a StopType whitelist type, plus the shared session, city and client
 * context; the getters bind them to polygon_id and whitelist_type.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.StopType;

public class PolygonWhitelistBody extends ContextualRequest {
    /**
     * Because this is a primitive int it can never be null, and a missing polygon_id in JSON
     * becomes 0 under Jackson defaults.
     */
    private int mPolygonId;
    private StopType mManualSelectionWhitelistType;

    @JsonCreator
    public PolygonWhitelistBody(@JsonProperty("whos_asking") AccountSession whosAsking,
                 @JsonProperty("client_details") ClientContext clientDetails,
                 @JsonProperty("polygon_id") int polygonId,
                 @JsonProperty("whitelist_type") StopType manualSelectionWhitelistType,
                 @JsonProperty("city_id") Long cityId) {
    // city_id is the creator's last parameter but goes second to the super constructor.
    super(whosAsking, cityId, clientDetails);
    this.mPolygonId = polygonId;
    this.mManualSelectionWhitelistType = manualSelectionWhitelistType;
  }

    @JsonProperty("polygon_id")
    public int getPolygonId() {
        return mPolygonId;
    }

    @JsonProperty("whitelist_type")
    public StopType getManualSelectionWhitelistType() {
        return mManualSelectionWhitelistType;
    }

}
