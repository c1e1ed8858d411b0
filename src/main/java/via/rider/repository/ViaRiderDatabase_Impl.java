/*
 * Defines and opens the app's SQLite schema through Room: eight entity tables plus Room's
 * bookkeeping table, checked against the expected layout whenever a migration runs.
 * createOpenHelper wraps the schema logic in a RoomOpenHelper delegate, and Room calls its create,
 * drop, open and validate hooks at the matching points of the database lifecycle.
 * createInvalidationTracker names the same tables so query observers are told when they change.
 * clearAllTables empties every entity table in one transaction and then compacts the file. The
 * five DAO getters each build their implementation on first use and share it afterwards, all
 * backed by this one database instance.
 */
package via.rider.repository;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import via.rider.repository.dao.AddressDao;
import via.rider.repository.dao.AddressDao_Impl;
import via.rider.repository.dao.ExpenseCodeDao;
import via.rider.repository.dao.ExpenseCodeDao_Impl;
import via.rider.repository.dao.GooglePlacesDao;
import via.rider.repository.dao.GooglePlacesDao_Impl;
import via.rider.repository.dao.PoiDao;
import via.rider.repository.dao.PoiDao_Impl;
import via.rider.repository.dao.SeasonalConfigDao;
import via.rider.repository.dao.SeasonalConfigDao_Impl;

public class ViaRiderDatabase_Impl extends ViaRiderDatabase {
  /**
   * Each DAO field starts null and is filled once by its getter; volatile lets the unlocked first
   * check in the getter see a fully constructed instance written by another thread.
   */
  private volatile AddressDao _addressDao;

  private volatile SeasonalConfigDao _seasonalConfigDao;

  private volatile GooglePlacesDao _googlePlacesDao;

  private volatile ExpenseCodeDao _expenseCodeDao;

