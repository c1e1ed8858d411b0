/*
 * Checks what the launch does with a seasonal theme already stored. Before each test the theme
 * table is cleared and a map_style.json file is written. A test then sets the A/B flag, stores a
 * theme with a chosen expiry and city, launches the app and checks whether the theme row and the
 * style file remain. City ids come from the server's city endpoint, so a stored theme matches, or
 * deliberately misses, the city the app serves. Repository reads are polled with app.until because
 * the repository writes on a background thread.
 */
package via.rider.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import via.rider.repository.ABTestingRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.repository.entities.SeasonalConfigEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job: the seasonal theme (SeasonalThemeManager, run by the launcher once logged in; its Room table; the S3
 * stand-in, where every download fails): a stored theme past its expiry date, or of another city, is dropped with
 * its map style; a current one stays; without the A/B flag nothing is touched.
 */
@RunWith(RobolectricTestRunner.class)
public class SeasonalThemeJobTest {

    /**
     * One day in milliseconds; expiries are offsets from now, so -DAY stores a theme that ended a
     * day ago.
     */
    private static final long DAY = 86_400_000L;

    private LoggedIn app;
    private File mapStyle;

    @Before
    public void account() throws Exception {
        app = LoggedIn.account();
        SeasonalConfigRepository.getInstance().clear();
        // Clearing happens in the background, so the test waits until no theme can be read before
        // storing its own.
        app.until(() -> SeasonalConfigRepository.getInstance().getSeasonalConfig() == null, 5000);
        mapStyle = app.runner.app.getFileStreamPath("map_style.json");
        try (FileOutputStream out = new FileOutputStream(mapStyle)) {
            // The file only has to exist; its content is an empty JSON array.
            out.write("[]".getBytes("UTF-8"));
        }
    }

    @After
    public void stop() {
        // The theme table outlives the test (the repository is a process-wide singleton): leave it empty.
        SeasonalConfigRepository.getInstance().clear();
        app.until(() -> SeasonalConfigRepository.getInstance().getSeasonalConfig() == null, 5000);
        app.stop();
    }

    /** The theme flag as the A/B service (Leanplum) would have stored it. */
    private void themeFlag(boolean on) {
        new ABTestingRepository(app.runner.app).setABBooleanVariable("enable_app_theme", on);
    }

    private void stored(long expiresInMillis, long cityId) {
        long now = System.currentTimeMillis();
        SeasonalConfigRepository.getInstance().insertOrUpdate(
                new SeasonalConfigEntity("theme-test", now - 10 * DAY, now + expiresInMillis, cityId));
        // the repository writes on a background thread
        app.until(() -> SeasonalConfigRepository.getInstance().getSeasonalConfig() != null, 5000);
    }

    /** The city the server serves here (the app learns it at launch). */
    private long cityId() {
        return app.post("/ops/rider/city/get", new com.fasterxml.jackson.databind.ObjectMapper().createObjectNode())
                .path("city_info").path("city_id").asLong();
    }

    @Test
    public void expiredThemeIsDroppedAtLaunch() {
        themeFlag(true);
        stored(-DAY, cityId());
        app.launch();
        // Dropping happens after launch, so the row is polled for up to 5 seconds.
        app.until(() -> SeasonalConfigRepository.getInstance().getSeasonalConfig() == null, 5000);
        assertFalse("its map style goes too", mapStyle.exists());
    }

    @Test
    public void currentThemeOfTheCityStaysWhenTheDownloadFails() {
        themeFlag(true);
        stored(30 * DAY, cityId());
        app.launch();
        // Read right after launch with no wait: the theme must still be there.
        SeasonalConfigEntity kept = SeasonalConfigRepository.getInstance().getSeasonalConfig();
        assertNotNull(kept);
        assertEquals("theme-test", kept.getVersion());
        assertTrue(mapStyle.exists());
    }

    @Test
    public void themeOfAnotherCityIsDropped() {
        themeFlag(true);
        // cityId() + 1 is simply an id other than the served city's.
        stored(30 * DAY, cityId() + 1);
        app.launch();
        app.until(() -> SeasonalConfigRepository.getInstance().getSeasonalConfig() == null, 5000);
    }

    @Test
    public void withoutTheFlagNothingIsTouched() {
        themeFlag(false);
        // Even an expired theme stays when the flag is off, showing that the flag gates all
        // clean-up.
        stored(-DAY, cityId());
        app.launch();
        assertNotNull(SeasonalConfigRepository.getInstance().getSeasonalConfig());
        assertTrue(mapStyle.exists());
    }
}
