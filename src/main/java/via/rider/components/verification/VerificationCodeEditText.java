/*
 * Edit text for code cells that blocks text selection, long-press and the cut/copy/paste action
 * bar, and keeps the cursor pinned at the end of the text. setCodeLength replaces any input
 * filters with a single length limit.
 */
package via.rider.components.verification;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import via.rider.components.CustomEditText;

public class VerificationCodeEditText extends CustomEditText{
    public VerificationCodeEditText(Context context){
        this(context, null);
    }

    public VerificationCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureEditText(context);
    }

    private void configureEditText(Context context) {
        setTextIsSelectable(false);
        setLongClickable(false);
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no cut/copy/paste menu appears.
        ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        setCustomSelectionActionModeCallback(mActionModeCallback);
    }

    public void setCodeLength(int codeLength){
        // Replaces every existing filter with one LengthFilter, so input beyond codeLength
        // characters is cut off.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
    }

    // Keeps the cursor at the end of the text
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            // Any caret or selection away from the end becomes a caret at the end. setSelection
            // calls this method again, and that call reaches super because both ends then match.
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
