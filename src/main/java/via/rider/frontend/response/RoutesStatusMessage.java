/*
 * Response for a directions request: a DirectionsStatus under status and a list of Route objects
 * under routes. Jackson builds it through the annotated constructor, and the getters serialize
 * both values back under the same keys.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.directions.DirectionsStatus;
import via.rider.frontend.directions.Route;

public class RoutesStatusMessage extends BaseResponse {

    private DirectionsStatus mStatus;
    /**
     * Stored as received and never checked against the status, so the list can be null or empty
     * whatever the status says.
     */
    private List<Route> mRoutes;

    @JsonCreator
    public RoutesStatusMessage(@JsonProperty("uuid") String uuid,
                              @JsonProperty("status") DirectionsStatus status,
                              @JsonProperty("routes") List<Route> routes) {
        super(uuid);

        mStatus = status;
        mRoutes = routes;
    }

    @JsonProperty("routes")
    public List<Route> getRoutes() {
        return mRoutes;
    }

    @JsonProperty("status")
    public DirectionsStatus getStatus() {
        return mStatus;
    }
}
