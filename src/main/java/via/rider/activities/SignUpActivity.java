/*
 * Runs the rider sign-up form: collects name, phone, email and password, checks the new account
 * with the server, then creates the account directly or hands off to SMS verification or payment
 * setup. onCreate wires the views and the field, focus and keyboard listeners, and prefills from a
 * profile deeplink when one is passed. Submitting caches the field values in the activity's
 * fields, and every later step reads from those fields. The selected Country is stored as the tag
 * of countryPhoneCode, and getPhoneDetails, the SMS request and the country picker all read it
 * from there. The Next button is made unclickable while a request runs, and each result path makes
 * it clickable again.
 */
package via.rider.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.CheckableImageView;
import via.rider.components.CustomEditText;
import via.rider.components.CustomTextView;
import via.rider.components.HighlightClickableSpan;
import via.rider.components.ObservableTextWatcher;
import via.rider.components.SpanSelectionMovementMethod;
import via.rider.config.Country;
import via.rider.frontend.account2.SignUpRequest;
import via.rider.frontend.account2.ProfileUpdateRequest;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;
import via.rider.frontend.profile.PhoneDetails;
import via.rider.frontend.verification.ContactMethod;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.PhoneVerificationGeneralError;
import via.rider.frontend.error.SuspiciousEmail;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.frontend.request.CheckNewAccountValid;
import via.rider.frontend.request.CreateAccount;
import via.rider.frontend.request.GetCommuterBenefits;
import via.rider.frontend.request.StartVerificationRequest;
import via.rider.frontend.response.CommuterBenefitsBinsResponse;
import via.rider.frontend.response.CreditCardSetup;
import via.rider.listeners.VisibilityListener;
import via.rider.model.AccountInfoParcel;
import via.rider.model.GetAccountFailure;
import via.rider.model.ProfileDeeplink;
import via.rider.model.ProfileMode;
import via.rider.model.ProposalDeeplink;
import via.rider.model.TrackedTiming;
import via.rider.model.IdLabelPair;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.repository.UserPhotoRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;
import via.rider.util.CountryUtils;
import via.rider.util.DeviceInfo;
import via.rider.util.IntentUtils;
import via.rider.util.KeyboardUtils;
import via.rider.util.KeyboardVisibilityObserver;
import via.rider.util.MediaUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.PermissionsHelper;
import via.rider.util.PhoneMaskWatcher;
import via.rider.util.PhoneNumberWatcher;
import via.rider.util.TextHelper;

/**
 * Sign up as a new rider activity.
 */
