/*
 * One boolean map setting read from and written to "show_internal_poi_overlay_on_rider_map".
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PoiOverlayConfig implements Serializable {

    /**
     * The field and the getter use the same key, so Jackson treats them as one property.
     */
    @JsonProperty("show_internal_poi_overlay_on_rider_map")
    private boolean showInternalPoiOverlayOnRiderMap;

    @JsonCreator
    public PoiOverlayConfig(@JsonProperty("show_internal_poi_overlay_on_rider_map") boolean showInternalPoiOverlayOnRiderMap) {
        this.showInternalPoiOverlayOnRiderMap = showInternalPoiOverlayOnRiderMap;
    }

    @JsonProperty("show_internal_poi_overlay_on_rider_map")
    public boolean isShowInternalPoiOverlayOnRiderMap() {
        return showInternalPoiOverlayOnRiderMap;
    }
}
