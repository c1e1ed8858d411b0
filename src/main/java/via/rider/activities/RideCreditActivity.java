/*
 * Shows the rider's ride-credit balance, lets a personal persona buy a credit option and switch
 * auto-refill, and can hand off to the Via Pass screen. onCreate binds the views, shows the
 * progress overlay and applies the active persona's look. The account is loaded only after the API
 * client reports connected or failed: fetchCityForLocation runs first, then GetAccount, whose
 * listener fills the option list, the auto-refill block and the Via Pass bar, or swaps in the
 * empty placeholder. A purchase moves from onOptionClick through a confirm dialog, an optional
 * Google Pay nonce and sendCreditPurchase, then to the purchase listeners. Three pieces of state
 * are shared across these steps: the purchaseInProgress flag, the progress overlay (which also
 * marks a running request) and isPersonal, which gates both actions.
 */
package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.google.android.gms.common.ConnectionResult;
import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.constants.CityIds;
import via.rider.ViaRiderApplication;
import via.rider.adapters.PurchaseOptionAdapter;
import via.rider.components.CheckableImageView;
import via.rider.components.CustomLinkerBar;
import via.rider.components.CustomTextView;
import via.rider.components.ResizableImageView;
import via.rider.listeners.api.NonceListener;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.TException;
import via.rider.frontend.request.GetAccount;
import via.rider.frontend.request.MakePurchase;
import via.rider.frontend.request.SetAutoRefillRequest;
import via.rider.frontend.response.AccountMessageUpdate;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.RiderAccountResponse;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.subscription.AutorefillPage;
import via.rider.frontend.subscription.CreditOption;
import via.rider.frontend.account2.AccountBalance;
import via.rider.model.GetAccountFailure;
import via.rider.repository.RideCounterRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.CurrencyHelper;
import via.rider.util.NetworkUtils;
import via.rider.util.ProfileUtils;
import via.rider.util.TypefaceCache;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Screen for buying ride credit and switching auto-refill. Only a personal persona may buy or
 * change auto-refill. Account data is first requested from onApiClientConnected or onApiClientConnectionFailed,
 * not from onCreate.
 */
public class RideCreditActivity extends ProfilePaymentActivity implements View.OnClickListener, PurchaseOptionAdapter.OptionClickListener {

    private final static ViaLogger LOG = ViaLogger.forClass(RideCreditActivity.class);


    private RecyclerView purchaseOptionsList;
    private PurchaseOptionAdapter optionsAdapter;
    /**
     * Auto-refill confirmation text from the last account response; a confirmation dialog is shown
     * first only when this is non-empty, the balance is low and the rider is turning auto-refill
     * on.
     */
    private String autoRefillConfirmation;
    /**
     * Set as soon as an option's confirm dialog opens. It is cleared on cancel, on no network, on
     * a nonce error and in both purchase listeners. While it is true, further option taps are
     * ignored, so only one purchase can be pending.
     */
    private Boolean purchaseInProgress = false;
    /**
     * Recomputed by updateBalance on each balance update and read only by the auto-refill click
     * handler.
     */
    private Boolean lowBalance = false;
    private CustomTextView autoRefillHelpText;
    private CustomTextView remainingCreditText;
    private CustomTextView autoRefillHeader;
    private CustomTextView balanceText;
    private RelativeLayout noOptionsHolder;
    private RelativeLayout screenContainer;
    private RelativeLayout progressLayout;
    private View autoRefillLayout;
    private CheckableImageView autoRefillCheckbox;
    private View multiCurrencyInfo;
    private TextView profilesInfoText;
    private ImageView referFriendsIcon;
    private RideCounterRepository rideCounterRepository;
    private View topDivider;
    private CustomLinkerBar openViaPassBar;
    /**
     * Defaults to true until a persona is known; updated by onPersonaSelected and again when the
     * account loads. When false, purchases and auto-refill clicks are ignored.
     */
    private boolean isPersonal = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The refer-friends icon is set up only when both the toolbar and the icon view exist; its
        // visibility comes from remote config.
        if (toolbar != null) {
            referFriendsIcon = toolbar.findViewById(R.id.ivGoToReferFriends);
            if (referFriendsIcon != null) {
                referFriendsIcon.setImageResource(RemoteConfigs.ReferFriendsConfig.getToolbarIconId());
                referFriendsIcon.setVisibility(RemoteConfigs.RideCreditConfig.shouldShowReferFriendsInToolbar() ? View.VISIBLE : View.GONE);
                referFriendsIcon.setOnClickListener(this);
            }
        }

