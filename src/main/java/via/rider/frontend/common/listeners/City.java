/*
 * Holds one city's id, name, center point and two corner points, all read from snake_case JSON
 * keys. Each getter repeats its constructor's key, so a City written out reads back the same.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class City {
    private Long mCityId;
    private String mCityName;
    private GeoPoint mCityCenter;
    /**
     * The min and max points are stored exactly as received, and the code here does not check how
     * they relate to each other or to the center.
     */
    private GeoPoint mCityMinPt;
    private GeoPoint mCityMaxPt;

    /**
     * Every parameter is an object type, including the boxed Long id. A key missing from the JSON
     * therefore arrives as null rather than zero.
     */
    @JsonCreator
    public City (
            @JsonProperty("city_id") Long mCityId,
            @JsonProperty("city_name") String mCityName,
            @JsonProperty("city_center") GeoPoint mCityCenter,
            @JsonProperty("city_min_pt") GeoPoint mCityMinPt,
            @JsonProperty("city_max_pt") GeoPoint mCityMaxPt
    ){
        this.mCityId = mCityId;
        this.mCityName = mCityName;
        this.mCityCenter = mCityCenter;
        this.mCityMinPt = mCityMinPt;
        this.mCityMaxPt = mCityMaxPt;
    }

    @JsonProperty("city_id")
    public Long getCityId(){
        return mCityId;
    }

    @JsonProperty("city_name")
    public String getCityName(){
        return mCityName;
    }

    @JsonProperty("city_center")
    public GeoPoint getCityCenter() {
        return mCityCenter;
    }

    @JsonProperty("city_min_pt")
    public GeoPoint getCityMinPt() {
        return mCityMinPt;
    }

    @JsonProperty("city_max_pt")
    public GeoPoint getCityMaxPt() {
        return mCityMaxPt;
    }
}
