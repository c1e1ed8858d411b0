// Stand-in for android.arch.paging PagedListAdapter (paging is not served): a RecyclerView adapter over the PagedList last submitted.
package android.arch.paging;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

public abstract class PagedListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final DiffUtil.ItemCallback<T> diffCallback;
    private PagedList<T> currentList;

    private final PagedList.Callback listCallback = new PagedList.Callback() {
        @Override
        void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }
    };

    protected PagedListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
    }

    /**
     * Shows the new list. The change from the old one is worked out with the item callback (rows
     * whose page has not loaded, null on both sides, count as the same); call on the main thread.
     */
    public void submitList(final PagedList<T> pagedList) {
        if (pagedList == currentList) {
            return;
        }
        final PagedList<T> previous = currentList;
        if (previous != null) {
            previous.removeCallback(listCallback);
        }
        currentList = pagedList;
        if (pagedList != null) {
            pagedList.addCallback(listCallback);
        }
        if (previous == null) {
            if (pagedList != null) {
                notifyItemRangeInserted(0, pagedList.size());
            }
            return;
        }
        if (pagedList == null) {
            notifyItemRangeRemoved(0, previous.size());
            return;
        }
        // Snapshots, so that reading them does not load more pages.
        final Object[] oldItems = snapshot(previous);
        final Object[] newItems = snapshot(pagedList);
        // The diff is computed and dispatched at once on the calling thread here, while the
        // library's adapter computes it on a background executor and applies it later on the main
        // thread.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.length;
            }

            @Override
            public int getNewListSize() {
                return newItems.length;
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                Object oldItem = oldItems[oldPosition];
                Object newItem = newItems[newPosition];
                if (oldItem == null || newItem == null) {
                    return oldItem == newItem;
                }
                return diffCallback.areItemsTheSame((T) oldItem, (T) newItem);
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                Object oldItem = oldItems[oldPosition];
                Object newItem = newItems[newPosition];
                if (oldItem == null || newItem == null) {
                    return oldItem == newItem;
                }
                return diffCallback.areContentsTheSame((T) oldItem, (T) newItem);
            }
        }).dispatchUpdatesTo(this);
    }

    private static Object[] snapshot(PagedList<?> list) {
        Object[] items = new Object[list.size()];
        list.copyLoaded(items);
        return items;
    }

    public PagedList<T> getCurrentList() {
        return currentList;
    }

    /** The item at the position, or null while its page has not loaded. */
    protected T getItem(int position) {
        if (currentList == null) {
            throw new IndexOutOfBoundsException("Item count is zero, getItem() call is invalid");
        }
        return currentList.get(position);
    }

    @Override
    public int getItemCount() {
        return currentList == null ? 0 : currentList.size();
    }
}
