/*
 * Groups a point location with two rectangular areas, bounds and viewport, each a LatLngBounds2 of
 * northeast and southwest corners. Jackson builds it from the bounds, location and viewport keys,
 * and the getters write them back under the same names. Any absent key leaves its field null.
 */
package via.rider.frontend.place;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.common.listeners.GeoPoint;

public class Geometry implements Serializable {

    private LatLngBounds2 mBounds;
    private GeoPoint  mLocation;
    private LatLngBounds2 mViewport;

    @JsonCreator
    public Geometry(@JsonProperty("bounds") LatLngBounds2 bounds,
               @JsonProperty("location") GeoPoint location,
               @JsonProperty("viewport") LatLngBounds2 viewport) {
        mBounds = bounds;
        mLocation = location;
        mViewport = viewport;
    }

    @JsonProperty("bounds")
    public LatLngBounds2 getBounds() {
        return mBounds;
    }

    @JsonProperty("location")
    public  GeoPoint getLocation() {
        return mLocation;
    }

    @JsonProperty("viewport")
    public LatLngBounds2 getViewport() {
        return mViewport;
    }
}
