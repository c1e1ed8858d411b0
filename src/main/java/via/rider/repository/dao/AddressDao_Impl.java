/*
 * Implements AddressDao over a RoomDatabase with statements built once in the constructor. These
 * are two INSERT OR REPLACE adapters and four shared DELETE statements that are acquired and
 * released around each use. Deletes run through execute or executeWithType, and search-term reads
 * run through getSavedSearchTerm. Address lists come from getAddressList, which defers its query
 * into a Single. Because categories are stored as ordinals, reordering the PlaceCategory constants
 * would mix up rows that are already saved.
 */
package via.rider.repository.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import via.rider.model.PlaceCategory;
import via.rider.repository.entities.AddressEntity;
import via.rider.repository.entities.AutoCompleteSearchTermEntity;

/**
 * Pickup and dropoff rows are told apart by the PlaceCategory ordinal, which every query binds as
 * a parameter. Each write runs in its own transaction on the calling thread.
 */
public class AddressDao_Impl implements AddressDao {
    private final RoomDatabase __db;
    /**
     * Each adapter holds its insert SQL and how to bind one entity; inserting a list binds and
     * runs the statement once per element.
     */
    private final EntityInsertionAdapter __insertionAdapterOfAddressEntity;
    private final EntityInsertionAdapter __insertionAdapterOfAutoCompleteSearchTermEntity;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAddressesOfType;
    private final SharedSQLiteStatement __preparedStmtOfDeleteSearchTermOfType;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllSearchTerms;

