/*
 * Inserts a dash into a phone number as it is typed, after three digits when it starts with 0 and
 * otherwise after two, then caps the length.
 */
package via.rider.util;

import android.widget.EditText;

public class PhoneNumberWatcher extends EditTextWatcher {

    public PhoneNumberWatcher(EditText editText) {
        super(editText);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (readText().toString().startsWith("0")) {
            // Only a single character inserted at that index triggers it; e.g. typing 2 after "05"
            // gives "052-", cursor at 4, at most 11 characters.
            if (start == 2 && count == 1 && before == 0) {
                writeText(s + "-");
                moveCursor(4);
                limitLength(11);
            }
        } else {
            if (start == 1 && count == 1 && before == 0) {
                writeText(s + "-");
                moveCursor(3);
                limitLength(10);
            }
        }
    }
}
