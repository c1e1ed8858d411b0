/*
 * Stores a coordinate as plain latitude and longitude doubles plus a bearing, and builds a new
 * LatLng on each toLatLng call. The one-argument constructor leaves bearing at 0. setBearing can
 * change the bearing later, while the coordinates stay fixed.
 */
package via.rider.model;

import com.google.android.gms.maps.model.LatLng;

public class WeightedLocation {

    private double latitude;
    private double longitude;
    private double bearing;

    public WeightedLocation(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    public WeightedLocation(LatLng latLng,double bearing) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.bearing = bearing;
    }


    public double getBearing() {
        return bearing;
    }

    public LatLng toLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }
}
