/*
 * Stop on a route, identified by its stop point id and location, carrying the pickup and drop-off
 * tasks listed for it. The JSON is read through the annotated constructor, and each list is kept
 * by reference, so a missing pickups or dropoffs key leaves that list null rather than empty.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RouteStop {
    private int mId;
    private StopLocation mStopLocation;
    private List<RideTask> mPickups;
    private List<RideTask> mDropoffs;

    /**
     * stop_point_id is a primitive int, so an absent key leaves mId at 0.
     */
    @JsonCreator
    public RouteStop(@JsonProperty("stop_point_id") int id,
                     @JsonProperty("stop_location") StopLocation stopLocation,
                     @JsonProperty("pickups") List<RideTask> mPickups,
                     @JsonProperty("dropoffs") List<RideTask> mDropoffs) {
        mId = id;
        mStopLocation = stopLocation;
        this.mPickups = mPickups;
        this.mDropoffs = mDropoffs;
    }

    @JsonProperty("stop_location")
    public StopLocation getStopLocation() {
        return mStopLocation;
    }

    @JsonProperty("stop_point_id")
    public int getId() {
        return mId;
    }

    @JsonProperty("pickups")
    public List<RideTask> getPickups() {
        return mPickups;
    }

    @JsonProperty("dropoffs")
    public List<RideTask> getDropoffs() {
        return mDropoffs;
    }
}
