/*
 * Builds a RecyclerView list of price breakdown rows from title and value strings added one at a
 * time. addItem drops a row whose price counts as zero unless it is best effort, and any row with
 * an empty title or value, then redraws the whole list. A highlighted row uses black text, the
 * larger text size and the bold typeface, and an optional icon appears after the title.
 */
package via.rider.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.util.ViaLogger;

public class PriceBreakdownAdapter extends RecyclerView.Adapter<PriceBreakdownAdapter.PriceBreakdownHolder> {

    private static final ViaLogger log = ViaLogger.forClass(PriceBreakdownAdapter.class);

    private Context context;
    private List<PriceBreakdownItem> items;

    public PriceBreakdownAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
    }

    /**
     * One row: the texts shown, an optional end icon, and whether the row gets the emphasized
     * style.
     */
    private static class PriceBreakdownItem {
        String title, value;
        Drawable icon;
        boolean highlighted;

        public PriceBreakdownItem(String title, String value, Drawable icon, boolean highlighted) {
            this.title = title;
            this.value = value;
            this.icon = icon;
            this.highlighted = highlighted;
        }
    }

    @Override
    public PriceBreakdownHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.price_break_down_view, parent, false);
        return new PriceBreakdownHolder(v);
    }

    /**
     * A zero price is kept only for best effort, e.g. "$0.00" is dropped when isBestEffort is
     * false and shown when it is true; the list is redrawn even when nothing was added.
     */
    public void addItem(String title, String basePrice, boolean isBestEffort, Drawable icon, boolean highlighted) {
        boolean showView = !isZeroPrice(basePrice) || isBestEffort;

        log.debug("Message = " + title + "; basePrice = " + basePrice + "; showView = " + showView);
        if (showView && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(basePrice)) {
            items.add(new PriceBreakdownItem(title, basePrice, icon, highlighted));
        }

        notifyDataSetChanged();
    }

    /**
     * The shorter overloads pass no icon and no highlight unless given.
     */
    public void addItem(String title, String basePrice, boolean isBestEffort) {
        addItem(title, basePrice, isBestEffort, null, false);
    }

    public void addItem(String title, String basePrice, boolean isBestEffort, boolean highlighted) {
        addItem(title, basePrice, isBestEffort, null, highlighted);
    }

    public void addItem(String title, String basePrice, boolean isBestEffort, Drawable icon) {
        addItem(title, basePrice, isBestEffort, icon, false);
    }

    @Override
    public void onBindViewHolder(PriceBreakdownHolder holder, int position) {
        PriceBreakdownItem item = items.get(position);

        if (item != null) {
            holder.titleView.setText(item.title);
            holder.valueView.setText(item.value);
            // A null icon clears any icon left from an earlier bind of this holder.
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, item.icon, null);

            holder.titleView.setTextColor(
                    ContextCompat.getColor(context, item.highlighted ? R.color.black : R.color.breakdown_description_color)
            );
            holder.valueView.setTextColor(
                    ContextCompat.getColor(context, item.highlighted ? R.color.black : R.color.breakdown_text_color)
            );
            // Dimension sizes are already in pixels, so COMPLEX_UNIT_PX keeps them from being
            // scaled again.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(item.highlighted ? R.dimen.small_text_size : R.dimen.smaller_text_size)
            );
            holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(item.highlighted ? R.dimen.small_text_size : R.dimen.smaller_text_size)
            );

            // The typeface file is loaded from assets by a name held in string resources.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                    ViaRiderApplication.getInstance().getString(item.highlighted ? R.string.typeface_robotoBold : R.string.typeface_robotoReg)
            );
            holder.titleView.setTypeface(typeface);
            holder.valueView.setTypeface(typeface);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class PriceBreakdownHolder extends RecyclerView.ViewHolder {

        CustomTextView titleView, valueView;

        PriceBreakdownHolder(View itemView) {
            super(itemView);

            titleView = (CustomTextView) itemView.findViewById(R.id.tvPriceBreakdownTitle);
            valueView = (CustomTextView) itemView.findViewById(R.id.tvPriceBreakdownValue);
        }
    }

    /**
     * Drops the first character, such as a currency sign, and compares the rest with "0.00":
     * "$0.00" is zero, while "0.00" gives ".00" and "$0.0" gives "0.0", so neither counts; an
     * empty price is not zero.
     */
    private boolean isZeroPrice(String basePrice) {
        return !TextUtils.isEmpty(basePrice) && basePrice.substring(1).equals("0.00");
    }

    /**
     * Empties the rows without telling the RecyclerView; the next addItem redraws the list.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }
}
