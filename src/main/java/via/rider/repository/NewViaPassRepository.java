/*
 * Stores two flags about the pass feature in the VIAPASS_PREFS store, whether it has been shown
 * and whether it is available, each false until set.
 */
package via.rider.repository;

import android.content.Context;

public class NewViaPassRepository extends BaseRepository {

    private static final String VIAPASS_PREFS = "via.rider.repository.VIAPASS_PREFS";
    /**
     * The key string ends in IS_OPENED while the constant says SHOWN; changing the string would
     * strand flags already saved under it.
     */
    private static final String VIAPASS_IS_SHOWN = "via.rider.repository.VIAPASS_IS_OPENED";
    private static final String IS_VIAPASS_AVAILABLE = "via.rider.repository.IS_VIAPASS_AVAILABLE";

    public NewViaPassRepository(Context context) {
        super(context, VIAPASS_PREFS);
    }

    public boolean isViaPassShown() {
        return getBoolean(VIAPASS_IS_SHOWN, false);
    }

    public void setViaPassShown(boolean isShown) {
        setBoolean(VIAPASS_IS_SHOWN, isShown);
    }

    public boolean isViaPassAvailable() {
        return getBoolean(IS_VIAPASS_AVAILABLE, false);
    }

    public void setViaPassAvailable(boolean isAvailable) {
        setBoolean(IS_VIAPASS_AVAILABLE, isAvailable);
    }
}
