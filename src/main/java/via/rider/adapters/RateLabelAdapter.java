/*
 * Shows rate labels for one ride supplier type as toggleable chips, in one of two modes. In the
 * full mode, rows come from rates and tapping a chip flips both its view state and the matching
 * option's selected flag. In the selected-only mode, rows come from selectedRates, which is
 * rebuilt from the rates flagged as selected, and taps are ignored. getItemCount and getRate both
 * switch on showSelectedOnly, so the two always read the same list.
 */
package via.rider.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.SelectableOption;
import via.rider.util.ViaLogger;

public class RateLabelAdapter extends RecyclerView.Adapter<RateLabelAdapter.RateLabelViewHolder> {

    private static final ViaLogger logger = ViaLogger.forClass(RateLabelAdapter.class);

    private List<SelectableOption> rates = new ArrayList<>();
    private List<SelectableOption> selectedRates = new ArrayList<>();
    private boolean showSelectedOnly = false;
    private RideSupplier rateType;

    @Override
    public int getItemCount() {
        return showSelectedOnly ? (selectedRates != null ? selectedRates.size() : 0) : (rates != null ? rates.size() : 0);
    }

    @Override
    public RateLabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRateViewHolder(parent, viewType);
    }

    public RateLabelAdapter(RideSupplier rateType) {
        this.rateType = rateType;
    }

    public void setRates(List<SelectableOption> rates) {
        // A null or empty argument keeps the previous rates. Even then, the selection list is
        // cleared and all rows are rebound.
        if (rates!= null && !rates.isEmpty()) {
            this.rates.clear();

            for (SelectableOption r : rates) {
                // The incoming options themselves are reset to unselected, so the caller's objects
                // are changed too.
                r.setSelected(false);
                this.rates.add(r);
            }
        }

        // In selected-only mode the adapter then shows no rows until selectedRates is rebuilt.
        this.selectedRates.clear();
        notifyDataSetChanged();
    }

    public void setShowSelectedOnly(boolean showSelectedOnly) {
        this.showSelectedOnly = showSelectedOnly;
        // selectedRates is rebuilt before the notify, so the row count in selected-only mode
        // matches the current selections.
        updateSelectedRates();
        notifyDataSetChanged();
    }

    protected int getBackgroundResource(RideSupplier rideSupplier) {
        // rateType must be non-null here, because equals is called on it.
        return rideSupplier.equals(RideSupplier.SHARED_TAXI) ? R.drawable.rate_item_bg_st : R.drawable.rate_item_bg;
    }

    public RateLabelViewHolder createRateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rate_label_item, parent, false);
        return new RateLabelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RateLabelViewHolder holder, int position) {
        bindRate(holder, position);
    }

    public void bindRate(RateLabelViewHolder holder, int position) {
        logger.debug("RATE LABEL: onBindViewHolder() on position = " + position);

        SelectableOption r = getRate(position);

        if (r != null) {
            holder.nameText.setBackgroundResource(getBackgroundResource(rateType));
            holder.nameText.setText(r.getText());
            // The chip's selected state is restored from the model on every bind, because holders
            // are reused for other positions.
            holder.nameText.setSelected(r.isSelected());

            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!showSelectedOnly) {
                        // The view state is flipped first and then copied into the model, so the
                        // model follows what the chip now shows.
                        holder.nameText.setSelected(!holder.nameText.isSelected());
                        setRateSelected(r, holder.nameText.isSelected());
                        logger.debug("RATE LABEL: selected: " + holder.nameText.isSelected() + " " + r);
                    }
                }
            });
        }
    }

    private SelectableOption getRate(int position) {
        return showSelectedOnly ? (selectedRates != null ? selectedRates.get(position) : null) : (rates != null ? rates.get(position) : null);
    }

    private List<SelectableOption> updateSelectedRates() {
        selectedRates.clear();

        if (rates != null && !rates.isEmpty()) {
            for (SelectableOption rate : rates) {
                if (rate.isSelected()) {
                    selectedRates.add(rate);
                }
            }
        }

        return selectedRates;
    }

    private void setRateSelected(SelectableOption selectableRate, boolean selected) {
       if (rates != null && !rates.isEmpty()) {
           for (ListIterator<SelectableOption> it = rates.listIterator(); it.hasNext();) {
               SelectableOption rate = it.next();
               // Every option whose id equals the tapped one's gets the new flag, so options that
               // share an id are toggled together.
               if (rate.getId() == selectableRate.getId()) {
                   rate.setSelected(selected);
               }

               it.set(rate);
           }
       }
    }

    public static class RateLabelViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        public RateLabelViewHolder(View itemView) {
            super(itemView);
            nameText = (CustomTextView) itemView.findViewById(R.id.tvRateLabelName);
        }
    }

    /**
     * Rebuilds selectedRates from the current flags and returns that same internal list, so a
     * later setRates or setShowSelectedOnly empties or refills what the caller holds.
     */
    public List<SelectableOption> getSelectedRates() {
        return updateSelectedRates();
    }
}
