/*
 * Lists address suggestions in a RecyclerView using two row kinds, section headers and place rows.
 * getItemViewType classifies each Suggestion by its type, and createSuggestionHolder builds a
 * HeaderViewHolder or ItemViewHolder to match. bindSuggestion then fills the holder, casting it to
 * the kind that the same type test implies, so the two methods must agree. A place row shows a
 * name or an address and an icon chosen by place type and by pickup-versus-dropoff context, and it
 * reports taps to the listener. A header row gets a title and margins that depend on its position.
 */
package via.rider.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.model.PlaceCategory;
import via.rider.model.Suggestion;
import via.rider.model.SuggestionType;
import via.rider.share.RemoteConfigs;
import via.rider.util.ViaLogger;

public class SuggestionsAdapter extends RecyclerView.Adapter {
  public static final ViaLogger LOG = ViaLogger.forClass(SuggestionsAdapter.class);

  private enum ViewType {
    HEADER,
    ITEM
  }

  private List<Suggestion> suggestions;
  private OnSuggestionClickListener listener;
  /**
   * PICKUP applies only until the constructor overwrites it with its argument.
   */
  private PlaceCategory addressType = PlaceCategory.PICKUP;

  protected Context context;


  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindSuggestion((SuggestionViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return createSuggestionHolder(viewGroup, i);
  }

  public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
    public SuggestionViewHolder(View itemView) {
      super(itemView);
    }
  }

  public static class HeaderViewHolder extends SuggestionViewHolder {

    public CustomTextView headerText;

    public HeaderViewHolder(View headerView) {
      super(headerView);
      // Both holder kinds opt out of recycling, so RecyclerView creates fresh holders instead of
      // reusing these.
      setIsRecyclable(false);
      headerText = (CustomTextView) headerView.findViewById(R.id.suggestions_header_text);
    }
  }

  public static class ItemViewHolder extends SuggestionViewHolder {

    public ImageView icon;
    public CustomTextView name;
    public CustomTextView address;

    public ItemViewHolder(View v) {
      super(v);
      setIsRecyclable(false);
      icon = (ImageView) v.findViewById(R.id.favorite_suggestion_ic);
      name = (CustomTextView) v.findViewById(R.id.favorite_suggestion_name);
      address = (CustomTextView) v.findViewById(R.id.favorite_suggestion_address);
    }
  }

  public interface OnSuggestionClickListener {
    /**
     * Called when the user clicks a location row of the
     * address suggestions recycler view
     *
     * @param place - the chosen suggestion
     */
    void onSuggestionClick(Suggestion place);
  }

  public SuggestionsAdapter(
      Context context,
      List<Suggestion> suggestions,
      PlaceCategory addressType,
      final OnSuggestionClickListener listener) {
    this.context = context;
    this.suggestions = suggestions;
    this.listener = listener;
    this.addressType = addressType;
  }

