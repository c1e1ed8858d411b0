/*
 * Renders a route stop's passenger counts into a bitmap twice the bubble's full height, with the
 * stop at the exact centre. The caller may first call fitToBounds with the map and the screen
 * areas to avoid. That call sets the below flag, which getBitmap reads to draw the bubble and its
 * pointer on the lower half instead of the upper. The text is rebuilt from the stop's ride tasks
 * on each call, so both methods see the current counts.
 */
package via.rider.components.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import singapore.lta.R;

import via.rider.frontend.dto.RideTask;
import via.rider.frontend.dto.RouteStop;

/**
 * Draws the bubble of a stop on the ride's route: how many riders board ("+n") and get off ("-n")
 * there. The bitmap is meant to be anchored at its centre on the stop: the bubble sits above the
 * centre, or below it once {@link #fitToBounds} finds no room above.
 */
public class StopPointBubble {

    private final Context context;
    private final RouteStop stopPoint;
    private final boolean showDot;
    /**
     * False unless the last fitToBounds call found a covered area above the stop; getBitmap before
     * any fitToBounds call draws above.
     */
    private boolean below;

    /**
     * @param showDot whether the stop's dot is drawn at the centre under the bubble's pointer
     */
    public StopPointBubble(@NonNull Context context, @NonNull RouteStop stopPoint, boolean showDot) {
        this.context = context;
        this.stopPoint = stopPoint;
        this.showDot = showDot;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private static int countPassengers(@Nullable List<RideTask> tasks) {
        // Sums passengers over all tasks; a null list counts as 0.
        int count = 0;
        if (tasks != null) {
            for (RideTask task : tasks) {
                count += task.getPassengers();
            }
        }
        return count;
    }

    private String getText() {
        int pickups = countPassengers(stopPoint.getPickups());
        int dropoffs = countPassengers(stopPoint.getDropoffs());
        StringBuilder text = new StringBuilder();
        // Zero sides are left out. Three boarding and two leaving give "+3  -2", only boarding
        // gives "+3", and none at all gives an empty string.
        if (pickups > 0) {
            text.append('+').append(pickups);
        }
        if (dropoffs > 0) {
            if (text.length() > 0) {
                text.append("  ");
            }
            text.append('-').append(dropoffs);
        }
        return text.toString();
    }

    private Paint createTextPaint() {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
        return textPaint;
    }

    private float getBubbleHeight(Paint textPaint) {
        // Full height including the pointer: one text line, 4 dp of padding above and below, and
        // the 6 dp pointer.
        return textPaint.descent() - textPaint.ascent() + 2 * dp(4) + dp(6);
    }

    /**
     * Puts the bubble below the stop when, drawn above it, it would reach into one of the map's
     * covered areas (for example under the toolbar).
     *
     * @param coveredAreas screen areas covered by other views
     */
    public void fitToBounds(@Nullable Rect[] coveredAreas, @Nullable GoogleMap map) {
        // Reset first so a stop that moves back into open space is drawn above again; any missing
        // input leaves it above.
        below = false;
        if (coveredAreas == null || map == null || stopPoint.getStopLocation() == null
                || stopPoint.getStopLocation().getLatLng() == null) {
            return;
        }
        LatLng position = stopPoint.getStopLocation().getLatLng().getGoogleStyleLatLng();
        Point point = map.getProjection().toScreenLocation(position);
        Paint textPaint = createTextPaint();
        // The width is the text plus 8 dp of padding on each side, centred on the stop's screen
        // point.
        int halfWidth = (int) Math.ceil((textPaint.measureText(getText()) + 2 * dp(8)) / 2f);
        // The test rectangle runs from the stop's point up by the full bubble height, which is the
        // space the bubble would take drawn above.
        Rect above = new Rect(point.x - halfWidth, point.y - (int) Math.ceil(getBubbleHeight(textPaint)), point.x + halfWidth, point.y);
        for (Rect area : coveredAreas) {
            // Null entries are skipped, and the first overlap decides and ends the loop.
            if (area != null && Rect.intersects(area, above)) {
                below = true;
                return;
            }
        }
    }

    /**
     * The bubble as a bitmap, to be anchored at its centre on the stop.
     */
    public Bitmap getBitmap() {
        Paint textPaint = createTextPaint();
        String text = getText();
        float paddingH = dp(8);
        float pointer = dp(6);
        // Never narrower than 20 dp (two pointer half-widths plus 8 dp), so the pointer base fits
        // even for empty text.
        float bubbleWidth = Math.max(textPaint.measureText(text) + 2 * paddingH, 2 * pointer + dp(8));
        float bubbleHeight = getBubbleHeight(textPaint) - pointer;
        // half is the bubble plus its pointer, and doubling it puts the stop at the bitmap's
        // centre. For example, at density 1 with a 14 px text line the bubble is 22 px, half is 28
        // and the bitmap 56 tall. Above, the bubble spans 0 to 22 with the tip at 28; below, it
        // spans 34 to 56.
        float half = bubbleHeight + pointer;

        int width = (int) Math.ceil(bubbleWidth);
        int height = (int) Math.ceil(2 * half);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float centerX = width / 2f;
        float centerY = height / 2f;

        Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        float top = below ? centerY + pointer : centerY - half;
        canvas.drawRoundRect(new RectF(0, top, bubbleWidth, top + bubbleHeight), dp(4), dp(4), bubblePaint);
        Path path = new Path();
        if (below) {
            // The pointer's base touches the bubble edge nearest the centre, and its tip is always
            // the centre point.
            path.moveTo(centerX - pointer, centerY + pointer);
            path.lineTo(centerX + pointer, centerY + pointer);
        } else {
            path.moveTo(centerX - pointer, centerY - pointer);
            path.lineTo(centerX + pointer, centerY - pointer);
        }
        path.lineTo(centerX, centerY);
        path.close();
        canvas.drawPath(path, bubblePaint);
        // The text is centred horizontally by the CENTER alignment and vertically within the
        // bubble by the ascent and descent offset.
        canvas.drawText(text, centerX, top + bubbleHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);

        if (showDot) {
            // The dot uses the bubble colour and sits under the pointer tip.
            canvas.drawCircle(centerX, centerY, dp(4), bubblePaint);
        }
        return bitmap;
    }
}
