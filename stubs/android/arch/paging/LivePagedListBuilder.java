// Stand-in for android.arch.paging LivePagedListBuilder (paging is not served): a LiveData of PagedLists from a DataSource.Factory, rebuilt whenever the data source is invalidated.
package android.arch.paging;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;

import java.util.concurrent.Executor;

public final class LivePagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;

    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        if (config == null) {
            throw new IllegalArgumentException("PagedList.Config must be provided");
        }
        if (dataSourceFactory == null) {
            throw new IllegalArgumentException("DataSource.Factory must be provided");
        }
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
    }

    /**
     * The list is built on the I/O executor when the LiveData first has an active observer; the
     * data sources made by the factory are positional (Room's are).
     */
    public LiveData<PagedList<Value>> build() {
        // The fetch executor is always the I/O executor here; the library's builder lets
        // setFetchExecutor replace it.
        final Executor fetchExecutor = ArchTaskExecutor.getIOThreadExecutor();
        final Executor mainExecutor = ArchTaskExecutor.getMainThreadExecutor();
        return new ComputableLiveData<PagedList<Value>>(fetchExecutor) {
            private PagedList<Value> list;
            private DataSource<Key, Value> dataSource;
            private final DataSource.InvalidatedCallback invalidatedCallback = new DataSource.InvalidatedCallback() {
                @Override
                public void onInvalidated() {
                    invalidate();
                }
            };

            @SuppressWarnings("unchecked")
            @Override
            protected PagedList<Value> compute() {
                int around = list != null ? list.getLastAccessed() : 0;
                do {
                    if (dataSource != null) {
                        dataSource.removeInvalidatedCallback(invalidatedCallback);
                    }
                    dataSource = dataSourceFactory.create();
                    dataSource.addInvalidatedCallback(invalidatedCallback);
                    // Because of the cast, only positional sources work here, resuming at the last
                    // accessed position; the library also accepts keyed sources and resumes from
                    // the last key.
                    list = PagedList.create((PositionalDataSource<Value>) dataSource, mainExecutor, fetchExecutor,
                            config, around);
                } while (list.isDetached());
                return list;
            }
        }.getLiveData();
    }
}
