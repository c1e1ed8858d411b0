package via.rider.map;

import io.reactivex.functions.Function;

import java.util.Map;

/**
 * Function that operates on keys to fetch a value from its map.
 */
final class MapGetFunction implements Function {
    private final Map map;

    private MapGetFunction(Map map) {
        this.map = map;
    }

    static Function create(Map map) {
        return new MapGetFunction(map);
    }

    @Override
    public Object apply(Object o) {
        // Keys must be Integer or null; any other type throws ClassCastException.
        return map.get((Integer) o);
    }
}
