/*
 * Builds and holds the app's one Room database, named via_rider_db, as an eagerly created
 * singleton. The constructor registers five migrations, each adding the tables that a schema
 * version introduced. Room can then step an installed database from any version between 1 and 5
 * forward one migration at a time. Callers reach the DAOs through getInstance().getDatabase().
 */
package via.rider.repository;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.migration.Migration;
import android.support.annotation.NonNull;

import via.rider.ViaRiderApplication;

public class ViaRiderDatabaseManager {

    private final static String DB_NAME = "via_rider_db";

    /**
     * The instance is created when the class loads, and the constructor reads
     * ViaRiderApplication.getInstance(), so the application object must exist before anything
     * touches this class.
     */
    private static final ViaRiderDatabaseManager ourInstance = new ViaRiderDatabaseManager();

    public static ViaRiderDatabaseManager getInstance() {
        return ourInstance;
    }

    private ViaRiderDatabase mDatabase;

    /**
     * Each migration's SQL must produce the column types, nullability and keys that Room expects
     * for the matching entity, or Room rejects the database after migrating.
     */
    private final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'SeasonalConfigEntity' ('version' TEXT NOT NULL, 'startDate' INTEGER NOT NULL, 'expirationDate' INTEGER NOT NULL, 'isReady' INTEGER NOT NULL, 'cityId' INTEGER NOT NULL, PRIMARY KEY('version'))");
            database.execSQL("CREATE TABLE 'CustomIconEntity' ('name' TEXT NOT NULL, 'filePath' TEXT, PRIMARY KEY('name'))");
            database.execSQL("CREATE TABLE 'CustomColorEntity' ('name' TEXT NOT NULL, 'value' TEXT, PRIMARY KEY('name'))");
        }
    };

    private final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'autocompletesearchtermentity' ('searchTerm' TEXT NOT NULL, 'autoCompleteAddressType' INTEGER NOT NULL, PRIMARY KEY('searchTerm'))");
        }
    };
    private final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'GooglePlaceEntity' ('placeId' TEXT NOT NULL,'name' TEXT,'latitude' REAL NOT NULL,'longitude' REAL NOT NULL,'updatedAt' INTEGER NOT NULL,PRIMARY KEY('placeId'))");
        }
    };
    private final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'ExpenseCodeEntity' ('id' INTEGER primary key autoincrement NOT NULL, 'expenseCodeName' TEXT NOT NULL)");
            // The index name follows Room's index_<table>_<column> pattern, so it matches the
            // unique index Room expects on expenseCodeName.
            database.execSQL("CREATE UNIQUE INDEX 'index_ExpenseCodeEntity_expenseCodeName' ON 'ExpenseCodeEntity' ('expenseCodeName')");
        }
    };

    private final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE 'poientity' ('latitude' REAL, 'longitude' REAL,'description' TEXT,'poiId' TEXT NOT NULL,'mPoiType' INTEGER,PRIMARY KEY('poiId'))");
        }
    };

    private ViaRiderDatabaseManager() {
        // allowMainThreadQueries lets DAO calls run on the main thread instead of having Room
        // throw when they do.
        mDatabase = Room.databaseBuilder(ViaRiderApplication.getInstance().getApplicationContext(), ViaRiderDatabase.class, DB_NAME).
                addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6).
                allowMainThreadQueries().
                build();
    }

    public ViaRiderDatabase getDatabase() {
        return mDatabase;
    }
}
