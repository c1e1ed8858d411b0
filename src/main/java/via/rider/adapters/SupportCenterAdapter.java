/*
 * Lists support-center SectionItems with a layout fixed by position: position 0 is a logo row,
 * position 1 a sticky header, and every later position a support action row. getItemViewType maps
 * position to a type, onCreateViewHolder maps the type to a holder class, and onBindViewHolder
 * dispatches on that holder class. Action rows forward their ActionListItem to the listener on
 * click, while the logo and header rows get a delayed-press touch listener that reports a
 * synthetic e-mail action. getAdapterData exposes the same list to the sticky-headers library
 * through StickyHeaderHandler.
 */
package via.rider.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

import java.util.List;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.components.DelayedPressListener;
import via.rider.components.SingleClickListener;
import via.rider.components.SupportCenterListItemView;
import via.rider.frontend.support.model.ActionDetails;
import via.rider.frontend.support.model.ActionListItem;
import via.rider.frontend.support.model.action.ActionType;
import via.rider.model.sections.SectionItem;
import via.rider.util.ViaLogger;

/**
 * Adapter for the support center list: logo, sticky header and support action items
 */

public class SupportCenterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderHandler {
    private static final ViaLogger logger = ViaLogger.forClass(SupportCenterAdapter.class);
    /**
     * Held by reference, not copied, so the caller's later changes to the list show up here and in
     * getAdapterData.
     */
    private List<SectionItem> items;
    /**
     * May be null; every callback checks it before use, so taps are then ignored.
     */
    @Nullable
    private OnSupportActionListener listener;

    public SupportCenterAdapter(@NonNull List<SectionItem> items, @Nullable OnSupportActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public List<?> getAdapterData() {
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new LogoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.support_list_logo_item, parent, false));
            case 1:
                return new StickyHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.support_list_sticky_item, parent, false));
            default:
                // Action rows are built in code rather than inflated from a layout.
                return new SupportItemViewHolder(new SupportCenterListItemView(parent.getContext()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionItem item = getItem(position);
        // getItem returns null only when the list itself is null, in which case nothing is bound.
        if (item == null) return;

        if (holder instanceof SupportItemViewHolder) {
            // For action rows the item's header holds the ActionListItem with icon, title and
            // action.
            ActionListItem itemData = item.getHeader();

            SupportCenterListItemView itemView = ((SupportItemViewHolder) holder).getSupportItemView();
            itemView.setSupportItemIcon(itemData.getIcon().getIconResId());
            itemView.setSupportItemText(itemData.getItemTitle());
            // Position 2 is the first action row, just under the sticky header: it shows a top
            // placeholder instead of a divider, and every later row shows a divider.
            itemView.setTopDividerVisible(position != 2);
            itemView.setTopPlaceHolderVisible(position == 2);
            itemView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (listener != null) {
                        // The adapter position is read at click time, so the log reflects where
                        // the row is now rather than where it was bound.
                        logger.debug("SupportCenter: onSupportActionClick() #" + holder.getAdapterPosition());
                        listener.onSupportActionClick(itemData);
                    }
                }
            });

        } else if (holder instanceof LogoViewHolder) {
            ((LogoViewHolder) holder).getLogoView().setVisibility(item.getVisible() ? View.VISIBLE : View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the logo's space in the layout when the item is
            // hidden.
            holder.itemView.setOnTouchListener(createTouchListener());
        } else if (holder instanceof StickyHeaderViewHolder) {
            holder.itemView.setOnTouchListener(createTouchListener());
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    private SectionItem getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    // A long press reports an e-mail support action
    private View.OnTouchListener createTouchListener() {
        // A new listener is built on every bind; the reported item has null fields apart from
        // ActionDetails carrying ActionTypeEmail, and AppConstants.pollIntervalMillis is passed as
        // the delay.
        return new DelayedPressListener(v -> {
            if (listener != null)
                listener.onSupportActionClick(new ActionListItem(null, null, null,
                        new ActionDetails(ActionType.ActionTypeEmail, null, null)));
        }, AppConstants.pollIntervalMillis);
    }

    @Override
    public int getItemViewType(int position) {
        // These values must match the cases in onCreateViewHolder: 0 for the logo, 1 for the
        // sticky header, 2 for every action row.
        switch (position) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    public interface OnSupportActionListener {
        void onSupportActionClick(@NonNull ActionListItem item);
    }

    private static class SupportItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept typed so bind can set icon, text and dividers without casting itemView.
         */
        private SupportCenterListItemView supportItemView;

        private SupportItemViewHolder(SupportCenterListItemView view) {
            super(view);
            supportItemView = view;
        }

        private SupportCenterListItemView getSupportItemView() {
            return supportItemView;
        }
    }

    private static class LogoViewHolder extends RecyclerView.ViewHolder {
        private ImageView logoView;

        private LogoViewHolder(View itemView) {
            super(itemView);
            // The layout must contain an ImageView with this id, otherwise the logo cannot be
            // shown or hidden.
            logoView = (ImageView) itemView.findViewById(R.id.ivSupportPlatformLogo);
        }

        private ImageView getLogoView() {
            return logoView;
        }
    }

    private static class StickyHeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds only the inflated header layout; its touch listener is set in onBindViewHolder.
         */
        private StickyHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
