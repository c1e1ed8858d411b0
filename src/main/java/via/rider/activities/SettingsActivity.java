/*
 * Shows a settings screen with debug preferences for choosing the backend server URL (from a list
 * or as a custom value), sending logs by email and showing the app version. Leaving through the
 * toolbar's navigation button or the save button clears the stored credentials, ride and ride
 * details, then relaunches the app from its launch intent. The nested fragment listens for
 * preference changes while resumed and rewrites the URL preference. It also recreates the API
 * manager and refreshes the summaries. When the first list entry is selected, it checks that the
 * server is reachable and then fetches feature toggles. A static progress view is shared between
 * the activity and the static fragment.
 */
package via.rider.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Arrays;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.frontend.ApiManager;
import via.rider.frontend.RiderApiConstants;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.request.FeatureToggle;
import via.rider.model.DebugPreferenceKey;
import via.rider.model.GetAccountFailure;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FeatureToggleRepository;
import via.rider.repository.RideDetailsRepository;
import via.rider.repository.RideRepository;
import via.rider.share.AppPreferences;
import via.rider.util.AlertDialogs;
import via.rider.util.DeviceInfo;
import via.rider.util.IntentUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;

public class SettingsActivity extends BaseToolbarActivity {

    /**
     * Static so that the static fragment can show and hide the activity's progress view; it is
     * assigned in onCreate.
     */
    private static RelativeLayout progressLayout;
    private CustomTextView saveButton;
    private CustomTextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (toolbar != null) {
            // The navigation button restarts the app instead of simply going back, so that changed
            // server settings are applied.
            toolbar.setNavigationOnClickListener(view -> restartApp());
        }

        saveButton = (CustomTextView) findViewById(R.id.save_button);
        if(saveButton != null){
            saveButton.setOnClickListener(view -> restartApp());
        }

