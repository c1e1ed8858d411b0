/*
 * Stores all favorites as one JSON array: load reads it, and save writes it. Every public
 * operation reloads the array, changes a copy and saves it whole. The single instance from
 * getInstance, together with synchronized methods, keeps those read-modify-write cycles from
 * interleaving. Lookups go through find, which matches by index first, then home and work by type,
 * then custom favorites by name. Names must be unique ignoring case, and a new index is one past
 * the highest stored index.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import via.rider.ViaRiderApplication;
import via.rider.model.FavoritePlace;

/**
 * The rider's favorite places, kept in one preferences file as a JSON list. Type 2 is home and
 * type 1 is work, at most one of each; type 0 marks any number of named custom favorites. Every
 * stored favorite has a positive index that identifies it across edits.
 */
public class FavoritesAddressRepository extends BaseRepository {

    private static final String FAVORITES_PREF = "via.rider.repository.FAVORITES_PREF";
    private static final String FAVORITES = "via.rider.repository.FAVORITES";

    /**
     * This value is stored in each FavoritePlace's type; getCustomFavorites treats any type other
     * than 1 or 2 as custom.
     */
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_WORK = 1;
    public static final int TYPE_HOME = 2;

    /**
     * The shared instance is created lazily; the private constructor forces callers to go through
     * getInstance.
     */
    private static FavoritesAddressRepository instance;

    private FavoritesAddressRepository(Context context) {
        super(context, FAVORITES_PREF);
    }

    /**
     * Created on first use with the application context.
     */
    public static synchronized FavoritesAddressRepository getInstance() {
        if (instance == null) {
            // Takes its context from ViaRiderApplication.getInstance(), so callers pass none.
            instance = new FavoritesAddressRepository(ViaRiderApplication.getInstance());
        }
        return instance;
    }

    /**
     * The stored home favorite, or an empty home entry (no address) when none is stored.
     */
    @NonNull
    public synchronized FavoritePlace getHomeFavorite() {
        FavoritePlace home = findByType(load(), TYPE_HOME);
        // The empty entry is never saved, so while no home is stored each call returns a new
        // object.
        return home != null ? home : new FavoritePlace(TYPE_HOME);
    }

    /**
     * The stored work favorite, or an empty work entry (no address) when none is stored.
     */
    @NonNull
    public synchronized FavoritePlace getWorkFavorite() {
        FavoritePlace work = findByType(load(), TYPE_WORK);
        return work != null ? work : new FavoritePlace(TYPE_WORK);
    }

    /**
     * Custom favorites in the order they were added, or sorted by name when ordered is true.
     */
    @NonNull
    public synchronized List<FavoritePlace> getCustomFavorites(boolean ordered) {
        List<FavoritePlace> custom = new ArrayList<>();
        for (FavoritePlace favorite : load()) {
            if (favorite.getType() != TYPE_HOME && favorite.getType() != TYPE_WORK) {
                custom.add(favorite);
            }
        }
        if (ordered) {
            // The sort ignores case and treats a null name as empty, so unnamed favorites come
            // first. For example, the names bob, null and Alice sort as null, Alice, bob.
            Collections.sort(custom, new Comparator<FavoritePlace>() {
                @Override
                public int compare(FavoritePlace first, FavoritePlace second) {
                    String firstName = first.getName() != null ? first.getName() : "";
                    String secondName = second.getName() != null ? second.getName() : "";
                    return firstName.compareToIgnoreCase(secondName);
                }
            });
        }
        return custom;
    }

    @NonNull
    public List<FavoritePlace> getCustomFavoritesOrdered() {
        return getCustomFavorites(true);
    }

    /**
     * Home, work and the custom favorites, all that are stored.
     */
    @NonNull
    public synchronized List<FavoritePlace> getFavoritesList() {
        // Returns a fresh list in stored order; changing the list does not change what is stored.
        return load();
    }

