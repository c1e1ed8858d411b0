/*
 * Response describing service availability: a list of map pins under locations, an
 * is_service_active flag, and header and body strings for the inactive case. Jackson fills every
 * field through the annotated constructor, and each getter writes its value under the same key it
 * was read from, so reading and writing stay symmetric.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.dto.MapPin;

public class LocationsServiceStatusMessage extends BaseResponse {

    private List<MapPin> mLocations;
    /**
     * Primitive boolean, so with default Jackson settings a missing is_service_active key becomes
     * false, which cannot be told apart from an inactive service.
     */
    private boolean mIsServiceActive;
    /**
     * The header and body are stored as received and are never checked against the flag, so either
     * can be null even when the service is inactive.
     */
    private String  mServiceInactiveErrorHeader;
    private String  mServiceInactiveErrorBody;

    @JsonCreator
    public LocationsServiceStatusMessage(@JsonProperty("uuid") String uuid,
                                        @JsonProperty("locations") List<MapPin> locations,
                                         @JsonProperty("is_service_active") boolean isServiceActive,
                                         @JsonProperty("service_inactive_error_header") String serviceInactiveErrorHeaderKey,
                                         @JsonProperty("service_inactive_error_body") String serviceInactiveErrorBodyKey) {
        super(uuid);
        mLocations = locations;
        mIsServiceActive = isServiceActive;
        mServiceInactiveErrorHeader = serviceInactiveErrorHeaderKey;
        mServiceInactiveErrorBody = serviceInactiveErrorBodyKey;
    }

    @JsonProperty("locations")
    public List<MapPin> getLocations() {
        return mLocations;
    }

    @JsonProperty("is_service_active")
    public boolean isServiceActive() { return mIsServiceActive; }

    @JsonProperty("service_inactive_error_body")
    public String getServiceInactiveErrorBody() {
        return mServiceInactiveErrorBody;
    }

    @JsonProperty("service_inactive_error_header")
    public String getServiceInactiveErrorHeader() {
        return mServiceInactiveErrorHeader;
    }
}
