/*
 * Wraps the expense-code DAO from the shared database with asynchronous access. getAll delivers
 * rows to a listener on the main thread, while clear and insertOrReplaceExpenseCode run
 * fire-and-forget on the computation scheduler.
 */
package via.rider.repository;

import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import via.rider.repository.dao.ExpenseCodeDao;
import via.rider.repository.entities.ExpenseCodeEntity;

public class ExpenseCodesRepository {

    private ExpenseCodeDao mExpenseCodeDao;

    public ExpenseCodesRepository() {
        this.mExpenseCodeDao = ViaRiderDatabaseManager.getInstance().getDatabase().getExpenseCodeDao();
    }

    /**
     * The query subscribes on a new thread and emits on the main thread. Any error reaches the
     * listener as null instead of a list.
     */
    public void getAll(final OnExpenseCodeFetchedListener listener) {
        mExpenseCodeDao.getAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(listener::onFetched, error -> listener.onFetched(null));
    }

    public void clear() {
        Maybe.create((MaybeOnSubscribe<Object>) emitter ->
                mExpenseCodeDao.deleteAll())
                .subscribeOn(Schedulers.computation())
                .subscribe();
    }

    /**
     * Null or empty codes are skipped without touching the DAO.
     */
    public void insertOrReplaceExpenseCode(final String expenseCode) {
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> {
            if (!TextUtils.isEmpty(expenseCode)) {
                mExpenseCodeDao.insertOrReplace(new ExpenseCodeEntity(expenseCode));
            }
        })
                .subscribeOn(Schedulers.computation())
                .subscribe();
    }

    /**
     * Implementations must accept a null list, which getAll passes on failure.
     */
    public interface OnExpenseCodeFetchedListener {
        void onFetched(List<ExpenseCodeEntity> expenseCodeList);
    }

}
