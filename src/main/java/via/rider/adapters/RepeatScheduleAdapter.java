/*
 * Lists recurring-series repeat options as cards and marks a card selected when its type equals
 * selectedType. Tapping a card that is not selected stores its type and rebinds every row so the
 * highlight moves to it. The listener is notified on every tap, whether or not the selection
 * changed. A subtitle's "{dayOfTheWeek}" placeholder is filled with the weekday name of the given
 * date.
 */
package via.rider.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Date;
import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.frontend.recurring.RecurringSeriesType;
import via.rider.frontend.recurring.SeriesOption;
import via.rider.util.DateFormatter;
import via.rider.util.ViaLogger;

public class RepeatScheduleAdapter extends RecyclerView.Adapter<RepeatScheduleAdapter.RepeatOptionViewHolder> {

    private static final ViaLogger logger = ViaLogger.forClass(RepeatScheduleAdapter.class);
    private RepeatOptionListener listener;
    /**
     * A single LayoutParams instance is handed to every card, and each bind rewrites its margins
     * before assigning it.
     */
    private FrameLayout.LayoutParams layoutParams;
    private List<SeriesOption> options;
    private RecurringSeriesType selectedType;
    private Date date;

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public RepeatOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionViewHolder(parent, viewType);
    }

    public RepeatScheduleAdapter(List<SeriesOption> options, RepeatOptionListener listener, RecurringSeriesType selectedType, Date date) {
        // The constructor calls setOptions, which also creates the shared layout params, so those
        // params exist before any bind.
        setOptions(options, listener);
        this.selectedType = selectedType;
        this.date = date;
    }

    private void setOptions(List<SeriesOption> options, RepeatOptionListener listener) {
        this.options = options;
        this.listener = listener;

        // layout params shared by all option cards
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public RepeatOptionViewHolder createOptionViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.schedule_repeat_option_bg, parent, false);
        return new RepeatOptionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RepeatOptionViewHolder holder, int position) {
        bindOption(holder, position);
    }

    public void bindOption(final RepeatOptionViewHolder holder, int position) {
        final SeriesOption option = getOption(position);

        if (option != null) {
            // Position 0 gets no top margin, and any other position gets the top margin dimension
            // from resources.
            if (position != 0) {
                layoutParams.setMargins(0, ViaRiderApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.scheduler_repeat_option_top_margin), 0, 0);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
           }

            holder.cardView.setLayoutParams(layoutParams);

            if (!TextUtils.isEmpty(option.getTitle())) {
                holder.titleText.setText(option.getTitle());
                holder.titleText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(option.getSubTitle())) {
                // With no date the subtitle is shown unchanged. Otherwise every occurrence of
                // "{dayOfTheWeek}" is replaced, so "Every {dayOfTheWeek}" becomes "Every "
                // followed by the name DateFormatter gives for that date's weekday.
                holder.subtitleText.setText(date == null ? option.getSubTitle() :
                        option.getSubTitle().replace("{dayOfTheWeek}", DateFormatter
                        .getWeekdayName(date)));

                holder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }

            holder.cardView.setSelected(isSelected(option));

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("Repeat schedule: option click : " + option);

                    // Only a tap on an unselected option changes selectedType and rebinds all
                    // rows. A tap on the selected option skips the rebind but still reaches the
                    // listener.
                    if (!isSelected(option)) {
                        selectedType = option.getType();
                        holder.cardView.setSelected(false);
                        notifyDataSetChanged();
                    }

                    if (listener != null) {
                        listener.onOptionSelected(option);
                    }
                }
            });
        }
    }

    private boolean isSelected(SeriesOption option) {
        // With a null selectedType no card is selected. Options that share a type are all shown as
        // selected.
        return selectedType!= null && selectedType.equals(option.getType());
    }

    private SeriesOption getOption(int position) {
        return options == null ? null : options.get(position);
    }

    public interface RepeatOptionListener {

        void onOptionSelected(SeriesOption option);
    }

    public static class RepeatOptionViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private CustomTextView titleText;
        private CustomTextView subtitleText;

        public RepeatOptionViewHolder(View itemView) {
            super(itemView);

            // Holders are never recycled, so every row keeps its own views and click listener.
            setIsRecyclable(false);

            cardView = (CardView) itemView.findViewById(R.id.cvRepeatOption);
            titleText = (CustomTextView) itemView.findViewById(R.id.tvRepeatHeader);
            subtitleText = (CustomTextView) itemView.findViewById(R.id.tvRepeatExplanation);
        }
    }
}
