/*
 * Drives the screen where a rider types the phone verification code sent by SMS or call, then
 * finishes either sign-up or a phone-number change. Phone details, the flow mode and the sign-up
 * or profile-update payloads all arrive as intent extras and are re-read from the intent when
 * needed rather than kept in fields. Typing a valid code or tapping Next goes through submitCode
 * to a server check, or to a local check when fake verification is on. A success reaches
 * onCodeVerified, which branches to the payment screen, createAccount or updatePhoneNumber. A
 * 30-second countdown gates the resend and call buttons, and the progress overlay's visibility
 * doubles as the in-flight flag for server code checks.
 */
package via.rider.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.components.CustomTypefaceSpan;
import via.rider.components.verification.InputCodeView;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.profile.PhoneDetails;
import via.rider.frontend.account2.ProfileUpdateRequest;
import via.rider.frontend.account2.SignUpRequest;
import via.rider.frontend.verification.ContactMethod;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.PhoneVerificationGeneralError;
import via.rider.frontend.error.PhoneVerificationUserError;
import via.rider.frontend.request.CheckVerification;
import via.rider.frontend.request.CreateAccount;
import via.rider.frontend.request.StartVerificationRequest;
import via.rider.frontend.request.UpdateProfileRequest;
import via.rider.listeners.VisibilityListener;
import via.rider.model.GetAccountFailure;
import via.rider.model.ProfileMode;
import via.rider.model.SignupMethod;
import via.rider.model.TrackedTiming;
import via.rider.model.IdLabelPair;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.repository.UserPhotoRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceInfo;
import via.rider.util.MParticleLoginHelper;
import via.rider.util.NetworkUtils;
import via.rider.util.PermissionsHelper;
import via.rider.util.TextHelper;
import via.rider.util.TypefaceCache;
import via.rider.util.ViaLogger;

/**
 * Listens both to its own button clicks and to the code input view, which reports each change
 * together with a validity flag.
 */
public class EnterVerificationCodeActivity extends BaseToolbarActivity implements View.OnClickListener, InputCodeView.CodeEnteredListener {

    private static final ViaLogger logger = ViaLogger.forClass(EnterVerificationCodeActivity.class);

    /**
     * Extra keys are prefixed with the class name so they cannot clash with other extras carried
     * in the same intent.
     */
    private static final String EXTRA_RIDER_INFO_FOR_INIT = EnterVerificationCodeActivity.class.getName() + ".EXTRA_RIDER_INFO_FOR_INIT";
    private static final String EXTRA_UPDATED_RIDER_INFO = EnterVerificationCodeActivity.class.getName() + ".EXTRA_UPDATED_RIDER_INFO";
    private static final String EXTRA_VERIFICATION_FLOW = EnterVerificationCodeActivity.class.getName() + ".EXTRA_VERIFICATION_FLOW";

