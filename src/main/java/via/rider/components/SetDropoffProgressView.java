/*
 * The one- and two-argument constructors chain to the three-argument one, which builds the row in
 * code: horizontal, centred and padded on all sides, with the spinner placed before the message.
 */
package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import singapore.lta.R;

/**
 * The strip shown over the map while a dropoff is being set: a spinner and the "contacting" message.
 */
public class SetDropoffProgressView extends LinearLayout {

    public SetDropoffProgressView(Context context) {
        this(context, null);
    }

    public SetDropoffProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SetDropoffProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // One dimension serves as the padding on all four sides and as the gap after the spinner.
        int padding = getResources().getDimensionPixelSize(R.dimen.proposal_view_paddings);
        setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // An end margin rather than a right margin, so the gap stays between the spinner and the
        // text in right-to-left layouts.
        progressParams.setMarginEnd(padding);
        addView(progressBar, progressParams);

        CustomTextView messageView = new CustomTextView(context);
        messageView.setText(R.string.dropoff_contacting_permanent_message);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
