/*
 * Masks a phone field as "(123) 456-7890", at most 14 characters, adding punctuation as digits are
 * typed and removing it on backspace.
 */
package via.rider.util;

import android.widget.EditText;

public class PhoneMaskWatcher extends EditTextWatcher {

    public PhoneMaskWatcher(EditText editTextPhone) {
        super(editTextPhone);
    }

    /**
     * Deleting the space at index 5 or the dash at index 9 also drops the digit before it: "(123)
     * " becomes "(12", and "(123) 456-" becomes "(123) 45".
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (start == 5 && count == 1 && after == 0) {
            writeText(s.subSequence(0, 3).toString());
            moveCursor(3);
        }
        if (start == 9 && count == 1 && after == 0) {
            writeText(s.subSequence(0, 8).toString());
            moveCursor(8);
        }
    }

    /**
     * The first character gets a "(" in front, the third digit (index 3) is followed by ") " and
     * the sixth (index 8) by "-", with the cursor moved to the end each time.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (start == 0 && count == 1 && before == 0) {
            writeText("(" + s);
            moveCursor(2);
        }
        if (start == 3 && count == 1 && before == 0) {
            writeText(s + ") ");
            moveCursor(6);
        }
        if (start == 8 && count == 1 && before == 0) {
            writeText(s + "-");
            moveCursor(10);
        }
        limitLength(14);
    }

}
