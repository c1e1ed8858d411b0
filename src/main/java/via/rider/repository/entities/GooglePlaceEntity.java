/*
 * Caches one place from a place-details result as a flat row. The details constructor copies the
 * id and name, takes coordinates from the optional geometry and stamps updatedAt with the current
 * time. The no-argument constructor and setters serve the DAO read path, which restores the stored
 * updatedAt instead of taking the current time.
 */
package via.rider.repository.entities;

import android.support.annotation.NonNull;

import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.place.PlaceDetails;

/**
 * A place fetched from the places lookup, cached by its place id. updatedAt is the time it was
 * stored, in epoch milliseconds, which lets stale places be purged.
 */
public class GooglePlaceEntity {
    @NonNull
    private String placeId;
    private String name;
    private double latitude;
    private double longitude;
    private long updatedAt;

    /**
     * Used by the DAO read path, which then sets every field.
     */
    public GooglePlaceEntity() {
    }

    /**
     * Takes the id, name and location of the details; updatedAt is set to now.
     */
    public GooglePlaceEntity(@NonNull PlaceDetails placeDetails) {
        this.placeId = placeDetails.getPlaceId();
        this.name = placeDetails.getName();
        // Geometry and location may each be absent; when either is, latitude and longitude keep
        // their default of 0.
        GeoPoint location = placeDetails.getGeometry() != null ? placeDetails.getGeometry().getLocation() : null;
        if (location != null) {
            // A null coordinate inside a present location also becomes 0, so a missing value is
            // stored as 0 rather than failing on unboxing; a place with no location is saved at
            // 0,0.
            this.latitude = location.getLat() != null ? location.getLat() : 0;
            this.longitude = location.getLng() != null ? location.getLng() : 0;
        }
        // Stamping happens on every build from fresh details, so storing a re-fetched place
        // restarts its age.
        this.updatedAt = System.currentTimeMillis();
    }

    @NonNull
    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(@NonNull String placeId) {
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
