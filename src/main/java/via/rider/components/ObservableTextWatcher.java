package via.rider.components;

import android.text.TextWatcher;

/**
 * Marker type; it adds nothing to TextWatcher.
 */
public interface ObservableTextWatcher extends TextWatcher {
}
