/*
 * Shows drop-off suggestions in a RecyclerView framed by an empty header row at position 0 and an
 * empty footer row at the end, so every suggestion's position is its list index plus one.
 * createSuggestionViewHolder sizes the header and footer from the measured suggestion row and from
 * the screen width read in the constructor. bindViewHolder fills only suggestion rows, choosing
 * the text, icon, text colour and spoken description by suggestion type. Taps pass through a
 * SingleClickListener to the OnSuggestionClickListener, gated by a flag that setItemsClickable
 * changes without rebinding.
 */
package via.rider.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.components.SingleClickListener;
import via.rider.model.Suggestion;
import via.rider.model.SuggestionType;

public class DropoffSuggestionAdapter extends RecyclerView.Adapter {
    /**
     * Starts empty and is replaced as a whole by setSuggestions.
     */
    private List<Suggestion> suggestions = new ArrayList<>();
    private Activity activity;
    private OnSuggestionClickListener listener;
    /**
     * Read when a row is tapped, not when it is bound, so a change affects rows already on screen
     * at once.
     */
    private boolean suggestionsClickable = true;
    /**
     * Screen width in pixels, read once in the constructor from the default display.
     */
    private int screenWidth;
    /**
     * itemWidth times the suggestion count decides the footer's width.
     */
    private int itemWidth;
    /**
     * Subtracted from the measured row height to give the header and footer heights.
     */
    private int shadowWidth;

    public interface OnSuggestionClickListener {
        /**
         * position is the adapter position, so the first suggestion arrives as 1.
         */
        void onSuggestionClick(Suggestion suggestion, int position);
    }

    public static class SuggestionBaseViewHolder extends RecyclerView.ViewHolder {
        public View clickableArea;
        public ImageView icon;

        public SuggestionBaseViewHolder(View itemView) {
            super(itemView);
            // Keeps these holders out of RecyclerView's recycle pool.
            setIsRecyclable(false);
            icon = (ImageView) itemView.findViewById(R.id.ivType);
            clickableArea = itemView.findViewById(R.id.llClickableArea);
        }
    }

