/*
 * Exercises the favourites screens against the app's favourites repository. @Before logs in,
 * removes every custom favourite and opens the list from the drawer; @After removes them again, so
 * each test starts at the list with none. newFavorite() opens the add screen and waits for its
 * save button. save() names the favourite, taps save and returns the dialog text, so an empty
 * string means it was accepted. stored() checks the repository directly, not the screen.
 */
package via.rider.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import singapore.lta.R;
import via.rider.activities.FavoritePickupDropoffActivity;
import via.rider.activities.FavoritesActivity;
import via.rider.activities.MapActivity;
import via.rider.model.FavoritePlace;
import via.rider.repository.FavoritesAddressRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static via.rider.jobs.RideScreens.dragMapTo;
import static via.rider.jobs.RideScreens.map;

/**
 * Job: favourites (FavoritesActivity from the map's drawer, FavoritePickupDropoffActivity with its map): a
 * favourite is added with a name at the map's pin and kept; an empty name, Home/Work as a custom name and a
 * duplicate name are refused; one is removed after confirmation; the map's address search offers them.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {

    private LoggedIn app;

    @Before
    public void logIn() {
        app = LoggedIn.start();
        // The favourites store lives in the app's preferences; each test starts without custom ones.
        for (FavoritePlace f : FavoritesAddressRepository.getInstance().getCustomFavorites(false)) {
            FavoritesAddressRepository.getInstance().deleteFavorite(f.getName());
        }
        app.drawer(R.id.drawer_favorites_btn);
        app.await(FavoritesActivity.class);
    }

    @After
    public void stop() {
        // Removed again after each test, so a favourite saved here never reaches the next test.
        for (FavoritePlace f : FavoritesAddressRepository.getInstance().getCustomFavorites(false)) {
            FavoritesAddressRepository.getInstance().deleteFavorite(f.getName());
        }
        app.stop();
    }

    private FavoritePickupDropoffActivity newFavorite() {
        LoggedIn.click(app.runner.current(), R.id.toolbar_add_favorite);
        FavoritePickupDropoffActivity pick = app.await(FavoritePickupDropoffActivity.class);
        // Save is enabled only once the add screen is ready, given up to 15000 ms, so a save is
        // never tapped too early.
        app.until(() -> pick.findViewById(R.id.set_favorite_button).isEnabled(), 15000);
        return pick;
    }

    /** Names the favourite and taps save; answers the dialog text, or "" when none shows. */
    private String save(FavoritePickupDropoffActivity pick, String name) {
        LoggedIn.type(pick, R.id.favorite_name, name);
        LoggedIn.click(pick, R.id.set_favorite_button);
        // The 5000 ms let a refusal dialog appear or the screen finish before the dialog text is
        // read.
        app.settle(5000);
        return app.dialogText();
    }

    /**
     * An exact, case-sensitive match over the custom favourites only.
     */
    private boolean stored(String name) {
        for (FavoritePlace f : FavoritesAddressRepository.getInstance().getCustomFavorites(false)) {
            if (name.equals(f.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addAFavorite() {
        FavoritePickupDropoffActivity pick = newFavorite();
        assertEquals("", save(pick, "Gym"));
        // An accepted save closes the add screen and returns to the list.
        assertTrue(pick.isFinishing());
        app.current(FavoritesActivity.class);
        assertTrue(app.screen(), app.screen().contains("Gym"));
        assertTrue(stored("Gym"));

        // Closing and reopening the list from the drawer shows the favourite is read back from the
        // store, not just left on screen.
        app.current(FavoritesActivity.class).finish();
        app.settle(2000);
        app.drawer(R.id.drawer_favorites_btn);
        app.await(FavoritesActivity.class);
        assertTrue("kept for the next visit: " + app.screen(), app.screen().contains("Gym"));
    }

    @Test
    public void nameIsRequired() {
        FavoritePickupDropoffActivity pick = newFavorite();
        assertEquals("Please enter a name for this favorite", save(pick, "").split("\n")[0]);
        // A refused empty name leaves the add screen open.
        assertFalse(pick.isFinishing());
    }

    @Test
    public void homeAndWorkAreNotCustomNames() {
        FavoritePickupDropoffActivity pick = newFavorite();
        // Lower-case "work" is refused with the same message as a duplicate, and nothing is stored
        // under it.
        assertEquals("This favorite already exists", save(pick, "work").split("\n")[0]);
        assertFalse(stored("work"));
    }

    @Test
    public void aNameIsUsedOnce() {
        save(newFavorite(), "Gym");
        FavoritePickupDropoffActivity second = newFavorite();
        assertEquals("This favorite already exists", save(second, "Gym").split("\n")[0]);
        // The second "Gym" is refused, so the store still holds exactly one.
        assertEquals(1, FavoritesAddressRepository.getInstance().getCustomFavorites(false).size());
    }

    @Test
    public void removeAFavoriteAfterConfirmation() {
        save(newFavorite(), "Gym");
        LoggedIn.press(app.row("Gym").findViewById(R.id.favorite_delete));
        assertEquals("Remove Gym from your favorites?", app.awaitDialog().split("\n")[0]);
        // Answering No keeps the favourite; the same delete answered Yes removes it from the store
        // and the list.
        app.answer(false);
        assertTrue(stored("Gym"));
        LoggedIn.press(app.row("Gym").findViewById(R.id.favorite_delete));
        app.awaitDialog();
        app.answer(true);
        assertFalse(stored("Gym"));
        assertFalse(app.screen(), app.screen().contains("Gym"));
    }

    @Test
    public void offeredInTheMapsAddressSearch() {
        assertEquals("", save(newFavorite(), "Gardens"));
        // "Gardens" is the only custom favourite, so it is at index 0.
        FavoritePlace gardens = FavoritesAddressRepository.getInstance().getCustomFavorites(false).get(0);
        app.current(FavoritesActivity.class).finish();
        MapActivity home = app.await(MapActivity.class);
        dragMapTo(home, map(home), 1.3506, 103.8500);
        app.settle(3000);

        LoggedIn.press(home.findViewById(R.id.rlPickupView));
        app.settle(3000);
        // Typing the prefix "Gard" must list the favourite under the Favorites header.
        LoggedIn.type(home, R.id.pickup_input_text, "Gard");
        app.settle(3000);
        TextView header = (TextView) home.findViewById(R.id.suggestions_header_text);
        assertEquals("Favorites", header.getText().toString());
        LoggedIn.press(app.row("Gardens"));
        app.settle(5000);

        // Choosing it moves the camera to the favourite's stored point, within 1e-4 degrees on
        // each axis, and sets the pickup line to its address.
        LatLng pickup = map(home).getCameraPosition().target;
        assertEquals(gardens.getLatitude(), pickup.latitude, 1e-4);
        assertEquals(gardens.getLongitude(), pickup.longitude, 1e-4);
        assertEquals(gardens.getAddressLine(), ((TextView) home.findViewById(R.id.tvPickupAddress)).getText().toString());
    }
}
