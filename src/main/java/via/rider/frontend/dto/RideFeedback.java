/*
 * Ride feedback payload carrying ride, rider, driver and van ids, two ratings, free-text comments
 * and a list of label ids. It is built by an annotated constructor and serialized through
 * annotated getters. Every field except rideId is marked NON_NULL, so a feedback with only some
 * values set serializes just those keys. ride_id is written even when null under Jackson's default
 * inclusion.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RideFeedback {
    private Long rideId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("rider_id")
    private Long riderId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("driver_id")
    private Long driverId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("van_id")
    private Long vanId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("ride_rating")
    private Integer rideRating;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("driver_rating")
    private Integer driverRating;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("comments")
    private String comments;
    /**
     * The field has an m prefix but is mapped to label_ids both here and on the getter, so the
     * JSON key stays label_ids. The list is stored by reference, not copied.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("label_ids")
    private List<Integer> mLabelIds;

    /**
     * Ratings are boxed Integers, so an unrated value can stay null and be left out of the output.
     * No range check happens here, so any integer passed in is stored.
     */
    @JsonCreator
    public RideFeedback(@JsonProperty("ride_id") Long rideId,
                        @JsonProperty("rider_id") Long riderId,
                        @JsonProperty("driver_id") Long driverId,
                        @JsonProperty("van_id") Long vanId,
                        @JsonProperty("ride_rating") Integer rideRating,
                        @JsonProperty("driver_rating") Integer driverRating,
                        @JsonProperty("comments") String comments,
                        @JsonProperty("label_ids") List<Integer> mLabelIds) {
        this.rideId = rideId;
        this.riderId = riderId;
        this.driverId = driverId;
        this.vanId = vanId;
        this.rideRating = rideRating;
        this.driverRating = driverRating;
        this.comments = comments;
        this.mLabelIds = mLabelIds;
    }

    /**
     * rideId has no NON_NULL rule, so this key is present in the output even when its value is
     * null.
     */
    @JsonProperty("ride_id")
    public Long getRideId() {
        return rideId;
    }

    @JsonProperty("rider_id")
    public Long getRiderId() {
        return riderId;
    }

    @JsonProperty("driver_id")
    public Long getDriverId() {
        return driverId;
    }

    @JsonProperty("van_id")
    public Long getVanId() {
        return vanId;
    }

    @JsonProperty("ride_rating")
    public Integer getRideRating() {
        return rideRating;
    }

    @JsonProperty("driver_rating")
    public Integer getDriverRating() {
        return driverRating;
    }

    @JsonProperty("comments")
    public String getComments() {
        return comments;
    }

    @JsonProperty("label_ids")
    public List<Integer> getLabelIds() {
        return mLabelIds;
    }
}
