package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import via.rider.frontend.dto.RideSupplier;

/**
 * The class that holds fields representing a service area.
 */
public class ServiceArea {


    /**
     * The list of LatLng points representing the bounding area of the Service Area.
     */
    private List<GeoPoint> mLatLngList;
    /**
     * The Service Area name.
     */
    private String mLabel;
    /**
     * The id of the Service Area.
     */
    private int mId;

    /**
     * Primitive flags and ids default to false or 0 when their JSON keys are absent.
     */
    private boolean mShowWalkingMap;

    private boolean mIsManualWhitelistSelection;

    private int mCityId;

    /**
     * The JSON constructor does not fill this. It stays null until setGoogleTypLatLng is called,
     * and nothing here keeps it in step with mLatLngList.
     */
    private List<LatLng> mGoogleTypLatLng;
    private RideSupplier mRideSupplier;
    private boolean mIsAirport;

    @JsonCreator
    public ServiceArea(
            @JsonProperty("id") int id,
            @JsonProperty("manual_whitelist_selection") boolean isManualWhitelistSelection,
            @JsonProperty("show_walking_map") boolean showWalkingMap,
            @JsonProperty("bounding_latlngs") List<GeoPoint> latLngList,
            @JsonProperty("label") String label,
            @JsonProperty("city_id") int cityId,
            @JsonProperty("ride_supplier") RideSupplier rideSupplier,
            @JsonProperty("is_airport") boolean isAirport){

        mId = id;
        mIsManualWhitelistSelection = isManualWhitelistSelection;
        mShowWalkingMap = showWalkingMap;
        mLatLngList = latLngList;
        mLabel = label;
        mCityId = cityId;
        mRideSupplier = rideSupplier;
        mIsAirport = isAirport;
    }

    /**
     * @return The list of latitude / longitude pairs bounding the Service Area
     */

    @JsonProperty("bounding_latlngs")
    public List<GeoPoint> getLatLngList() {
        return mLatLngList;
    }

    /*
       @return True if it should be a manual whitelisting selection, false otherwise.
     */
    @JsonProperty("manual_whitelist_selection")
    public boolean isManualWhitelistSelection() {
        return mIsManualWhitelistSelection;
    }

    /**
     * Set if it should be a manual whitelisting selection
     */
    public void setIsManualWhitelistSelection(boolean isWhitelisted) {
        mIsManualWhitelistSelection = isWhitelisted;
    }

    @JsonProperty("show_walking_map")
    public boolean showWalkingMap() {
        return mShowWalkingMap;
    }

    /**
     * @return the service area id.
     */
    @JsonProperty("id")
    public int getId() {
        return mId;
    }

    /**
     * Equality depends only on the id, so changing it changes which areas this one equals.
     */
    public void setId(int id) {
        mId=id;
    }

    @JsonProperty("city_id")
    public int getCityId() {
        return mCityId;
    }

    /**
     * @return The list of LatLng pairs indicating Service Area bounds.
     */
    public List<LatLng> getGoogleTypLatLngList() {
        return mGoogleTypLatLng;
    }

    /**
     * The list is stored as given, not copied.
     */
    public void setGoogleTypLatLng(List<LatLng> lstLatLng) {
        mGoogleTypLatLng = lstLatLng;
    }



    /**
     * @return The name of the Service Area.
     */
    @JsonProperty("label")
    public String getLabel() {
        return mLabel;
    }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier() { return mRideSupplier; }

    @JsonProperty("is_airport")
    public boolean isAirport() { return mIsAirport; }

    /**
     * Two service areas are equal when their ids are equal.
     *
     * @param obj The object we will use for equality check of this instance.
     * @return True if the object has an equal ServiceArea id to this ServiceArea instance, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
        {
            return true;
        }
        //instanceof check will also be check that the parameter is not null.
        if(!(obj instanceof ServiceArea))
        {
            return false;
        }
        ServiceArea serviceAreaObj = (ServiceArea) obj;
        // Both ids are primitive ints, so == compares values.
        return mId == serviceAreaObj.mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
