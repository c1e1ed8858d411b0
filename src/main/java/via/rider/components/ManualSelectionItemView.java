/*
 * Card row that inflates its item layout into itself, shows a title and reports its bound index
 * when tapped. bind must set the index before a tap, and the public listener field must be
 * assigned first, because onClick calls it without a check.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import singapore.lta.R;

public class ManualSelectionItemView extends CardView implements View.OnClickListener {

    public OnItemSelectedListener listener;

    private View contentView;

    private int selectedIndex;

    public ManualSelectionItemView(Context context) {
        super(context);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the returned view is this card, so the click listener sits on the
        // whole card.
        contentView = inflater.inflate(R.layout.manual_selection_list_item, this, true);
        contentView.setOnClickListener(this);
    }

    /**
     * The index is stored and handed back unchanged to onItemSelected on the next tap.
     */
    public void bind(String title, int index) {
        selectedIndex = index;
        ((TextView) contentView.findViewById(R.id.tvManualSelectionHeader)).setText(title);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        listener.onItemSelected(selectedIndex);
    }

    public interface OnItemSelectedListener {

        void onItemSelected(int index);
    }

}
