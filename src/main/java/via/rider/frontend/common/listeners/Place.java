/*
 * A Serializable place entry with a description, an integer type, a string id and a GeoPoint
 * location. Jackson reads it through the annotated constructor and writes it through getters
 * carrying the same keys.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Place implements Serializable {
    private String mDescription;
    /**
     * The type is a primitive int, so a JSON object without "type" yields 0, not null.
     */
    private int mType;
    private String mId;
    /**
     * The location is parsed by GeoPoint's creator and is null when the "location" key is absent.
     */
    private GeoPoint mLocation;

    @JsonCreator
    public Place (
            @JsonProperty("description") String mDescription,
            @JsonProperty("type") int mType,
            @JsonProperty("id") String mId,
            @JsonProperty("location") GeoPoint mLocation
    ){
        this.mDescription = mDescription;
        this.mType = mType;
        this.mId = mId;
        this.mLocation = mLocation;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }

    @JsonProperty("type")
    public int getType() {
        return mType;
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    @JsonProperty("location")
    public GeoPoint getLocation() {
        return mLocation;
    }
}
