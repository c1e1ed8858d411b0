/*
 * Bundles one location reading: a timestamp, a GeoPoint, accuracy, elevation, two azimuths and
 * speed. Jackson reads the reading through the annotated constructor and writes it back through
 * getters that carry the same keys. Each numeric field is a boxed Double, so a key absent from the
 * JSON stays null instead of becoming 0.0.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LocationFix implements Serializable {
    /**
     * The timestamp is a Double rather than a long, so fractional values from the JSON keep their
     * fraction.
     */
    private Double timeStamp;
    private GeoPoint latlng;
    private Double latLngAccuracy;
    private Double elevation;
    private Double elevationAccuracy;
    /**
     * Heading and compass azimuth are stored as two independent values, and nothing here derives
     * one from the other.
     */
    private Double headingAzimuth;
    private Double compassAzimuth;
    private Double speed;

    @JsonCreator
    public LocationFix (
            @JsonProperty("timestamp") Double timeStamp,
            @JsonProperty("latlng") GeoPoint latlng,
            @JsonProperty("latlng_accuracy") Double latLngAccuracy,
            @JsonProperty("elevation") Double elevation,
            @JsonProperty("elevation_accuracy") Double elevationAccuracy,
            @JsonProperty("heading_azimuth") Double headingAzimuth,
            @JsonProperty("compass_azimuth") Double compassAzimuth,
            @JsonProperty("speed") Double speed
    ){
        this.timeStamp = timeStamp;
        // The "latlng" object is parsed by GeoPoint's own creator and may be null when the key is
        // absent.
        this.latlng = latlng;
        this.latLngAccuracy = latLngAccuracy;
        this.elevation = elevation;
        this.elevationAccuracy = elevationAccuracy;
        this.headingAzimuth = headingAzimuth;
        this.compassAzimuth = compassAzimuth;
        this.speed = speed;
    }

    @JsonProperty("timestamp")
    public Double getTimeStamp() {
        return timeStamp;
    }

    @JsonProperty("latlng")
    public GeoPoint getLatLng(){
        return latlng;
    }

    @JsonProperty("latlng_accuracy")
    public Double getLatLngAccuracy() {
        return latLngAccuracy;
    }

    @JsonProperty("elevation")
    public Double getElevation() {
        return elevation;
    }

    @JsonProperty("elevation_accuracy")
    public Double getElevationAccuracy() {
        return elevationAccuracy;
    }

    @JsonProperty("heading_azimuth")
    public Double getHeadingAzimuth() {
        return headingAzimuth;
    }

    @JsonProperty("compass_azimuth")
    public Double getCompassAzimuth() {
        return compassAzimuth;
    }

    @JsonProperty("speed")
    public Double getSpeed() {
        return speed;
    }
}
