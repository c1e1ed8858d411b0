/*
 * Email and password login screen. onCreate clears stored credentials and ride details, prefills
 * the email from an intent extra or the last saved email, and wires both fields into a Saripaar
 * Validator. The Next button or the keyboard action calls validate(); on success the network is
 * checked, the progress view replaces the form, and attemptLogin sends a Login request. A
 * successful reply stores credentials, help info and the email, then starts HomeActivity on a
 * cleared task. nextButton's clickability is shared state: a tap sets it false, and each failure
 * path sets it true again, either at once or when its dialog button is pressed.
 */
package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.leanplum.Leanplum;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.ValidationError;

import java.util.List;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mparticle.MParticle;

import singapore.lta.R;

import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.ObservableTextWatcher;
import via.rider.frontend.request.Login;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.share.RemoteConfigs;
import via.rider.model.ProposalDeeplink;
import via.rider.model.TrackedTiming;
import via.rider.model.SignupMethod;
import via.rider.model.GetAccountFailure;
import via.rider.repository.EmailVerificationRepository;
import via.rider.repository.LoginEmailRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.util.KeyboardUtils;
import via.rider.util.KeyboardVisibilityObserver;
import via.rider.util.MParticleLoginHelper;
import via.rider.util.ViaLogger;
import via.rider.util.NetworkUtils;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;

/**
 * Serves as the focus listener for both edit fields and as the validator's result listener.
 */
public class LoginActivity extends BaseToolbarActivity implements View.OnFocusChangeListener, Validator.ValidationListener {

    private static final ViaLogger logger = ViaLogger.forClass(LoginActivity.class);

    // Login Form
    private View loginForm;
    private View loginStatus;
    private TextView loginStatusMessage;
    private View bottomImage;

    // Login Fields
    private CustomTextView emailLabel;
    private CustomTextView passwordLabel;
    /**
     * Sequences order the checks: NotEmpty (1) runs before Email (2), so an empty field reports
     * "required" rather than "invalid email".
     */
    @Email(sequence = 2, messageResId = R.string.error_invalid_email)
    @NotEmpty(sequence = 1, messageResId = R.string.error_field_required)
    private CustomEditText emailEditText;
    /**
     * min = 1 makes this only a non-empty check on the password.
     */
    @Password(sequence = 3, min = 1, messageResId = R.string.error_field_required)
    private CustomEditText passwordEditText;

    // Login Buttons
    private CustomTextView nextButton;
    private View forgotPasswordLink;
    private View signUpLink;

    private Validator validator;
    private UserHelpInfoRepository userHelpInfoRepository;
    /**
     * Holds the last typed email; it is written on pause and after a successful login, and read
     * back to prefill the field.
     */
    private LoginEmailRepository loginEmailRepository2;
    private EmailVerificationRepository emailVerificationRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginEmailRepository2 = new LoginEmailRepository(this);
        userHelpInfoRepository = new UserHelpInfoRepository(this);
        emailVerificationRepository = new EmailVerificationRepository(this);

        // Each time the screen is created, saved credentials and ride details are cleared, so
        // nothing from an earlier session carries into this login.
        credentialsRepository.drop();
        rideDetailsRepository.drop();
        emailVerificationRepository.setEmailResent(false);

        bottomImage = findViewById(R.id.ivLoginBottomImage);
        emailLabel = findViewById(R.id.tvLabelEmail);
        passwordLabel = findViewById(R.id.tvLabelPassword);
        emailEditText = findViewById(R.id.etEmail);
        passwordEditText = findViewById(R.id.etPassword);
        emailEditText.setOnFocusChangeListener(this);
        passwordEditText.setOnFocusChangeListener(this);

        // When the footer image is enabled it is hidden while the keyboard is up and shown again
        // when it closes; otherwise it stays hidden.
        if (RemoteConfigs.ProfileConfig.showFooterImage()) {
            KeyboardVisibilityObserver.addKeyboardListener(this, (isKeyboardVisible, keyboardHeight) ->
                    bottomImage.setVisibility((isKeyboardVisible) ? View.GONE : View.VISIBLE));
        } else {
            bottomImage.setVisibility(View.GONE);
        }

        // The intent extra wins; if it is absent the field ends up empty and the saved email is
        // used instead.
        emailEditText.setText(getIntent().getStringExtra("via.rider.account.EMAIL"));

        // Load the last email login
        if (emailEditText.getText().toString().isEmpty()) {
            emailEditText.setText(loginEmailRepository2.getLastLoginEmail());
        }

        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        // With the email already filled in, focus jumps straight to the password.
        if (!emailEditText.getText().toString().isEmpty()) {
            passwordEditText.requestFocus();
        }

