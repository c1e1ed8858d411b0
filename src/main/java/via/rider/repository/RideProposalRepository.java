/*
 * Keeps the current ride proposal id, and the time it last changed, in a preferences store; a key
 * that was never written reads as VALUE_MISSING (0). updateProposalId keeps the two values in
 * step: it saves a changed id together with the current time, and otherwise returns the stored id.
 */
package via.rider.repository;

import android.content.Context;

public class RideProposalRepository extends BaseRepository{

    private static final String RIDE_PROPOSAL_PREFS = "via.rider.repository.RIDE_PROPOSAL_PREFS";
    private static final String RIDE_PROPOSAL_ID = "via.rider.repository.RIDE_PROPOSAL_ID";
    private static final String RIDE_PROPOSAL_TIMESTAMP = "via.rider.repository.RIDE_PROPOSAL_TIMESTAMP";
    public static final long VALUE_MISSING = 0;


    public RideProposalRepository(Context context) {
        super(context, RIDE_PROPOSAL_PREFS);
    }

    /**
     * Each argument is written only when it is non-null, so passing null keeps the stored value
     * for that key.
     */
    public void save(Long rideProposalId, Long rideProposalTimestamp) {
        if(rideProposalTimestamp!=null){
            setLong(RIDE_PROPOSAL_TIMESTAMP, rideProposalTimestamp);
        }
        if(rideProposalId!=null){
            setLong(RIDE_PROPOSAL_ID, rideProposalId);
        }
    }

    public Long getRideProposalId(){
        return getLong(RIDE_PROPOSAL_ID, VALUE_MISSING);
    }

    public Long getRideProposalTimestamp() {
        return getLong(RIDE_PROPOSAL_TIMESTAMP, VALUE_MISSING);
    }

    /**
     * Example: with 5 stored, null returns 5, and 5 returns 5 without touching the timestamp. An
     * argument of 7 saves 7 with System.currentTimeMillis() and returns 7.
     */
    public Long updateProposalId(Long newRideProposalId){
        Long rideProposalId = getRideProposalId();
        if (newRideProposalId == null && rideProposalId != null){
            newRideProposalId = rideProposalId;
        } else if(newRideProposalId != null && !newRideProposalId.equals(rideProposalId)) {
            save(newRideProposalId, System.currentTimeMillis());
        }
        return newRideProposalId;
    }
}
