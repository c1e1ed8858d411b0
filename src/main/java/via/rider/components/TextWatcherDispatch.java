/*
 * Holds empty static callbacks that serve as do-nothing defaults for a text watcher's before, on
 * and after text-changed methods; each ignores its arguments.
 */
package via.rider.components;

import android.text.Editable;

public abstract class TextWatcherDispatch {

    public static void afterTextChanged(ObservableTextWatcher textWatcher, Editable s) {

    }
    public static void beforeTextChanged(ObservableTextWatcher textWatcher, CharSequence s, int start,
                                  int count, int after) {

    }
    public static void onTextChanged(ObservableTextWatcher textWatcher, CharSequence s, int start,
                              int before, int count) {

    }
}
