/*
 * Stores visited places as one JSON array under a single preferences key, using BaseRepository's
 * getObject and saveObject. Every method is synchronized, and each write rewrites the whole array.
 * As a result, a read-modify-write in add or delete cannot interleave with another call on the
 * same instance.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import via.rider.model.PlaceLocation;

/**
 * Places the rider went to before, kept in one preferences file as a JSON list, newest first.
 */
public class AddressHistoryRepository extends BaseRepository {

    private static final String ADDRESS_HISTORY_PREF = "via.rider.repository.ADDRESS_HISTORY_PREF";
    private static final String HISTORY = "via.rider.repository.ADDRESS_HISTORY";

    public AddressHistoryRepository(Context context) {
        super(context, ADDRESS_HISTORY_PREF);
    }

    /**
     * A new list on each call, empty when nothing is stored.
     */
    @NonNull
    public synchronized List<PlaceLocation> getHistory() {
        PlaceLocation[] stored = getObject(HISTORY, PlaceLocation[].class);
        // The array is copied into an ArrayList so that add and delete can insert and remove
        // entries; the list from Arrays.asList alone has a fixed size.
        return stored != null ? new ArrayList<>(Arrays.asList(stored)) : new ArrayList<PlaceLocation>();
    }

    /**
     * Puts the place first in the history.
     */
    public synchronized void add(@NonNull PlaceLocation place) {
        List<PlaceLocation> history = getHistory();
        // Index 0 keeps the newest place first. There is no size limit or duplicate check here, so
        // adding the same place twice stores it twice.
        history.add(0, place);
        saveObject(HISTORY, history.toArray(new PlaceLocation[0]));
    }

    /**
     * Removes the places with this address line.
     */
    public synchronized void delete(String addressLine) {
        List<PlaceLocation> history = getHistory();
        boolean removed = false;
        // Walks backwards so that removing an entry does not shift the entries still to be
        // checked; TextUtils.equals also treats two nulls as equal.
        for (int i = history.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(history.get(i).getAddressLine(), addressLine)) {
                history.remove(i);
                removed = true;
            }
        }
        // Skips the write entirely when nothing matched.
        if (removed) {
            saveObject(HISTORY, history.toArray(new PlaceLocation[0]));
        }
    }
}
