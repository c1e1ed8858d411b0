/*
 * Implements ExpenseCodeDao on top of a Room database that the caller supplies. The constructor
 * builds two reusable write statements, and each write runs inside its own transaction. Reads
 * build a RoomSQLiteQuery and turn cursor rows into entities through the shared static
 * convertRows. Both paged reads pass their bound query to pagingFactory, so every data source the
 * paging library creates reruns that same query. getAll instead wraps a single cursor read in an
 * Rx Single.
 */
package via.rider.repository.dao;

import android.arch.paging.DataSource;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.paging.LimitOffsetDataSource;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

import via.rider.repository.entities.ExpenseCodeEntity;

/**
 * Reads list the codes newest first (highest id first). The paged reads are Room's
 * LimitOffsetDataSource, which invalidates itself when the table changes.
 */
public class ExpenseCodeDao_Impl implements ExpenseCodeDao {
    private final RoomDatabase __db;
    /**
     * Holds one compiled insert statement that every insertOrReplace call reuses.
     */
    private final EntityInsertionAdapter __insertionAdapterOfExpenseCodeEntity;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ExpenseCodeDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfExpenseCodeEntity = new EntityInsertionAdapter<ExpenseCodeEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an unset id of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT id. A code already stored conflicts on the unique name index and
                // its old row is replaced.
                return "INSERT OR REPLACE INTO `ExpenseCodeEntity`(`id`,`expenseCodeName`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ExpenseCodeEntity value) {
                // The placeholder indexes follow the column list, with 1 for id and 2 for
                // expenseCodeName. Example: code "AB12" stored at id 3 and entered again with id 0
                // loses row 3 and gets the next id, say 9, so it sorts first.
                statement.bindLong(1, value.getId());
                if (value.getExpenseCodeName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getExpenseCodeName());
                }
            }
        };
        // Compiled once and handed out by acquire. deleteAll has to release it so that later calls
        // can reuse it.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM ExpenseCodeEntity";
            }
        };
    }

    @Override
    public DataSource.Factory<Integer, ExpenseCodeEntity> getAllForPaging() {
        // A higher id means a later insert, so descending id order puts the most recently entered
        // code first.
        final String _sql = "SELECT * FROM ExpenseCodeEntity ORDER BY id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return pagingFactory(_statement);
    }

    @Override
    public DataSource.Factory<Integer, ExpenseCodeEntity> getFilteredForPaging(String filter) {
        final String _sql = "SELECT * FROM ExpenseCodeEntity WHERE expenseCodeName LIKE ? ORDER BY id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null filter binds NULL, and LIKE NULL matches no row, so the list is empty. A filter
        // of "AB%" also matches "ab7", because SQLite's LIKE ignores ASCII case by default.
        if (filter == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, filter);
        }
        // The query is bound once here and then shared by every data source the factory creates.
        return pagingFactory(_statement);
    }

    @Override
    public Single<List<ExpenseCodeEntity>> getAll() {
        final String _sql = "SELECT * FROM ExpenseCodeEntity ORDER BY id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // fromCallable defers the read, so the cursor is opened on the subscriber's scheduler once
        // per subscription. A failing query reaches the subscriber as onError.
        return Single.fromCallable(new Callable<List<ExpenseCodeEntity>>() {
            @Override
            public List<ExpenseCodeEntity> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Written unqualified, this call resolves to the outer static convertRows,
                    // because Callable declares no method of that name.
                    return convertRows(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The shared query goes back to Room's pool only when this callable is collected,
                // because later subscriptions still rerun it.
                _statement.release();
            }
        });
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally, so it goes
        // back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Without this mark endTransaction rolls back, so a failed delete leaves the table
            // unchanged.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void insertOrReplace(ExpenseCodeEntity expenseCode) {
        // This follows the same commit-or-rollback pattern as deleteAll. The adapter binds the
        // entity and runs its insert inside this transaction.
        __db.beginTransaction();
        try {
            __insertionAdapterOfExpenseCodeEntity.insert(expenseCode);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns a factory rather than a data source, because the paging library builds a fresh
     * LimitOffsetDataSource after each invalidation. All of those data sources share one bound
     * query.
     */
    private DataSource.Factory<Integer, ExpenseCodeEntity> pagingFactory(final RoomSQLiteQuery _statement) {
        return new DataSource.Factory<Integer, ExpenseCodeEntity>() {
            @Override
            public LimitOffsetDataSource<ExpenseCodeEntity> create() {
                // false means the count and page queries are not wrapped in a transaction. The
                // table name is the one whose changes invalidate the data source.
                return new LimitOffsetDataSource<ExpenseCodeEntity>(__db, _statement, false, "ExpenseCodeEntity") {
                    @Override
                    protected List<ExpenseCodeEntity> convertRows(Cursor cursor) {
                        // The call is qualified on purpose: unqualified, it would resolve to this
                        // overriding method and recurse forever.
                        return ExpenseCodeDao_Impl.convertRows(cursor);
                    }
                };
            }
        };
    }

    private static List<ExpenseCodeEntity> convertRows(Cursor cursor) {
        // Column indexes are looked up once per cursor. getColumnIndexOrThrow throws if the result
        // lacks a column.
        final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfExpenseCodeName = cursor.getColumnIndexOrThrow("expenseCodeName");
        // The list is pre-sized to the row count. An empty cursor yields an empty list, never
        // null.
        final List<ExpenseCodeEntity> _res = new ArrayList<ExpenseCodeEntity>(cursor.getCount());
        while (cursor.moveToNext()) {
            // The constructor takes only the name, so the id is set afterwards. A NULL name reads
            // back as null.
            final ExpenseCodeEntity _item = new ExpenseCodeEntity(cursor.getString(_cursorIndexOfExpenseCodeName));
            _item.setId(cursor.getInt(_cursorIndexOfId));
            _res.add(_item);
        }
        return _res;
    }
}