    private InputCodeView codeInputView;
    private CustomTextView phoneNumberView;
    private CustomTextView timerView;
    private CustomTextView nextButton;
    private LinearLayout resendCodeLayout;
    private LinearLayout giveCallLayout;
    private RelativeLayout progressLayout;
    /**
     * Holds the most recently started resend countdown; each startResendTimer call assigns a new
     * one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Owns the pending storage-permission request; results must be forwarded to it from
     * onRequestPermissionsResult for the handleGeneralError callback to run.
     */
    private PermissionsHelper permissionHelper = new PermissionsHelper();
    private UserPhotoRepository userPhotoRepository;
    private UserHelpInfoRepository userHelpInfoRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repositories are built here because they need this activity as a context.
        userPhotoRepository = new UserPhotoRepository(this);
        userHelpInfoRepository = new UserHelpInfoRepository(this);
        progressLayout = findViewById(R.id.progress_layout);
        phoneNumberView = findViewById(R.id.tvPhoneNumberHeader);
        timerView = findViewById(R.id.tvTimerText);
        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        codeInputView = findViewById(R.id.inputCodeView);
        codeInputView.setCodeEnteredListener(this);
        // Focus goes to the first digit so the rider can start typing at once.
        codeInputView.focusFirstElement();
        resendCodeLayout = findViewById(R.id.llResendCode);
        // The resend and call layouts get opposite initial states here, but startResendTimer below
        // disables both straight away, so both start disabled for the first 30 seconds.
        resendCodeLayout.setEnabled(false);
        resendCodeLayout.setOnClickListener(this);
        giveCallLayout = findViewById(R.id.llGiveCall);
        giveCallLayout.setEnabled(true);
        giveCallLayout.setOnClickListener(this);
        // If the phone details extra is absent, the header shows an empty number instead of
        // failing.
        showPhoneNumber(getPhoneNumber());
        // 30000 ms gives a 30-second wait before another code can be requested.
        startResendTimer(30000L);
    }

    @Override
    public int getAppsFlyerId() {
        // Returns the layout resource for this screen.
        return R.layout.activity_verification_code;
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
    public void onClick(View v) {
        // Only Next, call and resend are routed here; any other view id falls through and is
        // ignored.
        switch (v.getId()) {
            case R.id.btnNext:
                logger.debug("SMSVerification: click next btn");
                submitCode();
                break;
            case R.id.llGiveCall:
                logger.debug("SMSVerification: click on give a call btn");
                requestCode(ContactMethod.CALL);
                break;
            case R.id.llResendCode:
                logger.debug("SMSVerification: click on resend code btn");
                requestCode(ContactMethod.SMS);
                break;
        }
    }

    @Override
    public void onCodeEntered(final String code, boolean isValid) {
        nextButton.setEnabled(isValid);
        if (isValid) submitCode();
    }

    /**
     * submitCode also reads this overlay's visibility as the "request in flight" flag, so every
     * path that shows it must hide it again on completion or error.
     */
    public void setProgressVisible(final boolean isVisible) {
        progressLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Styles the last phoneNumber.length() characters before one trailing character in the Medium
     * face and everything earlier in Regular. This assumes the formatted text ends with the number
     * plus exactly one character. For a 40-character text and a 12-character number, Regular
     * covers 0 to 27 and Medium covers 27 to 39.
     */
    private void showPhoneNumber(@NonNull String phoneNumber) {
        logger.debug("SMSVerification: setPhoneNumber: " + phoneNumber);
        String text = getString(R.string.enter_code_header_text, phoneNumber);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new CustomTypefaceSpan(TypefaceCache.getTypeface(this, "Roboto-Regular.ttf")),
                0, text.length() - phoneNumber.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new CustomTypefaceSpan(TypefaceCache.getTypeface(this, "Roboto-Medium.ttf")),
                text.length() - phoneNumber.length() - 1, text.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        phoneNumberView.setText(builder);
    }

    /**
     * The phone details travel under a key named for the credit card screen, so earlier screens
     * must store them under that key; null means they were not passed.
     */
    private PhoneDetails getPhoneDetails() {
        return getIntent().hasExtra("via.rider.activities.CreditCardActivity.PHONE_DETAILS_INFO")
                ? (PhoneDetails) getIntent().getSerializableExtra("via.rider.activities.CreditCardActivity.PHONE_DETAILS_INFO")
                : null;
    }

    private String getPhoneNumber() {
        PhoneDetails phoneDetails = getPhoneDetails();
        // The empty fallback keeps showPhoneNumber's non-null contract when the extra is missing.
        return phoneDetails != null ? phoneDetails.getE164Format() : "";
    }

    /**
     * Disables both request buttons, refreshes the countdown text once a second, and enables the
     * buttons again when the time runs out. The timer view is made visible after the countdown
     * starts.
     */
    private void startResendTimer(long millis) {
        logger.debug("SMSVerification: startProgress()");
        giveCallLayout.setEnabled(false);
        resendCodeLayout.setEnabled(false);
        countDownTimer = new CountDownTimer(millis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                logger.debug("SMSVerification: timer onTick " + millisUntilFinished);
                // With under a second left the countdown is treated as over. The text hides and
                // the buttons enable here without waiting for onFinish, which then repeats the
                // same steps harmlessly.
                if (millisUntilFinished < 1000) {
                    timerView.setVisibility(View.GONE);
                    giveCallLayout.setEnabled(true);
                    resendCodeLayout.setEnabled(true);
                } else {
                    // Integer division truncates, so 29,600 ms left shows as 29 seconds.
                    showTimerText(millisUntilFinished / 1000);
                }
            }

            @Override
            public void onFinish() {
                logger.debug("SMSVerification: timer onFinish()");
                timerView.setVisibility(View.GONE);
                giveCallLayout.setEnabled(true);
                resendCodeLayout.setEnabled(true);
            }
        }.start();
        timerView.setVisibility(View.VISIBLE);
    }

    /**
     * Styles the text in three runs: Light from the start, Medium on the number, and Light after
     * it up to the last character. indexOf finds the first occurrence of the digits, so the Medium
     * run lands on the number only if those digits do not appear earlier in the text. For a
     * 20-character text with "15" at index 10, the runs are 0 to 17, 10 to 12 and 13 to 19.
     */
    private void showTimerText(long secondsLeft) {
        logger.debug("SMSVerification: setTimerText: " + secondsLeft);
        String seconds = String.valueOf(secondsLeft);
        String text = getString(R.string.enter_code_timer_text, seconds);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new CustomTypefaceSpan(TypefaceCache.getTypeface(this, "Roboto-Light.ttf")),
                0, text.length() - seconds.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new CustomTypefaceSpan(TypefaceCache.getTypeface(this, "Roboto-Medium.ttf")),
                text.indexOf(seconds), text.indexOf(seconds) + seconds.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new CustomTypefaceSpan(TypefaceCache.getTypeface(this, "Roboto-Light.ttf")),
                text.indexOf(seconds) + seconds.length() + 1, text.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        timerView.setText(builder);
    }

    /**
     * Asks the server to send a new code by SMS or phone call. Without a network it only shows the
     * connection dialog. With fake verification on, it skips the server and just clears the input
     * and restarts the countdown.
     */
    private void requestCode(final ContactMethod method) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, null);
            return;
        }
        final PhoneDetails phoneDetails = getPhoneDetails();
        if (locationService.isFakeVerificationEnabled()) {
            logger.debug("SMSVerification: fake verification mechanism");
            resetCodeInput();
            startResendTimer(30000L);
        } else if (phoneDetails != null) {
            setProgressVisible(true);
            // A missing session is passed as null instead of stopping the request.
            final AccountSession session = credentialsRepository.getCredentials().orElse(null);
            new StartVerificationRequest(session, phoneDetails.getE164Format(), phoneDetails.getCountyPhoneCode(),
                    method, getCityId(), getRegionInfoProvider(),
                    response -> {
                        logger.debug("SMSVerification: request new code response received");
                        // The input is cleared on every response, success or not.
                        resetCodeInput();
                        setProgressVisible(false);
                        if (response.isSuccess()) {
                            AnalyticsEvents.logEvent("request_sms_verification_code", MParticle.EventType.Other,
                                    new HashMap<String, String>() {{
                                        put("triggered_by_rider", "True");
                                        // Any method other than SMS is labelled "call" in the
                                        // event.
                                        put("verification_type", ContactMethod.SMS.equals(method) ? "sms" : "call");
                                        put("verification_origin", ProfileMode.EDIT_PROFILE.equals(getVerificationFlow()) ? "edit_phone" : "signup");
                                    }});
                            // Only a successful request restarts the countdown; after a failed one
                            // the buttons stay enabled, so the rider can try again at once.
                            startResendTimer(30000L);
                        }
                    }, error -> {
                        logger.debug("SMSVerification: request new code error received");
                        setProgressVisible(false);
                        // General verification errors go through handleGeneralError; user errors
                        // and anything else get a plain error dialog.
                        if (error instanceof PhoneVerificationGeneralError) {
                            handleGeneralError(phoneDetails, error);
                        } else if (error instanceof PhoneVerificationUserError) {
                            showErrorDialog(error, (dialog, which) -> {
                                // isIllegalPhone returns a Boolean that may be null, so it is
                                // null-checked before unboxing. Only an explicit true closes the
                                // screen; any other user error leaves the screen and input as they
                                // are.
                                if (((PhoneVerificationUserError)error).isIllegalPhone() != null && ((PhoneVerificationUserError)error).isIllegalPhone()) {
                                    finish();
                                }
                            });
                        } else {
                            showErrorDialog(error, (dialog, which) -> resetCodeInput());
                        }
                    }
            ).send();
        }
    }

    /**
     * Asks for external-storage write permission with a rationale, then in the helper's callback
     * shows the phone verification error dialog. The callback's flag tells the dialog whether the
     * rider chose to save logs. The dialog body comes from getVerificationText. The progress
     * overlay stays up while the dialog is shown, which blocks a second server submit until it
     * hides. Request code 2 is the value onRequestPermissionsResult hands back to the helper.
     */
    private void handleGeneralError(PhoneDetails phoneDetails, APIError error) {
        permissionHelper.requestPermissionWithRationale(
                this,
                getString(R.string.permission_storage_prompt_for_logs),
                2,
                isSaveLogSelected -> AlertDialogs.showPhoneVerificationError(
                        this,
                        getVerificationText(phoneDetails.getE164Format()),
                        (PhoneVerificationGeneralError) error,
                        new VisibilityListener() {
                            @Override
                            public void onShow() {
                                setProgressVisible(true);
                            }

                            @Override
                            public void onHide() {
                                resetCodeInput();
                                setProgressVisible(false);
                            }
                        },
                        (dialog, which) -> resetCodeInput(),
                        isSaveLogSelected
                ),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * Checks the entered code. On the server path, two guards return without feedback: a visible
     * progress overlay, meaning a check is already running, and missing phone details.
     */
    private void submitCode() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, null);
            return;
        }
        final PhoneDetails phoneDetails = getPhoneDetails();
        if (locationService.isFakeVerificationEnabled()) {
            logger.debug("SMSVerification: fake verification mechanism");
            if (phoneDetails != null) {
                // Without a server check only this fixed code is accepted
                final String code = codeInputView.getCode();
                if (code.equals("1234")) {
                    onCodeVerified(phoneDetails);
                } else {
                    // A wrong code in fake mode shows a message and clears the input when the
                    // dialog is dismissed.
                    AlertDialogs.showMessageDialog(this, getString(R.string.verify_phone_fake_error_msg),
                            (dialog, which) -> resetCodeInput());
                }
            }
        } else if (progressLayout.getVisibility() != View.VISIBLE && phoneDetails != null) {
            setProgressVisible(true);
            final AccountSession session = credentialsRepository.getCredentials().orElse(null);
            new CheckVerification(session, phoneDetails.getE164Format(), phoneDetails.getCountyPhoneCode(),
                    codeInputView.getCode(), getCityId(),
                    getRegionInfoProvider(),
                    response -> {
                        logger.debug("SMSVerification: code verified");
                        // A response that is not a success is treated like a wrong code: the
                        // overlay hides and dismissing the generic error dialog clears the input.
                        // On success the overlay stays up into onCodeVerified.
                        if (response.isSuccess()) {
                            onCodeVerified(phoneDetails);
                        } else {
                            setProgressVisible(false);
                            AlertDialogs.showMessageDialog(this, getString(R.string.enter_code_default_error),
                                    (dialog, which) -> resetCodeInput());
                        }
                    }, error -> {
                        logger.debug("SMSVerification: code not verified");
                        setProgressVisible(false);
                        if (error instanceof PhoneVerificationGeneralError) {
                            handleGeneralError(phoneDetails, error);
                        } else if (error instanceof PhoneVerificationUserError) {
                            showErrorDialog(error, (dialog, which) -> {
                                // Unlike requestCode, a user error that does not mark the phone as
                                // illegal clears the input here so a new code can be typed.
                                if (((PhoneVerificationUserError)error).isIllegalPhone() != null && ((PhoneVerificationUserError)error).isIllegalPhone()) {
                                    finish();
                                } else {
                                    resetCodeInput();
                                }
                            });
                        } else {
                            showErrorDialog(error, (dialog, which) -> resetCodeInput());
                        }
                    }
            ).send();
        }
    }

    /**
     * Logs the success with its origin, then routes by flow. Sign-up records the E.164 number on
     * the shared rider model and then either moves on to adding a payment method or creates the
     * account at once, depending on the billing config. Editing sends the stored update request. A
     * null flow, or editing without the update extra, only logs.
     */
    private void onCodeVerified(final PhoneDetails phoneDetails) {
        AnalyticsEvents.logEvent("phone_verification_success",
                "verification_origin", ProfileMode.EDIT_PROFILE.equals(getVerificationFlow()) ? "edit_phone" : "signup");
        if ((ProfileMode.CREATE_PROFILE.equals(getVerificationFlow()))) {
            ViaRiderApplication.getInstance().getRiderModel().record(phoneDetails.getE164Format());
            if (RemoteConfigs.BillingConfig.canAddPaymentMethod()) {
                navigateToAddPayment();
            } else {
                createAccount();
            }
        } else if (ProfileMode.EDIT_PROFILE.equals(getVerificationFlow()) &&
                getIntent().hasExtra(EXTRA_UPDATED_RIDER_INFO)) {
            updatePhoneNumber((ProfileUpdateRequest) getIntent()
                    .getSerializableExtra(EXTRA_UPDATED_RIDER_INFO));
        }
    }

    private void navigateToAddPayment() {
        // Copies every extra of this intent, so the payment screen receives the same phone
        // details, flow and sign-up data.
        final Intent intent = new Intent(this, AddPaymentMethodActivity.class);
        intent.putExtras(getIntent());
        startActivityWithSlide(intent);
        // Finishing removes this screen from the back stack behind the payment screen.
        finish();
    }

    /**
     * Creates the account from the sign-up extra. On success it stores credentials and per-user
     * local data, logs the user in to analytics and opens the map. On failure it logs the error
     * and shows a dialog. Progress is not shown here; on the server path the overlay is still up
     * from the code check.
     */
    private void createAccount() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, null);
            return;
        }
        new CreateAccount(
                getRiderInfoForInit(),
                getRegionInfoProvider(),
                getCityId(),
                getLocationOrNull(),
                response -> {
                    // Payment analytics are logged only when sign-up included a payment method.
                    // The commuter flag is false unless both the card details and their viewable
                    // details exist.
                    if (getRiderInfoForInit() != null && getRiderInfoForInit().getPaymentMethodForInit() != null) {
                        trackPaymentCard("",
                                !TextUtils.isEmpty(getRiderInfoForInit().getPaymentMethodForInit().getVoucherCode()) ?
                                        getRiderInfoForInit().getPaymentMethodForInit().getVoucherCode() : "",
                                getRiderInfoForInit().getPaymentMethodForInit().getCreditCardDetailsForInit() != null &&
                                        getRiderInfoForInit().getPaymentMethodForInit().getCreditCardDetailsForInit().getViewableCardDetails() != null &&
                                        getRiderInfoForInit().getPaymentMethodForInit().getCreditCardDetailsForInit().getViewableCardDetails().isCommuterBenefit(),
                                "Success",
                                getRiderInfoForInit().getPaymentMethodForInit().getPaymentMethod(),
                                "onSuccess",
                                "",
                                ""
                        );
                    }
                    // Credentials are saved first, before the other steps that key on the new user
                    // id.
                    credentialsRepository.saveCredentials(response.getWhoAmI().getId(), response.getWhoAmI().getAuthToken());
                    // A new user gets one inactive timing record; an existing record for this id
                    // is left as it is.
                    if (userHelpInfoRepository.getUserHelpInfoById(response.getWhoAmI().getId()) == null) {
                        TrackedTiming userHelpInfo = new TrackedTiming(response.getWhoAmI().getId());
                        userHelpInfo.setActive(false);
                        userHelpInfoRepository.add(userHelpInfo);
                    }
                    // The chosen photo path arrives as a plain string extra and is stored only
                    // when non-empty.
                    String selectedImagePath = getIntent().getStringExtra("selected_image");
                    if (!TextUtils.isEmpty(selectedImagePath)) {
                        userPhotoRepository.add(new IdLabelPair(response.getWhoAmI().getId(), selectedImagePath));
                    }
                    loginEmailRepository.save(response.getRiderAccount().getRiderProfile().getContact().getEmail());
                    MParticleLoginHelper.loginToMParticle(SignupMethod.SIGNUP, response.getRiderAccount().getRiderProfile().getContact().getEmail(), response.getWhoAmI().getId().toString());
                    // The customer id is passed to AppsFlyer only when the remote flag enables
                    // that SDK.
                    if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
                        com.appsflyer.AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(response.getWhoAmI().getId()));
                    }
                    logger.debug("OnCreateAccountResponse, Start MapActivity");
                    // The WAV text uses messageForWav and falls back to wavMessage when the first
                    // is null or empty; the web and app links become the WAV extras.
                    openMapScreen(response.getMessage(),
                            TextUtils.isEmpty(response.getMessageForWav()) ? response.getWavMessage() : response.getMessageForWav(),
                            response.getWebLink(),
                            response.getAppLink(),
                            response.getEmailVerificationAnnouncement()
                    );
                    setProgressVisible(false);
                }, error -> {
            if (getRiderInfoForInit() != null && getRiderInfoForInit().getPaymentMethodForInit() != null) {
                trackPaymentCard("",
                        !TextUtils.isEmpty(getRiderInfoForInit().getPaymentMethodForInit().getVoucherCode()) ?
                                getRiderInfoForInit().getPaymentMethodForInit().getVoucherCode() : "",
                        getRiderInfoForInit().getPaymentMethodForInit().getCreditCardDetailsForInit() != null &&
                                getRiderInfoForInit().getPaymentMethodForInit().getCreditCardDetailsForInit().getViewableCardDetails() != null &&
                                getRiderInfoForInit().getPaymentMethodForInit().getCreditCardDetailsForInit().getViewableCardDetails().isCommuterBenefit(),
                        "Success",
                        getRiderInfoForInit().getPaymentMethodForInit().getPaymentMethod(),
                        "onError",
                        "server",
                        error.getFrontendError()
                );
            }
            // The sign-up failure event carries the error message as its only attribute.
            AnalyticsEvents.logEvent("Sign up failed", "error", error.getMessage());
            setProgressVisible(false);
            // A null listener means dismissing only closes the dialog, and the rider stays on this
            // screen.
            showErrorDialog(error, null);
        }
        ).setFailureInvestigation(new GetAccountFailure(getClass(), "createUser")).send();
    }

    /**
     * Returns null when the sign-up payload was not passed.
     */
    private SignUpRequest getRiderInfoForInit() {
        if (getIntent().hasExtra(EXTRA_RIDER_INFO_FOR_INIT)) {
            return (SignUpRequest) getIntent().getSerializableExtra(EXTRA_RIDER_INFO_FOR_INIT);
        }
        return null;
    }

    /**
     * Starts the map as the root of a new, cleared task, so the screens of this flow are removed
     * beneath it. Optional texts and the announcement are added only when present. AFTER_SIGNUP
     * and the current or default location are always sent.
     */
    private void openMapScreen(final String welcomeMessage,
                               final String wavMessage,
                               final String wavAppWebUrl,
                               final String wavAppPackage,
                               final Announcement emailVerificationAnnouncement) {
        final Intent intent = new Intent(this, MapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!TextUtils.isEmpty(welcomeMessage)) {
            intent.putExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA", welcomeMessage);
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
    }

    /**
     * Returns null when the mode extra is missing. Callers compare with the constant on the left,
     * so a null flow simply matches no branch.
     */
    private ProfileMode getVerificationFlow() {
        if (getIntent().hasExtra(EXTRA_VERIFICATION_FLOW)) {
            return (ProfileMode) getIntent().getSerializableExtra(EXTRA_VERIFICATION_FLOW);
        }
        return null;
    }

    /**
     * Sends the stored profile update. On success it refreshes the analytics user records and the
     * local profile, then returns RESULT_OK to the caller with the server message and any
     * announcement. On failure it hides the overlay and shows the error, leaving the screen open.
     */
    private void updatePhoneNumber(final ProfileUpdateRequest request) {
        setProgressVisible(true);
        new UpdateProfileRequest(
                getCredentials(),
                getCityId(),
                request,
                getRegionInfoProvider(),
                response -> {
                    logger.debug("SMSVerification: phone number updated");
                    trackMParticleUser(response.getRiderProfile());
                    // Leanplum tracking runs only when its remote flag is on; mParticle tracking
                    // above always runs.
                    if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
                        trackLeanplumUser(response.getRiderProfile());
                    }
                    onOptionSelected(response.getRiderProfile());
                    updateUserInfo(response.getRiderProfile());
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("via.rider.activities.EditAccountActivity.EXTRA_MESSAGE", response.getMessage());
                    if (response.getAnnouncement() != null) {
                        resultIntent.putExtra("via.rider.activities.EditAccountActivity.EXTRA_ANNOUNCEMENT", response.getAnnouncement());
                    }
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }, error -> {
            logger.debug("SMSVerification: phone number was not updated");
            setProgressVisible(false);
            showErrorDialog(error, null);
        }
        ).send();
    }

    /**
     * Builds the text handed to the verification error dialog. Sign-up fills in the name, number,
     * email, device and app details and city. Editing uses a Base64 form of the session id, or of
     * the "unknown" string when there is no session. With no matching flow, or with sign-up but no
     * payload, the text stays empty.
     */
    private String getVerificationText(@NonNull final String phoneNumber) {
        final SignUpRequest riderInfo = getRiderInfoForInit();
        String text = "";
        if (ProfileMode.CREATE_PROFILE.equals(getVerificationFlow())
                && riderInfo != null) {
            text = getString(R.string.verify_phone_email_signup,
                    riderInfo.getPersonName().getFirstName(),
                    riderInfo.getPersonName().getLastName(),
                    phoneNumber,
                    riderInfo.getContactDetails().getEmail(),
                    DeviceInfo.getDeviceDetails(this),
                    DeviceInfo.getAppDetails(this),
                    getCityId());
        } else if (ProfileMode.EDIT_PROFILE.equals(getVerificationFlow())) {
            final AccountSession session = credentialsRepository.getCredentials().orElse(null);
            text = getString(R.string.verify_phone_email_edit,
                    TextHelper.base64Encode(session != null ? (Object) session.getId() : (Object) getString(R.string.unknown)),
                    phoneNumber,
                    DeviceInfo.getDeviceDetails(this),
                    DeviceInfo.getAppDetails(this),
                    getCityId());
        }
        return text;
    }

    /**
     * Disabling Next stops an empty input from being submitted; onCodeEntered enables it again
     * once a valid code is typed.
     */
    private void resetCodeInput() {
        codeInputView.clearCode();
        nextButton.setEnabled(false);
    }

    /**
     * Passing results on to the helper is what lets a pending requestPermissionWithRationale call
     * reach its callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Builds the attribute map for the add-payment-card event. Card type, status, payment type and
     * origin are always set. The result and failure source are added only for PayPal. The error,
     * BIN and voucher attributes are added only when non-empty. paymentMethodType must be non-null
     * because its server name is read.
     */
    private void trackPaymentCard(String binNumber, String voucherCode, boolean isCommuterBenefit, String status, PaymentMethodType paymentMethodType, String result, String failureSource, String errorString) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("CardType", isCommuterBenefit ? "Commuter Benefits" : "Non Commuter Benefits");
        attributes.put("Status", status);
        attributes.put("pm_type", paymentMethodType.getServerName());
        attributes.put("origin", "Billing");
        if (PaymentMethodType.PAYPAL.equals(paymentMethodType)) {
            attributes.put("pp_result", result);
            if (!TextUtils.isEmpty(failureSource)) {
                attributes.put("failure_source", failureSource);
            }
        }
        if (!TextUtils.isEmpty(errorString)) {
            attributes.put("error_str", errorString);
        }
        if (!TextUtils.isEmpty(binNumber)) {
            attributes.put("BinNumber", binNumber);
        }
        if (!TextUtils.isEmpty(voucherCode)) {
            attributes.put("voucher_code", voucherCode);
        }
        AnalyticsEvents.logEvent("addPaymentCard", MParticle.EventType.UserPreference, attributes);
    }

}
