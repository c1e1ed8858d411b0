/*
 * Flat snapshot of one ride, as carried under RideDetails' "ride_info" key: the participant ids,
 * places, stop ETAs, pricing values, display texts and flags. Jackson calls the annotated
 * constructor with every key it finds, and each getter re-emits its field under the identical key.
 * Nested values such as VanInfo, DriverInfo, PlaceDetails, StopEta, MeterFare and TransitRoute are
 * deserialized before the constructor runs and are stored as given. No field is computed or
 * validated here.
 */
package via.rider.frontend.dto;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.driver.DriverInfo;
import via.rider.frontend.van.VanInfo;

import java.io.Serializable;

public class RideInfo implements Serializable {
    /**
     * Identifiers are boxed Longs, so a missing key yields null rather than zero. Compare them
     * with equals, not ==: two ids of 1000 are separate Long objects outside the small cached
     * range, so == returns false.
     */
    private final Long riderId;
    private final Long driverId;
    private final Long vanId;
    /**
     * A boxed count taken straight from "n_passengers"; when the key is absent it is null, and
     * unboxing it throws NullPointerException.
     */
    private final Integer passengers;
    private final VanInfo vanInfo;
    private final DriverInfo driverInfo;
    private final PlaceDetails origin;
    private final PlaceDetails destination;
    /**
     * Pickup and dropoff are StopEta values read from their own keys, separate from the
     * PlaceDetails origin and destination; nothing here ties the two pairs together.
     */
    private final StopEta pickup;
    private final StopEta dropoff;
    /**
     * The numeric cost and its string form arrive under separate keys. Neither is derived from the
     * other here, so they disagree whenever the payload does.
     */
    private final Integer rideCost;
    private final String rideCostAsString;
    private final String buyMoreCredit;
    private final String tollRoadText;
    private MeterFare personalMeter;
    /**
     * The primitive flags (this one, mShowTipping and shouldShowBookingConfirmation) default to
     * false when their key is missing, unlike the boxed fields, which become null.
     */
    private final boolean mShowGsvInBoardingPass;
    /**
     * Heading, latitude and longitude come from three separate keys, so any of them may be null
     * even when mShowGsvInBoardingPass is true; nothing here requires them when the flag is set.
     */
    private final Double mGsvHeading;
    private final Double mGsvLat;
    private final Double mGsvLng;
    private boolean mShowTipping;
    private final boolean shouldShowBookingConfirmation;
    private final String bookingPickupHeader;
    private final String bookingEtaHeader;
    private final String bookingCostHeader;
    /**
     * Taken straight from "seconds_to_no_show" with no conversion or clamping, so a null, zero or
     * negative value passes through unchanged.
     */
    private final Integer secondsToNoShow;
    private final String header;
    private final String nearStartPointText;
    private final String nearEndPointText;
    /**
     * The constructor lists this parameter before the two near-point texts, though the field is
     * declared after them; values are assigned by name, so the order difference has no effect.
     */
    private final DriverStatus driverState;
    private final TransitRoute publicTransportInfo;

