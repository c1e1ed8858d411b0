/*
 * Immutable holder for a ride's cancellation terms. Jackson fills it through the annotated
 * constructor, and the annotated getters write it back out under the same snake_case keys, so
 * reading it and writing it again keeps the wire names.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CancellationSpec implements Serializable {
    private final String cancellationFee;
    /**
     * Timestamps arrive as JSON numbers in boxed Doubles, so a missing key leaves null and
     * unboxing it without a check throws NullPointerException.
     */
    private final Double issueTimeStamp;
    private final Double cancellationCliffTimeStamp;
    /**
     * Stored exactly as sent; nothing here derives it from the two timestamps or checks it against
     * them.
     */
    private final Double timeToCliff;

    @JsonCreator
    public CancellationSpec(@JsonProperty("cancellation_fee_str")        String cancellationFee,
                            @JsonProperty("issue_ts")                    Double issueTimeStamp,
                            @JsonProperty("cancellation_cliff_ts")       Double cancellationCliffTimeStamp,
                            @JsonProperty("time_to_cliff")               Double timeToCliff) {
        this.cancellationFee = cancellationFee;
        this.issueTimeStamp = issueTimeStamp;
        this.cancellationCliffTimeStamp = cancellationCliffTimeStamp;
        this.timeToCliff = timeToCliff;
    }

    @JsonProperty("cancellation_fee_str")
    public String getCancellationFee() {
        return cancellationFee;
    }

    @JsonProperty("issue_ts")
    public Double getIssueTimeStamp() {
        return issueTimeStamp;
    }

    @JsonProperty("cancellation_cliff_ts")
    public Double getCancellationCliffTimeStamp() {
        return cancellationCliffTimeStamp;
    }

    @JsonProperty("time_to_cliff")
    public Double getTimeToCliff() {
        return timeToCliff;
    }
}
