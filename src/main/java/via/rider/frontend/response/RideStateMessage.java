/*
 * Response describing the rider's ride state at one moment: the current ride, prescheduled rides
 * and their count, pending ride status, pricing breakdown, proposal and supplier data, app and
 * account commands, messages for no available driver and long ETA difference, a feedback ride id,
 * a route identifier and a boarding pass. Jackson fills all fourteen payload fields through the
 * single annotated constructor and passes the uuid up to BaseResponse; each getter serializes one
 * field under the key it was read from. Because the class implements Serializable, every type held
 * here must also be serializable for a populated instance to pass through Java serialization.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.frontend.email.AppCommands;
import via.rider.frontend.dto.BoardingPass;
import via.rider.frontend.dto.FareBreakdown;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduledRide;

public class RideStateMessage extends BaseResponse implements Serializable {

    /**
     * Nothing here derives prescheduled_rides_count from this list, so the two can disagree; for
     * example, JSON carrying only a count of 3 leaves this list null while the count reads 3.
     */
    private List<ScheduledRide> prescheduledRides;
    private RideDetails currentRideDetails;
    private AppCommands appCommands;
    private AccountPromptFlags accountCommands;
    /**
     * This is the only final field, but the others are also assigned only in the constructor,
     * because the class has no setters.
     */
    private final FareBreakdown pricingBreakDown;
    private RideStatus pendingRideStatus;
    private String noAvailableDriverMessage;
    /**
     * Boxed types here and in the count and feedback ride fields let a missing JSON key stay null,
     * so an absent value is not mistaken for zero.
     */
    private Long proposalId;
    private RideSupplier rideSupplier;
    /**
     * Read from and written to long_eta_diff_msg; the field and getter names differ from that key,
     * so the annotations alone keep them aligned.
     */
    private String mLongEtaDissMsg;
    private Integer mPrescheduledRidesCount;
    private Long mFeedbackRide;
    private String mRouteIdentifier;
    private BoardingPass boardingPass;

    /**
     * Jackson matches these arguments by their JsonProperty names, so the order does not matter to
     * it. Direct callers must follow the declared order, in which current ride details come before
     * prescheduled rides even though the fields are declared the other way round.
     */
    @JsonCreator
    public RideStateMessage(@JsonProperty("uuid") String uuid,
                            @JsonProperty("current_ride_details") RideDetails currentRideDetails,
                            @JsonProperty("prescheduled_rides") List<ScheduledRide> prescheduledRides,
                            @JsonProperty("app_commands") AppCommands appCommands,
                            @JsonProperty("account_commands") AccountPromptFlags accountCommands,
                            @JsonProperty("pricing_breakdown") FareBreakdown pricingBreakDown,
                            @JsonProperty("pending_ride_status") RideStatus pendingRideStatus,
                            @JsonProperty("no_available_driver_message") String noAvailableDriverMessage,
                            @JsonProperty("proposal_id") Long proposalId,
                            @JsonProperty("ride_supplier") RideSupplier rideSupplier,
                            @JsonProperty("long_eta_diff_msg") String longEtaDissMsg,
                            @JsonProperty("prescheduled_rides_count") Integer prescheduledRidesCount,
                            @JsonProperty("feedback_ride") Long feedbackRide,
                            @JsonProperty("route_identifier") String routeIdentifier,
                            @JsonProperty("boarding_pass") BoardingPass boardingPass) {
        super(uuid);

        this.prescheduledRides = prescheduledRides;
        this.currentRideDetails = currentRideDetails;
        this.appCommands = appCommands;
        this.accountCommands = accountCommands;
        this.pricingBreakDown = pricingBreakDown;
        this.pendingRideStatus = pendingRideStatus;
        this.noAvailableDriverMessage = noAvailableDriverMessage;
        this.proposalId = proposalId;
        this.rideSupplier = rideSupplier;
        this.mLongEtaDissMsg = longEtaDissMsg;
        this.mPrescheduledRidesCount = prescheduledRidesCount;
        this.mFeedbackRide = feedbackRide;
        this.mRouteIdentifier = routeIdentifier;
        this.boardingPass = boardingPass;
    }

    @JsonProperty("current_ride_details")
    public RideDetails getCurrentRideDetails() {
        return currentRideDetails;
    }

    @JsonProperty("app_commands")
    public AppCommands getAppCommands() {
        return appCommands;
    }

    @JsonProperty("account_commands")
    public AccountPromptFlags getAccountCommands() {
        return accountCommands;
    }

    @JsonProperty("pricing_breakdown")
    public FareBreakdown getPricingBreakDown() {
        return pricingBreakDown;
    }

    @JsonProperty("pending_ride_status")
    public RideStatus getPendingRideStatus() {
        return pendingRideStatus;
    }

    @JsonProperty("no_available_driver_message")
    public String getNoAvailableDriverMessage() { return noAvailableDriverMessage; }

    /**
     * Returns null, not 0, when no proposal id came in; unboxing it to long without a null check
     * throws NullPointerException.
     */
    @JsonProperty("proposal_id")
    public Long getProposalId() { return proposalId; }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier() { return rideSupplier; }

    @JsonProperty("prescheduled_rides")
    public List<ScheduledRide> getPrescheduledRides() { return prescheduledRides; }

    @JsonProperty("long_eta_diff_msg")
    public String getLongEtaDissMsg() {
        return mLongEtaDissMsg;
    }

    @JsonProperty("prescheduled_rides_count")
    public Integer getPrescheduledRidesCount() {
        // Like the proposal id, this can be null when the key is absent, so unboxing needs a null
        // check.
        return mPrescheduledRidesCount;
    }

    @JsonProperty("feedback_ride")
    public Long getFeedbackRide() {
        return mFeedbackRide;
    }

    @JsonProperty("route_identifier")
    public String getRouteIdentifier() {
        return mRouteIdentifier;
    }

    @JsonProperty("boarding_pass")
    public BoardingPass getBoardingPass() {
        return boardingPass;
    }
}
