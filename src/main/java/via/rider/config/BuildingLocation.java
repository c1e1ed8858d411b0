/*
 * Holds a named map point read from JSON under the keys "Building Name", "Lat" and "Long", and
 * written back under the same keys by the annotated getters. Instances sort by name through
 * compareTo, and toSerializableFavorite builds a FavoritePlace from the coordinates and name.
 */
package via.rider.config;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.model.FavoritePlace;

public class BuildingLocation implements Serializable, Comparable<BuildingLocation> {
    private final String mName;
    private final double mLatitude;
    private final double mLongitude;

    @JsonCreator
    public BuildingLocation(@JsonProperty("Building Name") String name,
                            @JsonProperty("Lat") double latitude,
                            @JsonProperty("Long") double longitude) {
        mName = name;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @JsonProperty("Building Name")
    public String getName() {
        return mName;
    }

    @JsonProperty("Lat")
    public double getLatitude() {
        return mLatitude;
    }

    @JsonProperty("Long")
    public double getLongitude() {
        return mLongitude;
    }

    @JsonIgnore
    public FavoritePlace toSerializableFavorite() {
        // The name is passed as both the third and the fifth argument, with 0 between them.
        return new FavoritePlace(mLatitude, mLongitude, mName, 0, mName);
    }

    @Override
    public int compareTo(@NonNull BuildingLocation o) {
        // Plain String.compareTo is used, so ordering is case-sensitive, and a null name on either
        // side throws NullPointerException.
        return getName().compareTo(o.getName());
    }
}
