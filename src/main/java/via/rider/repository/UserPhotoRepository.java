/*
 * Maps each rider id to one stored photo path in a table managed by BaseSQLiteRepository. add
 * inserts or replaces the path for an id, and deletePhoto removes it. The two getters read either
 * every row or the row for one id, and turn each row into an IdLabelPair of id and path.
 */
package via.rider.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import via.rider.model.IdLabelPair;

public class UserPhotoRepository extends BaseSQLiteRepository {

    private static final String DATABASE_NAME = "UserPhotoManager";
    private static final String TABLE_PHOTOS = "Photos";
    private static final String KEY_RIDER_ID = "rider_id";
    private static final String KEY_PHOTO_PATH = "path";

    /**
     * UNIQUE on rider_id makes the CONFLICT_REPLACE in add overwrite the earlier path for the same
     * id, so each id holds at most one row.
     */
    private static final String CREATE_USER_PHOTO_TABLE_QUERY = "CREATE TABLE " + TABLE_PHOTOS + "("
            + KEY_RIDER_ID + " LONG, "
            + KEY_PHOTO_PATH + " TEXT,  UNIQUE ("+ KEY_RIDER_ID +"))";

    public UserPhotoRepository(Context context) {
        super(context, DATABASE_NAME);
    }

    @Override
    public String getCreateTableQuery() {
        return CREATE_USER_PHOTO_TABLE_QUERY;
    }

    @Override
    public String getTableName() {
        return TABLE_PHOTOS;
    }

    public void add(IdLabelPair photo) {

        ContentValues values = new ContentValues();
        values.put(KEY_RIDER_ID, photo.getId());
        values.put(KEY_PHOTO_PATH, photo.getLabel());

        // this line will insert row, if rider id did not exist,
        // it will update row where rider_id exists otherwise
        insertWithOnConflict(TABLE_PHOTOS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public void deletePhoto(long photoId) {
        // The id is bound as a string argument rather than concatenated into the statement.
        execSQL("DELETE FROM " + TABLE_PHOTOS + " WHERE " + KEY_RIDER_ID + " = ?", new String[]{String.valueOf(photoId)});
    }

    public ArrayList<IdLabelPair> getAllUserPhoto() {
        ArrayList<IdLabelPair> photoList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_PHOTOS;

        MatrixCursor cursor = rawQuery(selectQuery, null);
        // A null cursor or an empty table gives an empty list, not null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long profileId = cursor.getLong(cursor.getColumnIndex(KEY_RIDER_ID));
                String photoPath = cursor.getString(cursor.getColumnIndex(KEY_PHOTO_PATH));
                IdLabelPair photo = new IdLabelPair(profileId, photoPath);
                photoList.add(photo);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return photoList;
    }

    public IdLabelPair getUserPhotoById(long riderId) {

        String queryString = "SELECT * FROM " + TABLE_PHOTOS + " WHERE " + KEY_RIDER_ID + " = ?";

        MatrixCursor cursor = rawQuery(queryString, new String[]{String.valueOf(riderId)});
        IdLabelPair result = null;
        if (cursor != null) {
            cursor.moveToFirst();
            boolean isAfterLast = cursor.isAfterLast();
            if (!isAfterLast) {
                long id = cursor.getLong(cursor.getColumnIndex(KEY_RIDER_ID));
                String path = cursor.getString(cursor.getColumnIndex(KEY_PHOTO_PATH));
                // The pair takes the requested riderId and the stored path, and null comes back
                // when no row has that id.
                result = new IdLabelPair(riderId, path);
            }
            cursor.close();
        }
        return result;
    }

}
