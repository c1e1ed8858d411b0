/*
 * Keeps one flag in the RATE_PREFS store recording whether rating was selected; save overwrites it
 * and isSelected returns false until it is first saved.
 */
package via.rider.repository;

import android.content.Context;

public class RateRepository extends BaseRepository {

    private static final String RATE_PREFS = "via.rider.repository.RATE_PREFS";
    private static final String RATE_SELECTED = "via.rider.repository.RATE_SELECTED";

    public RateRepository(Context context) {
        super(context, RATE_PREFS);
    }

    public void save(boolean isRateSelected) {
        setBoolean(RATE_SELECTED, isRateSelected);
    }

    public Boolean isSelected() {
        return getBoolean(RATE_SELECTED, false);
    }
}
