// Stand-in for android.arch.paging PagedList (paging is not served): a list that loads its items page by page from a PositionalDataSource as they are read.
package android.arch.paging;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Holds one contiguous window of loaded items. Reading an item within prefetchDistance of either
 * end of the window loads the next page on the background executor; the page is added on the
 * main-thread executor and the registered callbacks are told. With placeholders the list has the
 * source's full size and unloaded positions read as null.
 */
public class PagedList<T> extends AbstractList<T> {

    public static class Config {
        public final int pageSize;
        public final int prefetchDistance;
        public final boolean enablePlaceholders;
        public final int initialLoadSizeHint;

        Config(int pageSize, int prefetchDistance, boolean enablePlaceholders, int initialLoadSizeHint) {
            this.pageSize = pageSize;
            this.prefetchDistance = prefetchDistance;
            this.enablePlaceholders = enablePlaceholders;
            this.initialLoadSizeHint = initialLoadSizeHint;
        }

        public static final class Builder {
            private int pageSize = -1;
            private int prefetchDistance = -1;
            private int initialLoadSizeHint = -1;
            private boolean enablePlaceholders = true;

            public Builder setPageSize(int pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public Builder setPrefetchDistance(int prefetchDistance) {
                this.prefetchDistance = prefetchDistance;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                this.enablePlaceholders = enablePlaceholders;
                return this;
            }

            /**
             * The initial load hint is always three pages here, since this Builder has no
             * setInitialLoadSizeHint as the library's has.
             */
            public Config build() {
                if (pageSize < 1) {
                    throw new IllegalArgumentException("Page size must be a positive number");
                }
                if (prefetchDistance < 0) {
                    prefetchDistance = pageSize;
                }
                if (initialLoadSizeHint < 0) {
                    initialLoadSizeHint = pageSize * 3;
                }
                if (!enablePlaceholders && prefetchDistance == 0) {
                    throw new IllegalArgumentException("Placeholders and prefetch are the only ways to trigger loading"
                            + " of more data in the PagedList, so either placeholders must be enabled, or prefetch"
                            + " distance must be > 0.");
                }
                return new Config(pageSize, prefetchDistance, enablePlaceholders, initialLoadSizeHint);
            }
        }
    }

    /** What a list tells its adapter about changed, inserted and removed positions. */
    abstract static class Callback {
        /**
         * Only changes and insertions are reported here; the library's Callback also has
         * onRemoved.
         */
        abstract void onChanged(int position, int count);

        abstract void onInserted(int position, int count);
    }

    private final PositionalDataSource<T> dataSource;
    private final Executor mainThreadExecutor;
    private final Executor backgroundThreadExecutor;
    private final Config config;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    // main thread state
    private final ArrayList<T> window = new ArrayList<>();
    private int windowStart;
    private int totalCount;
    private int lastAccessed;
    private boolean appending;
    private boolean prepending;

    private PagedList(PositionalDataSource<T> dataSource, Executor mainThreadExecutor,
                      Executor backgroundThreadExecutor, Config config) {
        this.dataSource = dataSource;
        this.mainThreadExecutor = mainThreadExecutor;
        this.backgroundThreadExecutor = backgroundThreadExecutor;
        this.config = config;
    }

