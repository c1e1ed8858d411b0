/*
 * Tests the app's database layer under Robolectric without any screen: most tests write through a
 * repository (searched addresses, expense codes, points of interest, seasonal config) or the place
 * lookup, then read back through the repository or straight from a DAO of
 * ViaRiderDatabaseManager's database. Repository work runs off the test thread, so reads are
 * polled with await, which idles the main looper between tries and fails after ten seconds with
 * nothing. A polled supplier returns null for not yet, so conditions are written as value-or-null
 * or true-or-null. The last test writes a version-1 database file by hand and opens it with a
 * freshly built manager to check the upgrade.
 */
package via.rider.repository;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import via.rider.AppRunner;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.common.listeners.MarkerType;
import via.rider.frontend.common.listeners.Place;
import via.rider.frontend.response.PointsOfInterestMessage;
import via.rider.repository.dao.AddressDao;
import via.rider.repository.entities.AutoCompleteSearchTermEntity;
import via.rider.repository.entities.ExpenseCodeEntity;
import via.rider.repository.entities.GooglePlaceEntity;
import via.rider.repository.entities.PoiEntity;
import via.rider.repository.entities.SeasonalConfigEntity;
import via.rider.util.PlaceLookupService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Room database (ViaRiderDatabaseManager, generated ViaRiderDatabase_Impl) under Robolectric: each DAO stores and
 * reads back what the app's repository hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** Runs the main looper until the value is there (repositories write and read on Rx threads). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // The deadline is 10000 ms; polling repeats every 10 ms until then.
        long end = System.currentTimeMillis() + 10000;
        // The first read happens before any idling, so a value already stored returns at once.
        T v = value.get();
        while (v == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted there; the sleep gives background
            // threads time to finish their work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            v = value.get();
        }
        // A value still null at the deadline fails the test with this message instead of being
        // returned.
        assertNotNull("nothing arrived in time", v);
        return v;
    }

    private static Address address(String name, String placeId, double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setFeatureName(name);
        a.setLatitude(lat);
        a.setLongitude(lng);
        Bundle extras = new Bundle();
        // The place id rides in the extras; it comes back under the same key, as the drop-off
        // check below shows.
        extras.putString("via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_PLACE_ID", placeId);
        a.setExtras(extras);
        return a;
    }

    /**
     * Waits for the repository's background writes to finish (the term is written last). Read once per poll from the
     * DAO: the repository's own getter reads twice and may see the row vanish in between while a write runs.
     */
    private static void awaitTerms(String pickup, String dropoff) throws InterruptedException {
        AddressDao dao = ViaRiderDatabaseManager.getInstance().getDatabase().getAddressDao();
        await(() -> {
            AutoCompleteSearchTermEntity p = dao.getPickupSavedSearchTerm();
            AutoCompleteSearchTermEntity d = dao.getDropoffSavedSearchTerm();
            // true-or-null, so await keeps polling until both terms match.
            return p != null && d != null && p.getSearchTerm().equals(pickup) && d.getSearchTerm().equals(dropoff) ? true : null;
        });
    }

    @Test
    public void searchedAddressesAreKeptPerCategory() throws Exception {
        SearchedAddressRepository repo = new SearchedAddressRepository();
        // Two pickups and one drop-off under different search terms; each category keeps its own
        // term and list.
        repo.updatePickupAddress("orch", Arrays.asList(address("ION Orchard", "sg-ion-orchard", 1.3040, 103.8318),
                address("Orchard Road", "sg-orchard-road", 1.3048, 103.8318)));
        repo.updateDropoffAddress("raff", Collections.singletonList(address("Raffles Place", "sg-raffles-place", 1.2840, 103.8515)));
        awaitTerms("orch", "raff");
        assertEquals("orch", repo.getPickupSearchTerm());
        assertEquals("raff", repo.getDropoffSearchTerm());

        AtomicReference<List<Address>> pickups = new AtomicReference<>();
        // Results arrive through a callback, so they are captured in an AtomicReference and
        // awaited.
        repo.getPickupAddress(pickups::set);
        List<String> names = new ArrayList<>();
        for (Address a : await(pickups::get)) {
            names.add(a.getFeatureName());
        }
        // Sorted so the check does not depend on the order the rows come back in.
        Collections.sort(names);
        assertEquals(Arrays.asList("ION Orchard", "Orchard Road"), names);

        AtomicReference<List<Address>> dropoffs = new AtomicReference<>();
        repo.getDropoffAddress(dropoffs::set);
        Address raffles = await(dropoffs::get).get(0);
        assertEquals(1, dropoffs.get().size());
        // The place id survives the round trip through the database in the Address extras.
        assertEquals("sg-raffles-place", raffles.getExtras().getString("via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_PLACE_ID"));
        assertEquals(103.8515, raffles.getLongitude(), 1e-9);

        // A new pickup search replaces the old one and leaves the drop-off list alone.
        repo.updatePickupAddress("bish", Collections.singletonList(address("Bishan MRT Station", "sg-bishan-mrt", 1.3510, 103.8485)));
        // Waiting on both terms also shows the drop-off term was left as it was.
        awaitTerms("bish", "raff");
        assertEquals("bish", repo.getPickupSearchTerm());
        AtomicReference<List<Address>> again = new AtomicReference<>();
        repo.getPickupAddress(again::set);
        // Only the new search's single address remains for pickup; the two Orchard entries are
        // gone.
        assertEquals(1, await(again::get).size());
        assertEquals("raff", repo.getDropoffSearchTerm());
    }

    private static List<String> expenseCodes(ExpenseCodesRepository repo) {
        AtomicReference<List<ExpenseCodeEntity>> got = new AtomicReference<>();
        repo.getAll(got::set);
        List<String> names = new ArrayList<>();
        try {
            for (ExpenseCodeEntity e : await(got::get)) {
                names.add(e.getExpenseCodeName());
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    @Test
    public void expenseCodesComeBackNewestFirstWithoutDuplicates() throws Exception {
        ExpenseCodesRepository repo = new ExpenseCodesRepository();
        repo.insertOrReplaceExpenseCode("OPS-1");
        // Each insert is awaited before the next, so the codes are stored in a known order.
        await(() -> expenseCodes(repo).contains("OPS-1") ? true : null);
        repo.insertOrReplaceExpenseCode("");
        repo.insertOrReplaceExpenseCode("SALES-7");
        await(() -> expenseCodes(repo).contains("SALES-7") ? true : null);
        // Worked example: inserts OPS-1, SALES-7, then OPS-1 again; newest first gives OPS-1 then
        // SALES-7 with a single OPS-1, so the re-insert replaces the older row and moves it to the
        // front.
        repo.insertOrReplaceExpenseCode("OPS-1");
        // Polled until OPS-1 comes first, since the re-insert lands asynchronously.
        List<String> names = await(() -> {
            List<String> n = expenseCodes(repo);
            return n.get(0).equals("OPS-1") ? n : null;
        });
        assertEquals(Arrays.asList("OPS-1", "SALES-7"), names.subList(0, 2));
        assertEquals(1, Collections.frequency(names, "OPS-1"));
        assertTrue(!names.contains(""));
    }

    /** The app's place lookup; its remote answer arrives on the main looper, so that runs while waiting. */
    private static Address lookup(String placeId) throws InterruptedException {
        AtomicReference<Address> found = new AtomicReference<>();
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // The lookup's result or its error is caught in two references; its answer is delivered on
        // the main looper, which await idles.
        PlaceLookupService.getInstance().lookupPlace(placeId).subscribe(found::set, failed::set);
        await(() -> found.get() != null || failed.get() != null ? true : null);
        // A failed lookup fails the test with the error in the message instead of returning a null
        // Address.
        assertNull("lookup failed: " + failed.get(), failed.get());
        return found.get();
    }

    @Test
    public void placeLookedUpOnceIsServedFromTheCache() throws Exception {
        // Constructing the runner starts the server the first lookup fetches from; stopping it in
        // finally runs even when an assertion fails.
        AppRunner runner = new AppRunner(); // the stand-in also answers the Google place details the app asks for
        try {
            Address fetched = lookup("sg-marina-bay-sands");
            assertEquals("Marina Bay Sands", fetched.getFeatureName());

            // Read straight from the DAO to show the fetched place was written to the database,
            // not just returned.
            GooglePlaceEntity stored = ViaRiderDatabaseManager.getInstance().getDatabase().getGooglePlacesDao().getPlace("sg-marina-bay-sands");
            assertNotNull("the fetched place was not stored", stored);
            assertEquals(1.2834, stored.getLatitude(), 1e-6);
        } finally {
            runner.stop();
        }
        // With the server gone the place still comes from the database.
        Address cached = lookup("sg-marina-bay-sands");
        assertEquals(103.8607, cached.getLongitude(), 1e-6);
    }

    @Test
    public void pointsOfInterestFromTheServerAnswerAreStored() throws Exception {
        PoiRepository repo = new PoiRepository();
        AtomicReference<List<PoiEntity>> seen = new AtomicReference<>();
        // The observer stores the list only once it holds both places and null otherwise, so await
        // waits through earlier emissions such as an empty list.
        Observer<List<PoiEntity>> observer = list -> seen.set(list != null && list.size() == 2 ? list : null);
        repo.getPoiList().observeForever(observer);
        // The repository's response handler is called directly, with no server, and the two places
        // reach the database through it.
        repo.onGetPoiResponse(new PointsOfInterestMessage(null, Arrays.asList(
                new Place("Bus stop 1", 0, "poi-1", new GeoPoint(1.30, 103.83)),
                new Place("Bus stop 2", 0, "poi-2", new GeoPoint(1.31, 103.84)))));
        List<PoiEntity> pois = await(seen::get);
        assertEquals(2, pois.size());
        // Rows may come back in either order, so the first is picked by id.
        PoiEntity first = "poi-1".equals(pois.get(0).getPoiId()) ? pois.get(0) : pois.get(1);
        assertEquals("Bus stop 1", first.getDescription());
        assertEquals(MarkerType.BUS_STATION, first.getPoiType());
        assertEquals(103.83, first.getLongitude(), 1e-9);
        // The same list again is not rewritten.
        assertEquals(Boolean.FALSE, repo.updatePoiList(new ArrayList<>(pois)).blockingFirst());
        // observeForever has no lifecycle, so the observer stays registered until removed here.
        repo.getPoiList().removeObserver(observer);
    }

    @Test
    public void seasonalConfigKeepsOnlyTheLatest() throws Exception {
        SeasonalConfigRepository repo = SeasonalConfigRepository.getInstance();
        long now = System.currentTimeMillis();
        // Valid from one second ago for one day (86400000 ms), city 7, marked ready.
        SeasonalConfigEntity winter = new SeasonalConfigEntity("winter-1", now - 1000, now + 86400000L, 7);
        winter.setReady(true);
        repo.insertOrUpdate(winter);
        // Awaited by version, since the read can run before the write lands.
        assertTrue(await(() -> {
            SeasonalConfigEntity c = repo.getSeasonalConfig();
            return c != null && c.getVersion().equals("winter-1") ? c : null;
        }).isReady());
        // The newer config is not marked ready.
        repo.insertOrUpdate(new SeasonalConfigEntity("spring-2", now, now + 1000, 7));
        SeasonalConfigEntity latest = await(() -> {
            SeasonalConfigEntity c = repo.getSeasonalConfig();
            return c != null && c.getVersion().equals("spring-2") ? c : null;
        });
        assertEquals(7, latest.getCityId());
        // Ready is not carried over from winter-1: the replacing row keeps its own false flag.
        assertEquals(false, latest.isReady());
        // The DAO holds one row, so the insert replaced the old config instead of adding one
        // beside it.
        assertEquals(1, ViaRiderDatabaseManager.getInstance().getDatabase().getSeasonalConfigDao().getSeasonalConfig().size());
        repo.clear();
        // await cannot wait for null itself, so the empty state is turned into true.
        await(() -> repo.getSeasonalConfig() == null ? true : null);
        assertNull(repo.getSeasonalConfig());
    }

    @Test
    public void aDatabaseOfTheFirstVersionIsUpgradedToTheCurrentOne() throws Exception {
        // an installed app's database at version 1, which held the searched addresses alone
        RuntimeEnvironment.getApplication().deleteDatabase("via_rider_db");
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("via_rider_db", Context.MODE_PRIVATE, null);
        // The version-1 schema: a single AddressEntity table keyed by name.
        old.execSQL("CREATE TABLE `AddressEntity` (`latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `name` TEXT NOT NULL, `placeId` TEXT, `addressType` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        // setVersion writes the SQLite user version, which the opener compares with the current
        // one to choose the upgrade.
        old.setVersion(1);
        old.close();

        // the app's database manager, built as at the app's first use of it
        Constructor<ViaRiderDatabaseManager> manager = ViaRiderDatabaseManager.class.getDeclaredConstructor();
        manager.setAccessible(true);
        ViaRiderDatabase database = manager.newInstance().getDatabase();

        // The POI table was not in version 1, so an empty answer to this query shows the upgrade
        // created it.
        assertTrue(database.getPoiDao().getPoiList().isEmpty());
        // Opening moved the file from version 1 to 6.
        assertEquals(6, database.getOpenHelper().getReadableDatabase().getVersion());
        // Closed so this second instance does not keep the file open.
        database.close();
    }
}
