/*
 * Stores and reads seasonal configuration rows, custom icons and custom colors in SQLite through
 * Room. The constructor builds one reusable adapter or statement per write operation, all tied to
 * the same RoomDatabase. The insert and delete methods run those adapters inside a database
 * transaction, so each write either commits or is rolled back. Reads take a pooled query, walk the
 * returned cursor and copy each row into a new entity through its setters. They close the cursor
 * and return the query to the pool even if mapping throws.
 */
package via.rider.repository.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import via.rider.repository.entities.CustomColorEntity;
import via.rider.repository.entities.CustomIconEntity;
import via.rider.repository.entities.SeasonalConfigEntity;

public class SeasonalConfigDao_Impl implements SeasonalConfigDao {
    /**
     * Shared database handle; every adapter and statement below is built against it, and every
     * method opens its transactions or queries on it.
     */
    private final RoomDatabase __db;
    /**
     * Writes SeasonalConfigEntity rows with INSERT OR REPLACE, so a row that conflicts on a key
     * replaces the stored row instead of raising an error.
     */
    private final EntityInsertionAdapter __insertionAdapterOfSeasonalConfigEntity;
    private final EntityInsertionAdapter __insertionAdapterOfCustomIconEntity;
    private final EntityInsertionAdapter __insertionAdapterOfCustomColorEntity;
    /**
     * Delete adapters bind only the entity's name, so rows are matched by name alone and every
     * other field of the passed entity is ignored.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCustomIconEntity;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCustomColorEntity;
    /**
     * Reusable whole-table DELETE statements; each one must be acquired before use and released
     * afterwards so the next call can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteSeasonalConfig;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllCustomIcons;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllCustomColors;
    /**
     * Only prepares the adapters and statements; nothing touches the database until one of the
     * methods below runs.
     */
    public SeasonalConfigDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSeasonalConfigEntity = new EntityInsertionAdapter<SeasonalConfigEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `SeasonalConfigEntity`(`version`,`startDate`,`expirationDate`,`isReady`,`cityId`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SeasonalConfigEntity value) {
                // A null version is bound as SQL NULL. The bind positions 1 to 5 must follow the
                // column order in createQuery exactly, or values land in the wrong columns.
                if (value.getVersion() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getVersion());
                }
                statement.bindLong(2, value.getStartDate());
                statement.bindLong(3, value.getExpirationDate());
                // SQLite has no boolean type, so isReady is stored as 1 or 0; getSeasonalConfig
                // turns it back into a boolean with != 0.
                final int _tmp;
                _tmp = value.isReady() ? 1 : 0;
                statement.bindLong(4, _tmp);
                statement.bindLong(5, value.getCityId());
            }
        };
        this.__insertionAdapterOfCustomIconEntity = new EntityInsertionAdapter<CustomIconEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `CustomIconEntity`(`name`,`filePath`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CustomIconEntity value) {
                // Each null field is bound as NULL rather than making the bind fail.
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
                if (value.getFilePath() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getFilePath());
                }
            }
        };
        this.__insertionAdapterOfCustomColorEntity = new EntityInsertionAdapter<CustomColorEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `CustomColorEntity`(`name`,`value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CustomColorEntity value) {
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
                if (value.getValue() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getValue());
                }
            }
        };
        this.__deletionAdapterOfCustomIconEntity = new EntityDeletionOrUpdateAdapter<CustomIconEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `CustomIconEntity` WHERE `name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CustomIconEntity value) {
                // A null name binds NULL, and because name = NULL is never true in SQL, such a
                // delete removes no row.
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
            }
        };
        this.__deletionAdapterOfCustomColorEntity = new EntityDeletionOrUpdateAdapter<CustomColorEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `CustomColorEntity` WHERE `name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, CustomColorEntity value) {
                if (value.getName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getName());
                }
            }
        };
        this.__preparedStmtOfDeleteSeasonalConfig = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM SeasonalConfigEntity";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAllCustomIcons = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM CustomIconEntity";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAllCustomColors = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM CustomColorEntity";
                return _query;
            }
        };
    }

    @Override
    public void insertSeasonalConfig(SeasonalConfigEntity config) {
        // setTransactionSuccessful is reached only if insert returns normally. If insert throws,
        // the transaction stays unmarked and endTransaction in finally rolls it back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSeasonalConfigEntity.insert(config);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertIcon(CustomIconEntity icon) {
        __db.beginTransaction();
        try {
            // Same single-insert transaction pattern as insertSeasonalConfig; with OR REPLACE, an
            // icon whose key already exists overwrites that row.
            __insertionAdapterOfCustomIconEntity.insert(icon);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertColor(CustomColorEntity color) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfCustomColorEntity.insert(color);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteCustomIcon(CustomIconEntity icon) {
        __db.beginTransaction();
        try {
            // handle binds the icon's name and runs the DELETE; an icon whose name is not stored
            // changes nothing.
            __deletionAdapterOfCustomIconEntity.handle(icon);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteCustomColor(CustomColorEntity color) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfCustomColorEntity.handle(color);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteSeasonalConfig() {
        // The shared statement is taken before the transaction and released in finally, after
        // endTransaction, so it is handed back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSeasonalConfig.acquire();
        __db.beginTransaction();
        try {
            // Removes every row of the table at once, for example the configs of all cities
            // together.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteSeasonalConfig.release(_stmt);
        }
    }

    @Override
    public void deleteAllCustomIcons() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCustomIcons.acquire();
        __db.beginTransaction();
        try {
            // After this, getCustomIcon returns an empty list for every name until insertIcon runs
            // again.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllCustomIcons.release(_stmt);
        }
    }

    @Override
    public void deleteAllCustomColors() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCustomColors.acquire();
        __db.beginTransaction();
        try {
            // After this, getCustomColor returns an empty list for every name until insertColor
            // runs again.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllCustomColors.release(_stmt);
        }
    }

    @Override
    public List<SeasonalConfigEntity> getSeasonalConfig() {
        // Reads every row with no filter or ordering, so the list may hold configs for several
        // cities or versions; an empty table yields an empty list.
        final String _sql = "SELECT * FROM SeasonalConfigEntity";
        // The query takes 0 bind arguments; the pooled object is handed back by release in
        // finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are looked up once, before the loop. A missing column makes
            // getColumnIndexOrThrow throw before any row is read.
            final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
            final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
            final int _cursorIndexOfExpirationDate = _cursor.getColumnIndexOrThrow("expirationDate");
            final int _cursorIndexOfIsReady = _cursor.getColumnIndexOrThrow("isReady");
            final int _cursorIndexOfCityId = _cursor.getColumnIndexOrThrow("cityId");
            // getCount presizes the list to the number of rows the query returned.
            final List<SeasonalConfigEntity> _result = new ArrayList<SeasonalConfigEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SeasonalConfigEntity _item;
                _item = new SeasonalConfigEntity();
                final String _tmpVersion;
                _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
                _item.setVersion(_tmpVersion);
                final long _tmpStartDate;
                _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
                _item.setStartDate(_tmpStartDate);
                final long _tmpExpirationDate;
                _tmpExpirationDate = _cursor.getLong(_cursorIndexOfExpirationDate);
                _item.setExpirationDate(_tmpExpirationDate);
                final boolean _tmpIsReady;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsReady);
                // Any nonzero stored value reads as true; for example 1 gives true and 0 gives
                // false.
                _tmpIsReady = _tmp != 0;
                _item.setReady(_tmpIsReady);
                final long _tmpCityId;
                _tmpCityId = _cursor.getLong(_cursorIndexOfCityId);
                _item.setCityId(_tmpCityId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<CustomIconEntity> getCustomIcon(String name) {
        // Matches on name. Passing null binds NULL, which matches no row, so the result is an
        // empty list.
        final String _sql = "SELECT * FROM CustomIconEntity WHERE name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("filePath");
            final List<CustomIconEntity> _result = new ArrayList<CustomIconEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CustomIconEntity _item;
                _item = new CustomIconEntity();
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final String _tmpFilePath;
                _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
                _item.setFilePath(_tmpFilePath);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<CustomColorEntity> getCustomColor(String name) {
        // Same lookup as getCustomIcon, but against CustomColorEntity, and it maps the value
        // column in place of filePath.
        final String _sql = "SELECT * FROM CustomColorEntity WHERE name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
            final List<CustomColorEntity> _result = new ArrayList<CustomColorEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CustomColorEntity _item;
                _item = new CustomColorEntity();
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final String _tmpValue;
                _tmpValue = _cursor.getString(_cursorIndexOfValue);
                _item.setValue(_tmpValue);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
