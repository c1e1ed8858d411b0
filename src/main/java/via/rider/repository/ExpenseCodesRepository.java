package via.rider.repository;

import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.g.a_2;
import io.reactivex.i;
import io.reactivex.l;

import java.util.List;

import via.rider.repository.dao.ExpenseCodeDao;
import via.rider.repository.entities.ExpenseCodeEntity;

public class ExpenseCodesRepository {

    private ExpenseCodeDao mExpenseCodeDao;

    public ExpenseCodesRepository() {
        this.mExpenseCodeDao = ViaRiderDatabaseManager.getInstance().getDatabase().getExpenseCodeDao();
    }

    /**
     * On error the listener receives null instead of a list, so onFetched must handle null.
     */
    public void getAll(final OnExpenseCodeFetchedListener listener) {
        mExpenseCodeDao.getAll()
                .a(AndroidSchedulers.mainThread())
                .b(a_2.d())
                .a(listener::onFetched, error -> listener.onFetched(null));
    }

    public void clear() {
        i.a((l<Object>) emitter ->
                mExpenseCodeDao.deleteAll())
                .a(a_2.a())
                .a();
    }

    /**
     * Null or empty codes are dropped silently and nothing is stored.
     */
    public void insertOrReplaceExpenseCode(final String expenseCode) {
        i.a((l<Object>) emitter -> {
            if (!TextUtils.isEmpty(expenseCode)) {
                mExpenseCodeDao.insertOrReplace(new ExpenseCodeEntity(expenseCode));
            }
        })
                .a(a_2.a())
                .a();
    }

    public interface OnExpenseCodeFetchedListener {
        void onFetched(List<ExpenseCodeEntity> expenseCodeList);
    }

}
