/*
 * Persists one selected city (its id, name, center and a min/max bounding box) as separate keyed
 * values through the base repository's typed setters, and rebuilds it from them in getCity.
 * saveCity and getCity share only these keys, so a field added to City has to be written and read
 * under a new key in both methods. A repository with nothing saved still returns a City, marked by
 * EMPTY_CITY_ID and centered on the remotely configured default location.
 */
package via.rider.repository;

import android.content.Context;

import via.rider.frontend.common.listeners.City;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.place.Coordinate;
import via.rider.share.RemoteConfigs;

@SuppressWarnings("WeakerAccess")
public class CityRepository extends BaseRepository {

    private static final String CITY_PREFS = "via.rider.repository.CITY_PREFS";

    private static final String CITY_ID = "via.rider.repository.CITY_ID";
    private static final String CITY_NAME = "via.rider.repository.CITY_NAME";
    private static final String CITY_CENTER_LAT = "via.rider.repository.CITY_CENTER_LAT";
    private static final String CITY_CENTER_LON = "via.rider.repository.CITY_CENTER_LON";
    private static final String CITY_MIN_PT_LAT = "via.rider.repository.CITY_MIN_PT_LAT";
    private static final String CITY_MIN_PT_LON = "via.rider.repository.CITY_MIN_PT_LON";
    private static final String CITY_MAX_PT_LAT = "via.rider.repository.CITY_MAX_PT_LAT";
    private static final String CITY_MAX_PT_LON = "via.rider.repository.CITY_MAX_PT_LON";

    /**
     * Sentinel id that getCity returns when no city has been saved; callers compare against it to
     * detect the unset state.
     */
    public static final Long EMPTY_CITY_ID = Long.MIN_VALUE;

    public CityRepository(Context context) {
        super(context, CITY_PREFS);
    }

    /**
     * A null city is ignored, leaving any previously saved values in place.
     */
    public void saveCity(City city) {
        if (null == city) {
            return;
        }
        setLong(CITY_ID, city.getCityId());
        setString(CITY_NAME, city.getCityName());
        setDouble(CITY_CENTER_LAT, city.getCityCenter().getLat());
        setDouble(CITY_CENTER_LON, city.getCityCenter().getLng());

        setDouble(CITY_MAX_PT_LAT, city.getCityMaxPt().getLat());
        setDouble(CITY_MAX_PT_LON, city.getCityMaxPt().getLng());

        setDouble(CITY_MIN_PT_LAT, city.getCityMinPt().getLat());
        setDouble(CITY_MIN_PT_LON, city.getCityMinPt().getLng());
    }

    public City getCity() {
        Coordinate coordinate = RemoteConfigs.LocationConfig.getDefaultLocation();
        // Each field falls back on its own: with nothing saved, the id is EMPTY_CITY_ID, the name
        // is empty, the center is the default coordinate, and both bound corners are (0.0, 0.0).
        return new City(
            getLong(CITY_ID, EMPTY_CITY_ID),
            getString(CITY_NAME, ""),
            new GeoPoint(
                getDouble(CITY_CENTER_LAT, coordinate.getLatitude()),
                getDouble(CITY_CENTER_LON, coordinate.getLongitude())
            ),
            new GeoPoint(
                getDouble(CITY_MIN_PT_LAT, 0.0),
                getDouble(CITY_MIN_PT_LON, 0.0)
            ),
            new GeoPoint(
                getDouble(CITY_MAX_PT_LAT, 0.0),
                getDouble(CITY_MAX_PT_LON, 0.0)
            )
        );
    }
}
