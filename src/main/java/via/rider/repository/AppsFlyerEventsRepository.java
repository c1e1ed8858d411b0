/*
 * Keeps a ride id and an accepted flag in their own preferences file; the two are written and read
 * independently.
 */
package via.rider.repository;

import android.content.Context;

public class AppsFlyerEventsRepository extends BaseRepository {

    private static final String APPSFLYER_PREFS = "via.rider.repository.APPSFLYER_PREFS";
    private static final String RIDE_ID = "via.rider.repository.RIDE_ID";
    private static final String IS_ACCEPTED = "via.rider.repository.IS_ACCEPTED";

    public AppsFlyerEventsRepository(Context context) {
        super(context, APPSFLYER_PREFS);
    }

    public void setAccepted(boolean accepted) {
        setBoolean(IS_ACCEPTED, accepted);
    }

    public void setRideId(long rideId) {
        setLong(RIDE_ID, rideId);
    }

    public boolean isAccepted() {
        return getBoolean(IS_ACCEPTED, false);
    }

    public long getRideId() {
        // Returns -1 when no ride id has been saved; isAccepted likewise defaults to false.
        return getLong(RIDE_ID, -1);
    }
}
