/*
 * Stores one row per rider in its own SQLite database, holding a flag and a long value, and reads
 * or updates that row by rider id. add writes a TrackedTiming into the row and replaces any
 * earlier row for the same rider. getUserHelpInfoById rebuilds a TrackedTiming from that row, and
 * updateUserHelpInfo changes its two value columns in place. add and getUserHelpInfoById each open
 * the database and close it before returning.
 */
package via.rider.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import via.rider.model.TrackedTiming;

public class UserHelpInfoRepository extends SQLiteOpenHelper
{

    private static final String DATABASE_NAME = "UserHelpInfoManager";
    private static final String TABLE_USER_HELP_INFO = "UserHelpInfo";
    private static final String KEY_RIDER_ID = "rider_id";
    private static final String KEY_IS_WAIVE_SURCHARGE_SHOWN = "is_waive_surcharge_shown";
    private static final String KEY_LAST_RIDE_ID = "last_ride_id";

    private static final int DATABASE_VERSION = 1;

    /**
     * The UNIQUE constraint on rider_id is what lets add replace an existing row instead of
     * creating a second one for the same rider.
     */
    private static final String CREATE_USER_HELP_INFO_TABLE_QUERY = "CREATE TABLE " + TABLE_USER_HELP_INFO + "("
            + KEY_RIDER_ID + " LONG, "
            + KEY_IS_WAIVE_SURCHARGE_SHOWN + " INTEGER, "
            + KEY_LAST_RIDE_ID + " LONG,  UNIQUE ("+ KEY_RIDER_ID +"))";

    public UserHelpInfoRepository(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_USER_HELP_INFO_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Dropping and recreating the table discards every stored row when the version changes.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_HELP_INFO);
        onCreate(db);
    }

    public void add(TrackedTiming trackedTiming)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The row key comes from getStartMillis, so getUserHelpInfoById finds this row only by the
        // value getStartMillis returned here.
        values.put(KEY_RIDER_ID, trackedTiming.getStartMillis());
        // The flag is stored as 1 or 0, and reading treats any value above zero as true.
        values.put(KEY_IS_WAIVE_SURCHARGE_SHOWN, trackedTiming.isActive() ? 1 : 0);
        values.put(KEY_LAST_RIDE_ID, trackedTiming.getDeadlineMillis()); // ride id

        // this line will insert row, if rider id did not exist,
        // it will update row where rider_id exists otherwise
        db.insertWithOnConflict(TABLE_USER_HELP_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public TrackedTiming getUserHelpInfoById(long riderId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String queryString = "SELECT * FROM " + TABLE_USER_HELP_INFO + " WHERE " + KEY_RIDER_ID + " = ?";

        Cursor cursor = db.rawQuery(queryString, new String[]{String.valueOf(riderId)});
        TrackedTiming result = null;
        // On an empty result moveToFirst leaves the cursor after the last row, so isAfterLast is
        // true and null is returned.
        cursor.moveToFirst();
        boolean isAfterLast = cursor.isAfterLast();
        if (!isAfterLast)
        {
            long id = cursor.getLong(cursor.getColumnIndex(KEY_RIDER_ID));
            boolean isWaiveSurchargeShown = cursor.getInt(cursor.getColumnIndex(KEY_IS_WAIVE_SURCHARGE_SHOWN)) > 0;
            long rideId = cursor.getLong(cursor.getColumnIndex(KEY_LAST_RIDE_ID));
            // The stored rider id goes to the constructor, the flag to setActive and the last
            // column to setDeadlineMillis, mirroring how add wrote them.
            result = new TrackedTiming(id);
            result.setActive(isWaiveSurchargeShown);
            result.setDeadlineMillis(rideId);
        }
        cursor.close();
        db.close();
        return result;
    }

    public void updateUserHelpInfo(long riderId, TrackedTiming trackedTiming)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_IS_WAIVE_SURCHARGE_SHOWN, trackedTiming.isActive());
        values.put(KEY_LAST_RIDE_ID, trackedTiming.getDeadlineMillis());
        // Because the rider id is a long, concatenation yields a numeric clause such as rider_id =
        // 42, and no row changes if that rider was never added.
        db.update(TABLE_USER_HELP_INFO, values, KEY_RIDER_ID + " = " + riderId, null);
    }

}