public class SignUpActivity extends BasePhotoActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    private static final ViaLogger logger = ViaLogger.forClass(SignUpActivity.class);
    private AccessibilityManager accessibilityManager;
    private UserPhotoRepository userPhotoRepository;
    private UserHelpInfoRepository userHelpInfoRepository;
    private RelativeLayout progressLayout;
    private RelativeLayout bottomSignUpView;

    protected LinearLayout subscribeEmailContainer;
    protected CheckableImageView subscribeEmailCheckbox;
    protected CustomTextView nextButton;

    private CustomEditText firstNameField;
    private CustomEditText lastNameField;
    private CustomEditText emailField;
    private CustomEditText phoneField;
    private CustomEditText passwordField;
    private CustomTextView countryPhoneCode;
    private ImageView countryFlagImage;
    private CustomTextView labelFirstName;
    private CustomTextView labelLastName;
    private CustomTextView labelPhoneNumber;
    private CustomTextView labelEmail;
    private CustomTextView labelPassword;
    private CustomTextView subscribeEmailAcknowledgement;

    private LinearLayout countryCodeLayout;
    private ImageView defaultLogo;
    private LinearLayout termsLayout;
    private LinearLayout termsTalkBackLayout;
    private CustomTextView goToLoginView;
    private View termsOfUseButton;
    private View privacyPolicyButton;
    private ScrollView scrollView;
    private RelativeLayout signUpBottomImage;

    private PermissionsHelper permissionHelper = new PermissionsHelper();

    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String email;
    private String password;
    private TransformationMethod passwordTransformation = new PasswordTransformationMethod();
    /**
     * Sent with each ContactInfo; it becomes true once the rider confirms an email the server
     * flagged as suspicious, and false if they choose to edit it.
     */
    private Boolean overrideSuspiciousEmail = false;

    /**
     * Only one phone formatter is attached at a time, picked by the selected country's flag in
     * onOptionSelected.
     */
    private PhoneMaskWatcher usPhoneWatcher;
    private PhoneNumberWatcher ilPhoneWatcher;

    /**
     * Kept after onCreate so its promo code can be added to the payment bundle later.
     */
    private ProfileDeeplink profileDeeplink;

    /**
     * Compares the password field's current transformation with the one seen on the previous
     * change to detect that the password has just been switched to plain text.
     */
    private ObservableTextWatcher textWatcher = new ObservableTextWatcher() {
        @Override
        public void afterTextChanged(final Editable editable) {
            // Announce the password character by character while it is shown in plain text
            if (passwordField != null && passwordField.getTransformationMethod() == null && passwordTransformation != null) {
                // Splitting on the empty pattern gives each character as its own string, so
                // TalkBack reads the password one character at a time.
                for (String s : passwordField.getText().toString().split("")) {
                    passwordField.announceForAccessibility(s);
                }
            }
            // Stores the current transformation, so the announcement happens only on the first
            // text change after the password is unmasked; once it is stored as null the condition
            // fails.
            passwordTransformation = passwordField.getTransformationMethod();
        }
    };
    /**
     * Order matters: the field watchers report the first blank field in this order, which is first
     * name, last name, phone, email, then password.
     */
    private List<CustomEditText> editTexts;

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
        // Uses the plain back-to-login description only when the intent carries the
        // start-from-login flag set to true; a missing intent, missing flag or false flag all use
        // the login/sign-up variant.
        return getIntent() == null || !getIntent().getBooleanExtra("via.rider.activities.CommonSignUpActivity.EXTRA_START_FROM_LOGIN", false) ?
                R.string.talkback_back_to_login_signup : R.string.talkback_back_to_login;
    }

    @Override
    protected String getScreenName() {
        return "signup";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accessibilityManager = (AccessibilityManager) ViaRiderApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);

        userPhotoRepository = new UserPhotoRepository(this);
        userHelpInfoRepository = new UserHelpInfoRepository(this);
        progressLayout = findViewById(R.id.progress_layout);
        bottomSignUpView = findViewById(R.id.rlBottomSignUpView);
        subscribeEmailAcknowledgement = findViewById(R.id.tvSubscribeEmailAcknowledgement);
        subscribeEmailContainer = findViewById(R.id.llSubscribeEmailContainer);
        subscribeEmailCheckbox = findViewById(R.id.cbSubscribeEmail);

        // The marketing opt-in row is shown only when remote config enables it; in opt-out mode
        // the label asks the rider not to subscribe, which inverts what a checked box means.
        if (RemoteConfigs.SignUpConfig.shouldShowMarketingOptIn()) {
            subscribeEmailContainer.setVisibility(View.VISIBLE);
            subscribeEmailCheckbox.setOnClickListener(this);
            subscribeEmailCheckbox.setChecked(RemoteConfigs.SignUpConfig.isMarketingOptInDefault());
            subscribeEmailAcknowledgement.setText(RemoteConfigs.SignUpConfig.isMarketingOptOut() ?
                    R.string.signup_do_not_subscribe_email :
                    R.string.signup_subscribe_email);
        } else {
            subscribeEmailContainer.setVisibility(View.GONE);
        }

        goToLoginView = findViewById(R.id.tvGoToLogin);
        goToLoginView.setOnClickListener(this);
        nextButton = findViewById(R.id.tvNext);
        nextButton.setOnClickListener(this);
        countryFlagImage = findViewById(R.id.ivCountryCode);
        firstNameField = findViewById(R.id.first_name);
        lastNameField = findViewById(R.id.last_name);
        emailField = findViewById(R.id.etEmail);
        phoneField = findViewById(R.id.cell_phone);
        passwordField = findViewById(R.id.etPassword);
        labelFirstName = findViewById(R.id.tvLabelFirstName);
        labelLastName = findViewById(R.id.tvLabelLastName);
        labelPhoneNumber = findViewById(R.id.tvLabelPhoneNumber);
        labelEmail = findViewById(R.id.tvLabelEmail);
        labelPassword = findViewById(R.id.tvLabelPassword);

        countryFlagImage.setOnFocusChangeListener(this);
        firstNameField.setOnFocusChangeListener(this);
        lastNameField.setOnFocusChangeListener(this);
        emailField.setOnFocusChangeListener(this);
        phoneField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        firstNameField.requestFocus();

        // Both watchers are created up front but attached to the phone field only by
        // onOptionSelected.
        usPhoneWatcher = new PhoneMaskWatcher(phoneField);
        ilPhoneWatcher = new PhoneNumberWatcher(phoneField);
        passwordField.addTextChangedListener(textWatcher);

        countryPhoneCode = findViewById(R.id.country_phone_code);
        countryCodeLayout = findViewById(R.id.llCountryCode);
        countryCodeLayout.setOnClickListener(this);

        // Must run before the phone is read anywhere, because it sets the country tag that
        // getPhoneDetails casts and dereferences.
        onOptionSelected(CountryUtils.getCurrentCountry(this));

        // On API level 16 and below the fields get explicit TalkBack descriptions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            firstNameField.setContentDescription(getResources().getString(R.string.talkback_signup_first_name));
            lastNameField.setContentDescription(getResources().getString(R.string.talkback_signup_last_name));
            phoneField.setContentDescription(getResources().getString(R.string.talkback_signup_phone_number));
            emailField.setContentDescription(getResources().getString(R.string.talkback_signup_email));
            passwordField.setContentDescription(getResources().getString(R.string.talkback_signup_password));
        }

        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        phoneField.setImeActionLabel(getString(R.string.next), EditorInfo.IME_ACTION_NEXT);
        // Enter or the Next IME action on the phone field submits the whole form; this path calls
        // onSubmit without first making the Next button unclickable.
        phoneField.setOnEditorActionListener((TextView textView, int actionId, KeyEvent event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                onSubmit();
                return true;
            } else {
                return false;
            }
        });

        updatePasswordHint();

        editTexts = Collections.unmodifiableList(Arrays.asList(firstNameField, lastNameField, phoneField, emailField, passwordField));

        scrollView = findViewById(R.id.sign_up_form);
        termsLayout = findViewById(R.id.llTerms);
        termsTalkBackLayout = findViewById(R.id.llTermsTalkBack);

        termsOfUseButton = findViewById(R.id.btnTermsOfUse);
        privacyPolicyButton = findViewById(R.id.btnPrivacyPolicy);
        signUpBottomImage = findViewById(R.id.ivSignupBottomImage);

        termsOfUseButton.setOnClickListener(v -> openTermsOfUse());
        privacyPolicyButton.setOnClickListener(v -> openPrivacyPolicy());

        CustomTextView agreeText = findViewById(R.id.agree_to_terms);
        String agree = getString(R.string.agree_to_terms);
        // The inner call attaches the terms-of-use link at the #a# marker, and the outer call
        // attaches the privacy-policy link at the #b# marker of the result.
        agreeText.setText(TextHelper.applyMarkerSpans(TextHelper.applyMarkerSpans(agree, "#a#",
                new HighlightClickableSpan(R.color.colorLink, R.color.colorLinkPressed, R.color.transparent) {
                    @Override
                    public void onClick(View widget) {
                        openTermsOfUse();
                    }
                }), "#b#",
                new HighlightClickableSpan(R.color.colorLink, R.color.colorLinkPressed, R.color.transparent) {
                    @Override
                    public void onClick(View widget) {
                        openPrivacyPolicy();
                    }
                }));
        // Without a movement method the clickable spans would not receive touches.
        agreeText.setMovementMethod(new SpanSelectionMovementMethod());

        updateTermsLayout();
        loadAvatar(savedInstanceState);

        // All fields start empty, so the disabled-button description names the first field,
        // matching what the field watchers report.
        nextButton.setContentDescription(String.format(getString(R.string.talkback_signup_btn_disabled), firstNameField.getHint().toString()));
        addFieldWatchers();

        AnalyticsEvents.logEvent("sign_up_rider_info", MParticle.EventType.Other);

        // The extra is removed from the intent right after it is read.
        if (getIntent().hasExtra("profile_deeplink_extra")) {
            profileDeeplink = getIntent().getParcelableExtra("profile_deeplink_extra");
            getIntent().removeExtra("profile_deeplink_extra");
            if (profileDeeplink.hasProfileData()) {
                firstNameField.setText(profileDeeplink.getFirstName());
                lastNameField.setText(profileDeeplink.getLastName());
                emailField.setText(profileDeeplink.getEmail());
                // Phone is prefilled after the text fields so it can also switch the selected
                // country before the number is set.
                prefillPhone(profileDeeplink.getPhone(), profileDeeplink.getCountryCode());
                passwordField.setText(profileDeeplink.getPassword());
            }
        }

        AnalyticsEvents.logEvent("sign_up_rider_info", "is_deeplink", profileDeeplink != null ? "Y" : "N");

        if (RemoteConfigs.ProfileConfig.showFooterImage()) {
            // When the keyboard opens, the footer image is hidden and onFocusChange runs again for
            // the focused field, so its scroll target is computed against the resized layout.
            KeyboardVisibilityObserver.addKeyboardListener(this, (boolean isOpen, int keyHeight) -> {
                if (isOpen) {
                    signUpBottomImage.setVisibility(View.GONE);

                    for (CustomEditText editText : editTexts) {
                        if (editText.hasFocus()) {
                            onFocusChange(editText, true);
                        }
                    }
                } else {
                    signUpBottomImage.setVisibility(View.VISIBLE);
                }
            });
        } else {
            signUpBottomImage.setVisibility(View.GONE);
        }
    }

    /**
     * Despite its name this builds only the ContactInfo part of a request, including the current
     * marketing preference and the suspicious-email override.
     */
    private ContactInfo buildSignUpRequest(String email, String phone, PhoneDetails phoneDetails) {
        return new ContactInfo(email, phone, phoneDetails, getSubscribeEmailPreference(), overrideSuspiciousEmail);
    }

    /**
     * Prefill the phone component if data is available.
     *
     * @param localOrE164Phone The phone number, with or without the plus prefix.
     * @param countryCode      The country code in iso format.
     */
    private void prefillPhone(@Nullable String localOrE164Phone, @Nullable String countryCode) {
        // With no phone but an ISO code, only the country is selected and the rest of the method
        // is skipped. With neither, nothing changes.
        if (TextUtils.isEmpty(localOrE164Phone)) {
            if (!TextUtils.isEmpty(countryCode)) {
                onOptionSelected(CountryUtils.findCountryByIso(this, countryCode));
            }
        } else if (!localOrE164Phone.startsWith("+")) {
            // A leading plus is added so the number can be parsed as international without a
            // default region.
            localOrE164Phone = "+" + localOrE164Phone;
        }

        if (!TextUtils.isEmpty(localOrE164Phone)) {
            String prefillCountryCode;
            String prefillPhone = "";

            try {
                // For example "+4420..." parses to country code 44, giving prefillCountryCode
                // "+44" and the national digits as prefillPhone. If parsing fails, both stay empty
                // and the phone field is cleared.
                Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(localOrE164Phone, null);
                prefillCountryCode = "+" + number.getCountryCode();
                prefillPhone = number.getNationalNumber() + "";
            } catch (Exception ignore) {
                prefillCountryCode = "";
            }

            // An explicit ISO code wins over the code parsed from the number.
            Country country = TextUtils.isEmpty(countryCode) ? CountryUtils.findCountryByPhoneCode(this, prefillCountryCode) : CountryUtils.findCountryByIso(this, countryCode);
            onOptionSelected(country);
            phoneField.setText(prefillPhone);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Touch exploration can be turned on or off while the screen is in the background, so the
        // terms layout and password hint are re-evaluated on each resume.
        updateTermsLayout();
        updatePasswordHint();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void updateTermsLayout() {
        // Under touch exploration the inline text links are swapped for a layout with separate
        // terms and privacy buttons.
        if (accessibilityManager.isTouchExplorationEnabled()) {
            termsLayout.setVisibility(View.GONE);
            termsTalkBackLayout.setVisibility(View.VISIBLE);
        } else {
            termsLayout.setVisibility(View.VISIBLE);
            termsTalkBackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens only when connected; otherwise isNetworkAvailable has already shown the connection
     * dialog.
     */
    public void openTermsOfUse() {
        if (isNetworkAvailable()) {
            Intent intent = new Intent(SignUpActivity.this, LegalAgreementsWebViewActivity.class);
            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", riderConfigurationRepository.getTermsOfUseLink());
            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", getResources().getString(R.string.terms_of_use_title));
            startActivityWithSlide(intent);
        }
    }

    public void openPrivacyPolicy() {
        if (isNetworkAvailable()) {
            Intent intent = new Intent(SignUpActivity.this, LegalAgreementsWebViewActivity.class);
            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_URL_TO_LOAD", riderConfigurationRepository.getPrivacyPolicyLink());
            intent.putExtra("via.rider.activities.BaseWebViewActivity.EXTRA_ACTIVITY_TITLE", getResources().getString(R.string.privacy_policy_title));
            startActivityWithSlide(intent);
        }
    }

    private void updateFieldLabels() {
        // A label shows while its field has text or focus. INVISIBLE keeps its space so the form
        // does not shift.
        labelFirstName.setVisibility(firstNameField.getText().length() > 0 || firstNameField.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        labelLastName.setVisibility(lastNameField.getText().length() > 0 || lastNameField.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        labelPhoneNumber.setVisibility(phoneField.getText().length() > 0 || phoneField.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        labelEmail.setVisibility(emailField.getText().length() > 0 || emailField.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        labelPassword.setVisibility(passwordField.getText().length() > 0 || passwordField.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        // The hint is cleared while a field has focus, so the label above it takes its place. This
        // also affects the hint that addFieldWatchers reads.
        firstNameField.setHint(firstNameField.hasFocus() ? "" : getString(R.string.prompt_first_name));
        lastNameField.setHint(lastNameField.hasFocus() ? "" : getString(R.string.prompt_last_name));
        phoneField.setHint(phoneField.hasFocus() ? "" : getString(R.string.profile_phone_number));
        emailField.setHint(emailField.hasFocus() ? "" : getString(R.string.prompt_email));
        passwordField.setHint(passwordField.hasFocus() ? "" : getString(R.string.password_hint));
    }

    /**
     * Shows the connection-error dialog as a side effect before returning false.
     */
    private boolean isNetworkAvailable() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, null);
            return false;
        }
        return true;
    }

    private void addFieldWatchers() {
        for (EditText field : editTexts) {
            field.addTextChangedListener(new ObservableTextWatcher() {
                @Override
                public void afterTextChanged(final Editable editable) {
                    // Each change re-checks every field, not just the edited one. A field counts
                    // as empty when its trimmed text is empty, so whitespace alone keeps Next
                    // disabled.
                    for (EditText field : editTexts) {
                        if (field.getText().toString().trim().length() <= 0) {
                            nextButton.setEnabled(false);
                            // A focused field, or the password under touch exploration, has an
                            // empty hint, so the password hint string is used as the fallback
                            // name.
                            if (!TextUtils.isEmpty(field.getHint())) {
                                nextButton.setContentDescription(String.format(getString(R.string.talkback_signup_btn_disabled), field.getHint().toString()));
                            } else {
                                nextButton.setContentDescription(String.format(getString(R.string.talkback_signup_btn_disabled), getString(R.string.password_hint)));
                            }
                            return;
                        }
                    }
                    nextButton.setEnabled(true);
                    nextButton.setContentDescription(R.string.talkback_signup_btn_enabled);
                }
            });
        }
    }

    public void updatePasswordHint() {
        AccessibilityManager am = (AccessibilityManager) ViaRiderApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am.isTouchExplorationEnabled()) {
            passwordField.setHint("");
        } else {
            passwordField.setHint(R.string.password_hint);
        }
    }

    private void onOptionSelected(final Country country) {
        // Limits the phone field to 20 characters whatever the country.
        final InputFilter[] filters = {new InputFilter.LengthFilter(20)};

        phoneField.setFilters(filters);

        // Removing before adding makes sure each watcher is attached at most once, since TextView
        // accepts the same listener more than once.
        if (country.getFlagResId() == R.mipmap.us_flag) {
            phoneField.removeTextChangedListener(usPhoneWatcher);
            phoneField.addTextChangedListener(usPhoneWatcher);
        } else {
            phoneField.removeTextChangedListener(usPhoneWatcher);
        }

        if (country.getFlagResId() == R.mipmap.il_flag) {
            phoneField.removeTextChangedListener(ilPhoneWatcher);
            phoneField.addTextChangedListener(ilPhoneWatcher);
        } else {
            phoneField.removeTextChangedListener(ilPhoneWatcher);
        }

        countryPhoneCode.setText(country.getPhoneCode());
        // The tag is the single source of the selected country for getPhoneDetails,
        // requestSmsVerification and the country picker.
        countryPhoneCode.setTag(country);
        countryFlagImage.setImageResource(country.getFlagResId());
    }

    /**
     * Collects the form fields and checks that the new account is valid.
     */
    public void onSubmit() {
        // When offline, the dialog's button makes Next clickable again, since the click handler
        // disabled it.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> nextButton.setClickable(true));
            return;
        }

        firstName = firstNameField.getText().toString();
        lastName = lastNameField.getText().toString();
        email = emailField.getText().toString();
        // The dial code shown for the country is joined with the typed digits before formatting,
        // e.g. "+1" and "5551234" become one string passed to formatPhoneNumber.
        phoneNumber = CountryUtils.formatPhoneNumber(countryPhoneCode.getText() + phoneField.getText().toString());
        password = passwordField.getText().toString();
        // Must follow the assignments above; every later step reads these cached fields instead of
        // the views.
        verifyAvailability();
    }

    private void verifyAvailability() {

        KeyboardUtils.hideKeyboard(this);
        showProgress(true);

        // The city is fetched first because the validity check and account creation are both sent
        // with getCityId().
        fetchCityForLocation(response -> {
            logger.debug("SMSVerification: get city response = " + response);

            new CheckNewAccountValid(buildSignUpRequest(email, phoneNumber, getPhoneDetails()), password,
                    new PersonName(firstName, lastName, ""), getRegionInfoProvider(), getCityId(), setup -> {
                // On success the account step starts before the button and progress are reset, and
                // the same contact data is reused to build a profile update.
                AnalyticsEvents.logEvent("signup_rider_info_success");

                createAccount(setup);

                nextButton.setClickable(true);

                ProfileUpdateRequest request = new ProfileUpdateRequest(new PersonName(firstName, lastName, null),
                        buildSignUpRequest(email, phoneNumber, getPhoneDetails()), null, null);

                if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
                    trackLeanplumUser(request);
                }

                onOptionSelected(request);
                showProgress(false);

            }, error -> {
                AnalyticsEvents.logEvent("signup_rider_info_failure", "emailaddress", email);
                showProgress(false);

                try {
                    // Rethrowing the error lets the catch clauses dispatch on its type; the
                    // specific types come before the general APIError handler, and anything else
                    // only re-enables Next.
                    throw error;
                } catch (SuspiciousEmail e) {
                    logger.debug("SUSPICIOUS_EMAIL_CHECK, error = " + e.getMessage());

                    AlertDialogs.showTitledDialog(this, error.getMessage(), getString(R.string.yes),
                            (dialog, which) -> {
                                nextButton.setClickable(true);
                                // Confirming the email resubmits with the override set, so the
                                // server is asked to accept the flagged address.
                                overrideSuspiciousEmail = true;
                                verifyAvailability();
                            },
                            getString(R.string.no_edit),
                            (dialog, which) -> {
                                nextButton.setClickable(true);
                                overrideSuspiciousEmail = false;
                                emailField.requestFocus();
                                KeyboardUtils.showKeyboard(this);
                            }, false);

                } catch (UnsupportedAppVersion e) {
                    AlertDialogs.showTitledDialog(this, error.getMessage(), getString(R.string.update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nextButton.setClickable(true);

                            HashMap<String, String> eventData = new HashMap<>();
                            eventData.put("Action", "Store link");
                            AnalyticsEvents.logEvent("ObsoleteVersionPopup", MParticle.EventType.Navigation, eventData);

                            IntentUtils.openPlayStore(SignUpActivity.this);
                        }
                    }, getString(R.string.cancel), (dialog, which) -> {
                        nextButton.setClickable(true);

                        HashMap<String, String> eventData = new HashMap<>();
                        eventData.put("Action", "cancel");

                        AnalyticsEvents.logEvent("ObsoleteVersionPopup", MParticle.EventType.Navigation, eventData);
                        // Cancelling the update prompt closes the sign-up screen.
                        finish();
                    }, false);
                } catch (APIError e) {
                    logger.error("SignUpActivity.checkAvailability.ErrorListener APIError: " + e.getClass().toString() + ": " + e.getMessage());
                    showErrorDialog(e, (dialog, which) -> nextButton.setClickable(true));
                } catch (Exception e) {
                    nextButton.setClickable(true);
                }
            }).send();
        }, new GetAccountFailure(getClass(), "checkAvailability"));
    }

    protected void createAccount(CreditCardSetup creditCardSetup) {
        // With billing enabled, commuter-benefit bins are fetched first. A failed request or no
        // connection still continues, just with null bins.
        if (RemoteConfigs.MenuConfig.shouldShowBillingItem()) {
            if (NetworkUtils.isNetworkConnected(this)) {
                new GetCommuterBenefits(null, getCityId(), getRegionInfoProvider(), commuterBenefitsBinsResponse -> {
                    routeToPaymentOrVerification(creditCardSetup, commuterBenefitsBinsResponse);
                }, volleyError -> {
                    routeToPaymentOrVerification(creditCardSetup, null);
                }).send();
            } else {
                routeToPaymentOrVerification(creditCardSetup, null);
            }
        } else {
            nextButton.setClickable(false);

            if (!NetworkUtils.isNetworkConnected(this)) {
                AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> nextButton.setClickable(true));
            } else {

                // SMS verification is skipped when the server does not ask for it or when the
                // rider model reports this E.164 number as recent; only then is the account
                // created here.
                if (creditCardSetup.isShouldVerifyPhone() && !ViaRiderApplication.getInstance().getRiderModel().isRecent(getPhoneDetails().getE164Format())) {
                    requestSmsVerification(buildPaymentBundle(creditCardSetup, null));
                } else {
                    new CreateAccount(buildBillingRequest(creditCardSetup), getRegionInfoProvider(), getCityId(), getLocationOrNull(), response -> {
                        AnalyticsEvents.logEvent("signup_billing_info_successful");

                        // Credentials are saved before any other account data so the new rider is
                        // signed in.
                        credentialsRepository.saveCredentials(response.getWhoAmI().getId(), response.getWhoAmI().getAuthToken());

                        // A help-info record is created inactive only when none exists for this
                        // rider id, so an existing record is left unchanged.
                        if (userHelpInfoRepository.getUserHelpInfoById(response.getWhoAmI().getId()) == null) {
                            TrackedTiming helpInfo = new TrackedTiming(response.getWhoAmI().getId());
                            helpInfo.setActive(false);
                            userHelpInfoRepository.add(helpInfo);
                        }

                        String selectedImage = getIntent().getStringExtra("selected_image");

                        if (!TextUtils.isEmpty(selectedImage)) {
                            userPhotoRepository.add(new IdLabelPair(response.getWhoAmI().getId(), selectedImage));
                        }

                        loginEmailRepository.save(response.getRiderAccount().getRiderProfile().getContact().getEmail());

                        if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
                            com.appsflyer.AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(response.getWhoAmI().getId()));
                        }

                        logger.debug("OnCreateAccountResponse, Start MapActivity");

                        // The WAV message falls back to getWavMessage when getMessageForWav is
                        // empty.
                        navigateToMap(response.getMessage(), TextUtils.isEmpty(response.getMessageForWav()) ? response.getWavMessage() : response.getMessageForWav(),
                                response.getWebLink(), response.getAppLink(), response.getEmailVerificationAnnouncement());

                        nextButton.setClickable(true);

                    }, error -> {
                        AnalyticsEvents.logEvent("Sign up failed", "error", error.getMessage());
                        showProgress(false);
                        try {
                            // Only APIError is caught here, so only that type shows the error
                            // dialog and re-enables Next.
                            throw error;
                        } catch (APIError e) {
                            logger.error("CreditCardActivity.OnCreateAccountError APIError: " + e.getClass().toString() + ": " + e.getMessage());
                            showErrorDialog(error, null);
                            nextButton.setClickable(true);
                        }
                    }).setFailureInvestigation(new GetAccountFailure(getClass(), "onAccountAvailable")).send();
                }
            }
        }
    }

    private void routeToPaymentOrVerification(CreditCardSetup creditCardSetup, CommuterBenefitsBinsResponse commuterBenefitsBinsResponse) {
        // Same verification rule as the no-billing branch, but riders who skip verification go to
        // payment setup instead of account creation.
        if (creditCardSetup.isShouldVerifyPhone() && !ViaRiderApplication.getInstance().getRiderModel().isRecent(getPhoneDetails().getE164Format())) {
            requestSmsVerification(buildPaymentBundle(creditCardSetup, commuterBenefitsBinsResponse));
        } else {
            openAddPaymentMethod(buildPaymentBundle(creditCardSetup, commuterBenefitsBinsResponse));
        }
    }

    private void navigateToMap(String message, String wavMessage, String wavAppWebUrl, String wavAppPackage, Announcement emailVerificationAnnouncement) {
        Intent intent = new Intent(SignUpActivity.this, MapActivity.class);
        // Clearing the task makes the map the root, so Back does not return to sign-up.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Each optional extra is added only when it is non-empty or non-null.
        if (!TextUtils.isEmpty(message)) {
            intent.putExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA", message);
        }

        if (!TextUtils.isEmpty(wavMessage)) {
            intent.putExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA", wavMessage);
        }

        if (!TextUtils.isEmpty(wavAppWebUrl)) {
            intent.putExtra("via.rider.activities.MapActivity.WAV_APP_WEB_URL_EXTRA", wavAppWebUrl);
        }

        if (!TextUtils.isEmpty(wavAppPackage)) {
            intent.putExtra("via.rider.activities.MapActivity.WAV_APP_PACKAGE_EXTRA", wavAppPackage);
        }

        if (emailVerificationAnnouncement != null) {
            intent.putExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA", emailVerificationAnnouncement);
        }

        intent.putExtra("via.rider.activities.MapActivity.AFTER_SIGNUP", true);
        intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", getCurrentLocationOrDefault().getLat());
        intent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", getCurrentLocationOrDefault().getLng());

        startActivityWithSlide(intent);
        showProgress(false);
    }

    private SignUpRequest buildBillingRequest(CreditCardSetup creditCardSetup) {
        // The name, contact and password come from the cached form fields via the account info
        // parcel.
        AccountInfoParcel accountInfoParcel = buildAccountInfo(creditCardSetup);
        return new SignUpRequest(new PersonName(accountInfoParcel.getFirstName(), accountInfoParcel.getLastName(), null), buildSignUpRequest(accountInfoParcel.getEmail(),
                accountInfoParcel.getPhoneNumber(), getPhoneDetails()), accountInfoParcel.getPassword(), null, null, null, null);
    }

    private void openAddPaymentMethod(Bundle bundle) {
        Intent paymentIntent = new Intent(SignUpActivity.this, AddPaymentMethodActivity.class);
        paymentIntent.putExtras(bundle);
        // Request code 1 is handled in onActivityResult, which hides the progress overlay when
        // payment setup returns.
        startActivityForResultWithSlide(paymentIntent, 1);
    }

    private Bundle buildPaymentBundle(CreditCardSetup creditCardSetup, CommuterBenefitsBinsResponse commuterBenefitsBinsResponse) {
        Bundle bundle = new Bundle();
        String selectedImageFile = getIntent().getStringExtra("selected_image");
        // A photo path passed in the intent wins; otherwise the path is resolved from the photo
        // picked on this screen.
        bundle.putString("selected_image", TextUtils.isEmpty(selectedImageFile) ? MediaUtils.getFilePath(this, selectedImageUri) : selectedImageFile);
        bundle.putParcelable("via.rider.activities.CreditCardActivity.ACCOUNT_INFO", buildAccountInfo(creditCardSetup));

        if (overrideSuspiciousEmail != null) {
            bundle.putBoolean("via.rider.activities.CreditCardActivity.OVERRIDE_SUSPICIOUS_EMAIL", overrideSuspiciousEmail);
        }

        // Bins are added only when the list is present and non-empty, so callers can pass null
        // when the bins request failed or was skipped.
        if (commuterBenefitsBinsResponse != null && commuterBenefitsBinsResponse.getCBBins() != null &&
                !commuterBenefitsBinsResponse.getCBBins().isEmpty()) {
            bundle.putStringArrayList("via.rider.activities.CreditCardActivity.EXTRA_COMMUTER_BENEFIT_BINS", (ArrayList<String>) commuterBenefitsBinsResponse.getCBBins());
        }

        if (getIntent() != null && getIntent().hasExtra("proposal_deeplink_extra")) {
            bundle.putParcelable("proposal_deeplink_extra", (ProposalDeeplink) getIntent().getParcelableExtra("proposal_deeplink_extra"));
        }

        if (profileDeeplink != null && !TextUtils.isEmpty(profileDeeplink.getPromoCode())) {
            bundle.putString("via.rider.activities.CreditCardActivity.EXTRA_PROMO_CODE", profileDeeplink.getPromoCode());
        }

        bundle.putSerializable("via.rider.activities.CreditCardActivity.PHONE_DETAILS_INFO", getPhoneDetails());

        if (RemoteConfigs.SignUpConfig.shouldShowMarketingOptIn()) {
            bundle.putBoolean("via.rider.activities.CreditCardActivity.EXTRA_SUBSCRIBE_EMAIL", getSubscribeEmailPreference());
        }

        // The full sign-up request goes along so the verification screen can create the account
        // itself.
        bundle.putSerializable("via.rider.activities.EnterVerificationCodeActivity.EXTRA_RIDER_INFO_FOR_INIT", buildBillingRequest(creditCardSetup));

        bundle.putString("via.rider.activities.CreditCardActivity.EXTRA_ABOVE_PM_TEXT", creditCardSetup.getAboveCreditCardText());
        bundle.putString("via.rider.activities.CreditCardActivity.EXTRA_BELOW_PM_TEXT", creditCardSetup.getBelowCreditCardText());

        return bundle;
    }

    protected AccountInfoParcel buildAccountInfo(CreditCardSetup creditCardSetup) {
        return new AccountInfoParcel(firstName, lastName, email, phoneNumber, password, creditCardSetup.getAboveCreditCardText(),
                creditCardSetup.getBelowCreditCardText(), creditCardSetup.getBraintreePublicKey());
    }

    protected PhoneDetails getPhoneDetails() {
        // Relies on onOptionSelected having set the tag and on onSubmit having set phoneNumber.
        Country country = (Country) countryPhoneCode.getTag();
        return new PhoneDetails(country.getIso(), phoneNumber, country.getPhoneCode());
    }

    protected void showProgress(final boolean show) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 2: country picker, 1: add payment method, 376: verification code
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // A null country in the result leaves the current selection unchanged.
                    Country selectedCountry = (Country) data.getSerializableExtra("result.selected.country.extra");
                    if (selectedCountry != null) {
                        onOptionSelected(selectedCountry);
                        phoneField.requestFocus();
                        KeyboardUtils.showKeyboard(this);
                    }
                }
                break;
            case 1:
                showProgress(false);
                break;
            case 376:
                showProgress(false);
                break;
            default:
                break;
        }
        // The superclass still receives every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.llCountryCode:
                Intent intent = new Intent(SignUpActivity.this, CountrySearchActivity.class);
                intent.putExtra("original.country.extra", (Country) countryPhoneCode.getTag());
                startActivityForResultWithSlide(intent, 2);
                break;
            case R.id.tvGoToLogin:
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.putExtra("via.rider.activities.CommonSignUpActivity.EXTRA_START_FROM_LOGIN", true);
                startActivityWithSlide(loginIntent);
                break;
            case R.id.tvNext:
                // Made unclickable before submitting so repeated taps do not send duplicate
                // requests; each result path makes it clickable again.
                nextButton.setClickable(false);
                onSubmit();
                break;
            case R.id.cbSubscribeEmail:
                // The checkbox toggles only on click; its state is read when building requests and
                // the payment bundle.
                subscribeEmailCheckbox.toggle();
                break;
        }
    }

    @Override
    protected void onPhotoStateChanged(final boolean isEmptyPhoto) {
        super.onPhotoStateChanged(isEmptyPhoto);
        // defaultLogo is assigned only in loadAvatar, so the null check covers calls that arrive
        // before it.
        if (defaultLogo != null && avatarView != null) {
            defaultLogo.setVisibility(isEmptyPhoto ? View.GONE : View.VISIBLE);
            avatarView.setVisibility(isEmptyPhoto ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void loadAvatar(final Bundle savedInstanceState) {
        defaultLogo = findViewById(R.id.ivDefaultLogo);
        defaultLogo.setOnClickListener(avatarClickListener);
        super.loadAvatar(savedInstanceState);
    }

    @Override
    public void onApiClientConnectionFailed(final ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);
        logger.debug("onConnectionFailed()");

        // When Play services offers a resolution, it is started with request code 9000; otherwise
        // the error code is only logged.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                logger.error("connection failed: " + e);
            }
        } else {
            logger.debug("onConnectionFailed() with error: " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onFocusChange(final View view, final boolean focused) {
        // Labels and hints are refreshed on every focus change, whether gained or lost.
        updateFieldLabels();

        if (focused) {
            switch (view.getId()) {
                case R.id.etEmail:
                    // Scroll targets are offsets taken from other views' bottoms; email, phone and
                    // password scroll further down the form so the fields below stay in view.
                    scrollToView(scrollView, passwordField.getBottom() * 2);
                    break;
                case R.id.last_name:
                    scrollToView(scrollView, firstNameField.getBottom());
                    break;
                case R.id.cell_phone:
                    scrollToView(scrollView, bottomSignUpView.getBottom() * 2);
                    break;
                case R.id.etPassword:
                    scrollToView(scrollView, bottomSignUpView.getBottom() * 2);
                    break;
                default:
                    break;
            }
        }
    }

    public void scrollToView(final ScrollView scrollView, final int y) {
        // The scroll is posted with a 150 ms delay, so it runs later on the UI thread rather than
        // during the focus callback.
        scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, y), 150);
    }

    private void startVerificationCodeActivity(Bundle extras) {
        Intent intent = new Intent(this, EnterVerificationCodeActivity.class);
        intent.putExtras(extras);
        intent.putExtra("via.rider.activities.EnterVerificationCodeActivity.EXTRA_VERIFICATION_FLOW", ProfileMode.CREATE_PROFILE);
        // Request code 376 is handled in onActivityResult by hiding the progress overlay.
        startActivityForResultWithSlide(intent, 376);
    }

    private void requestSmsVerification(Bundle extras) {
        // With fake verification enabled, no SMS is requested and the code screen opens directly.
        if (locationService.isFakeVerificationEnabled()) {
            logger.debug("SMSVerification: fake verification mechanism");
            startVerificationCodeActivity(extras);
        } else {
            new StartVerificationRequest(null,
                    phoneNumber, ((Country) countryPhoneCode.getTag()).getPhoneCode(), ContactMethod.SMS,
                    getCityId(), getRegionInfoProvider(),
                    response -> {
                        logger.debug("SMSVerification: response received");
                        // The verification screen opens only when the response reports success.
                        if (response.isSuccess()) {
                            AnalyticsEvents.logEvent("request_sms_verification_code", MParticle.EventType.Other,
                                    new HashMap<String, String>() {
                                        {
                                            put("triggered_by_rider", "False");
                                            put("verification_type", "sms");
                                            put("verification_origin", "signup");
                                        }
                                    });
                            startVerificationCodeActivity(extras);
                        }
                    },
                    error -> {
                        logger.debug("SMSVerification: error received");
                        showProgress(false);
                        // General phone-verification failures get a dedicated dialog; any other
                        // error uses the standard error dialog.
                        if (error instanceof PhoneVerificationGeneralError) {
                            showPhoneVerificationDialog(error);
                        } else {
                            showErrorDialog(error, null);
                        }
                    }).send();
        }
    }

    private void showPhoneVerificationDialog(APIError error) {
        // Asks for storage permission with a rationale first, then shows the error dialog with the
        // permission result and a prefilled message holding the rider's details, app version,
        // device details and city id.
        permissionHelper.requestPermissionWithRationale(this, getString(R.string.permission_storage_prompt_for_logs),
                2, hasPermissionForLogs -> AlertDialogs.showPhoneVerificationError(this,
                getString(R.string.verify_phone_email_signup, firstName, lastName, phoneNumber, email, DeviceInfo.getAppVersion(this), DeviceInfo.getDeviceDetails(this), getCityId()),
                (PhoneVerificationGeneralError) error, new VisibilityListener() {
                    @Override
                    public void onShow() {
                        KeyboardUtils.hideKeyboard(SignUpActivity.this);
                        // The progress overlay is shown while the dialog is visible and hidden
                        // when it closes.
                        showProgress(true);
                    }

                    @Override
                    public void onHide() {
                        showProgress(false);
                    }
                }, (dialog, which) -> {
                }, hasPermissionForLogs), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns null when the opt-in is hidden. Otherwise the result is XOR of opt-out mode and the
     * checkbox: for example, opt-out mode with the box checked gives false, meaning the rider
     * declined emails.
     */
    private Boolean getSubscribeEmailPreference() {
        return RemoteConfigs.SignUpConfig.shouldShowMarketingOptIn() ?
                RemoteConfigs.SignUpConfig.isMarketingOptOut() != subscribeEmailCheckbox.isChecked() :
                null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarded so the helper can run the callback given in showPhoneVerificationDialog.
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public int getAppsFlyerId() {
        // Returns the sign-up layout resource id.
        return R.layout.sign_up;
    }
}
