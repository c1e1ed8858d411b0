/*
 * An RxJava predicate that accepts a value only if it is a LatLng inside the bounds fixed at
 * creation. Any other type of value fails the cast and throws.
 */
package via.rider.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.functions.Predicate;

final class PoiBoundsPredicate implements Predicate {

    private final LatLngBounds bounds;

    private PoiBoundsPredicate(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    static Predicate create(LatLngBounds bounds) {
        return new PoiBoundsPredicate(bounds);
    }

    @Override
    public boolean test(Object o) {
        return bounds.contains((LatLng) o);
    }
}
