package via.rider.map;

import io.reactivex.functions.Predicate;

import java.util.Map;

/**
 * Predicate that checks whether the given key can be found in the map
 */
final class MapContainsKeyPredicate implements Predicate {
    private final Map map;

    private MapContainsKeyPredicate(Map map) {
        this.map = map;
    }

    static Predicate create(Map map) {
        return new MapContainsKeyPredicate(map);
    }

    @Override
    public boolean test(Object o) {
        // Any non-Integer key throws ClassCastException here instead of returning false.
        return map.containsKey((Integer) o);
    }
}
