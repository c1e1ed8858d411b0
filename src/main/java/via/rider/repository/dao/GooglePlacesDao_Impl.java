/*
 * Implements GooglePlacesDao on top of a Room database that the caller supplies. The constructor
 * builds two reusable statements: an upsert over all five columns and a delete matched on placeId.
 * Reads build a RoomSQLiteQuery, run it on the calling thread and map the rows through
 * convertRows. Each read releases its query in finally, so a call holds the statement only while
 * it runs.
 */
package via.rider.repository.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import via.rider.repository.entities.GooglePlaceEntity;

/**
 * Each write runs in its own transaction, and every call is synchronous on the calling thread.
 */
public class GooglePlacesDao_Impl implements GooglePlacesDao {
    private final RoomDatabase __db;
    /**
     * Reuses one compiled INSERT OR REPLACE, so a row with the same key is replaced whole and its
     * updatedAt reflects the last write.
     */
    private final EntityInsertionAdapter __insertionAdapterOfGooglePlaceEntity;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGooglePlaceEntity;

    public GooglePlacesDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGooglePlaceEntity = new EntityInsertionAdapter<GooglePlaceEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `GooglePlaceEntity`(`placeId`,`name`,`latitude`,`longitude`,`updatedAt`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GooglePlaceEntity value) {
                // Placeholder order follows the column list. A null placeId or name is bound as
                // NULL rather than skipped, which keeps the later indexes aligned.
                if (value.getPlaceId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getPlaceId());
                }
                if (value.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getName());
                }
                // Coordinates and updatedAt are primitives, so they are bound without null checks.
                statement.bindDouble(3, value.getLatitude());
                statement.bindDouble(4, value.getLongitude());
                statement.bindLong(5, value.getUpdatedAt());
            }
        };
        this.__deletionAdapterOfGooglePlaceEntity = new EntityDeletionOrUpdateAdapter<GooglePlaceEntity>(__db) {
            @Override
            public String createQuery() {
                // Only placeId is read from the given entity, so an entity that carries just the
                // id is enough to delete the stored place.
                return "DELETE FROM `GooglePlaceEntity` WHERE `placeId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GooglePlaceEntity value) {
                if (value.getPlaceId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getPlaceId());
                }
            }
        };
    }

    @Override
    public GooglePlaceEntity getPlace(String placeId) {
        final String _sql = "SELECT * FROM GooglePlaceEntity WHERE placeId = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null placeId binds NULL, and placeId = NULL matches nothing in SQL, so the call
        // returns null.
        if (placeId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, placeId);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final List<GooglePlaceEntity> _rows = convertRows(_cursor);
            // LIMIT 1 caps the list at one row, and an empty list turns into the null return.
            return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
            // The cursor is closed before the query goes back to Room's pool. Both steps run even
            // if conversion throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<GooglePlaceEntity> getAllPlaces() {
        final String _sql = "SELECT * FROM GooglePlaceEntity";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            return convertRows(_cursor);
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deletePlace(GooglePlaceEntity place) {
        __db.beginTransaction();
        try {
            // handle binds the entity's placeId and runs the delete. A place that is not stored
            // changes no row.
            __deletionAdapterOfGooglePlaceEntity.handle(place);
            // Without this mark endTransaction rolls the write back, and the same holds in
            // insertOrReplace.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertOrReplace(GooglePlaceEntity place) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfGooglePlaceEntity.insert(place);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    private static List<GooglePlaceEntity> convertRows(Cursor _cursor) {
        // Each column index is resolved once, before the row loop, and a missing column throws
        // here.
        final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
        final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
        final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
        final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
        final List<GooglePlaceEntity> _result = new ArrayList<GooglePlaceEntity>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            // Rows are filled through setters, so the entity needs its no-argument constructor. A
            // NULL placeId or name reads back as null.
            final GooglePlaceEntity _item = new GooglePlaceEntity();
            _item.setPlaceId(_cursor.getString(_cursorIndexOfPlaceId));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            _item.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
            _item.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
            _item.setUpdatedAt(_cursor.getLong(_cursorIndexOfUpdatedAt));
            _result.add(_item);
        }
        return _result;
    }
}
