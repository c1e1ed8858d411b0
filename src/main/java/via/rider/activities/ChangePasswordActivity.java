/*
 * Lets a signed-in rider change their password. The Next button is enabled only while both
 * password fields are non-empty, and each field's floating label and hint follow its focus and
 * content. Submitting checks connectivity, then sends the current and new passwords with the
 * stored credentials. On success the returned identity replaces the saved credentials, and a
 * message dialog finishes the screen. When the screen was opened from the forgot-password flow,
 * finishing also routes the rider on: to HomeActivity after a successful change, otherwise to
 * LoginActivity.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import singapore.lta.R;

import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ResizableImageView;
import via.rider.components.ObservableTextWatcher;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.request.ChangePassword;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.ContactDataInvalid;
import via.rider.share.RemoteConfigs;
import via.rider.util.KeyboardUtils;
import via.rider.util.UiHelper;
import via.rider.util.Optional;
import via.rider.util.ViaLogger;
import via.rider.util.NetworkUtils;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;

public class ChangePasswordActivity extends BaseToolbarActivity implements View.OnFocusChangeListener {

    private static final ViaLogger log = ViaLogger.forClass(ChangePasswordActivity.class);

    private CustomTextView nextButton;
    private View progressLayout;
    private CustomEditText currentPasswordField;
    private CustomTextView currentPasswordLabel;
    private CustomEditText newPasswordField;
    private CustomTextView newPasswordLabel;
    private ResizableImageView bottomImage;
    /**
     * The two password fields in a fixed order, kept in an unmodifiable list so every watcher
     * checks the same pair.
     */
    private List<EditText> inputFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentPasswordField = findViewById(R.id.etCurrentPassword);
        currentPasswordField.setOnFocusChangeListener(this);
        currentPasswordLabel = findViewById(R.id.tvLabelCurrentPassword);

        newPasswordField = findViewById(R.id.etNewPassword);
        newPasswordField.setOnFocusChangeListener(this);
        newPasswordLabel = findViewById(R.id.tvLabelNewPassword);

        nextButton = findViewById(R.id.tvNext);
        nextButton.setOnClickListener(view -> submitChange());

        progressLayout = findViewById(R.id.progress_layout);
        bottomImage = findViewById(R.id.ivBottom);
        bottomImage.setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);

        inputFields = Collections.unmodifiableList(Arrays.asList(
                currentPasswordField, newPasswordField));

        // This must run after inputFields is built, because each watcher loops over that list.
        watchInputs();
    }

    private void watchInputs() {

        // Each field gets its own watcher, but every watcher re-checks all fields, so editing
        // either field updates the button.
        for (EditText editText : inputFields) {

            editText.addTextChangedListener(new ObservableTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {

                    for (EditText editField : inputFields) {

                        // Length is not trimmed, so a field holding only spaces still counts as
                        // filled. For example, current "abc" with new "" disables Next, and any
                        // text in both enables it.
                        if (editField.length() <= 0) {
                            nextButton.setEnabled(false);
                            return;
                        }
                    }

                    nextButton.setEnabled(true);
                }
            });
        }
    }

    public void submitChange() {

        // Making Next unclickable blocks duplicate submissions. Every dialog callback below
        // restores it, as does the offline dialog, so the rider can retry.
        nextButton.setClickable(false);
        KeyboardUtils.hideKeyboard(this, currentPasswordField);
        // Connectivity is checked before the progress overlay is shown, so an offline rider only
        // sees the connection dialog.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(ChangePasswordActivity.this, (dialog, which) -> nextButton.setClickable(true));
            return;
        }

        progressLayout.setVisibility(View.VISIBLE);

        Optional<AccountSession> optCredentials = credentialsRepository.getCredentials();

        if (optCredentials.isPresent()) {
            log.debug("ChangePassword: request change password");
            ChangePassword request = new ChangePassword(
                    optCredentials.get(), getCityId(),
                    currentPasswordField.getText().toString(),
                    newPasswordField.getText().toString(),
                    getRegionInfoProvider(),
                    payload -> {
                        log.debug("ChangePassword: password changed");
                        progressLayout.setVisibility(View.GONE);
                        AccountSession credentials = payload.getNewIdentity();
                        // The response carries a new identity, and its id and auth token overwrite
                        // the stored credentials so later requests use the changed account
                        // session.
                        credentialsRepository.saveCredentials(credentials.getId(), credentials.getAuthToken());
                        AlertDialogs.showMessageDialog(
                                ChangePasswordActivity.this,
                                payload.getMessage(),
                                (dialog, which) -> {
                                    nextButton.setClickable(true);

                                    if (isStartedFromForgotPassword()) {

                                        // The forgot-password flag is cleared before finish() runs
                                        // because finish() reads the same extra; without this,
                                        // LoginActivity would also be launched on top of
                                        // HomeActivity.
                                        getIntent().putExtra("via.rider.activities.ChangePasswordActivity.START_FROM_FORGOT_PASSWORD", false);
                                        Intent intent = new Intent(ChangePasswordActivity.this,
                                                HomeActivity.class);
                                        // NEW_TASK together with CLEAR_TASK removes the existing
                                        // back stack, so Home becomes the only screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivityWithSlide(intent);
                                    }

                                    finish();
                                });
                    }, error -> {
                log.debug("ChangePassword: password not changed");
                progressLayout.setVisibility(View.GONE);
                try {
                    throw error;
                } catch (AuthError e){
                    AlertDialogs.showMessageDialog(
                            ChangePasswordActivity.this,
                            e.getMessage(),
                            (dialog, which) -> {
                                nextButton.setClickable(true);
                            });
                } catch (ContactDataInvalid e) {
                    AlertDialogs.showMessageDialog(
                            ChangePasswordActivity.this,
                            e.getMessage(),
                            (dialog, which) -> {
                                // Invalid contact data clears both fields and refocuses the
                                // current-password field. Clearing the fields also fires the
                                // watchers, which disable Next until both are re-entered.
                                currentPasswordField.setText("");
                                newPasswordField.setText("");
                                currentPasswordField.requestFocus();
                                nextButton.setClickable(true);
                            });
                } catch (APIError e) {
                    showErrorDialog(error, (dialogInterface, i) -> nextButton.setClickable(true));
                }
            });
            request.send();

        } else {
            // No stored session means the request cannot be authenticated, so the rider is logged
            // out.
            AnalyticsEvents.logLogout("auth_error", "/account/rider/password/change");
            UiHelper.logout(ChangePasswordActivity.this);
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // The view and focus arguments are ignored; both fields' hints and labels are recomputed
        // on any focus change.
        updateHints();
    }

    private boolean isStartedFromForgotPassword() {
        return getIntent().getBooleanExtra("via.rider.activities.ChangePasswordActivity.START_FROM_FORGOT_PASSWORD", false);
    }

    @Override
    public void finish() {
        // Any call to finish() while the forgot-password extra is still true also opens
        // LoginActivity, so leaving this screen in that flow lands on login.
        if (isStartedFromForgotPassword()) {
            Intent intent = new Intent(ChangePasswordActivity.this,
                    LoginActivity.class);
            startActivityWithSlide(intent);
        }

        super.finish();
    }


    private void updateHints() {

        // A label is shown when its field has text or focus. INVISIBLE rather than GONE keeps its
        // space, so the layout does not jump.
        currentPasswordLabel.setVisibility(currentPasswordField.getText().length() > 0
                || currentPasswordField.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        newPasswordLabel.setVisibility(newPasswordField.getText().length() > 0
                || newPasswordField.hasFocus() ? View.VISIBLE : View.INVISIBLE);

        // The hint is blanked while a field is focused, because the visible label then names the
        // field; an unfocused empty field shows the hint string instead.
        currentPasswordField.setHint(currentPasswordField.hasFocus() ? "" : getString(R.string.current_password));
        newPasswordField.setHint(newPasswordField.hasFocus() ? "" : getString(R.string.new_password));
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.change_password;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }
}
