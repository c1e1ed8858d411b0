/*
 * Models one leg of a route between two points: its ordered RouteStep list plus the leg's start
 * and end as GeoPoints and as address strings. Route holds a list of these and each leg holds its
 * steps, giving a route, leg, step tree built by Jackson from nested JSON.
 */
package via.rider.frontend.directions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.common.listeners.GeoPoint;

/**
 * Contains a single element in the array of legs between a pair of geo points
 */
public class RouteLeg {

    private List<RouteStep> mSteps;
    /**
     * Locations and addresses are separate fields, so a leg can carry coordinates without
     * addresses or the reverse; nothing here checks that they agree.
     */
    private GeoPoint mStartLoc, mEndLoc;
    private String mStartAddress, mEndAddress;

    @JsonCreator
    public RouteLeg(
            @JsonProperty("steps") List<RouteStep> steps,
            @JsonProperty("start_location") GeoPoint startLoc,
            @JsonProperty("end_location") GeoPoint endLoc,
            @JsonProperty("start_address") String startAddress,
            @JsonProperty("end_address") String endAddress) {
        this.mSteps = steps;
        this.mStartLoc = startLoc;
        this.mEndLoc = endLoc;
        this.mStartAddress = startAddress;
        this.mEndAddress = endAddress;
    }

    @JsonProperty("steps")
    public List<RouteStep> getSteps() { return mSteps; }

    @JsonProperty("start_location")
    public GeoPoint getStartLoc() { return mStartLoc; }

    @JsonProperty("end_location")
    public GeoPoint getEndLoc() { return mEndLoc; }

    @JsonProperty("start_address")
    public String getStartAddress() { return mStartAddress; }

    @JsonProperty("end_address")
    public String getEndAddress() { return mEndAddress; }
}
