/*
 * Builds intents with DeepLinkRouter.createPageIntent against the Robolectric application and
 * checks which screen each page name opens. Each call passes a context, the page name, an optional
 * promo code and three flags. The tests show that the first flag gates the payment pages, the
 * second the notifications center and the third the next-journeys page. An unknown or gated page
 * gives null instead of an intent.
 */
package via.rider.util;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import via.rider.activities.EditCreditCardActivity;
import via.rider.activities.FavoritesActivity;
import via.rider.activities.HistoryActivity;
import via.rider.activities.InboxActivity;
import via.rider.activities.MyNextJourneysActivity;
import via.rider.activities.ProfileActivity;
import via.rider.activities.PromoCodesActivity;
import via.rider.activities.RideCreditActivity;
import via.rider.activities.SpreadTheLoveActivity;
import via.rider.activities.SupportCenterActivity;
import via.rider.activities.ViaPassActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The page names DeepLinkRouter knows, the screen each opens, and what gates them. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DeepLinkRouter router = new DeepLinkRouter();

    @Test
    public void eachPageOpensItsScreenWithThePageNamed() {
        // Insertion order is kept so pages are checked in the listed order, and each assertion
        // carries the page name as its message to tell which one failed.
        Map<String, Class<?>> pages = new LinkedHashMap<>();
        pages.put("help_center", SupportCenterActivity.class);
        pages.put("viapass_page", ViaPassActivity.class);
        pages.put("billing_page", EditCreditCardActivity.class);
        pages.put("ride_credit_page", RideCreditActivity.class);
        pages.put("profile_page", ProfileActivity.class);
        pages.put("free_rides_page", SpreadTheLoveActivity.class);
        pages.put("history_page", HistoryActivity.class);
        pages.put("favorites_page", FavoritesActivity.class);
        pages.put("promo_code_page", PromoCodesActivity.class);
        pages.put("notifications_center", InboxActivity.class);
        pages.put("next_journeys_page", MyNextJourneysActivity.class);
        for (Map.Entry<String, Class<?>> e : pages.entrySet()) {
            // All three flags are true here, so no page is gated.
            Intent i = router.createPageIntent(context, e.getKey(), null, true, true, true);
            assertEquals(e.getKey(), e.getValue().getName(), i.getComponent().getClassName());
            // The opened screen also receives the page name under the extra key page.
            assertEquals(e.getKey(), i.getStringExtra("page"));
        }
        assertNull(router.createPageIntent(context, "no_such_page", null, true, true, true));
    }

    @Test
    public void paymentPagesNeedTheGateAndTogglePagesTheirToggle() {
        for (String page : new String[]{"viapass_page", "billing_page", "ride_credit_page"}) {
            assertNull(page, router.createPageIntent(context, page, null, false, true, true));
        }
        assertEquals(HistoryActivity.class.getName(),
                router.createPageIntent(context, "history_page", null, false, false, false).getComponent().getClassName());
        assertNull(router.createPageIntent(context, "notifications_center", null, true, false, true));
        // Each of these pages is refused when only its own flag is false and the other two are
        // true.
        assertNull(router.createPageIntent(context, "next_journeys_page", null, true, true, false));
    }

    @Test
    public void thePromoCodeTravelsOnlyToThePromoPage() {
        assertEquals("RIDE5", router.createPageIntent(context, "promo_code_page", "RIDE5", true, true, true)
                .getStringExtra("promo_code"));
        // Only promo_code_page carries the code, and an empty code adds no extra at all.
        assertFalse(router.createPageIntent(context, "history_page", "RIDE5", true, true, true).hasExtra("promo_code"));
        assertFalse(router.createPageIntent(context, "promo_code_page", "", true, true, true).hasExtra("promo_code"));
    }
}
