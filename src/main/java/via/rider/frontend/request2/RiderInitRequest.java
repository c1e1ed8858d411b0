/*
 * Bundles a SignUpRequest, a city id and a location stamp with client details for ClientRequest,
 * and always reports WAV multi-city support as true. The GeoPoint given to the constructor is
 * wrapped in a LocationStamp there, so it is read as a GeoPoint and written as that stamp.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.account2.SignUpRequest;
import via.rider.frontend.dto.LocationStamp;

/**
 * Request to initialize the rider
 *
 */
public class RiderInitRequest extends ClientRequest {

    private SignUpRequest riderInfoForInit;

    private Long cityId;

    private LocationStamp mLocationObject;

    /**
     * Constant true with no creator parameter, so wav_multi_city_support is written as true for
     * every instance and can't be set from JSON.
     */
    private final boolean mSupportWavMulticity = true;

    @JsonCreator
    public RiderInitRequest(@JsonProperty("rider_info") SignUpRequest riderInfoForInit,
                            @JsonProperty("client_details") ClientContext clientDetails,
                            @JsonProperty("city_id") Long cityId,
                            @JsonProperty("location") GeoPoint geoPoint) {
        super(clientDetails);
        this.riderInfoForInit = riderInfoForInit;
        this.cityId = cityId;
        mLocationObject = new LocationStamp(geoPoint);
    }

    @JsonProperty("rider_info")
    public SignUpRequest getRiderInfoForInit() {
        return riderInfoForInit;
    }

    @JsonProperty("city_id")
    public Long getCityId() {
        return cityId;
    }

    @JsonProperty("location")
    public LocationStamp getLocationObject() {
        return mLocationObject;
    }

    @JsonProperty("wav_multi_city_support")
    public boolean isSupportWavMulticity() {
        return mSupportWavMulticity;
    }
}
