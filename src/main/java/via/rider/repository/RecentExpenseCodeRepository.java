/*
 * Saves the most recent RouteEndpoints under one key of the RECENT_EXPENSE_CODE_PREFS store with
 * saveObject and reads it back with getObject as the same type. Each save replaces the previous
 * value, and the whole RouteEndpoints object is stored even though the key names an expense code.
 */
package via.rider.repository;

import android.content.Context;

import via.rider.model.RouteEndpoints;

public class RecentExpenseCodeRepository extends BaseRepository {
    private static final String RECENT_EXPENSE_CODE_PREFS = "via.rider.repository.RECENT_EXPENSE_CODE_PREFS";
    private static final String RECENT_EXPENSE_CODE = "via.rider.repository.RECENT_EXPENSE_CODE";

    public RecentExpenseCodeRepository(Context context) {
        super(context, RECENT_EXPENSE_CODE_PREFS);
    }

    public void save(RouteEndpoints routeEndpoints) {
        saveObject(RECENT_EXPENSE_CODE, routeEndpoints);
    }

    public RouteEndpoints getRecentExpenseCode() {
        return getObject(RECENT_EXPENSE_CODE, RouteEndpoints.class);
    }
}
