/*
 * Carries a list of marker types under the JSON key types, alongside the shared session, city and
 * client context.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.MarkerType;

public class PoiTypesBody extends ContextualRequest {
    private List<MarkerType> mPoiTypes;

    @JsonCreator
    public PoiTypesBody(
            @JsonProperty("whos_asking") AccountSession whosAsking,
            @JsonProperty("city_id") Long cityId,
            @JsonProperty("client_details") ClientContext clientDetails,
            @JsonProperty("types") List<MarkerType> poiTypes) {
        super(whosAsking, cityId, clientDetails);
        // The list is kept by reference, so a caller that changes it afterwards changes the list
        // this body holds.
        this.mPoiTypes = poiTypes;
    }


    @JsonProperty("types")
    public List<MarkerType> getPoiTypes() {
        return mPoiTypes;
    }

}
