/*
 * Holds a key and an address string, fixed at construction, with no session or city and null
 * client details, so client_details is left out of its JSON.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class KeyAddressRequest extends ClientRequest {

    private String mKey;
    private String mAddress;

    @JsonCreator
    public KeyAddressRequest(@JsonProperty("key") String key,
                             @JsonProperty("address") String address) {
        super(null);
        mKey = key;
        mAddress = address;
    }

    @JsonProperty("key")
    public String getKey() {
        return mKey;

    }

    @JsonProperty("address")
    public String getAddress() {
        return mAddress;
    }
}
