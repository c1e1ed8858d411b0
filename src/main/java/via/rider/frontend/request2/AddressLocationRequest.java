/*
 * Holds a key, an address, a radius and a location as plain strings, set once in the constructor
 * and read back through getters when the request is turned into JSON.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AddressLocationRequest extends ClientRequest {

    private String mKey;
    private String mAddress;
    private String mRadius;
    private String mLocation;

    @JsonCreator
    public AddressLocationRequest(@JsonProperty("key") String key,
                                  @JsonProperty("address") String address,
                                  @JsonProperty("radius") String radius,
                                  @JsonProperty("location") String location) {
        // Null client details let the NON_NULL rule in ClientRequest drop client_details from the
        // output.
        super(null);
        mKey = key;
        mAddress = address;
        mRadius = radius;
        mLocation = location;
    }

    @JsonProperty("key")
    public String getKey() {
        return mKey;
    }

    @JsonProperty("address")
    public String getAddress() {
        return mAddress;
    }

    /**
     * With no explicit name, Jackson takes "radius" from this getter's name, and getLocation gives
     * "location" the same way.
     */
    public String getRadius() {
        return mRadius;
    }

    public String getLocation() {
        return mLocation;
    }
}
