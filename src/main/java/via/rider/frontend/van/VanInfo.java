/*
 * Immutable description of a vehicle as sent by the server. Jackson builds it through the
 * annotated constructor, binding each snake_case key to one parameter, and each getter carries the
 * same key, so writing the object back produces the keys it was read from. Two plate values arrive
 * under separate keys, "plate_number" and "plate_number_str", and are stored independently.
 */
package via.rider.frontend.van;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.common.listeners.PlaceDetails;

public class VanInfo implements Serializable {

    private final Long vanId;
    private final String plateNumber;
    private final String vanName;
    private final Integer capacity;
    private final String vanIdentifier;
    private final PlaceDetails currentLocation;
    /**
     * Primitive, unlike the other numeric fields, so it cannot be null; with default Jackson
     * settings a missing "van_visual_id" becomes 0.
     */
    private final int vanVisualId;
    private final String vanDescriptionFirst;
    private final String vanDescriptionSecond;
    private final String mPlateNumberStr;
    private final String mVanModel;
    private final String mPhotoUrl;

    /**
     * Keys missing from the JSON leave their reference fields null, since no defaults or checks
     * are applied here.
     */
    @JsonCreator
    public VanInfo(
            @JsonProperty("van_id") Long vanId,
            @JsonProperty("plate_number") String plateNumber,
            @JsonProperty("van_name") String vanName,
            @JsonProperty("capacity") Integer capacity,
            @JsonProperty("van_identifier") String vanIdentifier,
            @JsonProperty("current_location") PlaceDetails currentLocation,
            @JsonProperty("van_visual_id") int vanVisualId,
            @JsonProperty("van_description_first_str") String vanDescriptionFirst,
            @JsonProperty("van_description_second_str") String vanDescriptionSecond,
            @JsonProperty("plate_number_str") String plateNumberStr,
            @JsonProperty("van_model") String vanModel,
            @JsonProperty("photo_url") String photoUrl
    ) {
        this.vanId = vanId;
        this.plateNumber = plateNumber;
        this.vanName = vanName;
        this.capacity = capacity;
        this.vanIdentifier = vanIdentifier;
        this.currentLocation = currentLocation;
        this.vanVisualId = vanVisualId;
        this.vanDescriptionFirst = vanDescriptionFirst;
        this.vanDescriptionSecond = vanDescriptionSecond;
        mPlateNumberStr = plateNumberStr;
        mVanModel = vanModel;
        mPhotoUrl = photoUrl;
    }

    /**
     * Getters return the stored references as they are; changing a key on a getter without
     * changing its constructor parameter breaks the round trip.
     */
    @JsonProperty("van_id")
    public Long getVanId() {
        return vanId;
    }

    @JsonProperty("plate_number")
    public String getPlateNumber() {
        return plateNumber;
    }

    @JsonProperty("van_name")
    public String getVanName() {
        return vanName;
    }

    @JsonProperty("capacity")
    public Integer getCapacity() {
        return capacity;
    }

    @JsonProperty("van_identifier")
    public String getVanIdentifier() {
        return vanIdentifier;
    }

    /**
     * The nested location object is read and written under "current_location" by its own type's
     * mapping.
     */
    @JsonProperty("current_location")
    public PlaceDetails getCurrentLocation() {
        return currentLocation;
    }

    @JsonProperty("van_visual_id")
    public int getVanVisualId() {
        return vanVisualId;
    }

    @JsonProperty("van_description_first_str")
    public String getVanDescriptionFirst() {
        return vanDescriptionFirst;
    }

    @JsonProperty("van_description_second_str")
    public String getVanDescriptionSecond() {
        return vanDescriptionSecond;
    }

    @JsonProperty("plate_number_str")
    public String getPlateNumberStr() {
        return mPlateNumberStr;
    }

    @JsonProperty("van_model")
    public String getVanModel() {
        return mVanModel;
    }

    @JsonProperty("photo_url")
    public String getPhotoUrl(){
        return mPhotoUrl;
    }
}