        passwordEditText.setOnEditorActionListener((textView, id, keyEvent) -> {
            // The custom login action or a plain Enter (IME_NULL) runs validation; other actions
            // return false so the keyboard keeps its default behaviour. This path does not disable
            // nextButton.
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                validator.validate();
                return true;
            }
            return false;
        });

        // Content descriptions are set in code only on API 16 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            emailEditText.setContentDescription(getResources().getString(R.string.talkback_login_email));
            passwordEditText.setContentDescription(getResources().getString(R.string.talkback_login_password));
        }

        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = findViewById(R.id.login_status_message);

        validator = new Validator(this);
        validator.setValidationListener(this);

        nextButton = findViewById(R.id.tvNext);
        nextButton.setOnClickListener(v -> {
            // The button is disabled before validating so repeated taps cannot start a second
            // login; every failure path enables it again.
            nextButton.setClickable(false);
            validator.validate();
        });
        nextButton.setClickable(true);

        forgotPasswordLink = findViewById(R.id.forgot_password_link);
        forgotPasswordLink.setOnClickListener(view -> openForgotPassword());

        signUpLink = findViewById(R.id.dont_have_account_link);
        signUpLink.setOnClickListener(v -> {
            // Sign-up is opened only with a network connection; otherwise a connection-error
            // dialog with no click handler is shown.
            if (!NetworkUtils.isNetworkConnected(this)) {
                AlertDialogs.showConnectionErrorDialog((Activity) this, (DialogInterface.OnClickListener) null);
            } else {
                openSignUp();
            }
        });

        // Both fields share one watcher, so an edit in either one updates the Next button.
        emailEditText.addTextChangedListener(fieldTextWatcher);
        passwordEditText.addTextChangedListener(fieldTextWatcher);
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.login;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    @Override
    protected int getNavigationDescriptionRes() {
        return R.string.talkback_back_to_login_signup;
    }

    /**
     * Update label and hint visibility based on focus and text length
     */
    private void updateLabelsAndHints() {
        // A label shows when its field has text or focus. INVISIBLE keeps its space so the layout
        // does not jump, and the hint is cleared under focus because the label takes its place.
        emailLabel.setVisibility((emailEditText.getText().length() > 0 || emailEditText.hasFocus()) ?
                View.VISIBLE : View.INVISIBLE);
        passwordLabel.setVisibility((passwordEditText.getText().length() > 0 || passwordEditText.hasFocus()) ?
                View.VISIBLE : View.INVISIBLE);

        emailEditText.setHint(emailEditText.hasFocus() ? "" : getString(R.string.prompt_email));
        passwordEditText.setHint(passwordEditText.hasFocus() ? "" : getString(R.string.prompt_password));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause lets the next visit prefill this email through getLastLoginEmail; the
        // null checks cover a pause before onCreate has created these.
        if (loginEmailRepository2 != null && emailEditText != null) {
            loginEmailRepository2.save(emailEditText.getText().toString());
        }
    }

    private void openForgotPassword() {
        AnalyticsEvents.logEvent("signup_forgot_password_click", MParticle.EventType.Other);

        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Request code 1 is the one onActivityResult matches for the forgot-password result.
        startActivityForResultWithSlide(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The SMS-sent flag is copied into this activity's own intent so that wasSmsSent, and
            // through it openHome, can read it later.
            getIntent().putExtra("via.rider.ForgotPasswordActivity.EXTRA_SMS_SENT", data.getBooleanExtra("via.rider.ForgotPasswordActivity.EXTRA_SMS_SENT", false));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean wasSmsSent() {
        return getIntent().getBooleanExtra("via.rider.ForgotPasswordActivity.EXTRA_SMS_SENT", false);
    }

    private void openSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.putExtra("via.rider.activities.CommonSignUpActivity.EXTRA_START_FROM_LOGIN", true);
        startActivityWithSlide(intent);
    }

    @Override
    public void onValidationSucceeded() {
        // The network is checked only after validation passes; pressing the dialog's button makes
        // Next tappable again.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> nextButton.setClickable(true));

        } else {
            KeyboardUtils.hideKeyboard(this);
            loginStatusMessage.setText(R.string.login_progress_logging_in);
            showProgress(true);
            attemptLogin();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only the first error and its first failed rule are shown. For example, an empty email
        // fails NotEmpty, so the "required" message appears on the email field.
        View failedView = errors.get(0).getView();
        Rule<?> failedRule = errors.get(0).getFailedRules().get(0);
        nextButton.setClickable(true);
        String message = failedRule.getMessage(this);

        // Edit fields get focus and an inline error; any other failing view gets a short toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void openHome(String message) {
        Intent homeIntent = new Intent(LoginActivity.this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from home cannot return to this
        // login screen.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (message != null) {
            homeIntent.putExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA", message);
        }
        // A proposal deeplink that reached login is passed on to home, together with the SMS-sent
        // flag and a marker that home was opened right after login.
        if(getIntent() != null && getIntent().hasExtra("proposal_deeplink_extra")) {
            homeIntent.putExtra("proposal_deeplink_extra", (ProposalDeeplink) getIntent().getParcelableExtra("proposal_deeplink_extra"));
        }
        homeIntent.putExtra("via.rider.ForgotPasswordActivity.EXTRA_SMS_SENT", wasSmsSent());
        homeIntent.putExtra("via.rider.activities.AbstractHomeActivity.IS_AFTER_LOGIN_EXTRA", true);
        startActivity(homeIntent);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // The form and the progress view are switched in opposite directions, so only one of them
        // is visible at a time.
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void attemptLogin() {
        final String email = emailEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        AnalyticsEvents.logEvent("manual_login_attempt_click");

        // The request carries the typed credentials, the city id, the region provider and the
        // location if one is known. Its success and error callbacks handle the reply, and nothing
        // is sent until send() is called.
        new Login(email, password, getCityId(), getRegionInfoProvider(), getLocationOrNull(), response -> {
            // The user id from whoAmI tags the MParticle login and, when enabled, becomes the
            // AppsFlyer customer id as a string.
            MParticleLoginHelper.loginToMParticle(SignupMethod.MANUAL, email, response.getWhoAmI().getId().toString());
            if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
                AppsFlyerLib.getInstance().setCustomerUserId("" + response.getWhoAmI().getId());
            }

            // create the user's help info entry if it does not exist yet
            if(userHelpInfoRepository.getUserHelpInfoById(response.getWhoAmI().getId()) == null) {
                // A help-info entry is created inactive only for a user who has none, so an
                // existing entry survives later logins.
                TrackedTiming trackedTiming = new TrackedTiming(response.getWhoAmI().getId());
                trackedTiming.setActive(false);
                userHelpInfoRepository.add(trackedTiming);
            }

            // save credentials for login users
            credentialsRepository.saveCredentials(response.getWhoAmI().getId(), response.getWhoAmI().getAuthToken());
            // Credentials and the email are stored before openHome starts HomeActivity.
            loginEmailRepository2.save(email);
            openHome(response.getMessage());

            // Update Leanplum on the user
            Leanplum.forceContentUpdate();
        }, throwable -> {
            // Any failure brings the form back before the error is reported.
            showProgress(false);
            try {
                // Rethrowing sends the error to the first catch whose type matches: AuthError is
                // tried first, then APIError, then any other Exception.
                throw throwable;
            } catch (AuthError e) {
                // On an auth error, pressing the dialog button clears the password, focuses it and
                // reopens the keyboard for another try.
                AlertDialogs.showMessageDialog(this, throwable.getMessage(), (dialog, which) -> {
                    nextButton.setClickable(true);
                    passwordEditText.getText().clear();
                    passwordEditText.requestFocus();
                    KeyboardUtils.showKeyboard(this);
                });
            } catch (APIError e) {
                logger.error("LoginActivity.requestLogin.onErrorResponse APIError: " + e.getClass().toString() + " + e.getMessage(): " + e.getMessage());
                showErrorDialog(e, (dialog, which) -> nextButton.setClickable(true));
            } catch (Exception e) {
                // Other failures show nothing and only make Next tappable again.
                nextButton.setClickable(true);
            }
        }).send();
    }
    @Override
    public void onApiClientConnected(Bundle connectionHint) {
        super.onApiClientConnected(connectionHint);
        // Once the location client connects, the city is fetched for the current location, with a
        // failure marker naming this class and method.
        fetchCity(getLocationOrNull(), null,
                new GetAccountFailure(getClass(), "onApiClientConnected"));
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult result) {
        super.onApiClientConnectionFailed(result);
        logger.error("onConnectionFailed()");
        if (result.hasResolution()) {
            try {
                // Request code 9000 starts the resolution screen for a connection error that can
                // be resolved.
                result.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                logger.error("connection failed: " + e);
            }
        } else {
            logger.error("onConnectionFailed() with error: " + result.getErrorCode());
        }
    }

    private ObservableTextWatcher fieldTextWatcher = new ObservableTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Next is enabled only while both fields are non-empty; for example, clearing the
            // password disables it and switches its spoken description to the disabled text.
            boolean enabled = emailEditText != null && passwordEditText != null &&
                    (emailEditText.length() > 0 && passwordEditText.length() > 0);
            nextButton.setContentDescription(enabled ? R.string.talkback_login_btn_login_enabled : R.string.talkback_login_btn_login_disabled);
            nextButton.setEnabled(enabled);
        }
    };

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A focus change on either field refreshes the labels and hints of both.
        updateLabelsAndHints();
    }

}
