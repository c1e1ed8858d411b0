/*
 * A serializable place holding coordinates, an address line, and an optional feature name,
 * subtitle and title. FavoritePlace extends it and writes featureName directly, which is why that
 * field is protected.
 */
package via.rider.model;

import android.location.Address;

import java.io.Serializable;

import via.rider.util.GeocodingService;

public class PlaceLocation implements Serializable {
    private double latitude;
    private double longitude;
    private String addressLine;
    protected String featureName;
    private String subtitle;
    private String title;

    /**
     * Every field keeps its default: 0.0 coordinates and null strings.
     */
    public PlaceLocation(){}

    public PlaceLocation(double latitude, double longitude, String addressLine, String title) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addressLine = addressLine;
        this.title = title;
    }

    public PlaceLocation(double latitude, double longitude, String addressLine) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addressLine = addressLine;
    }

    public PlaceLocation(Address address) {
        // Coordinates are copied only when the Address has them; otherwise they stay 0.0.
        if (address.hasLatitude()) {
            this.latitude = address.getLatitude();
        }
        if (address.hasLongitude()) {
            this.longitude = address.getLongitude();
        }
        // The address line and subtitle come from GeocodingService. This constructor does not set
        // title, so getTitle returns null.
        this.addressLine = GeocodingService.formatAddress(address);
        featureName = address.getFeatureName();
        subtitle = GeocodingService.getThoroughfare(address);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }
}
