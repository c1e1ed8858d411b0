/*
 * Runs the last sign-up step: it asks the server for the payment methods on offer, shows them in a
 * list, collects card or voucher input for the chosen one and creates the account with it, then
 * opens the map. onCreate reads the intent extras and starts the fetch, and showPaymentMethods
 * builds the adapter. The adapter hands back the card and voucher views and reports the user's
 * choice to onOptionSelected, which sets which listener enables the done button. Tapping done, or
 * pressing Enter on the CVV, goes to trackMParticleUser and then submitSignUp; PayPal first gets a
 * nonce. The isSubmitting flag blocks leaving the screen while the request is in flight.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.braintreegateway.encryption.BraintreeEncryptionException;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.leanplum.Leanplum;
import com.mparticle.MParticle;

import io.card.payment.CreditCard;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.CreditCardAdapter;
import via.rider.adapters.PaymentMethodAdapter;
import via.rider.adapters.PaymentMethodAdapter2;
import via.rider.components.CustomTextView;
import via.rider.components.payment.VoucherInputLayout;
import via.rider.components.payment.creditcard.CreditCardForm;
import via.rider.components.payment.creditcard.CreditCardView;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.NonceListener;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.frontend.payment3.PaymentMethodRequest;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;
import via.rider.frontend.profile.PhoneDetails;
import via.rider.frontend.account2.SignUpRequest;
import via.rider.frontend.error.APIError;
import via.rider.frontend.request.CreateAccount;
import via.rider.share.RemoteConfigs;
import via.rider.model.AccountInfoParcel;
import via.rider.model.GetAccountFailure;
import via.rider.model.IdLabelPair;
import via.rider.model.ProposalDeeplink;
import via.rider.model.TrackedTiming;
import via.rider.model.SignupMethod;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.repository.UserPhotoRepository;
import via.rider.util.KeyboardUtils;
import via.rider.util.MParticleLoginHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;
import via.rider.util.NetworkUtils;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;

public class AddPaymentMethodActivity extends CardScanActivity
        implements View.OnClickListener, PaymentMethodAdapter2.OnPaymentMethodSelectedListener {
    private static final ViaLogger logger = ViaLogger.forClass(AddPaymentMethodActivity.class);

    private CustomTextView doneButton;
    private CreditCardView creditCardView;
    private LinearLayout promoCodeButton;
    private CustomTextView bottomInfoText;
    private CustomTextView titleText;
    private RecyclerView paymentMethodsList;
    private  PaymentMethodAdapter2 adapter;

    private String promoCode;
    private View progressLayout;
    private CustomTextView promoCodeText;
    private PhoneDetails phoneDetails;

    /**
     * Boxed on purpose: it stays null unless the intent carries the override extra, and that null
     * goes into ContactInfo unchanged.
     */
    private Boolean overrideSuspiciousEmail;
    /**
     * Set only when the intent carries ACCOUNT_INFO; buildSignUpRequest, the success callback and
     * getEncryptionKey read it directly.
     */
    private AccountInfoParcel accountInfo;
    /**
     * These five fields are filled from the create-account response and kept so onResume can open
     * the map with the same values. Before any response they are null, and navigateToMap skips
     * empty ones.
     */
    private String welcomeMessage;
    private String wavMessage;
    private String webLink;
    private String appLink;
    private Announcement emailVerificationAnnouncement;
    /**
     * True from the moment submitSignUp sends the request until the server answers; while set, the
     * toolbar arrow and the back key do not close the screen.
     */
    private boolean isSubmitting = false;

    /**
     * Stays null until the adapter reports a choice; trackMParticleUser ignores a null type, so
     * done does nothing before a selection.
     */
    private PaymentMethodType selectedPaymentMethod = null;
    private UserPhotoRepository userPhotoRepository;
    private UserHelpInfoRepository userHelpInfoRepository;
    private VoucherInputLayout voucherPaymentView;
    private View screenInfoContainer;
    private boolean isPending = false;


    /**
     * Attached only while the credit card option is selected. On every form change it sets done to
     * the form's validity and rewrites its spoken description to name the first field the user
     * still needs to fix.
     */
    private CreditCardView.CardFormListener cardFilledListener = new CreditCardView.CardFormListener() {
        @Override
        public void onFormChanged(CreditCardForm creditCardForm) {
            doneButton.setEnabled(creditCardForm.isValid());
            if (creditCardForm.isValid()) {
                doneButton.setContentDescription(R.string.talkback_cc_join_enabled);
            } else {
                // An empty field is announced first, an invalid one after that
                int messageToTellResId = -1;
                // Empty fields are checked in the order number, expiry, CVV. For example, a filled
                // number with an empty expiry gives the disabled template filled with the expiry
                // label.
                if (TextUtils.isEmpty(creditCardForm.getCardNumber().toString())) {
                    messageToTellResId = R.string.talkback_card_number;
                } else if (TextUtils.isEmpty(creditCardForm.getExpiry().toString())) {
                    messageToTellResId = R.string.talkback_expiration_date;
                } else if (TextUtils.isEmpty(creditCardForm.getCvv().toString())) {
                    messageToTellResId = R.string.talkback_cvv;
                }
                if (messageToTellResId != -1) {
                    doneButton.setContentDescription(String.format(getString(R.string.talkback_cc_join_disabled), getString(messageToTellResId)));
                } else {
                    // All three fields hold text here, so the first field that reports itself
                    // invalid is named, in the same order. If each field passes but the whole form
                    // still fails, a generic not-valid description is used.
                    messageToTellResId = R.string.talkback_cvv;
                    if (!creditCardForm.getCardNumber().isValid()) {
                        messageToTellResId = R.string.talkback_card_number;
                    } else if (!creditCardForm.getExpiry().isValid()) {
                        messageToTellResId = R.string.talkback_expiration_date;
                    } else if (!creditCardForm.getCvv().isValid()) {
                        messageToTellResId = R.string.talkback_cvv;
                    } else {
                        messageToTellResId = -1;
                    }
                    if (messageToTellResId != -1) {
                        doneButton.setContentDescription(getString(R.string.talkback_cc_join_disabled_invalid, getString(messageToTellResId), getString(messageToTellResId)));
                    } else {
                        doneButton.setContentDescription(R.string.talkback_cc_join_disabled_not_valid);
                    }
                }
            }
        }

        @Override
        public void onInvalidField() {
            AnalyticsEvents.logEvent("Credit card is not valid.");
        }
    };

    /**
     * Any non-empty code enables done; the code's format is not checked here and is left to the
     * server.
     */
    private ValueListener<String> voucherCodeListener = new ValueListener<String>() {
        @Override
        public void onValue(@Nullable String codeValue) {
            if (!TextUtils.isEmpty(codeValue)) {
                doneButton.setEnabled(true);
                doneButton.setContentDescription(R.string.talkback_cc_join_enabled);
            } else {
                doneButton.setEnabled(false);
                doneButton.setContentDescription(R.string.talkback_cc_join_disabled_not_valid);
            }
        }
    };

    /**
     * Lets Enter or the IME Done action on the CVV field submit just like the done button, but
     * only while done is enabled. It returns true for those actions even when nothing is
     * submitted, so the keyboard action counts as consumed.
     */
    private TextView.OnEditorActionListener cvvEditorActionListener = (v, actionId, event) -> {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            if (doneButton != null && doneButton.isEnabled()) {
                trackMParticleUser(selectedPaymentMethod);
            }
            return true;
        }
        return false;
    };

    /**
     * The marketing opt-in flag is sent only when remote config shows the opt-in; otherwise it is
     * null. When shown but the extra is absent, it defaults to false.
     */
    protected ContactInfo createRequest(String firstName, String lastName, PhoneDetails phoneDetails) {
        return new ContactInfo(firstName, lastName, phoneDetails,
                RemoteConfigs.SignUpConfig.shouldShowMarketingOptIn() ? Boolean.valueOf(getIntent().getBooleanExtra("via.rider.activities.CreditCardActivity.EXTRA_SUBSCRIBE_EMAIL", false)) : null,
                overrideSuspiciousEmail);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Shared state is cleared before anything else, so nothing left from an earlier flow leaks
        // into this sign-up.
        ViaRiderApplication.getInstance().getSharedState().clear();

        // Must run before the promo label below is set, because it fills promoCode from the
        // intent.
        readIntentExtras();
        userPhotoRepository = new UserPhotoRepository(this);
        userHelpInfoRepository = new UserHelpInfoRepository(this);

        paymentMethodsList = findViewById(R.id.rvAddPaymentMethods);
        paymentMethodsList.setItemAnimator(null);
        paymentMethodsList.setLayoutManager(new LinearLayoutManager(this));
        titleText = findViewById(R.id.tvAddPaymentMethodTitle);

        progressLayout = findViewById(R.id.rlProgressLayout);
        screenInfoContainer = findViewById(R.id.rlScreenInfoContainer);

        bottomInfoText = findViewById(R.id.addBillingBottomInfoText);
        bottomInfoText.setText(getBottomInfoText());

        doneButton = findViewById(R.id.tvDone);
        doneButton.setOnClickListener(this);

        promoCodeButton = findViewById(R.id.billing_promo_code_btn);
        promoCodeButton.setOnClickListener(this);

        promoCodeText = findViewById(R.id.promo_code_text);

        // The A/B flag decides whether the promo button shows; INVISIBLE keeps its space in the
        // layout instead of collapsing it.
        final boolean promoCodeEnabled = new ABTestingRepository(this).isABBooleanEnabled("show_promocode_in_signup");
        promoCodeButton.setVisibility(promoCodeEnabled ? View.VISIBLE : View.INVISIBLE);

        // Before any method is picked, the spoken description assumes the card number is the
        // missing field.
        doneButton.setContentDescription(String.format(getString(R.string.talkback_cc_join_disabled), getString(R.string.talkback_card_number)));
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> {
                if (!isSubmitting) finish();
            });
        }

        // Anonymous HashMap subclass with an instance initializer; it only records whether the
        // promo button was shown for the billing-screen event.
        HashMap<String, String> paymentInfo = new HashMap<String, String>() {
            {
                put("is_promocode_shown", promoCodeEnabled ? "yes" : "no");
            }
        };
        AnalyticsEvents.logEvent("sign_up_rider_billing_info", MParticle.EventType.Other, paymentInfo);
        if (TextUtils.isEmpty(promoCode)) {
            promoCodeText.setText(R.string.promo_code);
        } else {
            promoCodeText.setText(getString(R.string.promo_code_exist, promoCode));
        }
        // The progress layout stays up until the fetch calls back into showPaymentMethods, which
        // hides it and reveals the screen.
        setProgressVisible(true);
        fetchAvailablePaymentMethods(supportedPaymentMethods -> showPaymentMethods(supportedPaymentMethods), false);
        findViewById(R.id.ivSignupBottomImage).setVisibility(RemoteConfigs.ProfileConfig.showFooterImage() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOptionSelected(@NonNull PaymentMethodType type) {
        selectedPaymentMethod = type;
        logger.debug("Signup: payment method selected = " + type.name());
        switch (type) {
            case CREDIT_CARD:

                if (creditCardView != null) {
                    // Focus and keyboard are requested 300 ms later on the main thread. Done is
                    // enabled right away from the form's current state, so a card typed in earlier
                    // still counts.
                    UiHelper.runOnMainThreadDelayed(() -> {
                        creditCardView.focusCardNumber();
                        KeyboardUtils.showKeyboard(AddPaymentMethodActivity.this);
                    }, 300);
                    doneButton.setEnabled(creditCardView.getCreditCard().isValid());
                    creditCardView.setCardFilledListener(cardFilledListener);
                }
                break;
            case VOUCHER:
                if (voucherPaymentView != null) {
                    UiHelper.runOnMainThreadDelayed(() -> {
                        voucherPaymentView.requestInputFocus();
                        KeyboardUtils.showKeyboard(AddPaymentMethodActivity.this);
                    }, 300);
                    doneButton.setEnabled(!TextUtils.isEmpty(voucherPaymentView.getVoucherCode()));
                    // Only the voucher listener is attached here; from now on, each code change
                    // re-enables or disables done.
                    voucherPaymentView.setCodeChangeListener(voucherCodeListener);
                }
                break;
            default:
                // Methods with no input fields detach both listeners, so later edits in a hidden
                // card or voucher field cannot turn done off again.
                KeyboardUtils.hideKeyboard(this);
                if (creditCardView != null) {
                    creditCardView.setCardFilledListener(null);
                }
                if (voucherPaymentView != null) {
                    voucherPaymentView.setCodeChangeListener(null);
                }
                // Payment methods without input fields can be submitted right away
                doneButton.setContentDescription(R.string.talkback_cc_join_enabled);
                doneButton.setEnabled(true);
                break;
        }
    }

    /**
     * Picks the list style. The list counts as card-only when it is null, empty, or holds a single
     * CREDIT_CARD option. For example, [CREDIT_CARD] gives CreditCardAdapter and the card-only
     * title, while [CREDIT_CARD, PAYPAL] gives PaymentMethodAdapter and the general header.
     */
    private void showPaymentMethods(@NonNull List<PaymentMethodOption> supportedPaymentMethods) {
        final boolean ccOnly = supportedPaymentMethods == null || supportedPaymentMethods.isEmpty() ||
                (supportedPaymentMethods.size() == 1 && PaymentMethodType.CREDIT_CARD.equals(supportedPaymentMethods.get(0).getPaymentMethodType()));
        titleText.setText(getAboveText(ccOnly));
        // Only PaymentMethodAdapter gets the voucher callback, so with the card-only adapter
        // voucherPaymentView stays null. Both adapters get this activity as the selection
        // listener.
        adapter = ccOnly
                ? new CreditCardAdapter(supportedPaymentMethods, cardView -> initCreditCardView(cardView), this)
                : new PaymentMethodAdapter(supportedPaymentMethods, cardView -> initCreditCardView(cardView), voucherLayout -> setVoucherPaymentView(voucherLayout), this);

        paymentMethodsList.setAdapter(adapter);
        screenInfoContainer.setVisibility(View.VISIBLE);
        setProgressVisible(false);
    }

    /**
     * Called by the adapter when it creates the card view. It keeps the view and wires card
     * scanning, the commuter-benefit BIN list and the CVV Enter action.
     */
    private void initCreditCardView(CreditCardView cardView) {
        creditCardView = cardView;
        cardView.setScanCardClickListener(v -> requestCardScan());
        cardView.setCommuterBenefitBins(getCommuterBenefitBins());
        creditCardView.setOnEditListenerToCvv(cvvEditorActionListener);
    }



    /**
     * Called by PaymentMethodAdapter with its voucher input; trackMParticleUser and
     * onOptionSelected use it only after null checks.
     */
    private void setVoucherPaymentView(VoucherInputLayout voucherPaymentView) {
        this.voucherPaymentView = voucherPaymentView;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Once the success callback has saved credentials, coming back to this screen while online
        // goes straight to the map with the stored response values.
        if (credentialsRepository.getCredentials().isPresent() && NetworkUtils.isNetworkConnected(getBaseContext())) {
            logger.debug("Signup: onResume(), Start MapActivity");
            navigateToMap(welcomeMessage, wavMessage, webLink, appLink, emailVerificationAnnouncement);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the selected method to submission. A card is checked again and an invalid or missing
     * form shows an error dialog. A voucher sends its code, or does nothing if no voucher view
     * exists. Google Pay, Opal and cash send no extra data. PayPal first asks Braintree for a
     * nonce. Any other type does nothing.
     */
    public void trackMParticleUser(PaymentMethodType paymentType) {
        if (paymentType != null) {
            logger.debug("Signup: create account with payment method = " + paymentType.name());
            switch (paymentType) {
                case CREDIT_CARD:
                    if (creditCardView != null && creditCardView.getCreditCard() != null && creditCardView.getCreditCard().isValid()) {
                        submitSignUp(PaymentMethodType.CREDIT_CARD, null, creditCardView.getCreditCard(), null);
                    } else {
                        AlertDialogs.showMessageDialog(AddPaymentMethodActivity.this, getString(R.string.error_invalid_credit_card));
                        AnalyticsEvents.logEvent("Credit card is not valid.");
                    }
                    break;
                case VOUCHER:
                    if (voucherPaymentView != null) {
                        submitSignUp(paymentType, null, null, voucherPaymentView.getVoucherCode());
                    }
                    break;
                case GOOGLE_PAY:
                case OPAL_PAY:
                case CASH:
                    submitSignUp(paymentType, null, null, null);
                    break;
                case PAYPAL:
                    startPayPalFlow();
                    break;
            }
        }
    }

    /**
     * Offline, only a connection dialog is shown, and its button makes done clickable again.
     * Online, the UI is locked before the CreateAccount request is built and sent, and each
     * outcome below unlocks it again.
     */
    private void submitSignUp(@NonNull PaymentMethodType paymentType, @Nullable String deviceData,
                              @Nullable CreditCardForm creditCard,@Nullable String voucherCode) {

        if (NetworkUtils.isNetworkConnected(AddPaymentMethodActivity.this)) {
            AnalyticsEvents.logEvent("Credit card is valid.");
            // Making done unclickable and setting isSubmitting stop a second tap, Enter on the
            // CVV, or back from sending or leaving mid-request.
            doneButton.setClickable(false);
            KeyboardUtils.hideKeyboard(AddPaymentMethodActivity.this);
            isSubmitting = true;

            setProgressVisible(true);
            try {
                CreateAccount request = new CreateAccount(buildSignUpRequest(paymentType,deviceData, creditCard, voucherCode),
                        getRegionInfoProvider(), getCityId(), getLocationOrNull(),
                        (response) -> {
                            trackSignUpEvent("", TextUtils.isEmpty(voucherCode) ? "" : voucherCode, creditCard != null && creditCard.matchesCommuterBin(), "Success",paymentType,"onSuccess","","");
                            // Credentials are saved before navigating; this is what lets onResume
                            // later see a logged-in user.
                            credentialsRepository.saveCredentials(response.getWhoAmI().getId(), response.getWhoAmI().getAuthToken());
                            // An inactive TrackedTiming is added only if none is stored yet for
                            // this user id, so an existing record is kept as it is.
                            if (userHelpInfoRepository.getUserHelpInfoById(response.getWhoAmI().getId()) == null) {
                                TrackedTiming tTiming = new TrackedTiming(response.getWhoAmI().getId());
                                tTiming.setActive(false);
                                userHelpInfoRepository.add(tTiming);
                            }
                            // The photo chosen earlier in sign-up comes in as the selected_image
                            // extra and is stored against the new user id.
                            String imageId = getIntent().getStringExtra("selected_image");
                            if (!TextUtils.isEmpty(imageId)) {
                                userPhotoRepository.add(new IdLabelPair(response.getWhoAmI().getId(), imageId));
                            }
                            loginEmailRepository.save(accountInfo.getEmail());
                            // The same new user id is passed as a string to mParticle, and to
                            // AppsFlyer and Leanplum when remote config turns them on.
                            MParticleLoginHelper.loginToMParticle(SignupMethod.SIGNUP, accountInfo.getEmail(), response.getWhoAmI().getId().toString());
                            if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
                                AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(response.getWhoAmI().getId()));
                            }
                            if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
                                Leanplum.setUserId(String.valueOf(response.getWhoAmI().getId()));
                            }
                            logger.debug("Signup: OnCreateAccountResponse, Start MapActivity");
                            welcomeMessage = response.getMessage();
                            // The WAV message prefers getMessageForWav and falls back to
                            // getWavMessage when that is empty.
                            wavMessage = TextUtils.isEmpty(response.getMessageForWav()) ? response.getWavMessage() : response.getMessageForWav();
                            webLink = response.getWebLink();
                            appLink = response.getAppLink();
                            emailVerificationAnnouncement = response.getEmailVerificationAnnouncement();
                            Leanplum.forceContentUpdate();
                            navigateToMap(welcomeMessage, wavMessage, webLink, appLink, emailVerificationAnnouncement);
                            isSubmitting = false;
                            doneButton.setClickable(true);
                        },
                        ex -> {
                            // The failure event carries the server's frontend error text.
                            // isSubmitting is reset and progress hidden right away, but done
                            // becomes clickable again only inside the APIError branch.
                            trackSignUpEvent("", TextUtils.isEmpty(voucherCode) ? "" : voucherCode, creditCard != null && creditCard.matchesCommuterBin(), "Fail",paymentType,"onError","server", ex.getFrontendError());
                            isSubmitting = false;
                            AnalyticsEvents.logEvent("Sign up failed", "error", ex.getMessage());
                            setProgressVisible(false);
                            try {
                                throw ex;
                            } catch (APIError apiError) {
                                logger.error("Signup: CreditCardActivity.OnCreateAccountError APIError: " + apiError.getClass().toString());
                                showErrorDialog(apiError, null);
                                doneButton.setClickable(true);
                            }
                        });
                // Tags the request with this class and the createAccount step for failure
                // investigation.
                request.setFailureInvestigation(new GetAccountFailure(this.getClass(), "createAccount"));
                // Sends asynchronously; exactly one of the two callbacks above finishes the
                // submission.
                request.send();

            } catch (BraintreeEncryptionException e) {
                // Building the request can throw when card encryption fails. The UI is unlocked
                // here and a generic server error is shown instead of sending.
                isSubmitting = false;
                setProgressVisible(false);
                doneButton.setClickable(true);
                AlertDialogs.showMessageDialog(AddPaymentMethodActivity.this, getString(R.string.error_server));
                logger.errorWithThrowable("Signup: Can't Encrypt card: ", e);
            }

        } else {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> doneButton.setClickable(true));
        }
    }

    /**
     * Builds the payload from accountInfo, the promo code (empty becomes null) and the payment
     * data. Card details are added only for CREDIT_CARD with a non-null form, and the zip only
     * when the form says it is required. deviceData and voucherCode are passed through unchanged.
     */
    private SignUpRequest buildSignUpRequest(@NonNull  PaymentMethodType paymentType, @Nullable String deviceData,
                                                       @Nullable CreditCardForm creditCard, @Nullable String voucherCode) throws BraintreeEncryptionException{
        PersonName personName = new PersonName(accountInfo.getFirstName(), accountInfo.getLastName(), null);
        return new SignUpRequest(personName,
                createRequest(accountInfo.getEmail(), accountInfo.getPhoneNumber(), phoneDetails),
                accountInfo.getPassword(), null,null,
                TextUtils.isEmpty(promoCode) ? null : promoCode,
                new PaymentMethodRequest(
                paymentType,
                PaymentMethodType.CREDIT_CARD.equals(paymentType) && creditCard != null
                        ? buildPaymentRequest(personName, creditCard.getCardNumber().toString(),
                                creditCard.getCvv().toString(), creditCard.getExpiry().toString(),
                                creditCard.isZipRequired() ? creditCard.getZip().toString() : null, null,
                                false, false, null, false,null) : null,
                        null,null,deviceData, voucherCode));
    }

    /**
     * With no commuter-benefit extra, an empty list is used, so no card is treated as a commuter
     * card.
     */
    private List<String> getCommuterBenefitBins() {
        return getIntent().hasExtra("via.rider.activities.CreditCardActivity.EXTRA_COMMUTER_BENEFIT_BINS") ?
                getIntent().getStringArrayListExtra("via.rider.activities.CreditCardActivity.EXTRA_COMMUTER_BENEFIT_BINS") : Collections.emptyList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the promo screen with request code 6, prefilled with any current code. The
            // result comes back in onActivityResult.
            case R.id.billing_promo_code_btn:
                logger.info("Signup: Add promo");
                AnalyticsEvents.logEvent("promocode_link_click", MParticle.EventType.Transaction);
                Intent intent = new Intent(this, PromoCodeActivity.class);
                if (!TextUtils.isEmpty(promoCode)) {
                    intent.putExtra("promo_code", promoCode);
                }
                startActivityForResultWithSlide(intent, 6);
                break;
            case R.id.tvDone:
                // Done has the same effect as Enter on the CVV: it submits whatever method is
                // currently selected.
                trackMParticleUser(selectedPaymentMethod);
                break;
        }
    }

    /**
     * Opens the map as the only activity, because NEW_TASK plus CLEAR_TASK drops the sign-up
     * screens from the back stack. Response extras are added only when non-empty, and AFTER_SIGNUP
     * is always true.
     */
    private void navigateToMap(String message, String wavMessage, String webLink, String appLink, Announcement announcement) {
        Intent mapIntent = new Intent(this, MapActivity.class);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (!TextUtils.isEmpty(message)) {
            mapIntent.putExtra("via.rider.activities.MapActivity.WELCOME_MESSAGE_EXTRA", message);
        }

        if (!TextUtils.isEmpty(wavMessage)) {
            mapIntent.putExtra("via.rider.activities.MapActivity.WAV_MESSAGE_EXTRA", wavMessage);
        }

        if (!TextUtils.isEmpty(webLink)) {
            mapIntent.putExtra("via.rider.activities.MapActivity.WAV_APP_WEB_URL_EXTRA", webLink);
        }

        if (!TextUtils.isEmpty(appLink)) {
            mapIntent.putExtra("via.rider.activities.MapActivity.WAV_APP_PACKAGE_EXTRA", appLink);
        }
        if (announcement != null) {
            mapIntent.putExtra("via.rider.activities.MapActivity.EMAIL_VERIFICATION_ANNOUNCEMENT_EXTRA", announcement);
        }
        mapIntent.putExtra("via.rider.activities.MapActivity.AFTER_SIGNUP", true);
        mapIntent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", getCurrentLocationOrDefault().getLat());
        mapIntent.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", getCurrentLocationOrDefault().getLng());

        // A proposal deep link that reached sign-up is forwarded to the map so it can be handled
        // after the account exists.
        if (getIntent() != null && getIntent().hasExtra("proposal_deeplink_extra"))
            mapIntent.putExtra("proposal_deeplink_extra", (ProposalDeeplink) getIntent().getParcelableExtra("proposal_deeplink_extra"));

        startActivityWithSlide(mapIntent);
        setProgressVisible(false);
    }

    @Override
    protected String getEncryptionKey() {
        return accountInfo.getEncryptionKey();
    }


    protected void setProgressVisible(boolean isVisible) {
        progressLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches request code 6 from onClick. Only an OK result replaces promoCode, and an empty
        // returned code puts the label back to its default.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            AnalyticsEvents.logEvent("promocode_submission_click");
            promoCode = data.getStringExtra("PromoCodeActivity.PROMOCODE.EXTRA");
            if (TextUtils.isEmpty(promoCode)) {
                promoCodeText.setText(R.string.promo_code);
            } else {
                promoCodeText.setText(getString(R.string.promo_code_exist, promoCode));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCardScanned(CreditCard creditCard) {
        if (creditCardView != null) {
            creditCardView.setScannedCardResults(creditCard);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored while the account is being created
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isSubmitting) {
            // Super is skipped, so the default back handling never starts while a submission is in
            // flight.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Shows progress and asks for a PayPal nonce; on success the sign-up goes ahead with the
     * PAYPAL type. On failure it logs onError when there is an exception and onCanceled when there
     * is none, with the result code as the error text. The error dialog appears only for an
     * exception, so a cancel just hides progress.
     */
    private void startPayPalFlow() {
        setProgressVisible(true);
        requestPayPalNonce("", false, new NonceListener<PayPalAccountNonce>() {
            @Override
            public void onNonce(@NonNull PayPalAccountNonce nonce, @Nullable String deviceData) {
                logger.debug("Braintree: PayPal nonce created");
                submitSignUp(PaymentMethodType.PAYPAL, nonce.getNonce(), null, null);
            }

            @Override
            public void onNonceError(@Nullable Exception exception, @Nullable Integer resultCode) {
                logger.error("Braintree: PayPal nonce not created");
                trackSignUpEvent("", "", false,"Fail",PaymentMethodType.PAYPAL,exception != null ? "onError" : "onCanceled","paypal sdk",exception != null ? exception.getLocalizedMessage() : String.valueOf(resultCode));
                setProgressVisible(false);
                if (exception != null) {
                    AlertDialogs.showMessageDialog(AddPaymentMethodActivity.this, getString(R.string.gpay_regular_error));
                }
            }
        });
    }

    private String getBottomInfoText() {
        // An intent extra overrides the default text below the list.
        return getIntent().hasExtra("via.rider.activities.CreditCardActivity.EXTRA_BELOW_PM_TEXT") ? getIntent().getStringExtra("via.rider.activities.CreditCardActivity.EXTRA_BELOW_PM_TEXT") : getString(R.string.add_payment_bottom_info_text);
    }

    private String getAboveText(boolean ccOnly) {
        // An intent extra overrides the title; otherwise the card-only and multi-method lists get
        // different default headers.
        return getIntent().hasExtra("via.rider.activities.CreditCardActivity.EXTRA_ABOVE_PM_TEXT") ? getIntent().getStringExtra("via.rider.activities.CreditCardActivity.EXTRA_ABOVE_PM_TEXT") : (ccOnly ? getString(R.string.add_payment_cc) : getString(R.string.add_payment_header_text));
    }

    /**
     * Logs one addPaymentCard event. pp_result and failure_source are added only for PayPal, and
     * the optional keys only when non-empty. For example, a failed voucher sign-up with code ABC
     * logs Status Fail, the voucher's server name, voucher_code ABC and the server error in
     * error_str.
     */
    private void trackSignUpEvent(String tBinNumber, String tVoucherCode, boolean isCommuterAccount, String tStatus,PaymentMethodType paymentTypeSelected,
                                            String pPResult, String tFailureSource, String tError) {
        Map<String, String> map = new HashMap<>();
        map.put("CardType", isCommuterAccount ? "Commuter Benefits" : "Non Commuter Benefits");
        map.put("Status", tStatus);
        map.put("pm_type", paymentTypeSelected.getServerName());
        map.put("origin", "signup");
        if (PaymentMethodType.PAYPAL.equals(paymentTypeSelected)) {
            map.put("pp_result", pPResult);
            if (!TextUtils.isEmpty(tFailureSource)) {
                map.put("failure_source", tFailureSource);
            }
        }
        if (!TextUtils.isEmpty(tError)) {
            map.put("error_str", tError);
        }
        if (!TextUtils.isEmpty(tBinNumber)) {
            map.put("BinNumber", tBinNumber);
        }
        if (!TextUtils.isEmpty(tVoucherCode)) {
            map.put("voucher_code", tVoucherCode);
        }
        AnalyticsEvents.logEvent("addPaymentCard", MParticle.EventType.UserPreference, map);
    }

    /**
     * Each field is set only when its extra is present; otherwise it keeps its default, which is
     * null for these fields.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("via.rider.activities.CreditCardActivity.ACCOUNT_INFO")) {
            accountInfo = getIntent().getParcelableExtra("via.rider.activities.CreditCardActivity.ACCOUNT_INFO");
        }
        if (getIntent().hasExtra("via.rider.activities.CreditCardActivity.OVERRIDE_SUSPICIOUS_EMAIL")) {
            overrideSuspiciousEmail = getIntent().getBooleanExtra("via.rider.activities.CreditCardActivity.OVERRIDE_SUSPICIOUS_EMAIL", false);
        }
        if (getIntent().hasExtra("via.rider.activities.CreditCardActivity.PHONE_DETAILS_INFO")) {
            phoneDetails = (PhoneDetails) getIntent().getSerializableExtra("via.rider.activities.CreditCardActivity.PHONE_DETAILS_INFO");
        }

        if (getIntent().hasExtra("via.rider.activities.CreditCardActivity.EXTRA_PROMO_CODE")) {
            promoCode = getIntent().getStringExtra("via.rider.activities.CreditCardActivity.EXTRA_PROMO_CODE");
        }
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.activity_add_payment_method;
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