    /**
     * Home and work first, as empty entries when not set, then the custom favorites by name.
     */
    @NonNull
    public synchronized List<FavoritePlace> getFavoritesForDropoffSuggestion() {
        List<FavoritePlace> favorites = new ArrayList<>();
        // The result always has at least two entries, home and then work.
        favorites.add(getHomeFavorite());
        favorites.add(getWorkFavorite());
        favorites.addAll(getCustomFavoritesOrdered());
        return favorites;
    }

    /**
     * The stored favorite at exactly these coordinates, or null.
     */
    @Nullable
    public synchronized FavoritePlace getFavorite(double latitude, double longitude) {
        for (FavoritePlace favorite : load()) {
            // Uses exact double equality, so a point even slightly off does not match; the first
            // stored match wins.
            if (favorite.getLatitude() == latitude && favorite.getLongitude() == longitude) {
                return favorite;
            }
        }
        return null;
    }

    /**
     * Stores a new favorite and returns its index. A home or work favorite replaces the stored one
     * of its type. Returns -1, storing nothing, when another favorite already has the same name.
     */
    public synchronized long add(@NonNull FavoritePlace favorite) {
        List<FavoritePlace> favorites = load();
        // Only a home or work favorite can replace a stored entry; a custom favorite is always
        // appended.
        FavoritePlace replaced = isHomeOrWork(favorite) ? findByType(favorites, favorite.getType()) : null;
        // The replaced entry is exempt from the name check. For example, with a stored home named
        // Home, adding a new home named home passes, while adding a custom favorite named home
        // returns -1.
        if (hasOtherWithName(favorites, favorite.getName(), replaced)) {
            return -1;
        }
        // A replacement keeps the old index, so lookups by that index still find it. Otherwise the
        // new index is one past the highest; for example, stored indexes 1, 2 and 5 give 6.
        int index = replaced != null ? replaced.getIndex() : nextIndex(favorites);
        // withIndex builds a new FavoritePlace rather than changing the caller's object.
        FavoritePlace stored = withIndex(favorite, index);
        if (replaced != null) {
            // Replaces the entry in place, so the list order is kept.
            favorites.set(favorites.indexOf(replaced), stored);
        } else {
            favorites.add(stored);
        }
        save(favorites);
        return index;
    }

    /**
     * Replaces the original favorite with the updated one, keeping its index, and returns that
     * index. Returns -1, storing nothing, when another favorite already has the updated name. An
     * original that is not stored is added as new.
     */
    public synchronized long edit(@NonNull FavoritePlace original, @NonNull FavoritePlace updated) {
        List<FavoritePlace> favorites = load();
        // find uses the original's index when it is positive; otherwise it matches home and work
        // by type and custom favorites by name.
        FavoritePlace stored = find(favorites, original);
        if (stored == null) {
            // Falls back to add, which applies its own name check and replaces home or work.
            return add(updated);
        }
        // The stored entry itself is exempt from the check, so keeping the same name, or changing
        // only its letter case, is allowed.
        if (hasOtherWithName(favorites, updated.getName(), stored)) {
            return -1;
        }
        // A favorite edited into home or work takes that slot over from the one stored there.
        if (isHomeOrWork(updated) && updated.getType() != stored.getType()) {
            FavoritePlace previous = findByType(favorites, updated.getType());
            if (previous != null) {
                // previous cannot be stored itself, because their types differ, so stored is still
                // in the list for the set below. The index of the removed home or work entry is
                // dropped along with it.
                favorites.remove(previous);
            }
        }
        // The updated favorite takes the stored entry's position and index, whatever index updated
        // itself carries.
        favorites.set(favorites.indexOf(stored), withIndex(updated, stored.getIndex()));
        save(favorites);
        return stored.getIndex();
    }

