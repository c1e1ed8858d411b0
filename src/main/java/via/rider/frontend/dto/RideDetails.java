/*
 * Top-level ride record deserialized by Jackson. The constructor receives the ride id, a nested
 * RideInfo, a status, a CancellationSpec and two message strings, and the getters expose them
 * under the same keys for serialization. Jackson builds the nested objects before it calls the
 * constructor, so this class only stores the references it is handed.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class RideDetails implements Serializable {
    private final Long rideId;
    private final RideInfo rideInfo;
    private final RideStatus rideStatus;
    private final CancellationSpec cancellationSpec;
    private final String noShowMessage;
    private final String endRideFeedbackMessage;
    /**
     * Primitive, so under Jackson's default settings an absent "show_masked_number" key
     * deserializes as false rather than null.
     */
    private final boolean showMaskedPhone;

    /**
     * Jackson matches JSON keys to parameters by name, so key order in the payload does not
     * matter; absent object or string keys arrive as null.
     */
    @JsonCreator
    public RideDetails(@JsonProperty("ride_id")                      Long rideId,
                       @JsonProperty("ride_info")                    RideInfo rideInfo,
                       @JsonProperty("status")                       RideStatus rideStatus,
                       @JsonProperty("cancellation_spec")            CancellationSpec cancellationSpec,
                       @JsonProperty("no_show_message")              String noShowMessage,
                       @JsonProperty("end_ride_feedback_message")    String endRideFeedbackMessage,
                       @JsonProperty("show_masked_number")           boolean showMaskedPhone) {
        this.rideId = rideId;
        this.rideInfo = rideInfo;
        this.rideStatus = rideStatus;
        this.cancellationSpec = cancellationSpec;
        this.noShowMessage = noShowMessage;
        this.endRideFeedbackMessage = endRideFeedbackMessage;
        this.showMaskedPhone = showMaskedPhone;
    }

    @JsonProperty("ride_id")
    public Long getRideId() {
        return rideId;
    }

    @JsonProperty("ride_info")
    public RideInfo getRideInfo() {
        return rideInfo;
    }

    @JsonProperty("status")
    public RideStatus getRideStatus() {
        return rideStatus;
    }

    @JsonProperty("cancellation_spec")
    public CancellationSpec getCancellationSpec() {
        return cancellationSpec;
    }

    @JsonProperty("no_show_message")
    public String getNoShowMessage() {
        return noShowMessage;
    }

    @JsonProperty("end_ride_feedback_message")
    public String getEndRideFeedbackMessage() {
        return endRideFeedbackMessage;
    }

    /**
     * The wire key says "number" while the field and getter say "phone", so renaming either one
     * leaves the JSON name unchanged.
     */
    @JsonProperty("show_masked_number")
    public boolean isShowMaskedPhone() {
        return showMaskedPhone;
    }
}
