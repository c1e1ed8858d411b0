/*
 * Value pairing a ride id with a cancellation fee string and its explanation. Jackson builds it
 * through the annotated constructor, and the getters name the same keys for output.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RideCancellationFee {
    private Long rideId;
    /**
     * Held as text rather than a number, so its formatting is whatever the payload carried.
     */
    private String cancellationFee;
    private String feeExplanation;

    @JsonCreator
    public RideCancellationFee(@JsonProperty("ride_id")             Long rideId,
                               @JsonProperty("cancellation_fee")    String cancellationFee,
                               @JsonProperty("fee_explanation")     String feeExplanation) {
        this.rideId = rideId;
        this.cancellationFee = cancellationFee;
        this.feeExplanation=feeExplanation;
    }

    @JsonProperty("ride_id")
    public Long getRideId() {
        return rideId;
    }

    @JsonProperty("cancellation_fee")
    public String getCancellationFee() {
        return cancellationFee;
    }

    @JsonProperty("fee_explanation")
    public String getFeeExplanation() {
        return feeExplanation;
    }
}
