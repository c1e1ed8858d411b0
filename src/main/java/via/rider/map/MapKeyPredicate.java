/*
 * RxJava filter that passes an integer id only when the wrapped map has that key, so ids without
 * an entry drop out before a lookup.
 */
package via.rider.map;

import java.util.Map;

final class MapKeyPredicate<V> implements io.reactivex.functions.Predicate<Integer> {
    private final Map<Integer, V> map;

    private MapKeyPredicate(Map<Integer, V> map) {
        this.map = map;
    }

    static <V> io.reactivex.functions.Predicate<Integer> of(Map<Integer, V> map) {
        return new MapKeyPredicate<>(map);
    }

    @Override
    public boolean test(Integer id) {
        return map.containsKey(id);
    }
}
