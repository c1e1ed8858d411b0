/*
 * Caches the latest RideDetails object and the last known ride ID in the RIDE_DETAILS_PREFS store.
 * Details are saved whole with saveObject and read back with getObject, while the ride ID uses
 * Long.MIN_VALUE to mean not set.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.Nullable;

import via.rider.frontend.dto.RideDetails;

public class RideDetailsRepository extends BaseRepository {

    private static final String RIDE_DETAILS_PREFS = "via.rider.repository.RIDE_DETAILS_PREFS";
    private static final String RIDE_DETAILS = "via.rider.repository.RIDE_DETAILS";
    private static final String LAST_KNOWN_RIDE_ID = "via.rider.repository.LAST_KNOWN_RIDE_ID";

    public RideDetailsRepository(Context context){
        super(context, RIDE_DETAILS_PREFS);
    }

    public void save(RideDetails rideDetails) {
        saveObject(RIDE_DETAILS, rideDetails);
    }

    public RideDetails getRideDetails() {
        return getObject(RIDE_DETAILS, RideDetails.class);
    }

    public void setLastKnownRideId(long rideId) {
        setLong(LAST_KNOWN_RIDE_ID, rideId);
    }

    /**
     *
     * @return Last known ride ID or null if not set
     */
    @Nullable
    public Long getLastKnownRideId() {
        // Long.MIN_VALUE is the not-set marker, so an ID of exactly that value reads back as null;
        // any other long, e.g. 1234, comes back boxed.
        long rideId = getLong(LAST_KNOWN_RIDE_ID, Long.MIN_VALUE);
        if(Long.MIN_VALUE == rideId) {
            return null;
        }

        return rideId;
    }
}
