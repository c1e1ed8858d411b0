/*
 * Shows the app's open-source license list: an activity with a toolbar whose back arrow closes it,
 * and a nested preference fragment that loads the list from XML. The fragment looks up each
 * library's preference by key, sets its summary to the license name, and attaches a click listener
 * that opens the license text in a browser through an ACTION_VIEW intent. The four keys in
 * LIBRARY_NAMES share the Apache 2.0 link, and the credit_card_entry key gets the MIT link.
 */
package via.rider.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

import singapore.lta.R;

public class SoftwareLicensesActivity extends BaseToolbarActivity {

    /**
     * Preference keys that must exist in software_licenses_preferences; a key missing there makes
     * findPreference return null, and the setSummary call below then throws.
     */
    private static final List<String> LIBRARY_NAMES = Arrays.asList("volley", "guava", "jackson", "saripaar");
    private static final Uri APACHE_LICENSE_URI = Uri.parse("http://www.apache.org/licenses/LICENSE-2.0");
    private static final Uri MIT_LICENSE_URI = Uri.parse("https://raw.githubusercontent.com/jgrana/CreditCardEntry/master/LICENSE");


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar's up arrow arrives as android.R.id.home; returning true after finish marks
        // the item as handled.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.software_licenses;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    public static class SoftwareLicensesPreferences extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.software_licenses_preferences);
            for (final String libraryName : LIBRARY_NAMES) {
                final Preference preference = findPreference(libraryName);
                preference.setSummary(getString(R.string.apache2_license));
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, APACHE_LICENSE_URI);
                        startActivity(browserIntent);

                        // Returning false reports the click as not consumed, so the preference's
                        // default click handling still runs after the browser is launched.
                        return false;
                    }
                });
            }
            final Preference preference = findPreference("credit_card_entry");
            preference.setSummary(getString(R.string.mit_license));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, MIT_LICENSE_URI);
                    startActivity(browserIntent);

                    return false;
                }
            });
        }

    }

}
