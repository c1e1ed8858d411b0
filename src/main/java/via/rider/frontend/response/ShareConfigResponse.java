/*
 * Carries a map of configuration strings from the server under config_strings. Jackson builds a
 * HashMap for the constructor, and the getter returns that same map, so although the field is
 * final, its entries can still be changed through the returned reference.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * The share config response from the server, carrying the share configuration strings.
 */
public class ShareConfigResponse extends BaseResponse
{
    private final HashMap<String, String> shareConfigurations;

    @JsonCreator
    public ShareConfigResponse(@JsonProperty("uuid") String uuid,
                               @JsonProperty("config_strings") HashMap <String, String> shareConfigurations) {
        super(uuid);
        this.shareConfigurations = shareConfigurations;
    }

    @JsonProperty ("config_strings")
    public HashMap<String, String> getShareConfiguration()
    {
        return shareConfigurations;
    }

}
