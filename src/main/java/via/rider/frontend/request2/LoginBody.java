/*
 * Builds the login request body: email, password, city id and an optional location, with the
 * client context held by ClientRequest. The constructor converts the incoming GeoPoint into a
 * LocationStamp, and each getter is bound to the JSON key its creator parameter reads.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.dto.LocationStamp;

public class LoginBody extends ClientRequest {
    private String email;
    private String password;
    private Long cityId;
    /**
     * NON_NULL on this field means that a login without a location leaves out the location key
     * instead of sending null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocationStamp latLng;

    @JsonCreator
    public LoginBody(@JsonProperty("email") String email, @JsonProperty("password") String password,
                     @JsonProperty("city_id") Long cityId, @JsonProperty("client_details") ClientContext clientContext,
                     @JsonProperty("location") GeoPoint latLng) {
        super(clientContext);
        this.email = email;
        this.password = password;
        this.cityId = cityId;
        // A null point stays null rather than being wrapped, so LocationStamp is only built from a
        // real point.
        this.latLng = latLng == null ? null : new LocationStamp(latLng);
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("city_id")
    public Long getCityId() {
        return cityId;
    }

    @JsonProperty ("location")
    public LocationStamp getLatLng() {
        return latLng;
    }
}
