/*
 * A ride id paired with its RideRequest details; equality and hashing depend on the id alone.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;

public class ScheduledRide implements Serializable {
    private final Long rideId;
    private final RideRequest rideRequest;

    /**
     * Takes a primitive long, so rideId is never null and the equals check below cannot hit a null
     * on this side.
     */
    public ScheduledRide(@JsonProperty("id") long rideId, @JsonProperty("prescheduled_ride_details")
            RideRequest rideRequest)
    {
        this.rideId = rideId;
        this.rideRequest = rideRequest;
    }

    @JsonProperty("id")
    public Long getRideId() {
        return rideId;
    }

    @JsonProperty("prescheduled_ride_details")
    public RideRequest getRideRequest() {
        return rideRequest;
    }

    @JsonIgnore
    @Override
    public int hashCode() {
        // The hash of a one-element array is 31 plus the id's hash, so id 5 gives 36. Two rides
        // with equal ids but different requests compare equal, so a set keeps only one of them.
        return Arrays.hashCode(new Object[] {rideId});
    }

    @JsonIgnore
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ScheduledRide)) {
            return false;
        }

        if (!rideId.equals(((ScheduledRide)obj).getRideId())) {
            return false;
        }

        return true;
    }

}
