/*
 * Captures the client's state for a request: a timestamp carried as a floating-point number under
 * client_ts and whether location is enabled.
 */
package via.rider.frontend.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientState {
    /**
     * Boxed Double and Boolean keep absent JSON keys as null, so callers must check for null
     * before unboxing.
     */
    private final Double clientTimeStamp;
    private final Boolean locationEnabled;

    @JsonCreator
    public ClientState(
            @JsonProperty("client_ts") Double clientTimeStamp,
            @JsonProperty("location_enabled") Boolean locationEnabled) {
        this.clientTimeStamp = clientTimeStamp;
        this.locationEnabled = locationEnabled;
    }

    @JsonProperty("client_ts")
    public Double getClientTimeStamp() { return clientTimeStamp; }

    @JsonProperty("location_enabled")
    public Boolean getLocationEnabled() { return locationEnabled; }
}