    /**
     * Replaces the stored copy of place with updatedPlace. Nothing changes when place is not
     * stored.
     */
    public synchronized void updateAddress(@NonNull FavoritePlace place, @NonNull FavoritePlace updatedPlace) {
        List<FavoritePlace> favorites = load();
        // Unlike edit, there is no name check and no handling of the home or work slot, and a
        // place that is not found is ignored rather than added.
        FavoritePlace stored = find(favorites, place);
        if (stored != null) {
            favorites.set(favorites.indexOf(stored), withIndex(updatedPlace, stored.getIndex()));
            save(favorites);
        }
    }

    /**
     * Removes the favorites with this name. Returns whether one was removed.
     */
    public synchronized boolean deleteFavorite(String name) {
        // A null name matches nothing, so the method returns false without loading.
        if (name == null) {
            return false;
        }
        List<FavoritePlace> favorites = load();
        boolean removed = false;
        for (int i = favorites.size() - 1; i >= 0; i--) {
            // An exact, case-sensitive match. Walking backwards keeps removals from skipping
            // entries.
            if (name.equals(favorites.get(i).getName())) {
                favorites.remove(i);
                removed = true;
            }
        }
        if (removed) {
            save(favorites);
        }
        return removed;
    }

    private List<FavoritePlace> load() {
        // A missing key gives an empty list. The list is copied into an ArrayList so callers can
        // add and remove entries, since Arrays.asList has a fixed size.
        FavoritePlace[] stored = getObject(FAVORITES, FavoritePlace[].class);
        return stored != null ? new ArrayList<>(Arrays.asList(stored)) : new ArrayList<FavoritePlace>();
    }

    private void save(List<FavoritePlace> favorites) {
        // Overwrites the whole stored array.
        saveObject(FAVORITES, favorites.toArray(new FavoritePlace[0]));
    }

    private static boolean isHomeOrWork(FavoritePlace favorite) {
        return favorite.getType() == TYPE_HOME || favorite.getType() == TYPE_WORK;
    }

    @Nullable
    private static FavoritePlace findByType(List<FavoritePlace> favorites, int type) {
        for (FavoritePlace favorite : favorites) {
            if (favorite.getType() == type) {
                return favorite;
            }
        }
        return null;
    }

    /**
     * Matches by index when the given favorite has one, else home and work by type and custom
     * favorites by name.
     */
    @Nullable
    private static FavoritePlace find(List<FavoritePlace> favorites, FavoritePlace wanted) {
        for (FavoritePlace favorite : favorites) {
            // For example, a wanted index of 3 matches only index 3. With index 0 and type 2, it
            // matches the stored home. With index 0 and type 0 named Gym, it matches a favorite
            // that is neither home nor work and is named exactly Gym.
            if (wanted.getIndex() > 0 ? favorite.getIndex() == wanted.getIndex()
                    : (isHomeOrWork(wanted) ? favorite.getType() == wanted.getType()
                    : TextUtils.equals(favorite.getName(), wanted.getName()) && !isHomeOrWork(favorite))) {
                return favorite;
            }
        }
        return null;
    }

    private static boolean hasOtherWithName(List<FavoritePlace> favorites, String name, @Nullable FavoritePlace except) {
        // Empty or null names never conflict, so any number of unnamed favorites may exist.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (FavoritePlace favorite : favorites) {
            // Compares with except by identity, so only that exact stored object is exempt.
            if (favorite != except && name.equalsIgnoreCase(favorite.getName())) {
                return true;
            }
        }
        return false;
    }

    private static int nextIndex(List<FavoritePlace> favorites) {
        // Starts at 0, so the first favorite gets index 1 and indexes stay positive. For example,
        // after deleting index 5 from 1, 2 and 5, the next index is 3.
        int max = 0;
        for (FavoritePlace favorite : favorites) {
            max = Math.max(max, favorite.getIndex());
        }
        return max + 1;
    }

    private static FavoritePlace withIndex(FavoritePlace favorite, int index) {
        // Copies every field except the index, which comes from the argument.
        return new FavoritePlace(index, favorite.getLatitude(), favorite.getLongitude(), favorite.getAddressLine(),
                favorite.getType(), favorite.getName());
    }
}
