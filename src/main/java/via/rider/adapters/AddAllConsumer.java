/*
 * Gives RxJava a Consumer that takes each emitted List and appends all of its elements to the list
 * passed to create, changing that target list in place.
 */
package via.rider.adapters;

import java.util.List;

import io.reactivex.functions.Consumer;

final class AddAllConsumer implements Consumer {
    private final List items;

    private AddAllConsumer(List items) {
        this.items = items;
    }

    static Consumer create(List items) {
        return new AddAllConsumer(items);
    }

    @Override
    public void accept(Object o) {
        items.addAll((List) o);
    }
}
