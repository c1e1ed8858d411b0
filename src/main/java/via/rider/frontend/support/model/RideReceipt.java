/*
 * Holds what is needed to show a receipt for one ride: the two addresses, the charged amount as a
 * ready-made display string, the ride id and a TimestampedText describing when the ride happened.
 * Jackson creates it through the constructor, and the boxed Long ride id stays null, not zero,
 * when its key is missing.
 */
package via.rider.frontend.support.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The data related to the information necessary to present a receipt for ride.
 */
public class RideReceipt implements Serializable {
    private String mOrigin;
    private String mDestination;
    /**
     * Kept as the text sent by the server, so no currency arithmetic or formatting happens here.
     */
    private String mAmountChargedStr;
    private Long mRideId;
    /**
     * TimestampedText is itself Serializable, which keeps this whole receipt Serializable.
     */
    private TimestampedText mRideOccurrenceDescription;

    @JsonCreator
    public RideReceipt(@JsonProperty("origin_address") String origin,
                       @JsonProperty("destination_address") String destination,
                       @JsonProperty("amount_charged_str") String amountChargedStr,
                       @JsonProperty("ride_id") Long rideId,
                       @JsonProperty("ride_occurrence_descriptor") TimestampedText relativeOccurrence) {
        mOrigin = origin;
        mDestination = destination;
        mAmountChargedStr = amountChargedStr;
        mRideId = rideId;
        mRideOccurrenceDescription = relativeOccurrence;
    }

    @JsonProperty("origin")
    public String getOrigin() {
        return mOrigin;
    }

    @JsonProperty("destination")
    public String getDestination() {
        return mDestination;
    }

    @JsonProperty("amount_charged_str")
    public String getAmountChargedStr() {
        return mAmountChargedStr;
    }

    @JsonProperty("ride_id")
    public Long getRideId() {
        return mRideId;
    }

    @JsonProperty("ride_occurrence_descriptor")
    public TimestampedText getRideOccurrenceDescription() {
        return mRideOccurrenceDescription;
    }
}
