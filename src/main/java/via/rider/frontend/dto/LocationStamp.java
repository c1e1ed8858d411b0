/*
 * Pairs a GeoPoint with the time this object was built.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.common.listeners.GeoPoint;

public class LocationStamp {
    private GeoPoint mLocation;
    private Long mTimeStamp;

    @JsonCreator
    public LocationStamp(@JsonProperty("latlng") GeoPoint location) {
        mLocation = location;
        // The time comes from System.currentTimeMillis, not from JSON, so a parsed stamp carries
        // the parse time and any incoming "timestamp" key is not read by the creator.
        mTimeStamp = System.currentTimeMillis();
    }

    @JsonProperty("latlng")
    public GeoPoint getLatLng() {
        return mLocation;
    }

    @JsonProperty("timestamp")
    public long getTimeStamp() {
        return mTimeStamp;
    }
}
