/*
 * Stores one long timestamp, the last inbox delivery time, in its own preferences file.
 */
package via.rider.repository;

import android.content.Context;

public class AppInboxRepository extends BaseRepository {

    private static final String APP_INBOX_PREFS = "via.rider.repository.APP_INBOX_PREFS";
    private static final String LAST_DELIVERY_TS = "via.rider.repository.LAST_DELIVERY_TS";

    public AppInboxRepository(Context context) {
        super(context, APP_INBOX_PREFS);
    }

    public void saveLastDeliveryTimestamp(long ts) {
        setLong(LAST_DELIVERY_TS, ts);
    }

    public long getLastDeliveryTimestamp() {
        // Returns 0 when no timestamp has been saved yet.
        return getLong(LAST_DELIVERY_TS, 0);
    }
}
