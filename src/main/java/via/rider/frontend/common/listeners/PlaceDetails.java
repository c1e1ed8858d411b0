/*
 * Carries the details of a resolved place: its point, several description strings, a nested
 * Address2, a bearing and a snap flag. Jackson reads everything through the annotated constructor,
 * and every getter carries the matching key so the object writes back in the same shape. Only the
 * point can change after construction, through setLatlng, so all other values stay as first read.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PlaceDetails implements Serializable {
    /**
     * This is the only non-final field, because setLatlng replaces it after construction.
     */
    private GeoPoint latlng;
    private final String description;
    private final String shortDescription;

    /**
     * A nested object parsed by Address2's creator; it is null when "address" is absent.
     */
    private final Address2 address;
    private final String intersectionName;
    private final String placeOfBusiness;
    private final String corner;
    /**
     * Bearing and shouldSnap are primitives, so missing keys give 0.0 and false rather than null.
     */
    private final double bearing;
    private final boolean shouldSnap;
    private final String mCornerShortDescription;
    private final String mFullAddressAndBusiness;

    private final String title;

    /**
     * The JSON key comes from each annotation, not from the parameter name. That is how the
     * parameter place_of_business still binds to "place_of_business" and ends up in
     * placeOfBusiness.
     */
    @JsonCreator
    public PlaceDetails (
            @JsonProperty("latlng") GeoPoint latlng,
            @JsonProperty("description") String description,
            @JsonProperty("short_description") String shortDescription,
            @JsonProperty("address") Address2 address,
            @JsonProperty("intersection_name") String intersectionName,
            @JsonProperty("place_of_business") String place_of_business,
            @JsonProperty("corner") String corner,
            @JsonProperty("bearing") double bearing,
            @JsonProperty("should_snap") boolean shouldSnap,
            @JsonProperty("corner_short_description") String cornerShortDescription,
            @JsonProperty("full_address_and_business") String fullAddressAndBusiness,
            @JsonProperty("title") String title
    ){
        this.latlng = latlng;
        this.description = description;
        this.shortDescription = shortDescription;
        this.address = address;
        this.intersectionName = intersectionName;
        this.placeOfBusiness = place_of_business;
        this.corner = corner;
        this.bearing = bearing;
        this.shouldSnap = shouldSnap;
        this.mCornerShortDescription = cornerShortDescription;
        this.mFullAddressAndBusiness = fullAddressAndBusiness;
        this.title = title;

    }

    @JsonProperty("latlng")
    public GeoPoint getLatlng() {
        return latlng;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("short_description")
    public String getShortDescription() {
        return shortDescription;
    }

    @JsonProperty("address")
    public Address2 getAddress() {
        return address;
    }

    @JsonProperty("intersection_name")
    public String getIntersectionName() {
        return intersectionName;
    }

    @JsonProperty("place_of_business")
    public String getPlaceOfBusiness() {
        return placeOfBusiness;
    }

    @JsonProperty("corner")
    public String getCorner() {
        return corner;
    }

    @JsonProperty("bearing")
    public double getBearing() {
        return bearing;
    }

    /**
     * Jackson would not infer a property from a "get" method returning boolean in the usual way,
     * so the annotation is what fixes the key as "should_snap".
     */
    @JsonProperty("should_snap")
    public boolean getShouldSnap() {
        return shouldSnap;
    }

    @JsonProperty("corner_short_description")
    public String getCornerShortDescription() {
        return mCornerShortDescription;
    }

    @JsonProperty("full_address_and_business")
    public String getFullAddressAndBusiness() {
        return mFullAddressAndBusiness;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    /**
     * Has no JSON annotation, but the annotated getter reads this field, so a later serialization
     * writes the replaced point. GeoPoint's fields are final, so the new point can be shared
     * without copying.
     */
    public void setLatlng(GeoPoint latlng) {
        this.latlng = latlng;
    }
}
