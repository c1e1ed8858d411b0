/*
 * Describes a ride request by origin, destination, passenger count and recurring series type,
 * mapped to JSON under matching keys. isSingleRide derives a flag from the series type without
 * storing it.
 */
package via.rider.frontend.recurring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.common.listeners.PlaceSearchResult;

public class RecurringRide implements Serializable {
    private PlaceSearchResult mOrigin;
    private PlaceSearchResult mDestination;
    /**
     * Boxed Integer: a missing n_passengers key leaves it null, and no range is checked.
     */
    private Integer mPassengers;
    private RecurringSeriesType mRecurringSeriesType;

    @JsonCreator
    public RecurringRide(@JsonProperty("origin") PlaceSearchResult origin,
                         @JsonProperty("destination") PlaceSearchResult destination,
                         @JsonProperty("n_passengers") Integer passengers,
                         @JsonProperty("recurring_series_type") RecurringSeriesType recurringSeriesType) {
        mOrigin = origin;
        mDestination = destination;
        mPassengers = passengers;
        mRecurringSeriesType = recurringSeriesType;

    }

    @JsonProperty("origin")
    public PlaceSearchResult getOrigin() {
        return mOrigin;
    }

    @JsonProperty("destination")
    public PlaceSearchResult getDestination() {
        return mDestination;
    }

    @JsonProperty("n_passengers")
    public Integer getPassengers() {
        return mPassengers;
    }

    @JsonProperty("recurring_series_type")
    public RecurringSeriesType getRecurringSeriesType() {
        return mRecurringSeriesType;
    }

    @JsonIgnore
    public boolean isSingleRide() {
        return RecurringSeriesType.OT.equals(mRecurringSeriesType);
    }
}