        progressLayout = (RelativeLayout) findViewById(R.id.settings_progress);
        versionText = (CustomTextView) findViewById(R.id.settings_version_tv);
        versionText.setText(getString(R.string.version, DeviceInfo.getVersionName(this), DeviceInfo.getVersionCode(this)));
    }

    /**
     * Clears the credentials, active ride and ride details, then starts the package's launch
     * activity with CLEAR_TOP. This activity is not finished explicitly.
     */
    private void restartApp() {
        ApiManager.getInstance();
        CredentialsRepository credentialsRepository = new CredentialsRepository(SettingsActivity.this);
        credentialsRepository.drop();

        //drop active ride
        RideRepository rideRepository = new RideRepository(SettingsActivity.this);
        rideRepository.drop();

        RideDetailsRepository rideDetailsRepository = new RideDetailsRepository(SettingsActivity.this);
        rideDetailsRepository.drop();

        Context ctx = getBaseContext();
        Intent intent = ctx.getPackageManager()
                .getLaunchIntentForPackage(ctx.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private AppPreferences settingsStore;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
            settingsStore = AppPreferences.getInstance(getActivity());
            updateServerUrlSummary();
            updateCustomUrlSummary();
            // Tapping the send-logs preference starts the flow in sendLogs; returning true marks
            // the click as handled.
            Preference sendLogs = findPreference(DebugPreferenceKey.pref_send_logs.name());
            sendLogs.setOnPreferenceClickListener(preference -> {
                sendLogs();
                return true;
            });
        }

        @SuppressLint("MissingPermission")
        private void sendLogs() {
            progressLayout.setVisibility(View.VISIBLE);
            PermissionsHelper permissionsHelper = new PermissionsHelper();
            permissionsHelper.requestPermissionWithRationale(getActivity(), getString(R.string.permission_storage_prompt_for_logs), 2, permissionGranted -> {
                CredentialsRepository credentialsRepository = new CredentialsRepository(getActivity());
                Optional<AccountSession> credentialsHolder = credentialsRepository.getCredentials();
                IntentUtils.sendSupportEmail(credentialsHolder, getString(R.string.support_email), null, email -> {
                    progressLayout.setVisibility(View.GONE);
                    try {
                        startActivity(email);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getActivity(), getString(R.string.couldnt_start_email_app), Toast.LENGTH_LONG).show();
                    }
                }, permissionGranted);
            }, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The listener is removed first, because updateServerUrlPreference writes to the same
            // preferences and would otherwise call this method again. It re-registers the listener
            // at its end.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            updateServerUrlPreference(sharedPreferences);
            updateServerUrlSummary();
            updateCustomUrlSummary();

            ListPreference serverUrlPreference = (ListPreference) findPreference(DebugPreferenceKey.pref_server_base_url.toString());
            if (key.equals(DebugPreferenceKey.pref_server_base_url.name())
                    || key.equals(DebugPreferenceKey.pref_custom_server_base_url.name())) {
                // A reachability check runs only when the URL or custom-URL key changed and the
                // first list entry, the custom choice, is selected.
                if (serverUrlPreference.getEntry().equals(serverUrlPreference.getEntries()[0])) {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        checkServerStatus(getActivity());
                    }
                }
            }

        }

        /**
         * Returns -1 when the stored URL is not one of the list's entry values, for example after
         * a custom URL has been copied in.
         */
        private int getServerUrlIndex() {
            String serverBaseUrl = settingsStore.getServerBaseUrl();
            return Arrays.asList(((ListPreference) findPreference(DebugPreferenceKey.pref_server_base_url.toString())).getEntryValues()).indexOf(serverBaseUrl);
        }

        private void updateServerUrlPreference(SharedPreferences sharedPreferences) {
            ListPreference serverUrlPreference = (ListPreference) findPreference(DebugPreferenceKey.pref_server_base_url.toString());

            // An unknown stored URL resets the list to its first entry.
            if (-1 == getServerUrlIndex()) {
                serverUrlPreference.setValueIndex(0);
            }

            // With the first entry selected, the custom URL text is written into the server URL
            // key. commit writes synchronously, so the API manager recreated next reads the new
            // value.
            if (serverUrlPreference.getEntry().equals(serverUrlPreference.getEntries()[0])) {
                EditTextPreference customUrlPref = (EditTextPreference) findPreference(DebugPreferenceKey.pref_custom_server_base_url.toString());
                if (customUrlPref != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(DebugPreferenceKey.pref_server_base_url.toString(), customUrlPref.getText());
                    editor.commit();
                }
            }
            ApiManager.getNewInstance();
            PreferenceManager preferenceManager = getPreferenceManager();
            SharedPreferences preferences = preferenceManager.getSharedPreferences();
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * For example, when a custom URL is stored, the index is -1 and the summary shows the
         * label of entry 0.
         */
        private void updateServerUrlSummary() {
            ListPreference serverUrlPreference = (ListPreference) findPreference(DebugPreferenceKey.pref_server_base_url.toString());
            int urlIndex = getServerUrlIndex();
            if (urlIndex == -1) {
                serverUrlPreference.setSummary(serverUrlPreference.getEntries()[0]);
            } else {
                serverUrlPreference.setSummary(serverUrlPreference.getEntries()[urlIndex]);
            }
        }

        private void updateCustomUrlSummary() {
            EditTextPreference customUrlPreference = (EditTextPreference) findPreference(DebugPreferenceKey.pref_custom_server_base_url.toString());
            if (customUrlPreference != null) {
                customUrlPreference.setSummary(getCustomServerUrl());
            }
        }

        private String getCustomServerUrl() {
            EditTextPreference customUrlPref = (EditTextPreference) findPreference(DebugPreferenceKey.pref_custom_server_base_url.toString());
            // Returns an empty string when the custom-URL preference is not on the screen.
            return customUrlPref != null ? customUrlPref.getText() : "";
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        private String getSavedServerBaseUrl() {
            return getPreferenceScreen().getSharedPreferences().getString(DebugPreferenceKey.pref_server_base_url.toString(), "");
        }

        /**
         * The progress view stays visible on success until requestFeatureToggles finishes. On
         * failure, it is hidden and a dialog is shown only if the activity is still alive.
         */
        private void checkServerStatus(Activity activity) {
            progressLayout.setVisibility(View.VISIBLE);

            NetworkUtils.checkServerReachable(activity, getSavedServerBaseUrl(), isOk -> {
                if (isOk) {
                    requestFeatureToggles(activity);
                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        progressLayout.setVisibility(View.GONE);
                        AlertDialogs.showMessageDialog(getActivity(), getString(R.string.settings_server_down));
                    }
                }
            });
        }

        /**
         * Fetches feature toggles from the newly selected server and saves them. The progress view
         * is hidden on both success and failure.
         */
        private void requestFeatureToggles(Activity activity) {
                new FeatureToggle(null, Long.MIN_VALUE, new DeviceInfo(activity).getInfo()
                        ,  RiderApiConstants.SUPPORTED_PAYMENT_METHODS, featureToggles -> {
                FeatureToggleRepository featureTogglesRepo = new FeatureToggleRepository(activity);
                featureTogglesRepo.save(featureToggles);
                progressLayout.setVisibility(View.GONE);
            }, exception -> {
                progressLayout.setVisibility(View.GONE);
            }).setFailureInvestigation(new GetAccountFailure(getClass(), "requestFeatureToggles")).send();
        }
    }

    /**
     * Gives the base class the settings layout resource id.
     */
    @Override
    public int getAppsFlyerId() {
        return R.layout.settings;
    }

    /**
     * Names the toolbar view that the base class sets up as this screen's toolbar.
     */
    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

}
