/*
 * Holds a paged, observable list of expense code entities read from a DAO, optionally narrowed by
 * a prefix filter. load builds the paging source and replaces the expenseCodes LiveData with a new
 * one. Callers must observe expenseCodes again after every load or reload.
 */
package via.rider.model;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.paging.DataSource;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;
import android.text.TextUtils;

import via.rider.repository.dao.ExpenseCodeDao;
import via.rider.repository.entities.ExpenseCodeEntity;

public class ExpenseCodeViewModel extends ViewModel {

    private ExpenseCodeDao dao;

    private String filter;

    public LiveData<PagedList<ExpenseCodeEntity>> expenseCodes;


    public void load(ExpenseCodeDao dao, String filter)
    {
        this.dao = dao;
        this.filter = filter;

        // Placeholders are on and pages hold 15 items; the next page starts loading once access
        // comes within 15 items of the loaded end.
        final PagedList.Config pagedListConfig = (new PagedList.Config.Builder())
                .setEnablePlaceholders(true)
                .setPrefetchDistance(15)
                .setPageSize(15).build();

        // A null or empty filter loads all codes; otherwise "%" is appended, so a filter of "ab"
        // reaches the DAO as "ab%".
        DataSource.Factory<Integer, ExpenseCodeEntity> source = TextUtils.isEmpty(filter) ?
                this.dao.getAllForPaging() :
                this.dao.getFilteredForPaging(this.filter + "%");

        expenseCodes = new LivePagedListBuilder<>(source,pagedListConfig).build();
    }

    /**
     * Detaches the owner's observers from the old LiveData first, so they stop receiving the old
     * list; without an owner nothing is detached.
     */
    public void reload(LifecycleOwner owner, ExpenseCodeDao dao, String filter)
    {
        if (this.expenseCodes != null && owner != null)
        {
            this.expenseCodes.removeObservers(owner);
        }

        load(dao, filter);
    }
}
