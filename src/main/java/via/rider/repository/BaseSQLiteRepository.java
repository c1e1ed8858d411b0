/*
 * Wraps SQLiteOpenHelper so that subclasses only supply a table name and its CREATE statement.
 * onCreate runs that statement for a new database file, and onUpgrade discards the table. The
 * helpers are synchronized on the instance, so two of them on the same repository never run at
 * once or share an open handle.
 */
package via.rider.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the repositories that keep one table in their own SQLite file. Each helper opens the
 * database, runs one statement and closes it again, so reads come back as a MatrixCursor holding a
 * copy of the rows, which stays readable after the database is closed.
 */
public abstract class BaseSQLiteRepository extends SQLiteOpenHelper {

    /**
     * Used by the two-argument constructor. Passing a higher version to the other constructor
     * triggers onUpgrade, which empties the table.
     */
    private static final int DEFAULT_DATABASE_VERSION = 1;

    public BaseSQLiteRepository(Context context, String databaseName) {
        this(context, databaseName, DEFAULT_DATABASE_VERSION);
    }

    public BaseSQLiteRepository(Context context, String databaseName, int databaseVersion) {
        // The null argument selects the default cursor factory.
        super(context, databaseName, null, databaseVersion);
    }

    public abstract String getCreateTableQuery();

    public abstract String getTableName();

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateTableQuery());
    }

    /**
     * Any version change drops the table and recreates it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade loses the rows, so going from version 1 to 2 leaves an empty table; IF
        // EXISTS lets this run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        onCreate(db);
    }

    protected synchronized long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Returns the new row id, or -1 when the conflict algorithm is CONFLICT_IGNORE or an
            // error occurs. The finally block closes the database even when the call throws.
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } finally {
            db.close();
        }
    }

    protected synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Returns the number of rows changed.
            return db.update(table, values, whereClause, whereArgs);
        } finally {
            db.close();
        }
    }

    protected synchronized int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Returns the number of rows deleted; a null whereClause deletes every row.
            return db.delete(table, whereClause, whereArgs);
        } finally {
            db.close();
        }
    }

    /**
     * The arguments are bound to the ? placeholders of the statement.
     */
    protected synchronized void execSQL(String sql, Object[] bindArgs) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // A null array is replaced by an empty one because SQLiteDatabase.execSQL rejects null
            // bindArgs.
            db.execSQL(sql, bindArgs != null ? bindArgs : new Object[0]);
        } finally {
            db.close();
        }
    }

    /**
     * Returns a copy of the selected rows, or null when the query gives no cursor. The caller
     * closes the returned cursor.
     */
    protected synchronized MatrixCursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor == null) {
                return null;
            }
            String[] columns = cursor.getColumnNames();
            // The row count from the source cursor is used only as the initial capacity.
            MatrixCursor copy = new MatrixCursor(columns, cursor.getCount());
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Copies each cell by its stored type, so integers stay Long and blobs stay
                    // byte arrays; any other type, including strings, is read as a String.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        default:
                            row[i] = cursor.getString(i);
                            break;
                    }
                }
                copy.addRow(row);
            }
            return copy;
        } finally {
            // Closes both the source cursor and the database whether or not copying finished; the
            // returned copy holds no database resources.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }
}
