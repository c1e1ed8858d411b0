/*
 * Implements PoiDao on top of a Room database that the caller supplies. The constructor builds
 * three reusable statements: a batch upsert over five columns, a delete matched on poiId and a
 * delete of every row. getPoiList reads once on the calling thread. getPoiListAsync wraps the same
 * query in a ComputableLiveData that recomputes whenever Room reports a PoiEntity change. Both
 * reads map rows through convertRows, which reverses the insert binder's null and enum handling.
 */
package via.rider.repository.dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import via.rider.frontend.common.listeners.MarkerType;
import via.rider.repository.entities.PoiEntity;

/**
 * The POI type is stored as its MarkerType ordinal in mPoiType and read back through
 * MarkerType.safeParseInt. Each write runs in its own transaction on the calling thread.
 */
public class PoiDao_Impl implements PoiDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfPoiEntity;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPoiEntity;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public PoiDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPoiEntity = new EntityInsertionAdapter<PoiEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `PoiEntity`(`latitude`,`longitude`,`description`,`poiId`,`mPoiType`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PoiEntity value) {
                // Latitude and longitude are boxed, so a missing coordinate is stored as NULL and
                // read back as null.
                if (value.getLatitude() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindDouble(1, value.getLatitude());
                }
                if (value.getLongitude() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindDouble(2, value.getLongitude());
                }
                if (value.getDescription() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getDescription());
                }
                if (value.getPoiId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getPoiId());
                }
                // Example: a type with ordinal 2 is stored as 2 and read back through
                // MarkerType.safeParseInt(2). Reordering the MarkerType constants would therefore
                // change what stored rows mean.
                if (value.getPoiType() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getPoiType().ordinal());
                }
            }
        };
        this.__deletionAdapterOfPoiEntity = new EntityDeletionOrUpdateAdapter<PoiEntity>(__db) {
            @Override
            public String createQuery() {
                // The match is on poiId alone, so any entity that carries the stored id deletes
                // that row.
                return "DELETE FROM `PoiEntity` WHERE `poiId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PoiEntity value) {
                if (value.getPoiId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getPoiId());
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM PoiEntity";
            }
        };
    }

    @Override
    public void deleteAll() {
        // The shared compiled statement is acquired here and released in finally, so it goes back
        // even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Marks the delete for commit. If executeUpdateDelete throws, endTransaction rolls it
            // back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<PoiEntity> getPoiList() {
        final String _sql = "SELECT * FROM PoiEntity";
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
    public void insertAll(List<PoiEntity> pois) {
        // One transaction covers the whole batch. If any insert throws, none of the list is
        // written.
        __db.beginTransaction();
        try {
            // The adapter runs its insert once per element, and each insert replaces a row that
            // has the same key.
            __insertionAdapterOfPoiEntity.insert(pois);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * The observer is registered on the first compute, so the query is rerun on the arch
     * executor whenever PoiEntity changes while the LiveData is active.
     */
    @Override
    public LiveData<List<PoiEntity>> getPoiListAsync() {
        final String _sql = "SELECT * FROM PoiEntity";
        // Acquired once for the LiveData's whole lifetime and reused by every recompute.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<PoiEntity>>() {
            // Created lazily, so the tracker is touched only once the LiveData is first computed.
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<PoiEntity> compute() {
                // The null check makes registration happen exactly once, even though compute runs
                // again after every invalidation.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("PoiEntity") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // invalidate marks the LiveData stale. It recomputes on the executor
                            // while it has active observers, or otherwise when it next becomes
                            // active.
                            invalidate();
                        }
                    };
                    // The weak registration lets the tracker drop the observer once this LiveData
                    // is no longer referenced, instead of keeping it alive.
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The query runs on the compute thread. The cursor is closed in finally, but the
                // statement is kept for the next recompute.
                final Cursor _cursor = __db.query(_statement);
                try {
                    return convertRows(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query goes back to Room's pool only once this object is collected and no
                // recompute can need it.
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public void delete(PoiEntity poi) {
        __db.beginTransaction();
        try {
            // Deleting a POI that is not stored changes no row.
            __deletionAdapterOfPoiEntity.handle(poi);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    private static List<PoiEntity> convertRows(Cursor _cursor) {
        // Each column index is resolved once, before the row loop, and a missing column throws
        // here.
        final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
        final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
        final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
        final int _cursorIndexOfPoiId = _cursor.getColumnIndexOrThrow("poiId");
        final int _cursorIndexOfMPoiType = _cursor.getColumnIndexOrThrow("mPoiType");
        final List<PoiEntity> _result = new ArrayList<PoiEntity>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            final PoiEntity _item = new PoiEntity();
            // The isNull checks keep NULL coordinates as null instead of 0.0, mirroring the null
            // branches in the insert binder.
            _item.setLatitude(_cursor.isNull(_cursorIndexOfLatitude) ? null : _cursor.getDouble(_cursorIndexOfLatitude));
            _item.setLongitude(_cursor.isNull(_cursorIndexOfLongitude) ? null : _cursor.getDouble(_cursorIndexOfLongitude));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _item.setPoiId(_cursor.getString(_cursorIndexOfPoiId));
            // A NULL type reads back as null. A stored ordinal goes through
            // MarkerType.safeParseInt, which decides the result for a number it does not know.
            _item.setPoiType(_cursor.isNull(_cursorIndexOfMPoiType) ? null
                    : MarkerType.safeParseInt(_cursor.getInt(_cursorIndexOfMPoiType)));
            _result.add(_item);
        }
        return _result;
    }
}