    /**
     * Thirty parameters map one-to-one onto the thirty fields. When adding a key, extend the
     * parameter list, the assignment block and a getter annotated with the identical key string,
     * so that input and output use one name.
     */
    @JsonCreator
    public RideInfo(@JsonProperty("rider_id")                           Long riderId,
                    @JsonProperty("driver_id")                          Long driverId,
                    @JsonProperty("van_id")                             Long vanId,
                    @JsonProperty("n_passengers")                       Integer passengers,
                    @JsonProperty("van_info")                           VanInfo vanInfo,
                    @JsonProperty("driver_info")                        DriverInfo driverInfo,
                    @JsonProperty("origin")                             PlaceDetails origin,
                    @JsonProperty("destination")                        PlaceDetails destination,
                    @JsonProperty("pickup")                             StopEta pickup,
                    @JsonProperty("dropoff")                            StopEta dropoff,
                    @JsonProperty("ride_cost")                          Integer rideCost,
                    @JsonProperty("ride_cost_str")                      String rideCostAsString,
                    @JsonProperty("buy_more_credit_str")                String buyMoreCredit,
                    @JsonProperty("toll_road_text")                     String tollRoadText,
                    @JsonProperty("personal_meter")                     MeterFare personalMeter,
                    @JsonProperty("show_gsv_in_boarding_pass")          boolean showGsvInBoardingPass,
                    @JsonProperty("gsv_heading")                        Double gsvHeading,
                    @JsonProperty("gsv_lat")                            Double gsvLat,
                    @JsonProperty("gsv_lng")                            Double gsvLng,
                    @JsonProperty("show_tipping")                       boolean showTipping,
                    @JsonProperty("should_show_booking_confirmation")   boolean shouldShowBookingConfirmation,
                    @JsonProperty("booking_pickup_header")              String bookingPickupHeader,
                    @JsonProperty("booking_eta_header")                 String bookingEtaHeader,
                    @JsonProperty("booking_cost_header")                String bookingCostHeader,
                    @JsonProperty("seconds_to_no_show")                 Integer secondsToNoShow,
                    @JsonProperty("header")                             String header,
                    @JsonProperty("driver_state")                       DriverStatus driverState,
                    @JsonProperty("near_start_point_text")              String nearStartPointText,
                    @JsonProperty("near_end_point_text")                String nearEndPointText,
                    @JsonProperty("public_transport_info")              TransitRoute publicTransportInfo
                    ) {
        this.riderId = riderId;
        this.driverId = driverId;
        this.vanId = vanId;
        this.passengers = passengers;
        this.vanInfo = vanInfo;
        this.driverInfo = driverInfo;
        this.origin = origin;
        this.destination = destination;
        this.pickup = pickup;
        this.dropoff = dropoff;
        this.rideCost = rideCost;
        this.rideCostAsString = rideCostAsString;
        this.buyMoreCredit = buyMoreCredit;
        this.tollRoadText = tollRoadText;
        this.personalMeter = personalMeter;
        // Parameters without the m prefix are stored in the m-prefixed fields for the gsv values
        // and the tipping flag; the JSON keys are unaffected by the prefix.
        this.mShowGsvInBoardingPass = showGsvInBoardingPass;
        this.mGsvHeading = gsvHeading;
        this.mGsvLat = gsvLat;
        this.mGsvLng = gsvLng;
        this.mShowTipping = showTipping;
        this.shouldShowBookingConfirmation = shouldShowBookingConfirmation;
        this.bookingPickupHeader = bookingPickupHeader;
        this.bookingEtaHeader = bookingEtaHeader;
        this.bookingCostHeader = bookingCostHeader;
        this.secondsToNoShow = secondsToNoShow;
        this.header = header;
        this.nearStartPointText = nearStartPointText;
        this.nearEndPointText = nearEndPointText;
        this.driverState = driverState;
        this.publicTransportInfo = publicTransportInfo;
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

    @JsonProperty("n_passengers")
    public Integer getPassengers() {
        return passengers;
    }

    @JsonProperty("van_info")
    public VanInfo getVanInfo() {
        return vanInfo;
    }

    @JsonProperty("driver_info")
    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    @JsonProperty("origin")
    public PlaceDetails getOrigin() {
        return origin;
    }

    @JsonProperty("destination")
    public PlaceDetails getDestination() {
        return destination;
    }

    @JsonProperty("pickup")
    public StopEta getPickup() {
        return pickup;
    }

    @JsonProperty("dropoff")
    public StopEta getDropoff() {
        return dropoff;
    }

    @JsonProperty("ride_cost")
    public Integer getRideCost() {
        return rideCost;
    }

    @JsonProperty("ride_cost_str")
    public String getRideCostAsString() {
        return rideCostAsString;
    }

    @JsonProperty("buy_more_credit_str")
    public String getBuyMoreCredit() {
        return buyMoreCredit;
    }

    @JsonProperty("toll_road_text")
    public String getTollRoadText() {
        return tollRoadText;
    }

    @JsonProperty("personal_meter")
    public MeterFare getPersonalMeter() {
        return personalMeter;
    }

    @JsonProperty("show_gsv_in_boarding_pass")
    public boolean isShowGsvInBoardingPass() {
        return mShowGsvInBoardingPass;
    }

    @JsonProperty("gsv_heading")
    public Double getGsvHeading() {
        return mGsvHeading;
    }

    @JsonProperty("gsv_lat")
    public Double getGsvLat() {
        return mGsvLat;
    }

    @JsonProperty("gsv_lng")
    public Double getGsvLng() {
        return mGsvLng;
    }

    @JsonProperty("show_tipping")
    public boolean isShowTipping() {
        return mShowTipping;
    }

    /**
     * A boolean getter with a get prefix instead of is; the explicit annotation fixes the key, so
     * the prefix does not change what is serialized.
     */
    @JsonProperty("should_show_booking_confirmation")
    public boolean getShouldShowBookingConfirmation() {
        return shouldShowBookingConfirmation;
    }

    @JsonProperty("booking_pickup_header")
    public String getBookingPickupHeader() {
        return bookingPickupHeader;
    }

    @JsonProperty("booking_eta_header")
    public String getBookingEtaHeader() {
        return bookingEtaHeader;
    }

    @JsonProperty("booking_cost_header")
    public String getBookingCostHeader() {
        return bookingCostHeader;
    }

    @JsonProperty("seconds_to_no_show")
    public Integer getSecondsToNoShow() {
        return secondsToNoShow;
    }

    @JsonProperty("header")
    public String getHeader() {
        return header;
    }

    @Nullable
    @JsonProperty("driver_state")
    public DriverStatus getDriverState() {
        return driverState;
    }

    @JsonProperty("near_start_point_text")
    public String getNearStartPointText() {
        return nearStartPointText;
    }

    @JsonProperty("near_end_point_text")
    public String getNearEndPointText() {
        return nearEndPointText;
    }

    /**
     * Returned as received; when the payload has no "public_transport_info" key, this is null.
     */
    @JsonProperty("public_transport_info")
    public TransitRoute getPublicTransportInfo() {
        return publicTransportInfo;
    }

}