        rideCounterRepository = new RideCounterRepository(this);
        noOptionsHolder = findViewById(R.id.rlRideCreditNoOptionsHolder);
        // The empty-options placeholder stays hidden unless showNoOptionsView swaps it in for the
        // main container.
        noOptionsHolder.setVisibility(View.GONE);
        topDivider = findViewById(R.id.topDivider);
        progressLayout = findViewById(R.id.progress_layout);
        screenContainer = findViewById(R.id.ride_credit_screen_container);
        purchaseOptionsList = findViewById(R.id.purchase_options_list);
        purchaseOptionsList.setHasFixedSize(true);
        purchaseOptionsList.setLayoutManager(new LinearLayoutManager(this));

        autoRefillLayout = findViewById(R.id.llAutorefill);
        autoRefillCheckbox = findViewById(R.id.billing_auto_refill);
        autoRefillCheckbox.setOnClickListener(this);
        autoRefillHelpText = findViewById(R.id.auto_refill_help_1);
        autoRefillHeader = findViewById(R.id.auto_refill_header);
        multiCurrencyInfo = findViewById(R.id.ivMulticurrencyInfo);
        remainingCreditText = findViewById(R.id.tvRemainingCreditText);
        balanceText = findViewById(R.id.ride_credit_balance);
        profilesInfoText = findViewById(R.id.tvProfilesInfo);

        // Placeholder balance text shown until the account arrives and updateBalance or
        // showNoOptionsView replaces it.
        balanceText.setText(getString(R.string.ride_credit_balance_value, getString(R.string.ride_credit_empty_balance)));
        updateBalanceTitle();

