/*
 * Persists a single int in its own preferences file through BaseRepository's setInt and getInt.
 */
package via.rider.repository;

import android.content.Context;

/**
 * Keeps the passenger count of the proposal whose price breakdown is shown, so the breakdown can
 * be read for the same count later.
 */
public class PricingBreakdownRepository extends BaseRepository {

    private static final String PRICING_BREAKDOWN_PREF = "via.rider.repository.PRICING_BREAKDOWN_PREF";
    private static final String PASSENGERS_COUNT = "via.rider.repository.PASSENGERS_COUNT";

    public PricingBreakdownRepository(Context context) {
        super(context, PRICING_BREAKDOWN_PREF);
    }

    /**
     * Overwrites any earlier count; later calls to getPassengersCount return this value.
     */
    public void savePassengersCount(int passengersCount) {
        setInt(PASSENGERS_COUNT, passengersCount);
    }

    /**
     * 0 when no count is stored, for example after drop().
     */
    public int getPassengersCount() {
        return getInt(PASSENGERS_COUNT, 0);
    }
}
