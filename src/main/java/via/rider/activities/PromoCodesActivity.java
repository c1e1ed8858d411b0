/*
 * Lets a signed-in rider submit a promo code to the server and reports the outcome. Done, a
 * hardware Enter key or the keyboard's Done action all go through submitPromoCode, which disables
 * Done, hides the keyboard and runs the Saripaar validator over the @NotEmpty field. On success,
 * onValidationSucceeded checks the network and stored credentials, then sends a
 * UsePromoCodeRequest whose callbacks are the two inner listeners. Those listeners share the
 * activity's doneButton, progressLayout and promoCodeField. Errors are dispatched by type, and a
 * successful reply sets the new ride credit balance as the activity result before a dialog closes
 * the screen.
 */
package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;

import java.util.List;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.frontend.account.AccountSession;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.InvalidPromoCode;
import via.rider.frontend.request.UsePromoCodeRequest;
import via.rider.frontend.response.WavCodeInfo;
import via.rider.share.AccountManager;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.IntentUtils;
import via.rider.util.KeyboardUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class PromoCodesActivity extends BaseToolbarActivity implements View.OnClickListener, Validator.ValidationListener {

    private final static ViaLogger log = ViaLogger.forClass(PromoCodesActivity.class);

    /**
     * Read by the Validator created in onCreate; an empty field fails this rule, and its message
     * reaches onValidationFailed.
     */
    @NotEmpty(sequence = 1, messageResId = R.string.error_field_required)
    private CustomEditText promoCodeField;
    private CustomTextView doneButton;
    private CustomTextView errorText;
    private RelativeLayout progressLayout;
    private CustomTextView screenTitle;
    private Validator validator;
    private RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = findViewById(R.id.promo_code_container);
        // The Validator inspects this activity's annotated fields and reports back through the
        // ValidationListener methods below.
        validator = new Validator(this);
        validator.setValidationListener(this);
        doneButton = findViewById(R.id.toolbarDone);
        doneButton.setOnClickListener(this);
        errorText = findViewById(R.id.promo_code_error);
        progressLayout = findViewById(R.id.progress_layout);
        promoCodeField = findViewById(R.id.promo_code_et);
        promoCodeField.setHint(R.string.promo_codes_hint_authorized);

        promoCodeField.addTextChangedListener(new ObservableTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides a previous validation error and enables Done only for non-empty
                // text.
                doneButton.setEnabled(s.length() > 0);
                errorText.setVisibility(View.GONE);
            }
        });
        promoCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both a hardware Enter key and the soft keyboard's Done action.
                // Submission only happens while Done is enabled, so empty text or a submission
                // already in progress is ignored, yet the event is still consumed by returning
                // true.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (doneButton != null && doneButton.isEnabled()) {
                        submitPromoCode();
                    }
                    return true;
                }
                return false;
            }
        });

        container.setVisibility(View.VISIBLE);

        // Uses hasExtra rather than an emptiness check, so any present extra is copied into the
        // field, with the cursor placed after it.
        if (getIntent() != null && getIntent().hasExtra("promo_code")) {
            final String promoCode = getIntent().getStringExtra("promo_code");
            promoCodeField.setText(promoCode);
            promoCodeField.setSelection(promoCode.length());
        }

        findViewById(R.id.ivBottom).setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);

        if (toolbar != null) {
            screenTitle = toolbar.findViewById(R.id.tvScreenTitle);
            AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();
            if (!TextUtils.isEmpty(accountManager.getPromoCodeTitle())) {
                screenTitle.setText(accountManager.getPromoCodeTitle());
            }
        }
    }

    private void validate() {
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        // Offline submissions stop here with a connection dialog before the progress overlay is
        // shown.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog((Activity) PromoCodesActivity.this, (DialogInterface.OnClickListener) null);
            return;
        }
        progressLayout.setVisibility(View.VISIBLE);
        Optional<AccountSession> credentialsOptional = credentialsRepository.getCredentials();
        // With no stored session there is nothing to build the request from, so the rider is
        // logged out instead.
        if (!credentialsOptional.isPresent()) {
            UiHelper.logout(this);
            return;
        }
        String code = promoCodeField.getText().toString();
        AnalyticsEvents.logEvent("Entered promo code", "code", code);
        // Replies are handled by ApplyResponseListener and failures by ApplyErrorListener, both
        // bound to this activity.
        UsePromoCodeRequest usePromoCodeRequest = new UsePromoCodeRequest(credentialsOptional.get(), getCityId(), code, getRegionInfoProvider(), new ApplyResponseListener(this), new ApplyErrorListener(this));
        usePromoCodeRequest.send();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Shows only the message of the first failed rule of the first error, @NotEmpty being the
        // only annotated rule in this class. Done is re-enabled so the rider can try again.
        final Rule<?> rule = errors.get(0).getFailedRules().get(0);
        errorText.setText(rule.getMessage(this));
        errorText.setVisibility(View.VISIBLE);
        doneButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbarDone) {
            submitPromoCode();
        }
    }

    private void submitPromoCode() {
        // Disabling Done first blocks repeat submissions until validation fails, an invalid-code
        // dialog is dismissed or a reply arrives.
        doneButton.setEnabled(false);
        errorText.setVisibility(View.GONE);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(promoCodeField.getWindowToken(), 0);
        validate();
    }

    /**
     * Called with a WAV code reply. Nothing is opened unless at least one of the app and web links
     * is non-empty, and both links are passed on to IntentUtils.openApp.
     */
    protected void openPromoLink(WavCodeInfo wavcodeInfo) {
        if (!TextUtils.isEmpty(wavcodeInfo.getAppLink()) || !TextUtils.isEmpty(wavcodeInfo.getWebLink())) {
            IntentUtils.openApp(this, wavcodeInfo.getAppLink(), wavcodeInfo.getWebLink());
        }
    }


    /**
     * Handles request failures by error type, using the stored activity for dialogs and logout.
     */
    private class ApplyErrorListener implements ErrorListener {

        final Activity activity;

        ApplyErrorListener(Activity activity) {
            // Logs when the listener is built, which happens as the request is created, not when
            // an error arrives.
            log.debug("OnUsePromoCodeError");
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            // The progress overlay is hidden first, whatever the error type.
            progressLayout.setVisibility(View.GONE);

            // Rethrow to dispatch on the concrete error type
            try {
                // The specific types are caught before APIError so each reaches its own branch;
                // any other APIError falls through to the generic error dialog.
                throw error;
            } catch (InvalidPromoCode e) {
                showInvalidCodeDialog(e.getMessage());
            } catch (AuthError e) {
                AnalyticsEvents.logLogout("auth_error", "/account/rider/promo_code/apply");
                UiHelper.logout(activity);
            } catch (APIError e) {
                PromoCodesActivity.this.showErrorDialog(e, null);
            }
        }

        /**
         * Returns focus to the field. Dismissing the dialog re-enables Done and reopens the
         * keyboard so the rider can correct the code.
         */
        private void showInvalidCodeDialog(final String message) {
            promoCodeField.requestFocus();
            AlertDialogs.showMessageDialog(activity, message, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doneButton.setEnabled(true);
                    KeyboardUtils.showKeyboard(PromoCodesActivity.this);
                }
            });
        }
    }

    /**
     * Handles a successful reply, which onResponse casts to WavCodeInfo.
     */
    private class ApplyResponseListener implements ResponseListener {

        private final Activity activity;

        private ApplyResponseListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(Object response) {
            showResult((WavCodeInfo) response);
        }

        public void showResult(final WavCodeInfo wavCodeInfo) {
            doneButton.setEnabled(true);
            progressLayout.setVisibility(View.GONE);
            // The balance extra is set as the result before any dialog, so the caller receives it
            // whichever button closes the screen. A null reply leaves the screen open with no
            // result set.
            if (wavCodeInfo != null) {
                Intent intent = new Intent();
                intent.putExtra("via.rider.activities.RideCreditActivity.EXTRA_RIDE_CREDIT_BALANCE", wavCodeInfo.getRiderAccount().getAccountBalance().getBalanceAsString());
                setResult(RESULT_OK, intent);
            }
            if (wavCodeInfo == null) {
                return;
            }
            // A WAV code gets a dialog whose OK opens its promo link before finishing and whose
            // Cancel just finishes.
            if (wavCodeInfo.isWavCode()) {

                AlertDialogs.showTitledDialog(PromoCodesActivity.this,
                        wavCodeInfo.getMessage(),
                        PromoCodesActivity.this.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPromoLink(wavCodeInfo);
                                finish();
                            }
                        },
                        PromoCodesActivity.this.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        false);

            } else {
                // Any other code shows its message and finishes when the dialog's button is
                // pressed.
                AlertDialogs.showMessageDialog(activity, wavCodeInfo.getMessage(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Returns this screen's layout resource.
     */
    @Override
    public int getAppsFlyerId() {
        return R.layout.activity_promo_codes;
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
