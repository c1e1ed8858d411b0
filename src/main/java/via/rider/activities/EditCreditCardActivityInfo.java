/*
 * Adds a new payment method, or edits an existing credit card, and returns the result to the
 * caller. onCreate reads intent extras and shows either a single credit-card option (edit mode) or
 * the options fetched from the server. The adapter reports the chosen method through
 * onOptionSelected, which sets selectedMethod, moves focus and keeps the save button's enabled
 * state in sync. Save, or the done key in the CVV field, leads to submitPaymentMethod. That method
 * checks the card and the network, builds the payment request, and sends either EditCreditCard or
 * AddCreditCard; PayPal first fetches a Braintree nonce. On success, finishWithResult packs the
 * response and the original card into the result intent and closes the screen. Analytics events
 * are logged for successes and failures.
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreegateway.encryption.BraintreeEncryptionException;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.mparticle.MParticle;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import singapore.lta.R;

import via.rider.adapters.CreditCardAdapter;
import via.rider.adapters.PaymentMethodAdapter;
import via.rider.adapters.PaymentMethodAdapter2;
import via.rider.components.CustomTextView;
import via.rider.components.payment.VoucherInputLayout;
import via.rider.components.payment.creditcard.CreditCardForm;
import via.rider.components.payment.creditcard.CreditCardView;
import via.rider.frontend.card.CardDetails;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.frontend.payment3.PaymentMethodRequest;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.CannotUpdateCreditCardError;
import via.rider.frontend.request.AddCreditCard;
import via.rider.frontend.request.EditCreditCard;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.PaymentMethodInfo;
import via.rider.listeners.ListListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.NonceListener;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.KeyboardUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class EditCreditCardActivityInfo extends CardScanActivity
        implements View.OnClickListener, PaymentMethodAdapter2.OnPaymentMethodSelectedListener {

    private static final ViaLogger LOG = ViaLogger.forClass(EditCreditCardActivity.class);

    private CustomTextView toolbarTitle;
    private CustomTextView saveButton;
    private CustomTextView billingHelpText;
    /**
     * Holds either a CreditCardAdapter or a PaymentMethodAdapter, chosen in showPaymentMethods.
     */
    private PaymentMethodAdapter2 paymentMethodsAdapter;
    private RecyclerView paymentMethodsList;
    /**
     * Set only when the adapter hands over its card view; stays null until then, and many paths
     * check for that.
     */
    private CreditCardView creditCardView;
    private VoucherInputLayout voucherView;
    /**
     * Last method reported by onOptionSelected; onClick branches on it.
     */
    private PaymentMethodType selectedMethod;
    private LinearLayout cardInfoContainer;
    private RelativeLayout progressLayout;
    private RelativeLayout bottomHint;
    private String accessFromScreen;
    private PersonaType personaType;

    /**
     * Attached only while the credit-card option is selected. It keeps the save button enabled
     * exactly when the form is valid and logs an event for each invalid field.
     */
    private CreditCardView.CardFormListener cardFilledListener = new CreditCardView.CardFormListener() {
        @Override
        public void onFormChanged(final CreditCardForm form) {
            saveButton.setEnabled(form.isValid());
        }

        @Override
        public void onInvalidField() {
            AnalyticsEvents.logEvent("Credit card is not valid.");
        }
    };
    /**
     * Attached only while the voucher option is selected; save is enabled for any non-empty
     * voucher code, including one that is only spaces.
     */
    private ValueListener<String> voucherChangeListener = new ValueListener<String>() {
        @Override
        public void onValue(@Nullable final String value) {
            saveButton.setEnabled(!TextUtils.isEmpty(value));
        }
    };

    @Override
    public int getAppsFlyerId() {
        // Returns the content layout for this screen.
        return R.layout.edit_credit_card_info_activity;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarTitle = (CustomTextView) findViewById(R.id.edit_cc_toolbar_title);
        // Edit mode is decided only by the presence of the EXTRA_CARD_TO_EDIT intent extra; the
        // title and help text change to match.
        toolbarTitle.setText((isEditingCard()) ? R.string.edit_cc_edit_title : R.string.edit_cc_add_title);
        saveButton = (CustomTextView) findViewById(R.id.btnSave);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        bottomHint = (RelativeLayout) findViewById(R.id.rlEditCcBottomHint);
        bottomHint.setVisibility(View.VISIBLE);
        paymentMethodsList = (RecyclerView) findViewById(R.id.rvAddEditPaymentMethods);
        paymentMethodsList.setItemAnimator(null);
        paymentMethodsList.setLayoutManager(new LinearLayoutManager(this));
        cardInfoContainer = (LinearLayout) findViewById(R.id.rlCardInfoContainer);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        billingHelpText = (CustomTextView) findViewById(R.id.billing_help_one);
        billingHelpText.setText((isEditingCard()) ? R.string.enter_new_info : R.string.edit_cards_enter_payment_method);
        // Both extras are optional; when absent, accessFromScreen and personaType stay null, and
        // trackCardEvent falls back to "Billing" and "N/A".
        if (this.getIntent().hasExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_ACCESS_FROM_SCREEN")) {
            accessFromScreen = this.getIntent().getStringExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_ACCESS_FROM_SCREEN");
        }
        if (this.getIntent().hasExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_PERSONA_TYPE")) {
            personaType = (PersonaType) this.getIntent().getSerializableExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_PERSONA_TYPE");
        }
        // Editing always shows just the credit-card option, built locally with no server call.
        // Adding shows the progress overlay and fetches the options, and showPaymentMethods hides
        // the overlay once they arrive.
        if (isEditingCard()) {
            showPaymentMethods(Collections.singletonList(new PaymentMethodOption(PaymentMethodType.CREDIT_CARD, ProfileUtils.getPaymentMethodDisplayName(PaymentMethodType.CREDIT_CARD))));
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            fetchAvailablePaymentMethods(new ListListener<PaymentMethodOption>() {
                @Override
                public void onItemsLoaded(@Nullable final List<PaymentMethodOption> options) {
                    EditCreditCardActivityInfo.this.showPaymentMethods(options);
                }
            }, true);
        }
    }

    /**
     * Picks the adapter from the option list and reveals the form. For example, [CREDIT_CARD] or
     * an empty list gives CreditCardAdapter, while [CREDIT_CARD, PAYPAL] gives
     * PaymentMethodAdapter, which can also hand over a voucher view.
     */
    private void showPaymentMethods(@Nullable List<PaymentMethodOption> options) {
        if (options == null) {
            // A null option list is treated as empty, which falls into the credit-card-only
            // branch.
            options = new ArrayList<>();
        }
        boolean onlyCreditCards = options.isEmpty() || (options.size() == 1 && PaymentMethodType.CREDIT_CARD.equals(options.get(0).getPaymentMethodType()));
        paymentMethodsAdapter = (onlyCreditCards) ? new CreditCardAdapter(options, new ValueListener<CreditCardView>() {
            @Override
            public void onValue(@Nullable final CreditCardView value) {
                EditCreditCardActivityInfo.this.setupCreditCardView(value);
            }
        }, this) : new PaymentMethodAdapter(
                options,
                new ValueListener<CreditCardView>() {
                    @Override
                    public void onValue(@Nullable final CreditCardView value) {
                        EditCreditCardActivityInfo.this.setupCreditCardView(value);
                    }
                },
                new ValueListener<VoucherInputLayout>() {
                    @Override
                    public void onValue(@Nullable final VoucherInputLayout value) {
                        EditCreditCardActivityInfo.this.setupVoucherView(value);
                    }
                },
                this);
        paymentMethodsList.setAdapter(paymentMethodsAdapter);
        // The overlay shown in onCreate while fetching is hidden here, and the card container is
        // made visible.
        progressLayout.setVisibility(View.GONE);
        cardInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the card view once the adapter creates it: scan-card button, commuter BIN list, and
     * submit from the CVV field.
     */
    private void setupCreditCardView(CreditCardView creditCardView) {
        this.creditCardView = creditCardView;
        creditCardView.setScanCardClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                requestCardScan();
            }
        });
        creditCardView.setCommuterBenefitBins(getCommuterBins());
        this.creditCardView.setOnEditListenerToCvv(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the IME done action submits, but only when save
                // is currently enabled, which mirrors form validity. The event is consumed in both
                // cases so the IME does not act on it again.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (EditCreditCardActivityInfo.this.saveButton != null && EditCreditCardActivityInfo.this.saveButton.isEnabled()) {
                        // The method type is fixed to CREDIT_CARD here because the event comes
                        // from the card form.
                        submitPaymentMethod(isEditingCard(), PaymentMethodType.CREDIT_CARD, null, null);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void setupVoucherView(final VoucherInputLayout value) {
        this.voucherView = value;
    }

    @Override
    public void onClick(View v) {
        // Save is made non-clickable before dispatch so a second tap can't send a second request;
        // each completion or error path makes it clickable again.
        if (v.getId() == R.id.btnSave) {
            LOG.debug("EditPaymentMethod: save payment method = " + selectedMethod.name());
            saveButton.setClickable(false);
            switch (selectedMethod) {
                // Google Pay, Opal Pay and cash carry no card, nonce or voucher, so they are
                // always sent as additions.
                case GOOGLE_PAY:
                case OPAL_PAY:
                case CASH:
                    submitPaymentMethod(false, selectedMethod, null, null);
                    break;
                case PAYPAL:
                    // PayPal needs a Braintree nonce first; submission happens in the nonce
                    // callback.
                    startPayPalFlow();
                    break;
                case VOUCHER:
                    if (voucherView != null) {
                        // The voucher code is read at tap time and sent as a new payment method.
                        submitPaymentMethod(false, selectedMethod, null, voucherView.getVoucherCode());
                    }
                    break;
                case CREDIT_CARD:
                default:
                    // Credit card, and any type not listed above, is sent as an edit or an
                    // addition depending on edit mode.
                    submitPaymentMethod(isEditingCard(), selectedMethod, null, null);
                    break;
            }
        }
    }

    private void startPayPalFlow() {
        progressLayout.setVisibility(View.VISIBLE);
        // Asks for a PayPal nonce with the progress overlay showing; on success the nonce is
        // submitted as a new PayPal method.
        requestPayPalNonce("", true, new NonceListener<PayPalAccountNonce>() {
            @Override
            public void onNonce(@NonNull final PayPalAccountNonce nonce, @Nullable final String s) {
                LOG.debug("Braintree: add new PM PayPal, nonce created");
                submitPaymentMethod(false, PaymentMethodType.PAYPAL, nonce.getNonce(), null);
            }

            @Override
            public void onNonceError(@Nullable final Exception error, @Nullable final Integer code) {
                LOG.error("Braintree: add new PM PayPal, nonce not created");
                // A failure with an exception is tracked as "onError" with its message. A failure
                // without one is tracked as "onCanceled" with the code.
                trackPaymentMethodAdded("", "",
                        false, "Fail", PaymentMethodType.PAYPAL,
                        (error != null) ? "onError" : "onCanceled",
                                "paypal sdk", (error != null) ? error.getLocalizedMessage() : String.valueOf(code));
                // A dialog appears only when there is an exception, so a cancel returns quietly to
                // the form.
                if (error != null) {
                    AlertDialogs.showMessageDialog(EditCreditCardActivityInfo.this, getString(R.string.gpay_regular_error));
                }
                saveButton.setClickable(true);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * @return User Profile if passed otherwise null
     */
    private AccountResponse getUserProfile() {
        // The profile supplies the rider's name for card details and the Braintree public key used
        // as the encryption key.
        return getIntent().hasExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_USER_PROFILE") ? (AccountResponse) getIntent().getSerializableExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_USER_PROFILE") : null;
    }

    private boolean isEditingCard() {
        return getIntent().hasExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CARD_TO_EDIT");
    }

    /**
     * @return card to edit if editing or null otherwise
     */
    private PaymentMethod getCardToEdit() {
        return getIntent().hasExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CARD_TO_EDIT") ? (PaymentMethod) getIntent().getSerializableExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CARD_TO_EDIT") : null;
    }

    /**
     * @return bins to be used to recognize commuter benefits programs
     */
    private List<String> getCommuterBins() {
        // A missing extra gives an empty list, so no card matches a commuter BIN.
        return (getIntent().hasExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CC_BINS")) ? getIntent().getStringArrayListExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CC_BINS") : new ArrayList<String>();
    }

    /**
     * Checks run in order: for CREDIT_CARD, a missing or invalid card view shows an invalid-card
     * message and nothing is sent; otherwise, no network shows a connection dialog that makes save
     * clickable again. Only then is the request built and sent, with the progress overlay showing.
     * Encryption failures while building the request show a server error and reset the UI.
     */
    private void submitPaymentMethod(final boolean isEdit, final PaymentMethodType methodType, final String nonce, final String voucherCode) {
        if (PaymentMethodType.CREDIT_CARD.equals(methodType) && (creditCardView == null || !creditCardView.getCreditCard().isValid())) {
            AlertDialogs.showMessageDialog(this, getResources().getString(R.string.error_invalid_credit_card));
        } else if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveButton.setClickable(true);
                }
            });
        } else {
            // Captured once so the callbacks can report whether the card matched a commuter BIN;
            // null for methods shown without a card view.
            final CreditCardForm creditCard = creditCardView != null ? creditCardView.getCreditCard() : null;
            progressLayout.setVisibility(View.VISIBLE);
            if (isEdit) {
                try {
                    new EditCreditCard(
                            getCredentials(),
                            getCityId(),
                            getRegionInfoProvider(),
                            (null == getCardToEdit()) ? null : getCardToEdit().getId(), buildPaymentRequest(methodType, (null == getCardToEdit()) ? null : getCardToEdit().getId(), null, null), response -> {
                        // Success is logged as "modifyPaymentCard" with the response card's last
                        // four digits.
                        trackCardEvent("modifyPaymentCard",
                                response.getCreditCard().getLastFourDigits(), (creditCard != null && creditCard.matchesCommuterBin()), "Success");
                        saveButton.setClickable(true);
                        progressLayout.setVisibility(View.GONE);
                        finishWithResult(RESULT_OK, response, true, null);
                    }, error -> {
                        try {
                            throw error;
                        } catch (CannotUpdateCreditCardError e) {
                            progressLayout.setVisibility(View.GONE);
                            AlertDialogs.showMessageDialog(EditCreditCardActivityInfo.this, error.getMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveButton.setClickable(true);
                                }
                            });
                        } catch (APIError e) {
                            progressLayout.setVisibility(View.GONE);
                            showErrorDialog(e, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveButton.setClickable(true);
                                }
                            });
                        }
                    }).send();
                } catch (BraintreeEncryptionException e) {
                    saveButton.setClickable(true);
                    progressLayout.setVisibility(View.GONE);
                    AlertDialogs.showMessageDialog(this, getString(R.string.error_server));
                }
            } else {
                try {
                    // Read from the encrypted card details whenever a card view exists, even for
                    // non-card methods. The callbacks use it only when the type is CREDIT_CARD.
                    final String cardNumber = creditCardView != null ? buildCardDetails().getViewableCardDetails().getLastFourDigits() : "";
                    new AddCreditCard(getCredentials(), getCityId(), getRegionInfoProvider(), buildPaymentRequest(methodType, null, nonce, voucherCode), response -> {
                        // The last four digits are reported under BinNumber, and the voucher code
                        // only for vouchers; other types send empty strings, which
                        // trackPaymentMethodAdded leaves out.
                        trackPaymentMethodAdded(
                                (!PaymentMethodType.CREDIT_CARD.equals(methodType)) ? "" : cardNumber,
                                (!PaymentMethodType.VOUCHER.equals(methodType)) ? "" : voucherCode,
                                (creditCard != null && creditCard.matchesCommuterBin()), "Success",
                                methodType, "onSuccess", "", "");
                        saveButton.setClickable(true);
                        progressLayout.setVisibility(View.GONE);
                        finishWithResult(RESULT_OK, response, false, null);
                    }, error -> {
                        // Server failures are tracked with source "server" and the frontend error
                        // text before the error dialog appears.
                        trackPaymentMethodAdded(
                                (!PaymentMethodType.CREDIT_CARD.equals(methodType)) ? "" : cardNumber,
                                (!PaymentMethodType.VOUCHER.equals(methodType)) ? "" : voucherCode,
                                (creditCard != null && creditCard.matchesCommuterBin()), "Fail",
                                methodType, "onError", "server", error.getFrontendError());
                        saveButton.setClickable(true);
                        progressLayout.setVisibility(View.GONE);
                        showErrorDialog(error, null);
                    }).send();
                } catch (BraintreeEncryptionException e) {
                    saveButton.setClickable(true);
                    progressLayout.setVisibility(View.GONE);
                    AlertDialogs.showMessageDialog(this, getString(R.string.error_server));
                }
            }
        }
    }

    /**
     * @param methodType - request type {@link PaymentMethodType}
     * @param cardId     - card id, if was not created yet - null
     */
    private PaymentMethodRequest buildPaymentRequest(final PaymentMethodType methodType, final Long cardId, final String nonce,
                                                     final String voucherCode) throws BraintreeEncryptionException {
        // Card details are built, and encrypted, only for CREDIT_CARD; other types send null
        // details and rely on the nonce or voucher code.
        return new PaymentMethodRequest(
                methodType,
                (PaymentMethodType.CREDIT_CARD.equals(methodType)) ? buildCardDetails() : null,
                null,
                cardId,
                nonce,
                voucherCode);
    }

    /**
     * @return encrypted CreditCard details
     */
    private CardDetails buildCardDetails() throws BraintreeEncryptionException {
        // Reads every field from the live card view, so creditCardView must be set. The zip is
        // included only when the form requires it. The card id and default flag come from the card
        // being edited, or null and false when adding. Encryption may throw
        // BraintreeEncryptionException.
        return buildPaymentRequest(
                (getUserProfile() == null) ? null : getUserProfile().getRiderAccount().getRiderProfile().getName(),
                creditCardView.getCreditCard().getCardNumber().toString(),
                creditCardView.getCreditCard().getCvv().toString(),
                creditCardView.getCreditCard().getExpiry().toString(),
                (creditCardView.getCreditCard().isZipRequired()) ? creditCardView.getCreditCard().getZip().toString() : null,
                (getCardToEdit() == null) ? null : getCardToEdit().getId(),
                (getCardToEdit() != null && getCardToEdit().isDefault()),
                creditCardView.getCreditCard().matchesCommuterBin(), null, false, null);
    }

    @Override
    protected String getEncryptionKey() {
        // Falls back to an empty key when no user profile was passed.
        return (getUserProfile() == null) ? "" : getUserProfile().getBraintreePublicKey();
    }

    private void finishWithResult(
            final int resultCode,
            final PaymentMethodInfo paymentInfo,
            final boolean isEdit,
            final APIError error) {
        Intent resultData = new Intent();
        // A payment response takes precedence; the error extra is added only when there is no
        // response.
        if (paymentInfo != null) {
            resultData.putExtra("via.rider.activities.EditCreditCardActivityInfo.RESULT_EXTRA_CARD", paymentInfo);
        } else if (error != null) {
            resultData.putExtra("via.rider.activities.EditCreditCardActivityInfo.RESULT_EXTRA_ERROR", error);
        }
        if (null != getCardToEdit()) {
            // The original card is included whenever the screen was opened for editing, so the
            // caller can match the result to it.
            resultData.putExtra("via.rider.activities.EditCreditCardActivityInfo.RESULT_ORIGIN_CARD", getCardToEdit());
        }
        resultData.putExtra("via.rider.activities.EditCreditCardActivityInfo.RESULT_EXTRA_IS_EDIT", isEdit);
        setResult(resultCode, resultData);
        finish();
    }

    private void trackPaymentMethodAdded(
            final String binNumber,
            final String voucherCode,
            final boolean isCommuter,
            final String status,
            final PaymentMethodType methodType,
            final String ppResult,
            final String failureSource,
            final String errorMessage) {

        // Builds the "addPaymentCard" event. CardType, Status, pm_type and origin are always
        // present. pp_result and failure_source are added only for PayPal, and the remaining keys
        // only when non-empty.
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("CardType",
                (isCommuter) ? "Commuter Benefits" : "Non Commuter Benefits");
        eventMap.put("Status", status);
        eventMap.put("pm_type", methodType.getServerName());
        eventMap.put("origin", "Billing");
        if (PaymentMethodType.PAYPAL.equals(methodType)) {
            eventMap.put("pp_result", ppResult);
            if (!TextUtils.isEmpty(failureSource)) {
                eventMap.put("failure_source", failureSource);
            }
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            eventMap.put("error_str", errorMessage);
        }
        if (!TextUtils.isEmpty(binNumber)) {
            eventMap.put("BinNumber", binNumber);
        }

        if (!TextUtils.isEmpty(voucherCode)) {
            eventMap.put("voucher_code", voucherCode);
        }
        AnalyticsEvents.logEvent("addPaymentCard", MParticle.EventType.UserPreference, eventMap);
    }

    private void trackCardEvent(
            final String eventName,
            final String binNumber,
            final boolean isCommuter,
            final String status) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("CardType",
                (isCommuter) ? "Commuter Benefits" : "Non Commuter Benefits");
        eventMap.put("Status", status);
        if (!TextUtils.isEmpty(binNumber)) {
            eventMap.put("BinNumber", binNumber);
        }
        // The profile type and access screen are added only for "addPaymentCard" events; a null
        // personaType is reported as "N/A", and a missing access screen as "Billing".
        if (eventName.equals("addPaymentCard")) {
            eventMap.put("profile_type", ((personaType) != null ? (personaType == PersonaType.PERSONAL ? "Personal" : "Business") : "N/A"));
            eventMap.put("access_from_screen", (!TextUtils.isEmpty(accessFromScreen) ? accessFromScreen : "Billing"));
        }

        AnalyticsEvents.logEvent(eventName, MParticle.EventType.UserPreference, eventMap);
    }

    @Override
    protected void onCardScanned(CreditCard scannedData) {
        // Scan results are dropped if the card view has not been created yet.
        if (creditCardView != null) {
            creditCardView.setScannedCardResults(scannedData);
        }
    }

    @Override
    public void onOptionSelected(@NonNull final PaymentMethodType method) {
        LOG.debug("EditPaymentMethod: payment method selected = " + method.name());
        // Stored first so a later save tap submits the method the rider chose last.
        selectedMethod = method;
        switch (method) {
            case CREDIT_CARD:
                if (creditCardView != null) {
                    // Focus and keyboard wait 300 ms, presumably so the newly shown view can take
                    // focus. Save reflects the card's current validity at once, and the listener
                    // keeps it updated afterwards.
                    UiHelper.runOnMainThreadDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    creditCardView.focusCardNumber();
                                    KeyboardUtils.showKeyboard(EditCreditCardActivityInfo.this);
                                }
                            },
                            300l);
                    saveButton.setEnabled(creditCardView.getCreditCard().isValid());
                    creditCardView.setCardFilledListener(cardFilledListener);
                }
                break;
            case VOUCHER:
                if (voucherView != null) {
                    // Same pattern for vouchers: focus after 300 ms, and save enabled only for a
                    // non-empty code and updated on each change.
                    UiHelper.runOnMainThreadDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    voucherView.requestInputFocus();
                                    KeyboardUtils.showKeyboard(EditCreditCardActivityInfo.this);
                                }
                            },
                            300l);
                    saveButton.setEnabled(!TextUtils.isEmpty(voucherView.getVoucherCode()));
                    voucherView.setCodeChangeListener(voucherChangeListener);
                }
                break;
            default:
                // Other methods need no input. The keyboard is hidden and both listeners are
                // detached, so edits in the hidden forms can't toggle save, and save is enabled
                // outright.
                KeyboardUtils.hideKeyboard(this);
                if (creditCardView != null) {
                    creditCardView.setCardFilledListener(null);
                }
                if (voucherView != null) {
                    voucherView.setCodeChangeListener(null);
                }
                saveButton.setEnabled(true);
                break;
        }
    }
}
