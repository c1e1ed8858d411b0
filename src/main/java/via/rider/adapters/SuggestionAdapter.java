/*
 * Gives a ListView-style BaseAdapter that shows each Suggestion's text in a single TextView row.
 * getView reuses a recycled row when one is passed in and keeps the TextView lookup in a holder
 * stored as the view's tag, so findViewById runs only when a row is first inflated.
 */
package via.rider.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import singapore.lta.R;

import via.rider.frontend.dto.Suggestion;

public class SuggestionAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    private List<Suggestion> suggestions;

    public SuggestionAdapter(Context context, List<Suggestion> suggestions) {
        super();
        this.context = context;
        this.suggestions = suggestions;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        //Return number of items in list
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public Object getItem(int pos) {
        // Return item in list at specified position
        return getSuggestion(pos);
    }

    public Suggestion getSuggestion(int pos) {
        return suggestions == null ? null : suggestions.get(pos);
    }

    /**
     * The position doubles as the id, so ids do not stay with a suggestion when the list changes.
     */
    @Override
    public long getItemId(int pos) {
        // Just return position
        return pos;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        SuggestionViewHolder holder;
        // This is a view recycler!
        // If we have a recycled view use that otherwise make a new one
        if (v == null) {
            // Inflating with a null parent means the layout's root layout parameters are not
            // applied.
            v = inflater.inflate(R.layout.suggestion_list_item, null);
            holder = new SuggestionViewHolder();
            holder.titleText = (TextView) v.findViewById(R.id.tvTitle);
            v.setTag(holder);
        }
        else {
            holder = (SuggestionViewHolder) v.getTag();
        }

        // getView is only called for positions below getCount, which is 0 for a null list, so a
        // null list never reaches the dereference below.
        Suggestion suggestion = getSuggestion(pos);

        holder.titleText.setText(suggestion.getText());
        // A ColorStateList is applied so the text colour follows the row's pressed and selected
        // states.
        holder.titleText.setTextColor(context.getResources()
                .getColorStateList(R.color.list_item_text));

        return v;
    }

    static class SuggestionViewHolder {
        public TextView titleText;
    }
}
