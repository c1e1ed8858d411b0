/*
 * Converts between an android.location.Address search result and a storable row. The second
 * constructor flattens an address into a name, place id, coordinates and category ordinal, and
 * toAddress rebuilds an Address from them. The read path uses the no-argument constructor and
 * fills the fields through the setters.
 */
package via.rider.repository.entities;

import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Locale;

import via.rider.model.PlaceCategory;

/**
 * One address of a saved search result list. addressType is the ordinal of the PlaceCategory the
 * list belongs to (pickup or dropoff). The name is the key, so a name stored twice keeps one row.
 */
public class AddressEntity {
    /**
     * The extras key under which a search result address carries its place id.
     */
    private static final String EXTRA_PLACE_ID = "via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_PLACE_ID";

    /**
     * Stays 0 when the source address had no coordinates, and toAddress treats 0,0 as absent.
     */
    private double latitude;
    private double longitude;
    @NonNull
    private String name;
    private String placeId;
    /**
     * Holds a PlaceCategory ordinal, so reordering PlaceCategory would move stored rows into the
     * other list.
     */
    private int addressType;

    /**
     * Used by the DAO read path, which then sets every field.
     */
    public AddressEntity() {
    }

    /**
     * Keeps the feature name (or, without one, the first address line), the place id from the
     * extras and the coordinates when the address has them.
     */
    public AddressEntity(@NonNull Address address, @NonNull PlaceCategory category) {
        String featureName = address.getFeatureName();
        this.name = featureName != null ? featureName
                : (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null ? address.getAddressLine(0) : "");
        // Without extras the place id stays null.
        if (address.getExtras() != null) {
            this.placeId = address.getExtras().getString(EXTRA_PLACE_ID);
        }
        // Both coordinates have to be present, otherwise both fields stay 0.
        if (address.hasLatitude() && address.hasLongitude()) {
            this.latitude = address.getLatitude();
            this.longitude = address.getLongitude();
        }
        this.addressType = category.ordinal();
    }

    /**
     * Rebuilds the search result: feature name, place id extra and, when stored, coordinates.
     */
    public Address toAddress() {
        Address address = new Address(Locale.getDefault());
        address.setFeatureName(name);
        Bundle extras = new Bundle();
        // The key is stored even when placeId is null, so the extras always contain it.
        extras.putString(EXTRA_PLACE_ID, placeId);
        address.setExtras(extras);
        // Coordinates of exactly 0,0 count as not stored, so the rebuilt address then has no
        // latitude or longitude.
        if (latitude != 0 || longitude != 0) {
            address.setLatitude(latitude);
            address.setLongitude(longitude);
        }
        return address;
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

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public int getAddressType() {
        return addressType;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }
}