    public AddressDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAddressEntity = new EntityInsertionAdapter<AddressEntity>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a colliding row instead of failing, so saving the
                // same address again replaces it.
                return "INSERT OR REPLACE INTO `AddressEntity`(`latitude`,`longitude`,`name`,`placeId`,`addressType`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AddressEntity value) {
                // Bind indexes start at 1 and follow the column order in createQuery. Null strings
                // must go through bindNull, because bindString rejects null.
                statement.bindDouble(1, value.getLatitude());
                statement.bindDouble(2, value.getLongitude());
                if (value.getName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getName());
                }
                if (value.getPlaceId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getPlaceId());
                }
                // addressType comes from the entity, not from a PlaceCategory argument, so the
                // caller sets the category on each row.
                statement.bindLong(5, value.getAddressType());
            }
        };
        this.__insertionAdapterOfAutoCompleteSearchTermEntity = new EntityInsertionAdapter<AutoCompleteSearchTermEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `AutoCompleteSearchTermEntity`(`searchTerm`,`autoCompleteAddressType`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AutoCompleteSearchTermEntity value) {
                if (value.getSearchTerm() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getSearchTerm());
                }
                // The category comes from the entity itself; the delete and read methods later
                // match on it by ordinal.
                statement.bindLong(2, value.getAutoCompleteAddressType());
            }
        };
        this.__preparedStmtOfDeleteAddressesOfType = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The ? is the category ordinal, which executeWithType binds before each run.
                return "DELETE FROM AddressEntity WHERE addressType = ?";
            }
        };
        this.__preparedStmtOfDeleteSearchTermOfType = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM AutoCompleteSearchTermEntity WHERE autoCompleteAddressType = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Takes no parameter and is run through execute.
                return "DELETE FROM AddressEntity";
            }
        };
        this.__preparedStmtOfDeleteAllSearchTerms = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM AutoCompleteSearchTermEntity";
            }
        };
    }

    @Override
    public void insertAll(List<AddressEntity> addresses) {
        // Uses one transaction for the whole list: either every row is written, or, if the insert
        // throws, endTransaction rolls all of them back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAddressEntity.insert(addresses);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void saveAndReplaceSearchTerm(AutoCompleteSearchTermEntity searchTerm) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfAutoCompleteSearchTermEntity.insert(searchTerm);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public AutoCompleteSearchTermEntity getPickupSavedSearchTerm() {
        return getSavedSearchTerm(PlaceCategory.PICKUP);
    }

    @Override
    public AutoCompleteSearchTermEntity getDropoffSavedSearchTerm() {
        return getSavedSearchTerm(PlaceCategory.DROPOFF);
    }

    @Override
    public void deleteAllPickupList() {
        executeWithType(__preparedStmtOfDeleteAddressesOfType, PlaceCategory.PICKUP);
    }

    @Override
    public void deletePickupSearchTerm() {
        executeWithType(__preparedStmtOfDeleteSearchTermOfType, PlaceCategory.PICKUP);
    }

    @Override
    public void deleteAllDopoffList() {
        executeWithType(__preparedStmtOfDeleteAddressesOfType, PlaceCategory.DROPOFF);
    }

    @Override
    public void deleteDropoffSearchTerm() {
        executeWithType(__preparedStmtOfDeleteSearchTermOfType, PlaceCategory.DROPOFF);
    }

    @Override
    public Single<List<AddressEntity>> getPickupList() {
        return getAddressList(PlaceCategory.PICKUP);
    }

    @Override
    public Single<List<AddressEntity>> getDropoffList() {
        return getAddressList(PlaceCategory.DROPOFF);
    }

    @Override
    public void deleteAll() {
        execute(__preparedStmtOfDeleteAll);
    }

    @Override
    public void deleteAllSearchTerms() {
        execute(__preparedStmtOfDeleteAllSearchTerms);
    }

    private void execute(SharedSQLiteStatement preparedStmt) {
        // The statement may be a reused instance, so release must run even if the update throws.
        // The transaction ends before the statement is released.
        final SupportSQLiteStatement _stmt = preparedStmt.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            preparedStmt.release(_stmt);
        }
    }

    private void executeWithType(SharedSQLiteStatement preparedStmt, PlaceCategory category) {
        final SupportSQLiteStatement _stmt = preparedStmt.acquire();
        __db.beginTransaction();
        try {
            // Binds the constant's position in PlaceCategory; for example, the first constant
            // binds 0.
            _stmt.bindLong(1, category.ordinal());
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            preparedStmt.release(_stmt);
        }
    }

    private AutoCompleteSearchTermEntity getSavedSearchTerm(PlaceCategory category) {
        // LIMIT 1 returns a single term even if several rows share the category, and SQLite
        // decides which one.
        final String _sql = "SELECT * FROM AutoCompleteSearchTermEntity WHERE autoCompleteAddressType = ? LIMIT 1";
        // Takes the SQL and a count of one argument; the finally block releases the query after
        // use.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, category.ordinal());
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfSearchTerm = _cursor.getColumnIndexOrThrow("searchTerm");
            final int _cursorIndexOfAutoCompleteAddressType = _cursor.getColumnIndexOrThrow("autoCompleteAddressType");
            final AutoCompleteSearchTermEntity _result;
            // When no row exists, the method returns null.
            if (_cursor.moveToFirst()) {
                _result = new AutoCompleteSearchTermEntity(_cursor.getString(_cursorIndexOfSearchTerm),
                        _cursor.getInt(_cursorIndexOfAutoCompleteAddressType));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * The query runs when the Single is subscribed, on the subscribing thread, and an empty table
     * gives an empty list.
     */
    private Single<List<AddressEntity>> getAddressList(final PlaceCategory category) {
        // fromCallable defers the query until subscription and runs it again for each subscriber;
        // a thrown exception becomes onError.
        return Single.fromCallable(new Callable<List<AddressEntity>>() {
            @Override
            public List<AddressEntity> call() throws Exception {
                final String _sql = "SELECT * FROM AddressEntity WHERE addressType = ?";
                final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
                _statement.bindLong(1, category.ordinal());
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
                    final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfPlaceId = _cursor.getColumnIndexOrThrow("placeId");
                    final int _cursorIndexOfAddressType = _cursor.getColumnIndexOrThrow("addressType");
                    // The list is sized from the cursor's row count.
                    final List<AddressEntity> _result = new ArrayList<AddressEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final AddressEntity _item = new AddressEntity();
                        // Values are read by the column indexes looked up above, so the column
                        // order of SELECT * does not matter.
                        _item.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
                        _item.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
                        _item.setName(_cursor.getString(_cursorIndexOfName));
                        _item.setPlaceId(_cursor.getString(_cursorIndexOfPlaceId));
                        _item.setAddressType(_cursor.getInt(_cursorIndexOfAddressType));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closes the cursor and releases the query even when reading a row fails.
                    _cursor.close();
                    _statement.release();
                }
            }
        });
    }
}
