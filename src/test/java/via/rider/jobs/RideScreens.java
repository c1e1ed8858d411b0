/*
 * Static helpers that act on ride screens through real views and touch events rather than by
 * calling activity methods. The dialog helpers take the latest showing dialog and tap its positive
 * or negative button. The list helpers wait for a line of text and then climb to its clickable
 * ancestor. The map helpers reach the activity's GoogleMap by reflection and drive it with
 * synthetic touch streams. Waiting always goes through the AppRunner the caller passes in.
 */
package via.rider.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import singapore.lta.R;
import via.rider.AppRunner;
import via.rider.activities.BaseMapActivity;
import via.rider.activities.MapActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the rider does on the ride screens, as a finger would: taps on what is shown and enabled, answers the dialog
 * on top, picks a line from a list, drags the map. The map draws nothing here; its stand-in keeps what the app put on
 * it, read through {@link #map}.
 */
final class RideScreens {

    /**
     * Only static members; never instantiated.
     */
    private RideScreens() {
    }

    /** A tap on a view the rider can see and use. */
    static void tap(View v) {
        LoggedIn.press(v);
    }

    /** The dialog on top, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog keeps the last dialog created even after it is dismissed, so only one
        // still showing counts; otherwise the result is null.
        return d != null && d.isShowing() ? d : null;
    }

    static String dialogText() {
        Dialog d = dialog();
        // With no dialog the text is empty, so a contains check simply fails instead of throwing.
        return d == null ? "" : String.join("\n", AppRunner.texts(d.getWindow().getDecorView()));
    }

    /** Answers the app's message dialog on top: yes = its positive button. */
    static void answer(AppRunner runner, boolean yes) {
        // Waits up to 10 seconds for a dialog. The button lookup expects the app's dialog layout
        // with btnPositive and btnNegative.
        assertTrue("no dialog", runner.runUntil(() -> dialog() != null, 10000));
        tap(dialog().findViewById(yes ? R.id.btnPositive : R.id.btnNegative));
    }

    /** Whether the map offers proposals to book. */
    static boolean proposalsShown(MapActivity map) {
        View book = map.findViewById(R.id.confirm_proposal_button);
        // Being shown is not enough: the label must also start with "Book", so any other label on
        // the same button gives false.
        return book.isShown() && ((android.widget.TextView) book).getText().toString().startsWith("Book");
    }

    /** Types a place's name in the map's drop-off search and picks the suggestion that shows this text. */
    static void searchDropoff(AppRunner runner, MapActivity map, String name, String suggestion) {
        tap(map.findViewById(R.id.rlDropoff));
        runner.settle(1000);
        LoggedIn.type(map, R.id.dropoff_input_text, name);
        // The places search answers after the typing pauses.
        assertTrue(runner.runUntil(() -> LoggedIn.withText(map.findViewById(R.id.address_suggestions_list_view), suggestion) != null, 10000));
        choose(LoggedIn.withText(map.findViewById(R.id.address_suggestions_list_view), suggestion));
    }

    /** Taps the line showing this text in the dialog on top (a list of places, reasons, ...). */
    static void choose(AppRunner runner, String text) {
        // Both a showing dialog and a view with the text inside it are required, so the wait also
        // covers a list that fills after the dialog appears.
        assertTrue("no list with " + text, runner.runUntil(() -> dialog() != null && LoggedIn.withText(dialog().getWindow().getDecorView(), text) != null, 10000));
        choose(LoggedIn.withText(dialog().getWindow().getDecorView(), text));
    }

    /** Taps the line holding this view. */
    private static void choose(View v) {
        // The matched view is usually a text inside a row, so parents are climbed until one is
        // clickable, and that view receives the press.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        LoggedIn.press(v);
    }

    static String screen(Activity a) {
        return AppRunner.describe(a);
    }

    /** The map the screen shows (the Maps stand-in holds its camera, markers, lines and areas). */
    static GoogleMap map(BaseMapActivity a) {
        try {
            // The field is read by name, so renaming googleMap in BaseMapActivity surfaces here as
            // an IllegalStateException. The value can be null before the map is ready, which
            // callers poll for.
            Field f = BaseMapActivity.class.getDeclaredField("googleMap");
            f.setAccessible(true);
            return (GoogleMap) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap on the wheel just above (or below) its middle, then the frames the wheel animates in (the host draws none). */
    static void tapWheelItem(View wheel, boolean above) {
        long t = SystemClock.uptimeMillis();
        LoggedIn.assertUsable(wheel);
        // 0.2 and 0.8 of the height put the touch above or below the middle row: for a wheel 300
        // px high, y is 60 or 240.
        float y = wheel.getHeight() * (above ? 0.2f : 0.8f);
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Down and up 40 ms apart at the same point form a tap rather than a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, y, 0));
        LoggedIn.frames(wheel);
    }

    /** Drags the map with one finger until the point is under the centre pin. */
    static void dragMapTo(FragmentActivity a, GoogleMap map, double lat, double lng) {
        // from is the target's current screen point; to is the screen point under the camera's
        // centre.
        Point from = map.getProjection().toScreenLocation(new LatLng(lat, lng));
        Point to = map.getProjection().toScreenLocation(map.getCameraPosition().target);
        View surface = a.getSupportFragmentManager().findFragmentByTag("map").getView();
        LoggedIn.assertUsable(surface);
        long t = SystemClock.uptimeMillis();
        // The finger starts at the centre and moves by (to - from) in ten equal steps, 20 ms
        // apart. For example, with the target at (100,200) and the centre at (200,300), the finger
        // ends at (300,400), dragging the map by (100,100) so the target lands at the centre.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, to.x, to.y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    to.x + (to.x - from.x) * i / (float) steps, to.y + (to.y - from.y) * i / (float) steps, 0));
        }
        // The release point 2*to - from equals the last move's point, so lifting the finger adds
        // no extra movement.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * steps + 20, MotionEvent.ACTION_UP,
                2 * to.x - from.x, 2 * to.y - from.y, 0));
    }

    /** Books a ride (Toa Payoh to Bishan, one passenger) for the rider through the server's API, as the app would. */
    static void bookByApi(AppRunner runner, JsonNode who) {
        ObjectMapper json = new ObjectMapper();
        ObjectNode ask = json.createObjectNode();
        ask.set("whos_asking", who);
        ObjectNode ride = ask.putObject("ride_request");
        ride.putObject("origin").putObject("latlng").put("lat", 1.3327).put("lng", 103.8474);
        ride.putObject("destination").putObject("latlng").put("lat", 1.3506).put("lng", 103.8500);
        ride.put("n_passengers", 1);
        // The proposal id returned by the first call is the one accepted by the second, and both
        // bodies identify the rider through whos_asking.
        long proposal = runner.post("/ops/rider/proposal/get", ask).get("proposal").get("proposal_id").asLong();
        ObjectNode accept = json.createObjectNode();
        accept.set("whos_asking", who);
        accept.put("proposal_id", proposal);
        runner.post("/ops/rider/proposal/accept", accept);
    }
}
