/*
 * Summarizes one ride as referenced from PaymentEvent: its id, passenger count, pickup time,
 * origin and destination as lists of strings, driver and vehicle labels, price texts, supplier and
 * persona type. Jackson creates it through the annotated constructor and serializes it back
 * through the getters under the same keys, so data read in can be written out again. There are no
 * setters, so instances are only read after construction.
 */
package via.rider.frontend.payment2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.profile.PersonaType;

public class RideDetails implements Serializable {

    /**
     * The id, passenger count and pickup time are primitives, so absent keys read as 0 and cannot
     * be told apart from real zeros.
     */
    private long mRideId;
    private int mPassengersCount;
    private double mPickupTs;
    /**
     * The address lists are stored and returned as the same references passed in, with no copy, so
     * changing a returned list changes this object. Either list may be null.
     */
    private List<String>  mOriginAddress;
    private List<String>  mDestinationAddress;
    private String mDriverName;
    private String mVanType;
    private String mVanLicensePlate;
    /**
     * Prices are held only as preformatted text, and no numeric value is parsed here.
     */
    private String mTotalPrice;
    private String mRideCostStr;
    /**
     * Typed values from other packages, read and written under ride_supplier and persona_type.
     */
    private RideSupplier mRideSupplier;
    private PersonaType mPersonaType;


    /**
     * For direct calls the argument order is id, passenger count, pickup time, origin,
     * destination, driver, van type, plate, total price, cost text, supplier and persona. Jackson
     * instead matches arguments by key.
     */
    @JsonCreator
    public RideDetails(@JsonProperty("ride_id") long rideId,
                       @JsonProperty("number_of_passengers") int passengersCount,
                       @JsonProperty("pickup_ts") double pickupTs,
                       @JsonProperty("origin_address")List<String> originAddress,
                       @JsonProperty("destination_address") List<String> destinationAddress,
                       @JsonProperty("driver_name") String  driverName,
                       @JsonProperty("van_type") String vanType,
                       @JsonProperty("van_license_plate") String  vanLicensePlate,
                       @JsonProperty("total_price") String totalPrice,
                       @JsonProperty("ride_cost_str") String  rideCostStr,
                       @JsonProperty("ride_supplier") RideSupplier rideSupplier,
                       @JsonProperty("persona_type") PersonaType personaType) {
        mRideId = rideId;
        mPassengersCount = passengersCount;
        mPickupTs = pickupTs;
        mOriginAddress = originAddress;
        mDestinationAddress = destinationAddress;
        mDriverName = driverName;
        mVanType = vanType;
        mVanLicensePlate = vanLicensePlate;
        mTotalPrice = totalPrice;
        mRideCostStr = rideCostStr;
        mRideSupplier = rideSupplier;
        mPersonaType = personaType;
    }

    @JsonProperty("ride_id")
    public long getRideId() {
        return mRideId;
    }

    @JsonProperty("number_of_passengers")
    public int getPassengersCount() {
        return mPassengersCount;
    }

    @JsonProperty("pickup_ts")
    public double getPickupTs() {
        return mPickupTs;
    }

    @JsonProperty("origin_address")
    public List<String> getOriginAddress() {
        return mOriginAddress;
    }

    @JsonProperty("destination_address")
    public  List<String>  getDestinationAddress() {
        return mDestinationAddress;
    }

    @JsonProperty("driver_name")
    public String getDriverName() {
        return mDriverName;
    }

    @JsonProperty("van_type")
    public String getVanType() {
        return mVanType;
    }

    @JsonProperty("van_license_plate")
    public String getVanLicensePlate() {
        return mVanLicensePlate;
    }

    @JsonProperty("total_price")
    public String getTotalPrice() {
        return mTotalPrice;
    }

    @JsonProperty("ride_cost_str")
    public String getRideCostStr(){
        return mRideCostStr;
    }

    @JsonProperty("ride_supplier")
    public  RideSupplier getRideSupplier() {
        return mRideSupplier;
    }

    @JsonProperty("persona_type")
    public  PersonaType getPersonaType() {
        return mPersonaType;
    }
}
