/*
 * Four city ids kept as compile-time long constants, with no lookup or validation around them.
 */
package via.rider.constants;

/**
 * Server ids of the cities that some screens treat specially (city-bound links, illustrations).
 * They are compared with the id of the current city.
 */
public final class CityIds {

    public static final long CHICAGO_CITY_ID = 2L;
    public static final long WASHINGTON_CITY_ID = 3L;
    public static final long LONDON = 4L;
    public static final long AMSTERDAM = 5L;

    /**
     * Private and empty, so the class is never instantiated and its constants are read statically.
     */
    private CityIds() {
    }
}
