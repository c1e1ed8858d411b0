/*
 * Stores one current ride id in preferences, with 0 meaning no ride, so getRideId returns an empty
 * Optional both when nothing was saved and when 0 was saved.
 */
package via.rider.repository;

import android.content.Context;

import via.rider.util.Optional;

public class RideRepository extends BaseRepository{

    private static final String RIDE_PREFS = "via.rider.repository.RIDE_PREFS";
    private static final String RIDE_ID = "via.rider.repository.RIDE_ID";

    public RideRepository(Context context) {
        super(context, RIDE_PREFS);
    }

    public void save(long rideId) {
        setLong(RIDE_ID, rideId);
    }

    private Optional<Long> getIdByKey(String key){
        Long id = getLong(key, 0L);
        if(id != 0){
            return Optional.of(id);
        }
        return Optional.empty();
    }

    public Optional<Long> getRideId(){
        return getIdByKey(RIDE_ID);
    }

    /**
     * Drops the store only when rideId equals the saved id; a null rideId throws when it is
     * unboxed.
     */
    public void dropIfExist(Long rideId) {
        if (getLong(RIDE_ID, 0L) == rideId.longValue()){
            drop();
        }
    }
}
