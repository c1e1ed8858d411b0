/*
 * Response holding share settings: a map of configuration strings under config_strings and a share
 * message string under share_message. Jackson builds it through the annotated constructor.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

public class ShareConfigMessage extends BaseResponse {

    /**
     * Declared as HashMap, so Jackson deserializes into a HashMap. The getter returns this same
     * instance, so changes a caller makes to it also show up in this response.
     */
    private final HashMap<String, String> shareConfigurations;
    private final String shareMassage;

    @JsonCreator
    public ShareConfigMessage(@JsonProperty("uuid") String uuid,
                              @JsonProperty("config_strings") HashMap<String, String> shareConfigurations,
                              @JsonProperty("share_message") String shareMassage) {
        super(uuid);
        this.shareConfigurations = shareConfigurations;
        this.shareMassage = shareMassage;
    }

    @JsonProperty("config_strings")
    public HashMap<String, String> getShareConfiguration() {
        return shareConfigurations;
    }

    @JsonProperty("share_message")
    public String getShareMassage() {
        return shareMassage;
    }
}
