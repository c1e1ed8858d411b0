/*
 * Map pin with a label, a GeoPoint and detail text, set once by the constructor and written back
 * under the same keys "label", "latlng" and "details".
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.common.listeners.GeoPoint;

public class MapPin {
    private String mLabel;
    /**
     * Stored as given; a missing "latlng" key leaves it null, and nothing here checks for that.
     */
    private GeoPoint mLatlng;
    private String mDetails;

    @JsonCreator
    public MapPin(@JsonProperty("label") String label,
                  @JsonProperty("latlng") GeoPoint latlng,
                  @JsonProperty("details") String details) {
        mLabel = label;
        mLatlng = latlng;
        mDetails = details;
    }

    @JsonProperty("label")
    public String getLabel() {
        return mLabel;
    }

    @JsonProperty("latlng")
    public GeoPoint getLatlng() {
        return mLatlng;
    }

    @JsonProperty("details")
    public String getDetails() {
        return mDetails;
    }
}
