/*
 * Keeps tip entry formatted as a money amount. Each edit strips "$", "," and "." from the text,
 * reads the remaining digits as cents, and rewrites the field through TextHelper.formatDecimal.
 * The caret is forced to stay at the end so new digits always land on the right.
 */
package via.rider.components.tipping;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import via.rider.components.CustomEditText;
import via.rider.util.TextHelper;

public class CustomTipEditText extends CustomEditText implements TextWatcher {

    /**
     * The last text this view wrote itself; onTextChanged compares against it to tell its own
     * setText apart from user input.
     */
    private String formattedText = "";

    public CustomTipEditText(Context context) {
        super(context);
        registerWatcher();
    }

    public CustomTipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerWatcher();
    }

    public CustomTipEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerWatcher();
    }

    private void registerWatcher() {
        this.addTextChangedListener(this);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        Editable text = this.getText();
        // Any selection other than a collapsed caret at the very end is replaced by one at the
        // end, so the cents-shifting in onTextChanged always sees digits appended.
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            this.setSelection(text.length(), text.length());
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(s) && !s.toString().equals(formattedText)) {
            // The watcher is detached while setText runs so the rewrite does not re-enter this
            // method, and it is reattached afterwards.
            removeTextChangedListener(this);
            String cleanStr = s.toString().replaceAll("[$,.]", "");
            // Typing 1, 2, 5 leaves "125", which parses to 125.0, and formatDecimal receives 1.25.
            double parsed = cleanStr.isEmpty() ? 0 : Double.parseDouble(cleanStr);
            // Zero, or text that was only separators, empties the field.
            if (parsed <= 0) {
                this.setText("");
            } else {
                formattedText = TextHelper.formatDecimal((parsed / 100));
                this.setText(formattedText);
                this.setSelection(formattedText.length());
            }
            addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