  public SuggestionsAdapter.SuggestionViewHolder createSuggestionHolder(
      final ViewGroup parent, int viewType) {
    // Both layouts are inflated on every call, and only the one matching viewType is returned.
    View v_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestions_item,
        parent,
        false);
    View v_header = LayoutInflater.from(parent.getContext()).inflate(
        R.layout.suggestions_header_view,
        parent,
        false);
    if (viewType == SuggestionsAdapter.ViewType.HEADER.ordinal()) {
      return new HeaderViewHolder(v_header);
    }
    return new ItemViewHolder(v_item);
  }

  public void bindSuggestion(SuggestionViewHolder holder, final int position) {
    final Suggestion suggestion = getSuggestion(position);
    if (suggestion == null) {
      return;
    }
    if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_ADDRESS_ELEMENT
        || suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT
        || suggestion.getType() == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT) {
      // Favorite lists use the pickup icon set; every other category uses the dropoff set.
      boolean isPickup = (addressType == PlaceCategory.PICKUP) || (addressType == PlaceCategory.FAVORITE);
      if (!isBlank(suggestion.getPlace().getAddress())) {
        ((ItemViewHolder) holder).address.setText(suggestion.getPlace().getAddress());
        ((ItemViewHolder) holder).address.setVisibility(View.VISIBLE);
      } else {
        ((ItemViewHolder) holder).address.setVisibility(View.GONE);
      }
      // A non-blank name hides the address even when the address was just shown, so the address
      // line appears only when the name is blank.
      if (!isBlank(suggestion.getPlace().getName())) {
        ((ItemViewHolder) holder).name.setText(suggestion.getPlace().getName());
        ((ItemViewHolder) holder).name.setVisibility(View.VISIBLE);
        ((ItemViewHolder) holder).address.setVisibility(View.GONE);
      } else {
        ((ItemViewHolder) holder).name.setVisibility(View.GONE);
      }
      switch (suggestion.getPlace().getType()) { // заполнить лого
        // Place types 0, 1 and 2 select the custom, work and home favorite icons, each in its
        // pickup or dropoff variant.
        case 0:
          ((ItemViewHolder) holder).icon.setImageResource(
              isPickup ? R.drawable.ic_pu_fav_custom : R.drawable.ic_do_fav_custom);
          break;
        case 1:
          ((ItemViewHolder) holder).icon.setImageResource(
              isPickup ? R.drawable.ic_pu_fav_work : R.drawable.ic_do_fav_work);
          break;
        case 2:
          ((ItemViewHolder) holder).icon.setImageResource(
              isPickup ? R.drawable.ic_pu_fav_home : R.drawable.ic_do_fav_home);
          break;
        default:
          // For any other place type, address elements get the recent-search icon. Place and
          // favorite elements both get the configured icon.
          if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT) {
            ((ItemViewHolder) holder).icon.setImageResource(
                RemoteConfigs.PickupDropoffIcons.getOozIconId());
          } else if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_ADDRESS_ELEMENT) {
            ((ItemViewHolder) holder).icon.setImageResource(R.drawable.ic_search_recent);
          } else {
            ((ItemViewHolder) holder).icon.setImageResource(
                RemoteConfigs.PickupDropoffIcons.getOozIconId());
          }
      }
      ((ItemViewHolder) holder).icon.setVisibility(View.VISIBLE);
      ((ItemViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            LOG.debug("Address Suggestions: click on suggestion from the list. Position = " + position);
            listener.onSuggestionClick(suggestion);
          }
        }
      });
    } else {
      // Header types not listed here keep the text already in the view.
      switch (suggestion.getType()) {
        case SUGGESTION_TYPE_HEADER_HISTORY:
          ((HeaderViewHolder) holder).headerText.setText(R.string.address_recent);
          break;
        case SUGGESTION_TYPE_HEADER_FAVORITE:
          ((HeaderViewHolder) holder).headerText.setText(R.string.address_favorites);
          break;
        case SUGGESTION_TYPE_HEADER_SUGGESTION:
          ((HeaderViewHolder) holder).headerText.setText(R.string.address_suggestions);
          break;
      }
      int margin = context.getResources().getDimensionPixelOffset(R.dimen.address_suggestions_header_margin);
      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) ((HeaderViewHolder) holder).headerText.getLayoutParams();
      // The top margin is dropped on the first row: position 0 gets (0, 0, m, m) and any later
      // header gets (0, m, m, m).
      params.setMargins(0, position == 0 ? 0 : margin, margin, margin);
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Uses the same three types that bindSuggestion treats as place rows; every other type becomes
    // a header.
    Suggestion suggestion = getSuggestion(position);
    if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_ADDRESS_ELEMENT
        || suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT
        || suggestion.getType() == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT) {
      return ViewType.ITEM.ordinal();
    } else {
      return ViewType.HEADER.ordinal();
    }
  }

  public Suggestion getSuggestion(int position) {
    return suggestions == null ? null : suggestions.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemCount() {
    return suggestions == null ? 0 : suggestions.size();
  }

  /**
   * The new list is kept by reference and every row is rebound.
   */
  public void setSuggestions(List<Suggestion> suggestions) {
    this.suggestions = suggestions;
    notifyDataSetChanged();
  }

  private boolean isBlank(String str) {
    // Counts null, empty and whitespace-only strings as blank, so "  " hides its view just like
    // null does.
    return str == null || str.length() == 0 || TextUtils.isEmpty(str.trim());
  }

}
