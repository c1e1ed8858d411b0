/*
 * Runs a password reset by phone number: the user picks a country, types a number, and the screen
 * asks the backend to send a reset message. Tapping send makes the button unclickable, hides the
 * keyboard and runs Saripaar validation on the phone field. On success it checks connectivity,
 * joins the shown country code with the typed number and sends a ForgotPassword request. The
 * success listener finishes with RESULT_OK, and the error listener shows a dialog. Every outcome
 * path makes the send button clickable again from a dialog callback or from onValidationFailed,
 * and country changes from CountrySearchActivity are applied by onOptionSelected.
 */
package via.rider.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;

import java.util.List;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import singapore.lta.R;

import via.rider.config.Country;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.IncorrectIdentificationDetailsError;
import via.rider.frontend.request.ForgotPassword;
import via.rider.frontend.response.MessageResponse2;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.CountryUtils;
import via.rider.util.KeyboardUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.PhoneMaskWatcher;
import via.rider.util.PhoneNumberWatcher;
import via.rider.util.ViaLogger;

public class ForgotPasswordActivity extends BaseToolbarActivity implements View.OnClickListener, Validator.ValidationListener {

    private static final ViaLogger logger = ViaLogger.forClass(ForgotPasswordActivity.class);

    /**
     * Request code that lets onActivityResult recognise the result of the country picker started
     * in onClick.
     */
    private static final int RC_SELECT_COUNTRY_FLAG = 2;

    private ImageView countryFlag;
    private CustomTextView phoneLabel;

    private CustomTextView sendButton;
    private Validator validator;

    /**
     * This is the only annotated field, so validation fails only when the phone field is empty;
     * sequence 1 sets its order and the message comes from the string resource.
     */
    @NotEmpty(sequence = 1, messageResId = R.string.error_field_required)
    private CustomEditText phoneField;
    private CustomTextView countryPhoneCode;

    /**
     * Only one of the two formatters is attached to phoneField at a time, chosen by the selected
     * country's flag in onOptionSelected.
     */
    private PhoneMaskWatcher usPhoneFormatter;
    private PhoneNumberWatcher ilPhoneFormatter;
    private View progressLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The validator reads this activity's annotated fields and reports through
        // onValidationSucceeded or onValidationFailed.
        validator = new Validator(this);
        validator.setValidationListener(this);

        sendButton = (CustomTextView) findViewById(R.id.tvSend);
        sendButton.setOnClickListener(this);

        countryFlag = (ImageView) findViewById(R.id.ivCountryCode);

        findViewById(R.id.llCountryCode).setOnClickListener(this);

        phoneLabel = (CustomTextView) findViewById(R.id.tvLabelPhoneNumber);
        phoneField = (CustomEditText) findViewById(R.id.cell_phone);

