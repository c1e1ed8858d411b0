/*
 * Contract for a view that shows and edits addresses per place category in an address search
 * screen. Callers animate, enable, fill and format the address field for a given PlaceCategory,
 * read back the typed input, and switch the progress, input and suggestion visibility. They also
 * attach a suggestions adapter, a text watcher and a back-key callback. The typed input and the
 * root address view are exposed to callers.
 */
package via.rider.listeners;

import android.animation.AnimatorListenerAdapter;
import android.text.TextWatcher;
import android.view.View;

import via.rider.activities.AddressSearchActivity;
import via.rider.adapters.SuggestionsAdapter;
import via.rider.model.PlaceCategory;

public interface AddressSearchView
{
    void animateAddress(PlaceCategory category, AnimatorListenerAdapter listenerAdapter);

    void setAddressEnabled(boolean enabled, PlaceCategory category);

    String formatAddress(PlaceCategory category);
    String getAddressInput();

    void showAddress(PlaceCategory category);

    void setAddressText(PlaceCategory category, String text);

    void setSearchAddressProgressVisibility(int visible);

    void setKeyBackListener(AddressSearchActivity.AddressActivityCallback addressActivityCallback);

    View getAddressView();

    void setAddressSuggestionsAdapter(SuggestionsAdapter adapter);

    void setInputVisibility(int visible);

    void setSuggestionsHidden(boolean hidden);

    void setTextChangeListener(TextWatcher textChangeListener);
}
