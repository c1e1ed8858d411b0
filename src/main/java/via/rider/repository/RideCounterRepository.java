/*
 * Tracks rider counters in the RIDE_COUNT_PREF store: the number of finished rides, whether the
 * balance-reaches-zero notice was shown, and the last seen balance. Each value is written and read
 * whole, with defaults of 0, false and 0.0 when nothing was stored.
 */
package via.rider.repository;

import android.content.Context;

public final class RideCounterRepository extends BaseRepository {

    private static final String RIDE_COUNT_PREF = "via.rider.repository.RIDE_COUNT_PREF";
    private static final String RIDES_COUNT = "via.rider.repository.RIDES_COUNT";
    private static final String FIVE_RIDES_SHOWN = "via.rider.repository.FIVE_RIDES_SHOWN";
    private static final String BALANCE_GOES_TO_ZERO = "via.rider.repository.BALANCE_GOES_TO_ZERO";
    private static final String LAST_BALANCE_VALUE = "via.rider.repository.LAST_BALANCE_VALUE";


    public RideCounterRepository(Context context) {
        super(context, RIDE_COUNT_PREF);
    }

    /**
     * Replaces the stored count rather than adding to it, so the caller must supply the full
     * total.
     */
    public void setRidesCount(int ridesCount) {
        setInt(RIDES_COUNT, ridesCount);
    }

    public int getFinishedRidesCount() {
        return getInt(RIDES_COUNT, 0);
    }

    public void setBalanceGoesToZeroShown(boolean isShown) {
        setBoolean(BALANCE_GOES_TO_ZERO, isShown);
    }

    public boolean isBalanceGoesToZeroShown() {
        return getBoolean(BALANCE_GOES_TO_ZERO, false);
    }

    public void setLastBalanceValue(double balance) {
        setDouble(LAST_BALANCE_VALUE, balance);
    }

    public double getLastBalanceValue() {
        // Returns 0 both when nothing was stored and when 0 was saved, so the two cases can't be
        // told apart.
        return getDouble(LAST_BALANCE_VALUE, 0);
    }
}
