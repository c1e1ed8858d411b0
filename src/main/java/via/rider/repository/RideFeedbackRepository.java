/*
 * Records, per ride, whether feedback was sent, in a one-table SQLite store keyed by ride id. The
 * base class gets the database name and version from the constructor and the schema from
 * getCreateTableQuery and getTableName. isFeedbackSent reads a row through rawQuery, and
 * setFeedbackSent changes rate_sent through update. No code here inserts a row, so setFeedbackSent
 * relies on a row for that ride already being there.
 */
package via.rider.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;

import via.rider.util.ViaLogger;

public class RideFeedbackRepository extends BaseSQLiteRepository {

    // All Static variables
    // Database Version
    private static final int  DATABASE_VERSION   = 1;
    // Database Name
    private static final String DATABASE_NAME = "RideFeedback";
    // Rides table name
    private static final String TABLE_NAME = "RideFeedbackTable";
    // Rides Table Columns names
    private static final String KEY_RIDE_ID = "ride_id";
    private static final String KEY_RATE_SENT = "rate_sent";

    private static final String GET_FINISHED_RIDE_QUERY = "SELECT * FROM " + TABLE_NAME +
            " WHERE " + KEY_RIDE_ID + " = ?";
    /**
     * The UNIQUE constraint allows at most one row per ride_id, so the lookup by ride id matches
     * one row or none.
     */
    private static final String CREATE_TABLE_QUERY = "CREATE TABLE " + TABLE_NAME + "("
            + KEY_RIDE_ID + " REAL, "
            + KEY_RATE_SENT + " INTEGER, "
            + " UNIQUE (" + KEY_RIDE_ID + ")"
            + ")";
    /**
     * These are the values stored in rate_sent; isFeedbackSent counts any value other than
     * FLAG_RATE_SENT, including FLAG_RATE_NOT_SENT, as not sent.
     */
    public static final int FLAG_RATE_SENT = 1;
    public static final int FLAG_RATE_NOT_SENT = -1;

    private static final ViaLogger LOGGER = ViaLogger.forClass(RideFeedbackRepository.class);

    public RideFeedbackRepository(Context context){
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * get isFeedbackSent of the ride
    */
    public boolean isFeedbackSent(Long rideId) {
        // The id is bound as a query argument; a null rideId turns into the string "null" through
        // String.valueOf.
        MatrixCursor cursor = rawQuery(GET_FINISHED_RIDE_QUERY, new String[] {String.valueOf(rideId)});
        boolean isRateSent = false;
        // A null cursor or an empty result leaves the answer false, and the cursor is closed on
        // both branches.
        if (cursor != null && cursor.moveToFirst()) {
            isRateSent = cursor.getInt(cursor.getColumnIndex(KEY_RATE_SENT)) == FLAG_RATE_SENT;
            cursor.close();
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isRateSent;
    }

    /**
     * sets status of FeedbackSent
     */
    public void setFeedbackSent(long rideId) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_RATE_SENT, FLAG_RATE_SENT);
        // The where clause is built by joining the primitive id into the text, so no selection
        // arguments are passed.
        update(TABLE_NAME, cv, KEY_RIDE_ID + " = " + rideId, null);
    }

    @Override
    public String getCreateTableQuery() {
        return CREATE_TABLE_QUERY;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
