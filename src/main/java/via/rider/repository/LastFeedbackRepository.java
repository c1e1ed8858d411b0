/*
 * Keeps three ride IDs in the LAST_FEEDBACK_PREFS store: the ride that last got feedback, the last
 * ride, and a ride whose feedback is still pending. Each uses -1 as its not-set marker; the
 * pending ID turns that marker into null on read, and clearing writes the marker back.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.Nullable;

public class LastFeedbackRepository extends BaseRepository {
    private static final String LAST_FEEDBACK_PREFS = "via.rider.repository.LAST_FEEDBACK_PREFS";
    private static final String LAST_FEEDBACK_RIDE_ID = "via.rider.repository.LAST_FEEDBACK_RIDE_ID";
    private static final String LAST_RIDE_ID = "via.rider.repository.LAST_RIDE_ID";
    private static final String PENDING_FEEDBACK_RIDE_ID = "via.rider.repository.PENDING_FEEDBACK_RIDE_ID";
    /**
     * Marker for a missing ID; it is also a storable value, so saving -1 reads back as not set.
     */
    private static final long INVALID_RIDE_ID = -1;

    public LastFeedbackRepository(Context context) {
        super(context, LAST_FEEDBACK_PREFS);
    }

    public void setRideId(Long rideId) {
        setLong(LAST_FEEDBACK_RIDE_ID, rideId);
    }

    public void setLastRideId(Long rideId) {
        setLong(LAST_RIDE_ID, rideId);
    }

    /**
     * @return ride ID of last feedback or -1 if not exists
     */
    public Long getRideId() {
        return getLong(LAST_FEEDBACK_RIDE_ID, INVALID_RIDE_ID);
    }

    /**
     * @return last ride ID or -1 if not exists
     */
    public Long getLastRideId() {
        return getLong(LAST_RIDE_ID, INVALID_RIDE_ID);
    }

    public void setPendingFeedbackRideId(Long rideId) {
        setLong(PENDING_FEEDBACK_RIDE_ID, rideId);
    }

    /**
     * @return ride ID of pending feedback or null if not exists
     */
    @Nullable
    public Long getPendingFeedbackRideId() {
        Long rideId = getLong(PENDING_FEEDBACK_RIDE_ID, INVALID_RIDE_ID);
        // Compares by value after unboxing, e.g. a stored 42 returns 42 while a stored -1 or no
        // entry returns null.
        return (rideId == INVALID_RIDE_ID) ? null : rideId;
    }

    public void clearPendingFeedbackRideId() {
        // Writes the marker rather than removing the key, and getPendingFeedbackRideId reads the
        // marker as null.
        setLong(PENDING_FEEDBACK_RIDE_ID, INVALID_RIDE_ID);
    }
}
