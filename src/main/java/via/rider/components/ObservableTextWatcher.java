package via.rider.components;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose callbacks default to the no-op ones in {@link TextWatcherDispatch}, so an
 * implementation overrides only the callbacks it needs.
 */
public interface ObservableTextWatcher extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
        TextWatcherDispatch.beforeTextChanged(this, s, start, count, after);
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
        TextWatcherDispatch.onTextChanged(this, s, start, before, count);
    }

    @Override
    default void afterTextChanged(Editable s) {
        TextWatcherDispatch.afterTextChanged(this, s);
    }
}
