/*
 * Base class for text watchers bound to one EditText, giving subclasses helpers to read and write
 * the text, place the cursor and cap the length. When the field is null, every helper does
 * nothing, and readText returns an empty string. The three TextWatcher callbacks are empty, so a
 * subclass overrides only the ones it needs.
 */
package via.rider.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class EditTextWatcher implements TextWatcher {
    private EditText editText;

    public EditTextWatcher(EditText editText) {
        this.editText = editText;
    }

    protected void writeText(String text) {
        if (editText != null) {
            // setText fires the field's text watchers. A subclass that calls this from its own
            // callback re-enters that callback if the watcher is registered on the field.
            editText.setText(text);
        }
    }

    protected void moveCursor(int position) {
        if (editText != null) {
            editText.setSelection(position);
        }
    }

    protected String readText() {
        if (editText != null) {
            return editText.getText().toString();
        }
        return "";
    }

    protected void limitLength(int length) {
        if (editText != null) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(length);
            // Replaces every existing input filter on the field with this single length limit.
            editText.setFilters(filters);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
