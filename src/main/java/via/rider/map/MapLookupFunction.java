package via.rider.map;

import io.reactivex.functions.Function;

import java.util.Map;

/**
 * Function that maps between input values and real objects using a map. If the map does not have a value for a given
 * key, then <code>null</code> is returned
 */
final class MapLookupFunction implements Function {
    private final Map map;

    private MapLookupFunction(Map map) {
        this.map = map;
    }

    static Function create(Map map) {
        return new MapLookupFunction(map);
    }

    @Override
    public Object apply(Object o) {
        // Non-Integer input throws ClassCastException. A key mapped to null also yields null, the
        // same as an absent key.
        return map.get((Integer) o);
    }
}
