/*
 * Wraps a map of per-key polygon permissions with a message string. Jackson fills both from the
 * "polygon_settings" and "destination_blocked_error" keys and writes them back under the same
 * names.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class DestinationRules {
    /**
     * JSON object keys are strings, and Jackson converts each to an Integer here: a key "12"
     * becomes 12, while a non-numeric key makes deserialization fail.
     */
    private Map<Integer,PolygonPermissions> mPolygonPermissionsMap;
    private String mDestinationBlockedErrorMessage;

    @JsonCreator
    public DestinationRules (
            @JsonProperty("polygon_settings") Map<Integer,PolygonPermissions> mPolygonPermissionsMap,
            @JsonProperty("destination_blocked_error") String mDestinationBlockedErrorMessage
    ){
        this.mPolygonPermissionsMap = mPolygonPermissionsMap;
        this.mDestinationBlockedErrorMessage = mDestinationBlockedErrorMessage;
    }

    @JsonProperty("polygon_settings")
    public Map<Integer,PolygonPermissions> getPolygonPermissionsMap() {
        return mPolygonPermissionsMap;
    }

    @JsonProperty("destination_blocked_error")
    public String getDestinationBlockedErrorMessage() {
        return mDestinationBlockedErrorMessage;
    }
}