  private volatile PoiDao _poiDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 6 passed to the delegate is the schema version, and the two strings at the end of this
    // call are the identity hashes RoomOpenHelper compares with the one stored in
    // room_master_table to detect a changed schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AddressEntity is keyed by name alone, so two addresses with the same name cannot
        // coexist; latitude, longitude and addressType must be present while placeId may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AddressEntity` (`latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `name` TEXT NOT NULL, `placeId` TEXT, `addressType` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SeasonalConfigEntity` (`version` TEXT NOT NULL, `startDate` INTEGER NOT NULL, `expirationDate` INTEGER NOT NULL, `isReady` INTEGER NOT NULL, `cityId` INTEGER NOT NULL, PRIMARY KEY(`version`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomIconEntity` (`name` TEXT NOT NULL, `filePath` TEXT, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CustomColorEntity` (`name` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AutoCompleteSearchTermEntity` (`searchTerm` TEXT NOT NULL, `autoCompleteAddressType` INTEGER NOT NULL, PRIMARY KEY(`searchTerm`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GooglePlaceEntity` (`placeId` TEXT NOT NULL, `name` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`placeId`))");
        // The id is assigned by SQLite through AUTOINCREMENT, so callers insert only the name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ExpenseCodeEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `expenseCodeName` TEXT NOT NULL)");
        // The unique index makes SQLite reject a second row with an existing expenseCodeName;
        // validateMigration expects this exact index name and uniqueness.
        _db.execSQL("CREATE UNIQUE INDEX `index_ExpenseCodeEntity_expenseCodeName` ON `ExpenseCodeEntity` (`expenseCodeName`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PoiEntity` (`latitude` REAL, `longitude` REAL, `description` TEXT, `poiId` TEXT NOT NULL, `mPoiType` INTEGER, PRIMARY KEY(`poiId`))");
        // Room keeps the schema's identity hash in this table, and the INSERT OR REPLACE keeps
        // exactly one row there for the fixed id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e114c5989fac7b7768138f061bc6d4e9\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity tables are dropped; room_master_table is left for Room to overwrite when
        // createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `AddressEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `SeasonalConfigEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `CustomIconEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `CustomColorEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `AutoCompleteSearchTermEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `GooglePlaceEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ExpenseCodeEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `PoiEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to every registered callback in registration order; mCallbacks is null
        // when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is set up and before callbacks
        // run, because both work through this open connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // For each table, this builds the expected TableInfo (columns keyed by name, with type,
        // not-null flag and primary-key position), reads the real layout from the database, and
        // fails if they differ. For example, AddressEntity expects name as TEXT, NOT NULL,
        // primary-key position 1, and placeId as nullable TEXT with position 0; a migration that
        // left placeId NOT NULL would throw here.
        final HashMap<String, TableInfo.Column> _columnsAddressEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsAddressEntity.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsAddressEntity.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsAddressEntity.put("name", new TableInfo.Column("name", "TEXT", true, 1));
        _columnsAddressEntity.put("placeId", new TableInfo.Column("placeId", "TEXT", false, 0));
        _columnsAddressEntity.put("addressType", new TableInfo.Column("addressType", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAddressEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAddressEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAddressEntity = new TableInfo("AddressEntity", _columnsAddressEntity, _foreignKeysAddressEntity, _indicesAddressEntity);
        final TableInfo _existingAddressEntity = TableInfo.read(_db, "AddressEntity");
        // TableInfo equality covers columns, foreign keys and indices, so a missing index or a
        // changed nullability fails the check just as a missing column would; the message carries
        // both layouts to show the difference.
        if (! _infoAddressEntity.equals(_existingAddressEntity)) {
          throw new IllegalStateException("Migration didn't properly handle AddressEntity(via.rider.repository.entities.AddressEntity).\n"
                  + " Expected:\n" + _infoAddressEntity + "\n"
                  + " Found:\n" + _existingAddressEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsSeasonalConfigEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsSeasonalConfigEntity.put("version", new TableInfo.Column("version", "TEXT", true, 1));
        _columnsSeasonalConfigEntity.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 0));
        _columnsSeasonalConfigEntity.put("expirationDate", new TableInfo.Column("expirationDate", "INTEGER", true, 0));
        _columnsSeasonalConfigEntity.put("isReady", new TableInfo.Column("isReady", "INTEGER", true, 0));
        _columnsSeasonalConfigEntity.put("cityId", new TableInfo.Column("cityId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeasonalConfigEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeasonalConfigEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSeasonalConfigEntity = new TableInfo("SeasonalConfigEntity", _columnsSeasonalConfigEntity, _foreignKeysSeasonalConfigEntity, _indicesSeasonalConfigEntity);
        final TableInfo _existingSeasonalConfigEntity = TableInfo.read(_db, "SeasonalConfigEntity");
        if (! _infoSeasonalConfigEntity.equals(_existingSeasonalConfigEntity)) {
          throw new IllegalStateException("Migration didn't properly handle SeasonalConfigEntity(via.rider.repository.entities.SeasonalConfigEntity).\n"
                  + " Expected:\n" + _infoSeasonalConfigEntity + "\n"
                  + " Found:\n" + _existingSeasonalConfigEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsCustomIconEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsCustomIconEntity.put("name", new TableInfo.Column("name", "TEXT", true, 1));
        _columnsCustomIconEntity.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomIconEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomIconEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomIconEntity = new TableInfo("CustomIconEntity", _columnsCustomIconEntity, _foreignKeysCustomIconEntity, _indicesCustomIconEntity);
        final TableInfo _existingCustomIconEntity = TableInfo.read(_db, "CustomIconEntity");
        if (! _infoCustomIconEntity.equals(_existingCustomIconEntity)) {
          throw new IllegalStateException("Migration didn't properly handle CustomIconEntity(via.rider.repository.entities.CustomIconEntity).\n"
                  + " Expected:\n" + _infoCustomIconEntity + "\n"
                  + " Found:\n" + _existingCustomIconEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsCustomColorEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsCustomColorEntity.put("name", new TableInfo.Column("name", "TEXT", true, 1));
        _columnsCustomColorEntity.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomColorEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomColorEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomColorEntity = new TableInfo("CustomColorEntity", _columnsCustomColorEntity, _foreignKeysCustomColorEntity, _indicesCustomColorEntity);
        final TableInfo _existingCustomColorEntity = TableInfo.read(_db, "CustomColorEntity");
        if (! _infoCustomColorEntity.equals(_existingCustomColorEntity)) {
          throw new IllegalStateException("Migration didn't properly handle CustomColorEntity(via.rider.repository.entities.CustomColorEntity).\n"
                  + " Expected:\n" + _infoCustomColorEntity + "\n"
                  + " Found:\n" + _existingCustomColorEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsAutoCompleteSearchTermEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsAutoCompleteSearchTermEntity.put("searchTerm", new TableInfo.Column("searchTerm", "TEXT", true, 1));
        _columnsAutoCompleteSearchTermEntity.put("autoCompleteAddressType", new TableInfo.Column("autoCompleteAddressType", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAutoCompleteSearchTermEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAutoCompleteSearchTermEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAutoCompleteSearchTermEntity = new TableInfo("AutoCompleteSearchTermEntity", _columnsAutoCompleteSearchTermEntity, _foreignKeysAutoCompleteSearchTermEntity, _indicesAutoCompleteSearchTermEntity);
        final TableInfo _existingAutoCompleteSearchTermEntity = TableInfo.read(_db, "AutoCompleteSearchTermEntity");
        if (! _infoAutoCompleteSearchTermEntity.equals(_existingAutoCompleteSearchTermEntity)) {
          throw new IllegalStateException("Migration didn't properly handle AutoCompleteSearchTermEntity(via.rider.repository.entities.AutoCompleteSearchTermEntity).\n"
                  + " Expected:\n" + _infoAutoCompleteSearchTermEntity + "\n"
                  + " Found:\n" + _existingAutoCompleteSearchTermEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsGooglePlaceEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsGooglePlaceEntity.put("placeId", new TableInfo.Column("placeId", "TEXT", true, 1));
        _columnsGooglePlaceEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsGooglePlaceEntity.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsGooglePlaceEntity.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsGooglePlaceEntity.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGooglePlaceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGooglePlaceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGooglePlaceEntity = new TableInfo("GooglePlaceEntity", _columnsGooglePlaceEntity, _foreignKeysGooglePlaceEntity, _indicesGooglePlaceEntity);
        final TableInfo _existingGooglePlaceEntity = TableInfo.read(_db, "GooglePlaceEntity");
        if (! _infoGooglePlaceEntity.equals(_existingGooglePlaceEntity)) {
          throw new IllegalStateException("Migration didn't properly handle GooglePlaceEntity(via.rider.repository.entities.GooglePlaceEntity).\n"
                  + " Expected:\n" + _infoGooglePlaceEntity + "\n"
                  + " Found:\n" + _existingGooglePlaceEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsExpenseCodeEntity = new HashMap<String, TableInfo.Column>(2);
        // id is the sole primary key, so its position is 1; it is INTEGER and not null to match
        // the AUTOINCREMENT column created above.
        _columnsExpenseCodeEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsExpenseCodeEntity.put("expenseCodeName", new TableInfo.Column("expenseCodeName", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExpenseCodeEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExpenseCodeEntity = new HashSet<TableInfo.Index>(1);
        // Unlike the other tables, ExpenseCodeEntity must also carry the unique index on
        // expenseCodeName, or the comparison below fails.
        _indicesExpenseCodeEntity.add(new TableInfo.Index("index_ExpenseCodeEntity_expenseCodeName", true, Arrays.asList("expenseCodeName")));
        final TableInfo _infoExpenseCodeEntity = new TableInfo("ExpenseCodeEntity", _columnsExpenseCodeEntity, _foreignKeysExpenseCodeEntity, _indicesExpenseCodeEntity);
        final TableInfo _existingExpenseCodeEntity = TableInfo.read(_db, "ExpenseCodeEntity");
        if (! _infoExpenseCodeEntity.equals(_existingExpenseCodeEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ExpenseCodeEntity(via.rider.repository.entities.ExpenseCodeEntity).\n"
                  + " Expected:\n" + _infoExpenseCodeEntity + "\n"
                  + " Found:\n" + _existingExpenseCodeEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsPoiEntity = new HashMap<String, TableInfo.Column>(5);
        // PoiEntity's coordinates, description and type are all nullable here, matching the table
        // created without NOT NULL on those columns; only poiId is required.
        _columnsPoiEntity.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        _columnsPoiEntity.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsPoiEntity.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsPoiEntity.put("poiId", new TableInfo.Column("poiId", "TEXT", true, 1));
        _columnsPoiEntity.put("mPoiType", new TableInfo.Column("mPoiType", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPoiEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPoiEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPoiEntity = new TableInfo("PoiEntity", _columnsPoiEntity, _foreignKeysPoiEntity, _indicesPoiEntity);
        final TableInfo _existingPoiEntity = TableInfo.read(_db, "PoiEntity");
        if (! _infoPoiEntity.equals(_existingPoiEntity)) {
          throw new IllegalStateException("Migration didn't properly handle PoiEntity(via.rider.repository.entities.PoiEntity).\n"
                  + " Expected:\n" + _infoPoiEntity + "\n"
                  + " Found:\n" + _existingPoiEntity);
        }
      }
    }, "e114c5989fac7b7768138f061bc6d4e9", "a7ebff439adcbcb5ee1b783be741cef1");
    // The file name comes from the Room configuration, and the callback is the RoomOpenHelper
    // built above, so all schema hooks run through it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied in the configuration decides which SQLite helper implementation backs
    // the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the created tables, since the tracker only reports changes to tables
    // listed here.
    return new InvalidationTracker(this, "AddressEntity","SeasonalConfigEntity","CustomIconEntity","CustomColorEntity","AutoCompleteSearchTermEntity","GooglePlaceEntity","ExpenseCodeEntity","PoiEntity");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread; the deletes are grouped in one transaction so either all
    // tables are emptied or, on failure, none are.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AddressEntity`");
      _db.execSQL("DELETE FROM `SeasonalConfigEntity`");
      _db.execSQL("DELETE FROM `CustomIconEntity`");
      _db.execSQL("DELETE FROM `CustomColorEntity`");
      _db.execSQL("DELETE FROM `AutoCompleteSearchTermEntity`");
      _db.execSQL("DELETE FROM `GooglePlaceEntity`");
      _db.execSQL("DELETE FROM `ExpenseCodeEntity`");
      _db.execSQL("DELETE FROM `PoiEntity`");
      super.setTransactionSuccessful();
    } finally {
      // The cleanup sits in finally so the transaction is always ended, even when a delete throws.
      super.endTransaction();
      // A full WAL checkpoint moves pending changes into the main file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this is skipped when the caller still holds
      // an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AddressDao getAddressDao() {
    // Double-checked creation: the unlocked read returns the cached DAO once set, and the re-check
    // under the lock makes sure only one instance is ever created; the other four getters follow
    // the same pattern.
    if (_addressDao != null) {
      return _addressDao;
    } else {
      synchronized(this) {
        if(_addressDao == null) {
          _addressDao = new AddressDao_Impl(this);
        }
        return _addressDao;
      }
    }
  }

  @Override
  public SeasonalConfigDao getSeasonalConfigDao() {
    if (_seasonalConfigDao != null) {
      return _seasonalConfigDao;
    } else {
      synchronized(this) {
        if(_seasonalConfigDao == null) {
          _seasonalConfigDao = new SeasonalConfigDao_Impl(this);
        }
        return _seasonalConfigDao;
      }
    }
  }

  @Override
  public GooglePlacesDao getGooglePlacesDao() {
    if (_googlePlacesDao != null) {
      return _googlePlacesDao;
    } else {
      synchronized(this) {
        if(_googlePlacesDao == null) {
          _googlePlacesDao = new GooglePlacesDao_Impl(this);
        }
        return _googlePlacesDao;
      }
    }
  }

  @Override
  public ExpenseCodeDao getExpenseCodeDao() {
    if (_expenseCodeDao != null) {
      return _expenseCodeDao;
    } else {
      synchronized(this) {
        if(_expenseCodeDao == null) {
          _expenseCodeDao = new ExpenseCodeDao_Impl(this);
        }
        return _expenseCodeDao;
      }
    }
  }

  @Override
  public PoiDao getPoiDao() {
    if (_poiDao != null) {
      return _poiDao;
    } else {
      synchronized(this) {
        if(_poiDao == null) {
          _poiDao = new PoiDao_Impl(this);
        }
        return _poiDao;
      }
    }
  }
}
