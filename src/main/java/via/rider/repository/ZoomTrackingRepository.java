/*
 * Stores a single zoom-mode string in its own preferences file, read and written through
 * BaseRepository helpers.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.NonNull;

public class ZoomTrackingRepository extends BaseRepository {
    private static final String ZOOM_MODE = "via.rider.repository.ZOOM_MODE";
    private static final String ZOOM_PREFS = "via.rider.repository.ZOOM_PREFS";

    public ZoomTrackingRepository(Context context) {
        super(context, ZOOM_PREFS);
    }

    /**
     * Returns an empty string when no mode has been saved yet.
     */
    public String getZoomMode() {
        return getString(ZOOM_MODE, "");
    }

    public void setZoomMode(@NonNull String zoomMode) {
        setString(ZOOM_MODE, zoomMode);
    }
}
