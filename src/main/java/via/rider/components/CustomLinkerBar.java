/*
 * Compound view that inflates a bar holding a question hint and a suggestion hint, and fills both
 * texts and the bar's alignment from XML attributes. Only the constructors that receive an
 * AttributeSet inflate the layout and look up the child views. setAnswerHint later replaces just
 * the suggestion text on those views.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.resources.ComponentStyleables;
import via.rider.util.ViaLogger;

public class CustomLinkerBar extends LinearLayout {
    private static final ViaLogger logger = ViaLogger.forClass(DotsTextView.class);
    private CustomTextView questionHint;
    private CustomTextView suggestionHint;
    private LinearLayout linkerBar;

    public CustomLinkerBar(Context context) {
        super(context);
        logger.debug("CustomLinkerBar, constructor without AttributeSet initialized");
    }

    public CustomLinkerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public CustomLinkerBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    public CustomLinkerBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);

    }

    /**
     * Runs after the superclass constructor because inflate attaches the layout to this view, and
     * the three view lookups depend on ids from that layout.
     */
    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.custom_linker_bar, this);
        questionHint = findViewById(R.id.question_hint);
        suggestionHint = findViewById(R.id.suggestion_hint);
        linkerBar = findViewById(R.id.llLinkerBar);

        String questionHintString = "";
        String suggestionHintString = "";
        // With no attributes the bar stays left-aligned, but when attributes exist and omit the
        // alignment, getInteger falls back to 0, which centers it.
        int align = 1;

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, ComponentStyleables.CustomLinkerBar);
            try {
                // Index 2 is the question hint, 0 the suggestion hint and 1 the alignment.
                questionHintString = ta.getString(2);
                suggestionHintString = ta.getString(0);
                align = ta.getInteger(1, 0);
            } finally {
                ta.recycle();
            }
        }

        // Values 0, 1 and 2 map to centered, left and right; any other value leaves the gravity
        // set by the layout.
        switch (align) {
            case 0:
                linkerBar.setGravity(Gravity.CENTER);
                break;
            case 1:
                linkerBar.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                linkerBar.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
        }

        linkerBar.setOrientation(LinearLayout.HORIZONTAL);

        questionHint.setText(questionHintString);
        suggestionHint.setText(suggestionHintString);

    }

    /**
     * Sets the answer hint text.
     *
     * @param suggestionHintString text
     */
    public void setAnswerHint(String suggestionHintString) {
        suggestionHint.setText(suggestionHintString);
    }
}