        // With no network the error dialog finishes the screen on dismiss. Returning here leaves
        // openViaPassBar null and skips the persona setup, which is why setOpenViaPassVisibility
        // checks for null.
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> finish());
            return;
        }

        String riderName = ViaRiderApplication.getInstance().getSharedState().getViaPassName();
        openViaPassBar = findViewById(R.id.open_via_pass);
        openViaPassBar.setAnswerHint(getString(R.string.ride_credit_suggestion_hint_link_bar, riderName));

        // Opening Via Pass starts that screen and finishes this one, so the rider does not come
        // back to this screen.
        openViaPassBar.setOnClickListener(view -> {
            startActivityWithSlide(new Intent(RideCreditActivity.this, ViaPassActivity.class));
            finishActivity();
        });

        // Initial bar visibility comes from remote config only; the account response can later
        // hide it or show it again.
        if (!RemoteConfigs.RideCreditConfig.isSwitchToViaPassEnabled()) {
            setOpenViaPassVisibility(View.GONE);
        } else {
            setOpenViaPassVisibility(View.VISIBLE);
        }

        // The overlay stays up until AccountResponseListener or BalanceErrorListener hides it. Its
        // visibility also makes auto-refill clicks revert while the load is still running.
        progressLayout.setVisibility(View.VISIBLE);
        // Applies persona colours and the voucher warning before the account loads. With no active
        // persona, isPersonal keeps its default of true.
        Persona activePersona = ProfileUtils.getActivePersona();
        if (activePersona != null) {
            onPersonaSelected(activePersona.getPersonaType());
        }
    }

    /**
     * Shows the overlay and sends GetAccount for the current city. The failure context travels
     * with the request, the response goes to AccountResponseListener and errors go to
     * BalanceErrorListener.
     */
    private void loadAccount(GetAccountFailure failureInvestigation) {
        progressLayout.setVisibility(View.VISIBLE);
        new GetAccount(getCredentials(), getCityId(), getRegionInfoProvider(), false,
                new AccountResponseListener(), new BalanceErrorListener())
                .setFailureInvestigation(failureInvestigation)
                .send();
    }

    /**
     * Ignores taps while a purchase is pending or the persona is not personal. Otherwise it asks
     * for confirmation using the option's own confirmation text, and the confirm button picks
     * Google Pay or card payment.
     */
    @Override
    public void onOptionClick(final CreditOption option) {
        if (purchaseInProgress || !isPersonal) {
            return;
        }

        // Set before the dialog appears so that a second tap while the dialog is open is dropped.
        // Each path that does not send a purchase must clear it again, or all later taps would be
        // ignored.
        purchaseInProgress = true;
        AlertDialogs.showTitledDialog(this,
                option.getOptionConfirmation(),
                getString(R.string.confirm),
                (dialog, which) -> {
                    if (!NetworkUtils.isNetworkConnected(RideCreditActivity.this)) {
                        AlertDialogs.showConnectionErrorDialog(RideCreditActivity.this, null);
                        purchaseInProgress = false;
                    } else {
                        progressLayout.setVisibility(View.VISIBLE);
                        // With Google Pay as the default, a nonce is requested for the option's
                        // price and currency first. The purchase is sent only from onNonce and is
                        // tagged GOOGLE_PAY.
                        if (isGooglePayDefault()) {
                            requestGooglePaymentNonce(CurrencyHelper.formatAmount(option.getAmountToPayInCents().intValue()),
                                    CurrencyHelper.getCurrencyCode(option.getCurrency()),
                                    3,
                                    false,
                                    new NonceListener<GooglePaymentCardNonce>() {
                                        @Override
                                        public void onNonce(@NonNull GooglePaymentCardNonce nonce, @Nullable String googlePayMode) {
                                            sendCreditPurchase(option, PaymentMethodType.GOOGLE_PAY, nonce.getNonce());
                                        }

                                        @Override
                                        public void onNonceError(@Nullable Exception exception, @Nullable Integer errorCode) {
                                            LOG.error("Unable to generate nonce");
                                            // An error dialog is shown only when an exception came
                                            // back; an error code alone is just logged. Either way
                                            // the overlay is hidden and the flag is cleared so the
                                            // rider can try again.
                                            if (exception != null) {
                                                AlertDialogs.showMessageDialog(RideCreditActivity.this, getString(R.string.gpay_regular_error));
                                            }
                                            progressLayout.setVisibility(View.GONE);
                                            purchaseInProgress = false;
                                        }
                                    });
                        } else {
                            // The card path sends no nonce, so sendCreditPurchase builds the
                            // request without a PaymentNonce.
                            sendCreditPurchase(option, PaymentMethodType.CREDIT_CARD, null);
                        }
                    }
                },
                getString(R.string.cancel),
                (dialog, which) -> purchaseInProgress = false, false);
    }

    /**
     * A null or empty nonce builds MakePurchase with no payment nonce. Otherwise the nonce is
     * wrapped together with its payment type. Both listeners get the option so they can log its
     * price and credit value.
     */
    private void sendCreditPurchase(@NonNull final CreditOption option,
                                    @NonNull final PaymentMethodType paymentMethodType,
                                    @Nullable final String nonce) {
        MakePurchase purchase;
        if (TextUtils.isEmpty(nonce)) {
            purchase = new MakePurchase(getCredentials(), getCityId(), option.getId(),
                    null, getRegionInfoProvider(), null,
                    new PurchaseResponseListener(option),
                    new PurchaseErrorListener(option));
        } else {
            purchase = new MakePurchase(getCredentials(), getCityId(), option.getId(),
                    null, getRegionInfoProvider(), new PaymentNonce(nonce, paymentMethodType),
                    new PurchaseResponseListener(option),
                    new PurchaseErrorListener(option));
        }

        purchase.send();
    }

    /**
     * Integer division drops the cents: 2550 gives 25 and 99 gives 0. The result is used only to
     * measure label width.
     */
    private int getGrantedCredit(CreditOption option) {
        return option.getAmountGrantedInCents().intValue() / 100;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.billing_auto_refill:
                if (!isPersonal) {
                    return;
                }
                // Records the state before the flip. Only a turn-on (previously unchecked) can
                // trigger the low-balance confirmation.
                final boolean wasAutorefillChecked = autoRefillCheckbox.isChecked();
                // The checkbox is flipped at once for feedback, so later steps treat its checked
                // state as the requested one. Every reject path below flips it back.
                autoRefillCheckbox.setChecked(!autoRefillCheckbox.isChecked());

                // A request is still running: undo the toggle
                if (progressLayout.getVisibility() == View.VISIBLE) {
                    autoRefillCheckbox.setChecked(!autoRefillCheckbox.isChecked());
                    return;
                }

                // Confirmation is needed only when turning auto-refill on with a low balance and
                // non-empty text. Cancelling flips the checkbox back, and confirming sends the
                // request. Turning it off, or any case without those conditions, sends the request
                // directly.
                if (lowBalance && !TextUtils.isEmpty(autoRefillConfirmation) && !wasAutorefillChecked) {
                    AlertDialogs.showTitledDialog(this, autoRefillConfirmation, getString(R.string.confirm), (dialog, which) -> RideCreditActivity.this.toggleAutoRefill(),
                            getString(R.string.cancel), (dialog, which) -> autoRefillCheckbox.setChecked(!autoRefillCheckbox.isChecked()), false);
                } else {
                    toggleAutoRefill();
                }
                break;
            case R.id.ivGoToReferFriends:
                openSpreadTheLove(ViaRiderApplication.getInstance().getLocationTracker());
                break;
        }
    }

    /**
     * Writes the trimmed balance string, or the empty-balance placeholder when there is none. It
     * also sets the activity result with the raw balance string and recomputes lowBalance.
     */
    private void updateBalance(AccountBalance balance) {
        if (!TextUtils.isEmpty(balance.getBalanceAsString())) {
            balanceText.setText(getString(R.string.ride_credit_balance_value, balance.getBalanceAsString().trim()));
        } else {
            balanceText.setText(getString(R.string.ride_credit_balance_value, getString(R.string.ride_credit_empty_balance)));
        }

        // The result is replaced on each balance update, so the caller receives the most recent
        // balance string.
        Intent i = new Intent();
        i.putExtra("via.rider.activities.RideCreditActivity.EXTRA_RIDE_CREDIT_BALANCE",
                balance.getBalanceAsString());
        setResult(RESULT_OK, i);

        // A balance below 1000.0 counts as low: for example, 999.5 gives true and 1000.0 gives
        // false.
        lowBalance = (balance.getBalanceRideCredit().doubleValue() < 1000.0);
    }

    private void toggleAutoRefill() {
        // onClick has already flipped the checkbox, so its current state is the state to send to
        // the server.
        final boolean enable = autoRefillCheckbox.isChecked();

        if (!NetworkUtils.isNetworkConnected(RideCreditActivity.this)) {
            AlertDialogs.showConnectionErrorDialog(RideCreditActivity.this, null);
            // With no network nothing is sent and the checkbox goes back to the state it had
            // before the click.
            autoRefillCheckbox.setChecked(!enable);
        } else {
            progressLayout.setVisibility(View.VISIBLE);
            final HashMap<String, String> eventData = new HashMap<String, String>() {
                {
                    // Ride_id is filled in only when the screen was started in a ride and a ride
                    // id is present; otherwise the literal "NULL" is sent.
                    put("Ride_id", isStartedInRide() && rideRepository.getRideId().isPresent() ? String.valueOf(rideRepository.getRideId().orElse(null)) : "NULL");
                }
            };
            AnalyticsEvents.logEvent(enable ? "enable_ride_credit_auto_refill" : "disable_ride_credit_auto_refill", MParticle.EventType.Other, eventData);
            // The error listener gets the requested state and restores its opposite; the response
            // listener updates the balance instead.
            new SetAutoRefillRequest(getCredentials(), getCityId(), enable, getRegionInfoProvider(),
                    new AutoRefillResponseListener(RideCreditActivity.this),
                    new AutoRefillErrorListener(enable)).send();
        }
    }

    @Override
    public void onApiClientConnected(Bundle bundle) {
        super.onApiClientConnected(bundle);
        LOG.debug("onConnected()");
        // Resolves the city first and then loads the account. The same failure context, tagged
        // with this callback's name, goes to the city lookup and to the account request.
        fetchCityForLocation(o -> loadAccount(new GetAccountFailure(getClass(), "onApiClientConnected")),
                new GetAccountFailure(getClass(), "onApiClientConnected"));
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);
        LOG.debug("onConnectionFailed()");
        // Tries the resolution with request code 9000 when one exists and only logs otherwise. The
        // account load below runs in both cases.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(RideCreditActivity.this, 9000);
            } catch (IntentSender.SendIntentException e) {
                LOG.error("connection failed: " + e);
            }
        } else {
            LOG.debug("onConnectionFailed() with error: " + connectionResult.getErrorCode());
        }
        fetchCityForLocation(o -> loadAccount(new GetAccountFailure(getClass(), "onApiClientConnectionFailed")),
                new GetAccountFailure(getClass(), "onApiClientConnectionFailed"));
    }

    /**
     * Recolours the balance, auto-refill and profile texts and swaps the checkbox image for the
     * persona. The adapter may still be null before the account loads; in that case it is created
     * later with the current isPersonal.
     */
    @Override
    public void onPersonaSelected(PersonaType personaType) {
        if (optionsAdapter != null) {
            optionsAdapter.setEnabled(personaType.equals(PersonaType.PERSONAL));
        }
        isPersonal = personaType.equals(PersonaType.PERSONAL);
        int disabledColor = ContextCompat.getColor(this, R.color.auto_refill_description_disabled);
        int enabledColor = ContextCompat.getColor(this, R.color.ride_credit_autorefill_color);
        remainingCreditText.setTextColor(isPersonal ? enabledColor : disabledColor);
        balanceText.setTextColor(isPersonal ? enabledColor : disabledColor);
        autoRefillHeader.setTextColor(isPersonal ? enabledColor : disabledColor);
        autoRefillHelpText.setTextColor(isPersonal ? ContextCompat.getColor(this, R.color.profile_ride_credit_text_color) : disabledColor);
        autoRefillCheckbox.setImageResource(isPersonal ? R.drawable.autorefill_checkbox : R.drawable.autorefill_checkbox_disabled);
        profilesInfoText.setTextColor(isPersonal ? enabledColor : disabledColor);
        updateVoucherWarning();
    }

    /**
     * Shows the voucher warning when the persona's default payment method is a voucher and the
     * persona is personal. Otherwise it shows the generic profile text, and only when there is
     * more than one persona.
     */
    private void updateVoucherWarning() {
        String voucherMethod = null;
        Persona persona = ProfileUtils.getActivePersona();
        PaymentMethod paymentMethod = ProfileUtils.findPaymentMethodById(persona.getDefaultPaymentMethodId());

        if (paymentMethod != null && PaymentMethodType.VOUCHER.equals(paymentMethod.getPaymentMethod()) &&
                PersonaType.PERSONAL.equals(ProfileUtils.getActivePersona().getPersonaType())) {
            voucherMethod = ProfileUtils.getPaymentMethodLabel(paymentMethod);
            profilesInfoText.setText(getString(R.string.voucher_warning, getString(R.string.ride_credit_title), voucherMethod));
            profilesInfoText.setVisibility(View.VISIBLE);
        } else {
            profilesInfoText.setVisibility(ProfileUtils.getPersonaCount() > 1 ? View.VISIBLE : View.GONE);
            profilesInfoText.setText(getString(R.string.profile_ride_credit_info));
        }
    }

    private void updateBalanceTitle() {
        // Uses the personal-balance title when personas can be switched, and the plain title
        // otherwise.
        remainingCreditText.setText(ProfileUtils.canSwitchPersonas() ? R.string.ride_credit_balance_personal : R.string.ride_credit_balance);
    }

    /**
     * Handles a successful purchase of the option it was built with; that option is used only for
     * analytics.
     */
    private class PurchaseResponseListener implements ResponseListener<AccountMessageUpdate> {
        private CreditOption purchaseOption;

        private PurchaseResponseListener(CreditOption purchaseOption) {
            this.purchaseOption = purchaseOption;
        }

        @Override
        public void onResponse(AccountMessageUpdate purchaseResponse) {
            onPurchaseSucceeded(purchaseResponse);
        }

        public void onPurchaseSucceeded(final AccountMessageUpdate purchaseResponse) {
            // The returned account is stored in shared state only when present, and payment
            // visibility is then refreshed from it.
            if (purchaseResponse.getAccount() != null) {
                ViaRiderApplication.getInstance().getSharedState().setRiderAccount(purchaseResponse.getAccount());
            }
            refreshPaymentVisibility();

            if (purchaseOption != null) {
                HashMap<String, String> eventData = new HashMap<>();
                // Prices are logged in whole units as floats, so 2550 cents is logged as "25.5".
                eventData.put("purchase_price", String.valueOf(purchaseOption.getAmountToPayInCents().intValue() / 100.0f));
                eventData.put("credit_value", String.valueOf(purchaseOption.getAmountGrantedInCents().intValue() / 100.0f));
                eventData.put("status", "Success");
                if (isStartedInRide()) {
                    eventData.put("during_ride", "yes");
                } else {
                    eventData.put("during_ride", "no");
                }
                AnalyticsEvents.logEvent("CreditPurchase", MParticle.EventType.Transaction, eventData);
            }

            // The flag and overlay are cleared before the message dialog, so the list accepts taps
            // again while the dialog is showing.
            purchaseInProgress = false;
            progressLayout.setVisibility(View.GONE);

            // The on-screen balance changes only when the dialog button is pressed, while the
            // repository below is updated straight away.
            AlertDialogs.showMessageDialog(RideCreditActivity.this, purchaseResponse.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateBalance(purchaseResponse.getAccount().getAccountBalance());
                }
            });
            // Stores the new balance in RideCounterRepository and clears its balance-goes-to-zero
            // shown flag.
            rideCounterRepository.setLastBalanceValue(purchaseResponse.getAccount().getAccountBalance().getBalanceRideCredit());
            rideCounterRepository.setBalanceGoesToZeroShown(false);
        }
    }

    /**
     * Logs the same CreditPurchase fields with status Failure, clears the flag and overlay, and
     * shows the server error.
     */
    private class PurchaseErrorListener implements ErrorListener {
        private CreditOption purchaseOption;

        private PurchaseErrorListener(CreditOption purchaseOption) {
            this.purchaseOption = purchaseOption;
        }

        @Override
        public void onErrorResponse(APIError error) {
            if (purchaseOption != null) {
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("purchase_price", String.valueOf(purchaseOption.getAmountToPayInCents().intValue() / 100.0f));
                eventData.put("credit_value", String.valueOf(purchaseOption.getAmountGrantedInCents().intValue() / 100.0f));
                eventData.put("status", "Failure");
                if (isStartedInRide()) {
                    eventData.put("during_ride", "yes");
                } else {
                    eventData.put("during_ride", "no");
                }
                AnalyticsEvents.logEvent("CreditPurchase", MParticle.EventType.Transaction, eventData);
            }

            purchaseInProgress = false;
            progressLayout.setVisibility(View.GONE);

            showErrorDialog(error, null);
        }
    }

    /**
     * Hides the overlay, resets the balance title and rethrows the error to dispatch on its type.
     * A TException finishes the screen once the dialog is dismissed, while other API errors leave
     * it open.
     */
    private class BalanceErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            progressLayout.setVisibility(View.GONE);
            updateBalanceTitle();

            try {
                throw error;
            } catch (TException exception) {
                showErrorDialog(error, (dialog, which) -> finish());
            } catch (APIError exception) {
                showErrorDialog(error, null);
            }
        }
    }

    /**
     * Holds the state that was requested; on error the checkbox is set to the opposite, undoing
     * the click.
     */
    private class AutoRefillErrorListener implements ErrorListener {
        private final boolean wasChecked;

        private AutoRefillErrorListener(boolean wasChecked) {
            this.wasChecked = wasChecked;
        }

        @Override
        public void onErrorResponse(APIError error) {
            autoRefillCheckbox.setChecked(!wasChecked);
            progressLayout.setVisibility(View.GONE);
            try {
                throw error;
            } catch (APIError exception) {
                showErrorDialog(error, null);
            }
        }
    }


    /**
     * Hides the overlay and stores the returned account if present. If a message came back, the
     * balance is updated when that message dialog is dismissed; otherwise it is updated at once.
     */
    private class AutoRefillResponseListener implements ResponseListener<RiderAccountResponse> {
        private Activity activity;

        @Override
        public void onResponse(RiderAccountResponse riderAccountResponse) {
            onAutoRefillSucceeded(riderAccountResponse);
        }

        private AutoRefillResponseListener(Activity activity) {
            this.activity = activity;
        }

        public void onAutoRefillSucceeded(final RiderAccountResponse riderAccountResponse) {
            progressLayout.setVisibility(View.GONE);
            if (riderAccountResponse.getRiderAccount() != null) {
                ViaRiderApplication.getInstance().getSharedState().setRiderAccount(riderAccountResponse.getRiderAccount());
            }
            refreshPaymentVisibility();

            if (riderAccountResponse.getMessage() != null) {
                AlertDialogs.showMessageDialog(activity, riderAccountResponse.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateBalance(riderAccountResponse.getRiderAccount().getAccountBalance());
                    }
                });
            } else {
                updateBalance(riderAccountResponse.getRiderAccount().getAccountBalance());
            }
        }
    }

    /**
     * Stores the account and posts it on the event bus before any UI change. It then either shows
     * the empty placeholder or fills the balance, Via Pass bar, options and auto-refill block.
     */
    private class AccountResponseListener implements ResponseListener<AccountResponse> {
        @Override
        public void onResponse(AccountResponse accountResponse) {
            onAccountLoaded(accountResponse);
        }

        public void onAccountLoaded(AccountResponse accountResponse) {
            ViaRiderApplication.getInstance().getSharedState().setAccount(accountResponse);
            ViaRiderApplication.getInstance().getEventBus().post(accountResponse);

            AccountBalance balance = accountResponse.getRiderAccount().getAccountBalance();

            // The placeholder path never calls updateBalance, so no activity result is set and
            // lowBalance keeps its old value.
            if (RemoteConfigs.RideCreditConfig.shouldShowEmptyRideCreditPlaceholder() && (accountResponse.getCreditPurchaseOptions() == null || accountResponse.getCreditPurchaseOptions().isEmpty())) {
                showNoOptionsView(balance);

            } else {
                updateBalance(balance);
                // The Via Pass bar is shown when subscriptions are offered or one is active and
                // remote config enables switching; the activated-subscription check further down
                // can hide it again.
                if (((accountResponse.getSubscriptionPurchaseOptions() != null && !accountResponse.getSubscriptionPurchaseOptions().isEmpty()) ||
                        accountResponse.getRiderAccount().getActiveSubscription() != null) && RemoteConfigs.RideCreditConfig.isSwitchToViaPassEnabled()) {
                    setOpenViaPassVisibility(View.VISIBLE);
                } else {
                    setOpenViaPassVisibility(View.GONE);
                }

                AutorefillPage info = accountResponse.getBuyRidesInfo();
                // Without buy-rides info, a server-error dialog finishes the screen once
                // dismissed.
                if (info != null) {
                    updateBalanceTitle();
                    autoRefillConfirmation = info.getAutorefillConfirmationText();
                    // The checkbox takes the server's auto-refill setting, so later clicks compare
                    // against that setting.
                    autoRefillCheckbox.setChecked(balance.getDoAutoRefill());
                    autoRefillHelpText.setText(info.getAutorefillSubHeader());
                    // Measures with the big-price size and extra-light typeface, so the widths
                    // match how the granted amounts are drawn.
                    final TextPaint textPaint = new TextPaint();
                    int price_text_size = getResources().getDimensionPixelSize(R.dimen.ride_big_price_size);
                    textPaint.setTextSize(price_text_size);
                    textPaint.setTypeface(TypefaceCache.getTypeface(RideCreditActivity.this, getResources().getString(R.string.typeface_robotoExtraLight)));

                    if (accountResponse.getCreditPurchaseOptions() != null) {
                        // Widest granted-credit label, so all options line up
                        int width = 0;
                        for (final CreditOption option : accountResponse.getCreditPurchaseOptions()) {
                            float currentWidth = 0;
                            if (option != null && option.getAmountGrantedInCents() != null) {
                                currentWidth = textPaint.measureText(String.valueOf(getGrantedCredit(option)));
                            }
                            if (width < currentWidth) {
                                // The stored width is the widest measured text plus one density
                                // unit, cast down. For example, 40.2 with density 2.0 stores 42,
                                // and a later 41.9 is not wider and leaves it unchanged.
                                width = (int) (currentWidth + getResources().getDisplayMetrics().density);
                            }
                        }

                        // isPersonal is refreshed before the adapter is built so that the options
                        // start enabled or disabled to match the persona.
                        Persona activePersona = ProfileUtils.getActivePersona();
                        if (activePersona != null) {
                            isPersonal = activePersona.getPersonaType().equals(PersonaType.PERSONAL);
                        }

                        optionsAdapter = new PurchaseOptionAdapter(RideCreditActivity.this, accountResponse.getCreditPurchaseOptions(),
                                RideCreditActivity.this, width, isPersonal);
                        purchaseOptionsList.setAdapter(optionsAdapter);
                        optionsAdapter.notifyDataSetChanged();
                    }

                    // An activated account with an active subscription hides the Via Pass bar,
                    // overriding the visibility set above.
                    if (accountResponse.getRiderAccount().getActivated() && accountResponse.getRiderAccount().getActiveSubscription() != null) {
                        setOpenViaPassVisibility(View.GONE);
                    }

                    autoRefillHeader.setText(accountResponse.getBuyRidesInfo().getAutorefillHeader());

                    final String multiCurrencyMessage = accountResponse.getRiderAccount().getAccountBalance().getMultiCurrencyMessage();
                    // The info icon opens the multi-currency message only when one exists.
                    // INVISIBLE keeps its layout space when there is no message.
                    if (multiCurrencyMessage != null) {
                        multiCurrencyInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialogs.showTitledDialog(RideCreditActivity.this, null,
                                        multiCurrencyMessage, getString(R.string.got_it));
                            }
                        });
                        multiCurrencyInfo.setVisibility(View.VISIBLE);
                    } else {
                        multiCurrencyInfo.setVisibility(View.INVISIBLE);
                    }
                    screenContainer.setVisibility(View.VISIBLE);
                    refreshPaymentVisibility();

                    // Widens the checkbox's touch area by the extra-click padding on all four
                    // sides. The returned runnable, when non-null, is posted to the auto-refill
                    // layout so it runs on a later pass of the UI thread.
                    int touchAreaPadding = getResources().getDimensionPixelSize(R.dimen.extra_click_padding);
                    final Runnable runnable = UiHelper.expandTouchArea(autoRefillCheckbox, true,
                            touchAreaPadding, touchAreaPadding,
                            touchAreaPadding, touchAreaPadding);
                    if (runnable != null) {
                        autoRefillLayout.post(runnable);
                    }
                    updateVoucherWarning();
                } else {
                    AlertDialogs.showMessageDialog(RideCreditActivity.this,
                            getString(R.string.error_server), (dialog, which) -> finish());
                }
            }
            // Reached on every branch, so the overlay is hidden after any account response,
            // including the placeholder and error-dialog cases.
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the bottom illustration by city, with a generic one for any city other than the two
     * checked. It sets the title and balance the same way as updateBalanceTitle and updateBalance,
     * wires the promo-code button, then hides the main container and shows the placeholder.
     */
    private void showNoOptionsView(AccountBalance balance) {
        CustomTextView textView = noOptionsHolder.findViewById(R.id.tvNoOptionsRemainingCreditText);
        CustomTextView creditTextView = noOptionsHolder.findViewById(R.id.tvNoOptionsRemainingCreditValue);
        LinearLayout promoLayout = noOptionsHolder.findViewById(R.id.llRideCreditPromoCodeBtn);
        ResizableImageView illustration = noOptionsHolder.findViewById(R.id.ivBottomIllustration);

        if (getCityId() == CityIds.LONDON) {
            illustration.setImageResource(R.drawable.ic_bottom_illustration_london);
        } else if (getCityId() == CityIds.AMSTERDAM) {
            illustration.setImageResource(R.drawable.ic_bottom_illustration_amsterdam);
        } else {
            illustration.setImageResource(R.drawable.ic_bottom_illustration_generic);
        }

        textView.setText(ProfileUtils.canSwitchPersonas() ? R.string.ride_credit_balance_personal : R.string.ride_credit_balance);

        if (!TextUtils.isEmpty(balance.getBalanceAsString())) {
            creditTextView.setText(getString(R.string.ride_credit_balance_value, balance.getBalanceAsString().trim()));

        } else {
            creditTextView.setText(getString(R.string.ride_credit_balance_value, getString(R.string.ride_credit_empty_balance)));
        }

        promoLayout.setOnClickListener(v -> startActivityWithSlide(new Intent(RideCreditActivity.this, PromoCodesActivity.class)));

        screenContainer.setVisibility(View.GONE);
        noOptionsHolder.setVisibility(View.VISIBLE);
    }


    private void setOpenViaPassVisibility(int visibility) {
        // The bar can be null when onCreate returned early for lack of network.
        if (openViaPassBar != null) {
            openViaPassBar.setVisibility(visibility);
        }
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.ride_credit_activity;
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
    protected void onPaymentVisibilityChanged(boolean visible) {
        // The divider above the payment section follows that section's visibility.
        topDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isProfileAllowed() {
        return false;
    }
}
