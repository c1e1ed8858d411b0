/*
 * Holds the city information returned by the server, read from and written back under the
 * city_info key; uuid goes to BaseResponse, and the City object is stored without a copy.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.common.listeners.City;

public class CityResponse extends BaseResponse
{
    private City mCityInfo;

    @JsonCreator
    public CityResponse(@JsonProperty("uuid") String uuid,
                        @JsonProperty("city_info") City cityInfo)
    {
        super(uuid);
        this.mCityInfo = cityInfo;

    }

    @JsonProperty("city_info")
    public City getCityInfo()
    {
        return mCityInfo;
    }
}
