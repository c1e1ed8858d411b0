/*
 * Row for one map point of interest. Its coordinates are boxed so that a missing value can be told
 * apart from 0. getLatLng turns the pair into a map position. equals and hashCode cover all five
 * fields and tolerate nulls, so lists of entities can be compared element by element or put into
 * hash-based collections.
 */
package via.rider.repository.entities;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import via.rider.frontend.common.listeners.MarkerType;

/**
 * A point of interest shown on the map, keyed by its server id. Two entities are equal when all
 * their fields are equal, so a stored list can be compared with a freshly received one.
 */
public class PoiEntity {
    private Double latitude;
    private Double longitude;
    private String description;
    @NonNull
    private String poiId;
    private MarkerType mPoiType;

    /**
     * Used by the DAO read path, which then sets every field.
     */
    public PoiEntity() {
    }

    public PoiEntity(Double latitude, Double longitude, String description, @NonNull String poiId, MarkerType poiType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
        this.poiId = poiId;
        this.mPoiType = poiType;
    }

    /**
     * Builds a new LatLng on every call; null when a coordinate is missing.
     */
    public LatLng getLatLng() {
        // Both coordinates must be present. A half-filled entity yields null, so callers check for
        // null before placing a marker.
        return latitude != null && longitude != null ? new LatLng(latitude, longitude) : null;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @NonNull
    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(@NonNull String poiId) {
        this.poiId = poiId;
    }

    public MarkerType getPoiType() {
        return mPoiType;
    }

    public void setPoiType(MarkerType poiType) {
        this.mPoiType = poiType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PoiEntity)) return false;
        PoiEntity other = (PoiEntity) o;
        // Double.equals compares bit patterns, so 0.0 and -0.0 count as different and two NaN
        // values count as equal. The type is compared by reference.
        return equal(latitude, other.latitude) && equal(longitude, other.longitude)
                && equal(description, other.description) && equal(poiId, other.poiId)
                && mPoiType == other.mPoiType;
    }

    @Override
    public int hashCode() {
        // Folds the same five fields that equals uses, treating each null as 0, with the usual
        // multiply-by-31 step. Equal entities therefore always hash alike; the fields are mutable,
        // so an entity changed while inside a hash set is no longer found.
        int result = poiId != null ? poiId.hashCode() : 0;
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (mPoiType != null ? mPoiType.hashCode() : 0);
        return result;
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and a null and a non-null value are not.
        return a == null ? b == null : a.equals(b);
    }
}
