/*
 * Ride request payload holding the rider id, origin and destination places, passenger count, a
 * sensor location fix and an optional timeslot window, written to and read from snake_case JSON.
 * Because it implements Serializable, Java serialization of an instance also needs its
 * PlaceSearchResult and LocationFix values to be serializable, or it throws
 * NotSerializableException. The timeslot bounds are left out of JSON output when null.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.common.listeners.LocationFix;
import via.rider.frontend.common.listeners.PlaceSearchResult;

public class RideRequest implements Serializable {
    private final Long riderId;
    private final PlaceSearchResult origin;
    private final PlaceSearchResult destination;
    private final Integer passengers;
    /**
     * The only field that is not final, yet there is no setter, so only the two constructors
     * assign it.
     */
    private LocationFix sensorLocation;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final Long openingTimeslotTs;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final Long closingTimeslotTs;

    /**
     * Builds an empty request with every field null, so every getter returns null. Under default
     * inclusion, rider_id, origin, destination, n_passengers and sensor_location then serialize as
     * JSON null, while the two timeslot keys are omitted.
     */
    public RideRequest() {
        this.riderId = null;
        this.origin = null;
        this.destination = null;
        this.passengers = null;
        this.sensorLocation = null;
        this.openingTimeslotTs = null;
        this.closingTimeslotTs = null;
    }

    /**
     * Stores each argument as given. The two timeslot bounds are independent, and nothing here
     * checks that the opening bound comes before the closing one.
     */
    @JsonCreator
    public RideRequest(@JsonProperty("rider_id") Long riderId,
                       @JsonProperty("origin") PlaceSearchResult origin,
                       @JsonProperty("destination") PlaceSearchResult destination,
                       @JsonProperty("n_passengers") Integer passengers,
                       @JsonProperty("sensor_location") LocationFix sensorLocation,
                       @JsonProperty("opening_timeslot_ts") Long openingTimeslotTs,
                       @JsonProperty("closing_timeslot_ts") Long closingTimeslotTs) {
        this.riderId = riderId;
        this.origin = origin;
        this.destination = destination;
        this.passengers = passengers;
        this.sensorLocation = sensorLocation;
        this.openingTimeslotTs = openingTimeslotTs;
        this.closingTimeslotTs = closingTimeslotTs;
    }

    @JsonProperty("rider_id")
    public Long getRiderId() {
        return riderId;
    }

    @JsonProperty("origin")
    public PlaceSearchResult getOrigin() {
        return origin;
    }

    @JsonProperty("destination")
    public PlaceSearchResult getDestination() {
        return destination;
    }

    @JsonProperty("n_passengers")
    public Integer getPassengers() {
        return passengers;
    }

    @JsonProperty("sensor_location")
    public LocationFix getSensorLocation() {
        return sensorLocation;
    }

    @JsonProperty("opening_timeslot_ts")
    public Long getOpeningTimeslotTs() {
        return openingTimeslotTs;
    }

    @JsonProperty("closing_timeslot_ts")
    public Long getClosingTimeslotTs() {
        return closingTimeslotTs;
    }
}