    public static class SuggestionViewHolder extends SuggestionBaseViewHolder {
        public CustomTextView description;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            setIsRecyclable(false);
            description = (CustomTextView) itemView.findViewById(R.id.tvDescription);
        }
    }

    /**
     * Header and footer reuse the suggestion holder fields but are never filled in; bindViewHolder
     * tells them apart from suggestion rows with instanceof.
     */
    public static class HeaderViewHolder extends SuggestionViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends SuggestionViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reads the screen width and both dimension resources once; every holder created later uses
     * these values.
     */
    public DropoffSuggestionAdapter(Activity activity, OnSuggestionClickListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        DisplayMetrics Metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(Metrics);
        screenWidth = Metrics.widthPixels;
        itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.dropoff_suggestion_item_width);
        shadowWidth = activity.getResources().getDimensionPixelSize(R.dimen.dropoff_suggestion_shadow_width);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SuggestionBaseViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSuggestionViewHolder(parent, viewType);
    }

    public SuggestionBaseViewHolder createSuggestionViewHolder(ViewGroup parent, int viewType) {
        // All three layouts are inflated on each call, and only the one matching viewType is
        // returned.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dropoff_suggestion_item,
                parent, false);
        View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dropoff_suggestion_header_item,
                parent, false);
        View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dropoff_suggestion_footer_item,
                parent, false);

        // A measure spec of 0 means UNSPECIFIED with size 0, so each view reports its natural size
        // and the suggestion row's height is known before layout.
        headerView.measure(0,0);
        view.measure(0,0);
        footerView.measure(0,0);

        int footerWidth = footerView.getMeasuredWidth();
        // The header's width is forced to 0, so it adds no horizontal space.
        headerView.getLayoutParams().width = 0;

        // The footer's clickable area takes the screen width the suggestions leave over. Example:
        // with a 1080 px screen and 300 px items, 3 suggestions use 900 px and the footer gets 180
        // px, while 4 suggestions (1200 px) leave it 0. The count used is the one at the moment
        // the holder is created.
        if(itemWidth * suggestions.size() <= screenWidth) {
            int width = screenWidth - (itemWidth * suggestions.size());
            footerView.findViewById(R.id.llClickableArea).getLayoutParams().width =  width;
        } else {
            footerView.findViewById(R.id.llClickableArea).getLayoutParams().width = 0;
        }

        // Header and footer match the suggestion row's measured height minus the shadow width; for
        // example, a 200 px row with a 16 px shadow gives 184 px.
        headerView.findViewById(R.id.llClickableArea).getLayoutParams().height = view.getMeasuredHeight() - shadowWidth;
        footerView.findViewById(R.id.llClickableArea).getLayoutParams().height = view.getMeasuredHeight() - shadowWidth;

        if (viewType == SuggestionRowType.HEADER.ordinal()) {
            return new HeaderViewHolder(headerView);
        } else if (viewType == SuggestionRowType.FOOTER.ordinal()) {
            return new FooterViewHolder(footerView);
        } else {
            return new SuggestionViewHolder(view);
        }
    }

    public void bindViewHolder(SuggestionBaseViewHolder holder, final int position) {
        String text;
        // Header and footer rows carry no data and stay as inflated.
        if (holder instanceof HeaderViewHolder) {
            return;
        }

        if (holder instanceof FooterViewHolder) {
            return;
        }

        // getSuggestion subtracts one for the header row.
        final Suggestion suggestion = getSuggestion(position);
        if (suggestion != null) {
            // The display text falls back from the place name to its subtitle, then to its
            // address, each step taken only if the previous value is empty.
            if (!TextUtils.isEmpty(suggestion.getPlace().getName())) {
                text = suggestion.getPlace().getName();
            } else {
                text = null;
            }
            if (TextUtils.isEmpty(text)) {
                if (!TextUtils.isEmpty(suggestion.getPlace().getSubtitle())) {
                    text = suggestion.getPlace().getSubtitle();
                } else {
                    text = suggestion.getPlace().getAddress();
                }
            }
            // Favorites pick their icon and spoken description by place type; work and home
            // favorites without a name show an add-address prompt instead.
            if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT) {
                switch (suggestion.getPlace().getType()) {
                    // custom favorite
                    case 0: {
                        // The custom case and unmatched favorites set no text colour, so the
                        // colour the layout gives is kept.
                        holder.icon.setImageResource(R.drawable.ic_do_fav_custom);
                        ((SuggestionViewHolder) holder).clickableArea.setContentDescription(String.format(activity.getString(R.string.talkback_do_suggestion),
                                text + activity.getResources().getString(R.string.talkback_divider) + suggestion.getPlace().getAddress()));
                        break;
                    }

                    // work favorite
                    case 1: {
                        // An unnamed work favorite swaps the text for an add-work prompt, shown in
                        // the add colour with a disabled icon and its own spoken description. A
                        // named one uses the normal colour and is spoken as name plus address.
                        if (TextUtils.isEmpty(suggestion.getPlace().getName())) {
                            ((SuggestionViewHolder) holder).description.setTextColor(
                                    ContextCompat.getColor(activity, R.color.dropoff_add_text_color));
                            text = activity.getResources().getString(R.string.add_work_address);
                            ((SuggestionViewHolder) holder).clickableArea.setContentDescription(activity.getString(R.string.talkback_do_add_work_address));
                            holder.icon.setImageResource(R.drawable.ic_do_fav_work_disabled);
                        } else {
                            ((SuggestionViewHolder) holder).description.setTextColor(
                                    ContextCompat.getColor(activity, R.color.inputTextColor));
                            holder.icon.setImageResource(R.drawable.ic_do_fav_work);
                            ((SuggestionViewHolder) holder).clickableArea.setContentDescription(
                                    String.format(activity.getString(R.string.talkback_do_suggestion),
                                            text + activity.getResources().getString(R.string.talkback_divider)
                                                    + suggestion.getPlace().getAddress()));
                        }
                        break;
                    }

                    // home favorite
                    case 2: {
                        // Follows the same pattern as the work case, using the home strings and
                        // icons.
                        if (TextUtils.isEmpty(suggestion.getPlace().getName())) {
                            ((SuggestionViewHolder) holder).description.setTextColor(
                                    ContextCompat.getColor(activity, R.color.dropoff_add_text_color));
                            text = activity.getResources().getString(R.string.add_home_address);
                            ((SuggestionViewHolder) holder).clickableArea.setContentDescription(activity.getString(R.string.talkback_do_add_home_address));
                            holder.icon.setImageResource(R.drawable.ic_do_fav_home_disabled);
                        } else {
                            ((SuggestionViewHolder) holder).description.setTextColor(
                                    ContextCompat.getColor(activity, R.color.inputTextColor));
                            holder.icon.setImageResource(R.drawable.ic_do_fav_home);
                            ((SuggestionViewHolder) holder).clickableArea.setContentDescription(
                                    String.format(activity.getString(R.string.talkback_do_suggestion),
                                            text + activity.getResources().getString(R.string.talkback_divider)
                                                    + suggestion.getPlace().getAddress()));
                        }
                        break;
                    }

                    default: {
                        holder.icon.setImageResource(getDefaultIconRes());
                        ((SuggestionViewHolder) holder).clickableArea.setContentDescription(String.format(activity.getString(R.string.talkback_do_suggestion),
                                text + activity.getResources().getString(R.string.talkback_divider) + suggestion.getPlace().getAddress()));
                        break;

                    }
                }
            } else {
                // Airport and manual entries are spoken by their display text alone, while every
                // other non-favorite type is spoken by the place address only.
                if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_AIRPORT_ELEMENT) {
                    ((SuggestionViewHolder) holder).description.setTextColor(
                            ContextCompat.getColor(activity, R.color.inputTextColor));
                    holder.icon.setImageResource(getAirportIconRes());
                    ((SuggestionViewHolder) holder).clickableArea.setContentDescription(String.format(activity.getString(R.string.talkback_do_suggestion),
                            text));
                } else {
                    if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_MANUAL_ELEMENT) {
                        ((SuggestionViewHolder) holder).description.setTextColor(
                                ContextCompat.getColor(activity, R.color.inputTextColor));
                        holder.icon.setImageResource(R.drawable.ic_do_fav_custom);
                        ((SuggestionViewHolder) holder).clickableArea.setContentDescription(String.format(activity.getString(R.string.talkback_do_suggestion),
                                text));
                    } else {
                        ((SuggestionViewHolder) holder).description.setTextColor(
                                ContextCompat.getColor(activity, R.color.inputTextColor));
                        holder.icon.setImageResource(getDefaultIconRes());
                        ((SuggestionViewHolder) holder).clickableArea.setContentDescription(String.format(activity.getString(R.string.talkback_do_suggestion),
                                suggestion.getPlace().getAddress()));
                    }
                }
            }

            ((SuggestionViewHolder) holder).description.setText(text);
            ((SuggestionViewHolder) holder).clickableArea.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View clickedView) {
                    // Taps are forwarded only while a listener exists and suggestionsClickable is
                    // set, and they pass the position captured when the row was bound.
                    if (listener != null && suggestionsClickable) {
                        listener.onSuggestionClick(suggestion, position);
                    }
                }
            });
        }
    }

    public Suggestion getSuggestion(int position) {
        // Subtracts one for the header, so position 1 maps to index 0; the header and footer
        // positions have no suggestion and must not be passed here.
        return suggestions == null ? null : suggestions.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the header and footer, so an empty list still yields 2 rows.
        return suggestions.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 suggestions: position 0 is the header, 1-3 are suggestions and 4 is the
        // footer.
        if (position == 0) {
            return DropoffSuggestionAdapter.SuggestionRowType.HEADER.ordinal();
        } else if (position == suggestions.size() + 1) {
            return SuggestionRowType.FOOTER.ordinal();
        } else {
            return SuggestionRowType.SUGGESTION.ordinal();
        }
    }

    public void setSuggestions(ArrayList<Suggestion> suggestions) {
        // Keeps the passed list itself and rebinds all rows.
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    public void setItemsClickable(boolean clickable) {
        // No rebind is needed because the flag is checked on each tap.
        this.suggestionsClickable = clickable;
    }

    /**
     * Protected so a subclass can supply other icons; this one serves unmatched favorites and
     * every suggestion that is neither a favorite, an airport nor a manual entry.
     */
    protected int getDefaultIconRes() {
        return R.drawable.ic_do_clock;
    }

    protected int getAirportIconRes() {
        return R.drawable.ic_dropoff_airport;
    }

    /**
     * The ordinals are the int view types shared by getItemViewType and
     * createSuggestionViewHolder.
     */
    private enum SuggestionRowType {
        HEADER,
        SUGGESTION,
        FOOTER
    }
}