        phoneField.addTextChangedListener(new ObservableTextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                // Enabled only while the field holds at least one character. Enabled follows the
                // content, while clickability is toggled separately to block repeat taps during a
                // request. The TalkBack description tracks the same state.
                final boolean enabled = phoneField.length() > 0;

                sendButton.setContentDescription(enabled ? R.string.talkback_forgot_pwd_send_btn_enabled : R.string.talkback_forgot_pwd_send_btn_disabled);

                sendButton.setEnabled(enabled);
            }
        });
        // While focused the hint is cleared, and the label above stays visible whenever the field
        // is focused or has text, so the label takes over from the hint.
        phoneField.setOnFocusChangeListener((v, hasFocus) -> {
            phoneField.setHint(phoneField.hasFocus() ? "" : getString(R.string.profile_phone_number));
            phoneLabel.setVisibility((phoneField.getText().length() > 0) || phoneField.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        });

        // Both watchers are created once so that the remove and add calls in onOptionSelected
        // always refer to the same instances.
        usPhoneFormatter = new PhoneMaskWatcher(phoneField);
        ilPhoneFormatter = new PhoneNumberWatcher(phoneField);

        countryPhoneCode = (CustomTextView) findViewById(R.id.country_phone_code);
        // Must run after countryPhoneCode, countryFlag and both formatters are assigned, because
        // onOptionSelected uses all of them.
        onOptionSelected(CountryUtils.getCurrentCountry(this));

        progressLayout = findViewById(R.id.progress_layout);

        final View bottomImage = findViewById(R.id.ivSignupBottomImage);

        // Whether the footer image shows is decided by remote configuration.
        bottomImage.setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The toolbar's home arrow simply closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickResetPassword(final View v) {
        KeyboardUtils.hideKeyboard(this);
        // Validation is synchronous in effect; the outcome arrives through the ValidationListener
        // callbacks below.
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {

        // When offline, no request is sent. Dismissing the dialog makes the send button clickable
        // again and returns focus and keyboard to the phone field.
        if (!NetworkUtils.isNetworkConnected(this)) {

            AlertDialogs.showConnectionErrorDialog(ForgotPasswordActivity.this, (dialogInterface, i) -> {
                sendButton.setClickable(true);
                phoneField.requestFocus();
                KeyboardUtils.showKeyboard(phoneField, ForgotPasswordActivity.this);
            });
        } else {

            // The full number is the code text followed by the typed text. For example, a code
            // shown as "+65" and input "91234567" yields "+6591234567" before it is passed to
            // formatPhoneNumber.
            final String phoneNumber = CountryUtils.formatPhoneNumber(countryPhoneCode.getText() + phoneField.getText().toString());

            // The progress overlay is hidden again by whichever listener answers.
            progressLayout.setVisibility(View.VISIBLE);

            new ForgotPassword(null, phoneNumber, getRegionInfoProvider(), getCityId(), new SuccessResponseListener(ForgotPasswordActivity.this), new ErrorResponseListener(ForgotPasswordActivity.this)).send();
        }
    }

    /**
     * Inner (non-static) class, so it reaches the activity's views directly. The screen closes
     * only after the user dismisses the server's message dialog.
     */
    private class SuccessResponseListener implements ResponseListener<MessageResponse2> {

        private Activity activity;

        private SuccessResponseListener(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(final MessageResponse2 messageResponse2) {
            progressLayout.setVisibility(View.GONE);

            AlertDialogs.showMessageDialog(activity, messageResponse2.getMessage(), (dialog, which) -> {
                sendButton.setClickable(true);

                final Intent intent = new Intent();
                // Tells the calling screen that the reset message was sent.
                intent.putExtra("via.rider.ForgotPasswordActivity.EXTRA_SMS_SENT", true);
                setResult(Activity.RESULT_OK, intent);
                KeyboardUtils.hideKeyboard(ForgotPasswordActivity.this);
                finish();
            });
        }
    }

    /**
     * Inner class that restores the screen after a failed request, choosing the dialog by the
     * concrete error type.
     */
    private class ErrorResponseListener implements ErrorListener {

        private Activity activity;

        private ErrorResponseListener(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(final APIError apiError) {
            progressLayout.setVisibility(View.GONE);
            // Rethrow to dispatch on the concrete error type
            try {
                throw apiError;
            } catch (final IncorrectIdentificationDetailsError e) {
                showErrorDialog(e.getMessage());
            } catch (final APIError e) {
                ForgotPasswordActivity.this.showErrorDialog(e, (dialog, which) -> {
                    sendButton.setClickable(true);
                    KeyboardUtils.showKeyboard(phoneField, ForgotPasswordActivity.this);
                });
            }
        }

        /**
         * Unlike the base dialog, this one empties the phone field before refocusing it.
         */
        private void showErrorDialog(final String message) {

            AlertDialogs.showMessageDialog(activity, message, (dialog, which) -> {
                sendButton.setClickable(true);
                phoneField.setText("");
                phoneField.requestFocus();
                KeyboardUtils.showKeyboard(phoneField, ForgotPasswordActivity.this);
            });
        }

    }

    @Override
    protected int getNavigationDescriptionRes() {
        return R.string.talkback_back_to_login;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            case R.id.llCountryCode:
                final Intent intent = new Intent(this, CountrySearchActivity.class);
                intent.putExtra("via.rider.activities.CountrySearchActivity.EXTRA_START_FROM_FORGOT_PWD", true);
                // Passes the currently applied Country, stored as the tag in onOptionSelected, so
                // the picker knows the current selection.
                intent.putExtra("original.country.extra", (Country) countryPhoneCode.getTag());

                startActivityForResultWithSlide(intent, RC_SELECT_COUNTRY_FLAG);
                break;
            case R.id.tvSend:
                // Blocks repeated taps until the validation or request outcome re-enables the
                // button.
                sendButton.setClickable(false);
                onClickResetPassword(v);
                break;
        }
    }

    @Override
    public void onValidationFailed(final List<ValidationError> errors) {
        // Only the first error and its first failed rule are reported.
        final View failedView = errors.get(0).getView();
        final Rule<?> failedRule = errors.get(0).getFailedRules().get(0);
        sendButton.setClickable(true);
        final String message = failedRule.getMessage(this);
        // Text fields show the message inline and take focus; any other view falls back to a
        // toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void onOptionSelected(final Country option) {

        final InputFilter[] filters = new InputFilter[1];
        // Replaces any existing filters with a single 20-character cap on the field.
        filters[0] = new InputFilter.LengthFilter(20);
        phoneField.setFilters(filters);

        // Removing before adding keeps a watcher from being registered twice when the same country
        // is chosen again. US numbers get the mask watcher, Israeli numbers get the number
        // watcher, and other countries get neither.
        if (option.getFlagResId() == R.mipmap.us_flag) {
            phoneField.removeTextChangedListener(usPhoneFormatter);
            phoneField.addTextChangedListener(usPhoneFormatter);
        } else {
            phoneField.removeTextChangedListener(usPhoneFormatter);
        }

        if (option.getFlagResId() == R.mipmap.il_flag) {
            phoneField.removeTextChangedListener(ilPhoneFormatter);
            phoneField.addTextChangedListener(ilPhoneFormatter);
        } else {
            phoneField.removeTextChangedListener(ilPhoneFormatter);
        }

        countryPhoneCode.setText(option.getPhoneCode());
        // The tag holds the Country object that onClick later hands to the picker.
        countryPhoneCode.setTag(option);
        countryFlag.setImageResource(option.getFlagResId());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled picker leaves the current country untouched. The super call below still runs
        // for every request code.
        if (requestCode == RC_SELECT_COUNTRY_FLAG && resultCode == RESULT_OK) {

            KeyboardUtils.refreshKeyboard(this);

            final Country selectedCountryOption = (Country) data.getSerializableExtra("result.selected.country.extra");
            // A missing country extra keeps the previous selection while still refocusing the
            // field.
            if (selectedCountryOption != null) {
                onOptionSelected(selectedCountryOption);
            }

            phoneField.requestFocus();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.forgot_password;
    }
}
