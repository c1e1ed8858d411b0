/*
 * RxJava mapping step that replaces an integer id with the wrapped map's value for it. RxJava
 * rejects null results, so missing keys must be filtered out first.
 */
package via.rider.map;

import io.reactivex.functions.Function;

import java.util.Map;

final class MapValueFunction<V> implements Function<Integer, V> {
    private final Map<Integer, V> map;

    private MapValueFunction(Map<Integer, V> map) {
        this.map = map;
    }

    static <V> Function<Integer, V> of(Map<Integer, V> map) {
        return new MapValueFunction<>(map);
    }

    @Override
    public V apply(Integer id) {
        return map.get(id);
    }
}
