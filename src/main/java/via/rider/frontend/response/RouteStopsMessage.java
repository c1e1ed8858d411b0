/*
 * Response describing a route as a list of route points, a list of stops, and a notify distance
 * read from meters_before_stop_notify. All three fields are final and set by the constructor from
 * their JSON keys, and the getters write the same keys back.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.dto.RoutePoint;
import via.rider.frontend.dto.RouteStop;

public class RouteStopsMessage extends BaseResponse {

    private final List<RoutePoint> mRoutePoints;
    private final List<RouteStop> mStopPoints;
    /**
     * A primitive int whose JSON key gives the unit as meters; with default Jackson settings a
     * missing key yields 0 rather than null.
     */
    private final int mNotifyDistance;

    public RouteStopsMessage(@JsonProperty("uuid") String uuid,
                             @JsonProperty("route") List<RoutePoint> routePoints,
                             @JsonProperty("stops") List<RouteStop> stopPoints,
                             @JsonProperty("meters_before_stop_notify") int notifyDistance) {
        super(uuid);
        this.mRoutePoints = routePoints;
        this.mStopPoints = stopPoints;
        this.mNotifyDistance = notifyDistance;
    }

    @JsonProperty("route")
    public List<RoutePoint> getRoutePoints() {
        return mRoutePoints;
    }

    @JsonProperty("stops")
    public List<RouteStop> getStopPoints() {
        return mStopPoints;
    }

    @JsonProperty("meters_before_stop_notify")
    public int getNotifyDistance() {
        return mNotifyDistance;
    }
}
