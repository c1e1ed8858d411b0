/*
 * Declares the store for expense codes: two paged reads for a scrolling list, a one-shot Rx read
 * of every code, a bulk delete and an upsert.
 */
package via.rider.repository.dao;

import android.arch.paging.DataSource;

import java.util.List;

import io.reactivex.Single;

import via.rider.repository.entities.ExpenseCodeEntity;

/**
 * Expense codes the rider has used, newest first. A code entered again replaces its old row, so it
 * moves to the top.
 */
public interface ExpenseCodeDao {

    DataSource.Factory<Integer, ExpenseCodeEntity> getAllForPaging();

    /**
     * The filter is a LIKE pattern, e.g. "AB%" for codes starting with AB.
     */
    DataSource.Factory<Integer, ExpenseCodeEntity> getFilteredForPaging(String filter);

    /**
     * The query runs when the Single is subscribed to, not when this method is called.
     */
    Single<List<ExpenseCodeEntity>> getAll();

    void deleteAll();

    void insertOrReplace(ExpenseCodeEntity expenseCode);
}
