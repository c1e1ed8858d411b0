/*
 * Describes a rectangle by its northeast and southwest GeoPoint corners, which Jackson reads from
 * and writes to the northeast and southwest keys. The corners are stored as given, with no
 * ordering check.
 */
package via.rider.frontend.place;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.common.listeners.GeoPoint;

public class LatLngBounds2 implements Serializable {

    private GeoPoint mNorthEast;
    private GeoPoint mSouthWest;

    @JsonCreator
    public LatLngBounds2(  @JsonProperty("northeast") GeoPoint northEast,
                      @JsonProperty("southwest") GeoPoint southWest) {
        mNorthEast = northEast;
        mSouthWest = southWest;
    }

    @JsonProperty("northeast")
    public GeoPoint getNorthEast() {
        return mNorthEast;
    }

    @JsonProperty("southwest")
    public GeoPoint getSouthWest() {
        return mSouthWest;
    }
}