    /** Runs the source's initial load on the calling thread, waits for its answer and returns the list. */
    static <T> PagedList<T> create(PositionalDataSource<T> dataSource, Executor mainThreadExecutor,
                                   Executor backgroundThreadExecutor, Config config, int aroundPosition) {
        // The library builds lists through PagedList.Builder with setNotifyExecutor and
        // setFetchExecutor; this stub has only this package-private factory.
        final PagedList<T> list = new PagedList<>(dataSource, mainThreadExecutor, backgroundThreadExecutor, config);
        final CountDownLatch done = new CountDownLatch(1);
        int requestedStart = Math.max(0, aroundPosition - config.initialLoadSizeHint / 2);
        dataSource.loadInitial(new PositionalDataSource.LoadInitialParams(requestedStart,
                config.initialLoadSizeHint, config.pageSize, config.enablePlaceholders),
                new PositionalDataSource.LoadInitialCallback<T>() {
                    @Override
                    public void onResult(List<T> data, int position, int totalCount) {
                        list.window.addAll(data);
                        list.windowStart = position;
                        list.totalCount = totalCount;
                        list.lastAccessed = position;
                        done.countDown();
                    }
                });
        // A source that turns invalid during the load may never answer: the list is then empty and detached.
        try {
            while (!done.await(50, TimeUnit.MILLISECONDS) && !dataSource.isInvalid()) {
                // waiting for a source that answers on another thread
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return list;
    }

    public boolean isDetached() {
        return dataSource.isInvalid();
    }

    int getLastAccessed() {
        return lastAccessed;
    }

    @Override
    public int size() {
        return config.enablePlaceholders ? totalCount : window.size();
    }

    /** The item, or null while its page has not loaded; loads the pages around it. */
    @Override
    public T get(int index) {
        // Reading an item here also starts loading the pages around it; the library's get only
        // returns the item, and loading waits for an explicit loadAround call.
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        int position = config.enablePlaceholders ? index : index + windowStart;
        int local = position - windowStart;
        T item = local >= 0 && local < window.size() ? window.get(local) : null;
        loadAround(position);
        return item;
    }

    public void loadAround(int position) {
        lastAccessed = position;
        schedulePages();
    }

    /** Copies the loaded items into their list positions, without loading anything. */
    void copyLoaded(Object[] items) {
        int offset = config.enablePlaceholders ? windowStart : 0;
        for (int i = 0; i < window.size() && offset + i < items.length; i++) {
            items[offset + i] = window.get(i);
        }
    }

    /**
     * Callbacks are held strongly here; the library registers them with addWeakCallback and keeps
     * only weak references.
     */
    void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void schedulePages() {
        if (isDetached()) {
            return;
        }
        final int windowEnd = windowStart + window.size();
        if (!appending && windowEnd < totalCount && lastAccessed + config.prefetchDistance >= windowEnd) {
            appending = true;
            loadRange(windowEnd, Math.min(config.pageSize, totalCount - windowEnd), true);
        }
        if (!prepending && windowStart > 0 && lastAccessed - config.prefetchDistance < windowStart) {
            prepending = true;
            int start = Math.max(0, windowStart - config.pageSize);
            loadRange(start, windowStart - start, false);
        }
    }

    private void loadRange(final int start, final int count, final boolean append) {
        backgroundThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isDetached()) {
                    return;
                }
                dataSource.loadRange(new PositionalDataSource.LoadRangeParams(start, count),
                        new PositionalDataSource.LoadRangeCallback<T>() {
                            @Override
                            public void onResult(final List<T> data) {
                                mainThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (append) {
                                            appendPage(start, data);
                                        } else {
                                            prependPage(start, data);
                                        }
                                    }
                                });
                            }
                        });
            }
        });
    }

    private void appendPage(int start, List<T> data) {
        appending = false;
        if (isDetached() || start != windowStart + window.size()) {
            return;
        }
        if (data.isEmpty()) {
            // the source ended early: no more items after the window
            totalCount = start;
            return;
        }
        int oldSize = window.size();
        window.addAll(data);
        for (Callback callback : callbacks) {
            if (config.enablePlaceholders) {
                callback.onChanged(start, data.size());
            } else {
                callback.onInserted(oldSize, data.size());
            }
        }
        schedulePages();
    }

    private void prependPage(int start, List<T> data) {
        prepending = false;
        if (isDetached() || start + data.size() != windowStart || data.isEmpty()) {
            return;
        }
        window.addAll(0, data);
        windowStart = start;
        for (Callback callback : callbacks) {
            if (config.enablePlaceholders) {
                callback.onChanged(start, data.size());
            } else {
                callback.onInserted(0, data.size());
            }
        }
        schedulePages();
    }
}
