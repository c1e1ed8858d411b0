/*
 * Lists the rider's payment methods and runs the remove, set-default, add and edit flows for them
 * against the server. Startup shows the progress overlay, then the first Google API client
 * callback (connected or failed) fetches the city and then the account profile. onProfileLoaded
 * then builds the list adapter, and adapter callbacks arrive through the BidListener methods. A
 * successful default change or removal of the default card can start a chain of dialogs:
 * autorefill first, then autorenew, and in ChangePaymentMethodActivity it ends with finish(). The
 * progress overlay is shared state, because finish() is ignored while it is visible, so each
 * success and error path hides it before it may finish.
 */
package via.rider.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.google.android.gms.common.ConnectionResult;
import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.CreditCardListAdapter;
import via.rider.listeners.BidListener;
import via.rider.listeners.ToggleListener;
import via.rider.listeners.api.NonceListener;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.account2.RiderAccount;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.GetAccount;
import via.rider.frontend.request.GetCommuterBenefits;
import via.rider.frontend.request.RemoveCreditCardRequest;
import via.rider.frontend.request.SetAutoRefillRequest;
import via.rider.frontend.request.SetAutoRenewSubscriptionRequest;
import via.rider.frontend.request.UpdatePersonaRequest;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.CannotDeleteCreditCardError;
import via.rider.frontend.error.CardDoesNotBelongToRiderError;
import via.rider.frontend.error.TException;
import via.rider.frontend.response.PaymentMethodInfo;
import via.rider.frontend.response.RiderAccountResponse;
import via.rider.frontend.response.RiderAccountNotice;
import via.rider.frontend.response.PersonasMessage;
import via.rider.frontend.response.DefaultPaymentInfo;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.CommuterBenefitsBinsResponse;
import via.rider.model.GetAccountFailure;
import via.rider.util.ProfileUtils;
import via.rider.util.ViaLogger;
import via.rider.util.NetworkUtils;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.UiHelper;

public abstract class BasePaymentMethodsActivity extends CardScanActivity implements BidListener {

    /**
     * Shared logger for every debug and error line written by this class and its inner handlers.
     */
    private final static ViaLogger log2 = ViaLogger.forClass(EditCreditCardActivity.class);

    protected RelativeLayout progressLayout;
    protected RecyclerView recyclerView;
    protected View createButton;
    /**
     * Last profile passed to onProfileLoaded. It stays null until the first fetch succeeds, and
     * updateRiderAccount does nothing while it is null.
     */
    private AccountResponse riderProfile;

    private CreditCardListAdapter paymentMethodsAdapter;
    /**
     * Guards the one-time city and profile fetch, so only the first of onApiClientConnected or
     * onApiClientConnectionFailed starts it.
     */
    private boolean firstConnection = true;
    private View cardShortInfoContainer;
    protected View defaultsLayout;

    /**
     * Copied from the loaded profile and returned by getEncryptionKey, so it is null until a
     * profile has loaded.
     */
    private String braintreePublicKey;
    protected ProfileUtils.ProfileFlowType profileFlowType;
    protected Persona personaInfo;
    /**
     * -1 means no explicit default is known. getDefaultCardId then falls back to the persona's
     * stored default in edit flows, and a removal of the card held here resets it to -1.
     */
    protected long defaultCardId = -1;
    /**
     * Filled by loadCbBins. It stays null when offline or on error, and edit intents then carry no
     * bins extra.
     */
    private ArrayList<String> cbBins;
    protected long fromPaymentMethodId = -1; // Used only for Analytics
    protected long toPaymentMethodId = -1; // Used only for Analytics

    /**
     * Sent to the add-card screen as EXTRA_ACCESS_FROM_SCREEN. It keeps this default unless the
     * launching intent supplies FROM_SCREEN_EXTRA.
     */
    protected String fromScreen = "Billing";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bins request starts before the progress overlay is shown, and its error handler
        // hides that same overlay.
        super.onCreate(savedInstanceState);
        AnalyticsEvents.logEvent("addPaymentCardPageView", MParticle.EventType.Navigation);
        recyclerView = findViewById(R.id.rvCards);
        cardShortInfoContainer = findViewById(R.id.card_short_info_container);
        progressLayout = findViewById(R.id.progress_layout);

        loadCbBins();

        // Show progress on activity start
        progressLayout.setVisibility(View.VISIBLE);

        createButton = findViewById(R.id.btnCreate);
        defaultsLayout = findViewById(R.id.includePaymentDefaultsLayout);

        // The defaults block is optional in the layout, so it is shown only when business profiles
        // can be added.
        if (defaultsLayout != null) {
            defaultsLayout.setVisibility(ProfileUtils.canAddBusinessProfile() ? View.VISIBLE : View.GONE);
        }

        if (getIntent().hasExtra("via.rider.activities.BasePaymentMethodsActivity.PROFILE_FLOW_TYPE_EXTRA")) {
            // Falls back to EDIT_PERSONAL_PROFILE if the extra key exists but carries no int.
            profileFlowType = ProfileUtils.ProfileFlowType.fromOrdinal(getIntent()
                    .getIntExtra("via.rider.activities.BasePaymentMethodsActivity.PROFILE_FLOW_TYPE_EXTRA",
                            ProfileUtils.ProfileFlowType.EDIT_PERSONAL_PROFILE.ordinal()));
        }
        if (getIntent().hasExtra("via.rider.activities.BasePaymentMethodsActivity.PERSONA_INFO_EXTRA")) {
            personaInfo = (Persona) getIntent()
                    .getSerializableExtra("via.rider.activities.BasePaymentMethodsActivity.PERSONA_INFO_EXTRA");
        }
        if (getIntent().hasExtra("via.rider.activities.BasePaymentMethodsActivity.FROM_SCREEN_EXTRA")) {
            fromScreen = getIntent().getStringExtra("via.rider.activities.BasePaymentMethodsActivity.FROM_SCREEN_EXTRA");
        }
        // Clearing the flow type here overrides any extra, so every later profile-flow check takes
        // its null-flow branch.
        if (!ProfileUtils.canAddBusinessProfile()) {
            profileFlowType = null;
        }
    }

    /**
     * Default profile fetch: success goes through ProfileResponseHandler (shared state, event bus,
     * then onProfileLoaded), and failures go through ProfileErrorHandler.
     */
    protected void fetchProfile(GetAccountFailure failure) {
        fetchProfileWithCallback(new ProfileResponseHandler(this), failure);
    }

    private void fetchProfileWithCallback(ResponseListener<AccountResponse> completion,
                                          GetAccountFailure failure) {
        // Shown before the network check, so the offline dialog's click handler must hide it
        // first, or the finish() call after it would be ignored.
        progressLayout.setVisibility(View.VISIBLE);

        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressLayout.setVisibility(View.GONE);
                    finish();
                }
            });
        } else {
            new GetAccount(getCredentials(), getCityId(), getRegionInfoProvider(),
                    false, completion, new ProfileErrorHandler(this)).setFailureInvestigation(failure).send();
        }
    }

    /**
     * A credit card without viewable details gets no dialog at all, because the message needs its
     * last four digits. Any other method type uses the generic wallet message.
     */
    private void confirmRemoveCard(final PaymentMethod paymentMethod) {
        switch (paymentMethod.getPaymentMethod()) {
            case CREDIT_CARD:
                if (paymentMethod.getViewableCardDetails() != null) {
                    String cardLastDigits = paymentMethod.getViewableCardDetails().getLastFourDigits();
                    String removeConfirmationMessage = getString(R.string.edit_card_remove_confirmation, cardLastDigits);
                    askRemoveCard(paymentMethod, removeConfirmationMessage);
                }
                break;
            default:
                askRemoveCard(paymentMethod, getString(R.string.edit_card_remove_confirmation_gpay));
                break;

        }


    }

    /**
     * Only the Yes button sends the removal request through saveCity. No only logs, and the dialog
     * is built with false as its last argument.
     */
    private void askRemoveCard(final PaymentMethod paymentMethod, String removeConfirmationMessage) {
        AlertDialogs.showTitledDialog
                (
                        this,
                        removeConfirmationMessage,
                        getString(R.string.yes),
                        (dialog, which) -> {
                            log2.debug("Remove card confirmed");
                            saveCity(paymentMethod);
                        },
                        getString(R.string.no),
                        (dialog, which) -> log2.debug("Remove card denied"),
                        false
                );
    }

    /**
     * Sends the removal request for the given payment method. Despite its name, it is reached only
     * from the remove confirmation, and it returns at once with a dialog when offline.
     */
    protected void saveCity(PaymentMethod paymentMethod) {
        // Check the network connectivity before the request
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this);
            return;
        }

        // Show a progress before the request
        progressLayout.setVisibility(View.VISIBLE);

        RemoveCreditCardRequest removeCardRequest =
                new RemoveCreditCardRequest
                        (
                                getCredentials(),
                                paymentMethod.getId(),
                                getCityId(),
                                getRegionInfoProvider(),
                                new ResponseListener<DefaultPaymentInfo>() {
                                    @Override
                                    public void onResponse(DefaultPaymentInfo response) {
                                        handleResponse(response);
                                    }

                                    public void handleResponse(final DefaultPaymentInfo info) {
                                        // Hide the progress
                                        progressLayout.setVisibility(View.GONE);

                                        // If the removed card was the one remembered as default,
                                        // the sentinel is restored so getDefaultCardId falls back
                                        // to the persona's default.
                                        if (defaultCardId == paymentMethod.getId()) {
                                            defaultCardId = -1;
                                        }
                                        if (paymentMethod.getViewableCardDetails() != null) {
                                            trackCardEvent("removePaymentCard", paymentMethod.getViewableCardDetails().getLastFourDigits(),
                                                    paymentMethod.getViewableCardDetails().isCommuterBenefit(), "Success");
                                        }

                                        // Reloads the profile so the list rebuilds without the
                                        // removed card.
                                        fetchProfile(new GetAccountFailure(getClass(), "removeCard"));

                                        // fetchProfile has just shown the overlay again, and this
                                        // hides it. While it stayed visible, finish() would be
                                        // ignored further down the autorefill/autorenew chain.
                                        progressLayout.setVisibility(View.GONE);
                                        // The autorefill/autorenew prompts run only when the
                                        // removed card had been the default. With a server
                                        // message, they wait until that message is dismissed.
                                        if (TextUtils.isEmpty(info.getMessage())) {
                                            if (paymentMethod.isDefault()) {
                                                afterCardSaved();
                                            }
                                        } else {
                                            AlertDialogs.showMessageDialog(BasePaymentMethodsActivity.this, info.getMessage(), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (paymentMethod.isDefault()) {
                                                        afterCardSaved();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                },
                                new ErrorListener() {
                                    @Override
                                    public void onErrorResponse(APIError error) {
                                        if (paymentMethod.getViewableCardDetails() != null) {
                                            trackCardEvent("removePaymentCard", paymentMethod.getViewableCardDetails().getLastFourDigits(),
                                                    paymentMethod.getViewableCardDetails().isCommuterBenefit(), "Fail");
                                        }

                                        // Rethrowing dispatches on the error's runtime type: auth
                                        // errors log out, a can't-delete error shows its own
                                        // message, and any other APIError gets the generic dialog.
                                        try {
                                            throw error;
                                        } catch (AuthError authError) {
                                            AnalyticsEvents.logLogout("auth_error", "/account/rider/credit_card/remove");
                                            UiHelper.logout(BasePaymentMethodsActivity.this);
                                        } catch (CannotDeleteCreditCardError cannotDeleteCreditCardError) {
                                            AlertDialogs.showMessageDialog(BasePaymentMethodsActivity.this, cannotDeleteCreditCardError.getMessage());
                                        } catch (APIError apiError) {
                                            showErrorDialog(apiError, null);
                                        }

                                        progressLayout.setVisibility(View.GONE);
                                    }
                                }
                        );

        removeCardRequest.send();
    }

    /**
     * When the profile flow is allowed, this asks for confirmation and then calls the server
     * through changeDefaultCard. Otherwise it only marks the card as selected locally, and only
     * once the adapter exists.
     */
    private void askSetDefaultCard(final PaymentMethod paymentMethod) {
        if (ProfileUtils.isProfileFlowAllowed(profileFlowType)) {
            String message = getString(R.string.edit_card_set_default_confirmation);
            // For a non-card method, the persona from the intent is looked up fresh in profile
            // state, falling back to the active persona. An autorefill persona whose feature
            // toggle is off gets the ride-credit warning, and autorenew is checked only if the
            // autorefill warning did not apply.
            if (paymentMethod.getPaymentMethod() != null &&
                    !PaymentMethodType.CREDIT_CARD.equals(paymentMethod.getPaymentMethod())) {
                Persona persona = null;
                if (personaInfo != null) {
                    persona = ProfileUtils.findPersonaById(personaInfo.getPersonaId());
                }
                if (persona == null) {
                    persona = ProfileUtils.getActivePersona();
                }
                if (persona != null) {
                    final String paymentMethodName = ProfileUtils.getPaymentMethodLabel(paymentMethod);
                    if (persona.isAutorefill() && !featureToggleRepository.isAutoRefillWithGooglePayEnabled()) {
                        message = getString(R.string.pm_cant_autorefill_ride_credit_warning, paymentMethodName);
                    } else if (persona.isAutorenew() && !featureToggleRepository.isAutoRenewWithGooglePayEnabled()) {
                        message = getString(R.string.pm_cant_autorenew_viapass_warning, paymentMethodName);
                    }
                }
            } else {
                // Credit cards get personal or business wording only when personas can be switched
                // and a persona came with the intent. Otherwise the plain confirmation stays.
                if (ProfileUtils.canSwitchPersonas() && personaInfo != null) {
                    message = getString(personaInfo.getPersonaType() == PersonaType.PERSONAL
                            ? R.string.edit_card_set_default_personal_confirmation
                            : R.string.edit_card_set_default_business_confirmation);
                }
            }

            AlertDialogs.showTitledDialog(
                    this,
                    message,
                    getString(R.string.yes),
                    (dialog, which) -> {
                        log2.debug("askSetDefaultCard, Change default card confirmed: " + profileFlowType);
                        changeDefaultCard(paymentMethod);
                    },
                    getString(R.string.no),
                    (dialog, which) -> log2.debug("Change default card denied"),
                    false
            );
        } else if (paymentMethodsAdapter != null) {
            selectCard(paymentMethod);
        }
    }

    /**
     * Runs after a card is added. With no flow and more than one persona, it only shows an
     * informational dialog and changes nothing. With no flow and exactly one persona, or with a
     * flow and a typed persona, it asks Yes/No before calling changeDefaultCard.
     */
    private void askSetNewCardAsDefault(final PaymentMethod paymentMethod) {
        if (ProfileUtils.isProfileFlowAllowed(profileFlowType)
                || profileFlowType == null) {
            String template = null;
            // Commuter-benefit credit cards get their own wording in each branch below.
            if (profileFlowType == null && ProfileUtils.getPersonaCount() > 1) {
                String defaultMessage = getString(R.string.edit_card_set_new_as_default_notification);
                if (PaymentMethodType.CREDIT_CARD.equals(paymentMethod.getPaymentMethod())
                        && paymentMethod.getViewableCardDetails() != null
                        && paymentMethod.getViewableCardDetails().isCommuterBenefit()) {
                    defaultMessage = getString(R.string.edit_card_set_new_as_default_cb_notification);
                }
                AlertDialogs.showTitledDialog(
                        this,
                        null,
                        defaultMessage,
                        getString(R.string.got_it)
                );
            } else {
                // If no branch sets a template (for example no flow and zero personas, or a flow
                // without a typed persona), the isEmpty check below skips the dialog entirely.
                if (profileFlowType == null && ProfileUtils.getPersonaCount() == 1) {
                    template = getString(R.string.edit_card_set_new_as_default);
                    if (PaymentMethodType.CREDIT_CARD.equals(paymentMethod.getPaymentMethod())
                            && paymentMethod.getViewableCardDetails() != null
                            && paymentMethod.getViewableCardDetails().isCommuterBenefit()) {
                        template = getString(R.string.edit_card_set_new_as_default_cb);
                    }
                } else if (profileFlowType != null && personaInfo != null && personaInfo.getPersonaType() != null) {
                    int templateTextId = R.string.edit_card_set_new_as_default_profile;
                    if (PaymentMethodType.CREDIT_CARD.equals(paymentMethod.getPaymentMethod())
                            && paymentMethod.getViewableCardDetails() != null
                            && paymentMethod.getViewableCardDetails().isCommuterBenefit()) {
                        templateTextId = R.string.edit_card_set_new_as_default_cb_profile;
                    }

                    // The persona type's display text is lowercased and put into the template, so
                    // a business persona's label is shown in lower case.
                    template = String.format(getString(templateTextId),
                            getString(personaInfo.getPersonaType().getTextId()).toLowerCase());
                }

                if (!TextUtils.isEmpty(template)) {
                    AlertDialogs.showTitledDialog(
                            this,
                            template,
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    log2.debug("showAskSetCardToDefault, enable auto refill - yes: " + profileFlowType);
                                    changeDefaultCard(paymentMethod);
                                }
                            },
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    log2.debug("enable auto refill - no");
                                }
                            },
                            false
                    );
                }
            }
        }
    }

    /**
     * Public entry point with no nonce. A PaymentNonce is attached only when a non-empty note
     * string is passed to changeDefaultCardWithNote.
     */
    public void changeDefaultCard(final PaymentMethod paymentMethod) {
        changeDefaultCardWithNote(paymentMethod, null);
    }

    private void changeDefaultCardWithNote(final PaymentMethod paymentMethod, String change2Note) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this);
            return;
        }

        // The persona passed in the intent takes precedence over the active persona. With neither,
        // nothing is sent and no progress is shown.
        Persona persona = ProfileUtils.getActivePersona();

        if (personaInfo != null) {
            persona = personaInfo;
        } else if (persona == null) {
            persona = null;
        }

        final Persona finalPersona = persona;
        if (finalPersona != null) {
            // Sends null when the chosen method is already the persona's default, otherwise its
            // id. For example, with stored default 12, choosing 12 sends null and choosing 15
            // sends 15.
            Long defaultPaymentMethodId = paymentMethod.getId().equals(finalPersona.getDefaultPaymentMethodId()) ? null : paymentMethod.getId();

            progressLayout.setVisibility(View.VISIBLE);

            // A new Persona is built with only the default method id changed. Email, type and the
            // autorenew and autorefill flags are copied unchanged.
            Persona personaForUpdate = new Persona(finalPersona.getPersonaId(), finalPersona.getEmail(), defaultPaymentMethodId,
                    finalPersona.getPersonaType(), finalPersona.isAutorenew(),
                    finalPersona.isAutorefill());

            // Recorded before the request so the success or failure analytics event can report
            // both ids.
            fromPaymentMethodId = ProfileUtils.getPersonaDefaultPaymentMethodId(finalPersona.getPersonaId());
            toPaymentMethodId = paymentMethod.getId();

            PaymentNonce paymentNonce = null;
            if (!TextUtils.isEmpty(change2Note)) {
                paymentNonce = new PaymentNonce(change2Note, paymentMethod.getPaymentMethod());
            }

            final UpdatePersonaRequest request = new UpdatePersonaRequest(getCredentials(), getCityId(),
                    getRegionInfoProvider(), personaForUpdate,
                    paymentNonce, new ResponseListener<PersonasMessage>() {

                @Override
                public void onResponse(PersonasMessage response) {
                    handleResponse(response);
                }

                public void handleResponse(final PersonasMessage personasMessage) {
                    // The returned personas replace the shared list first, so the persona lookups
                    // in the autorefill and autorenew prompts see the new default.
                    ViaRiderApplication.getInstance().getSharedState().setPersonas(personasMessage.getPersonas());

                    if (paymentMethod.getViewableCardDetails() != null) {
                        trackCardEvent("changeDefaultPaymentCard", paymentMethod.getViewableCardDetails().getLastFourDigits(),
                                paymentMethod.getViewableCardDetails().isCommuterBenefit(), "Success");
                    }

                    // Marks the card selected both in the subclass and in the adapter before the
                    // profile reload rebuilds the list.
                    selectCard(paymentMethod);
                    fetchProfile(new GetAccountFailure(this.getClass(), "changeDefaultCard"));
                    progressLayout.setVisibility(View.GONE);
                    // Only credit cards continue to the autorefill/autorenew prompts, directly or
                    // after the server message is dismissed. Other method types stop here.
                    if (PaymentMethodType.CREDIT_CARD.equals(paymentMethod.getPaymentMethod())) {
                        if (TextUtils.isEmpty(personasMessage.getMessage())) {
                            afterCardSaved();
                        } else {
                            AlertDialogs.showMessageDialog(
                                    BasePaymentMethodsActivity.this,
                                    personasMessage.getMessage(),
                                    (dialog, which) -> afterCardSaved()
                            );
                        }
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(APIError error) {
                    if (paymentMethod.getViewableCardDetails() != null) {
                        trackCardEvent("changeDefaultPaymentCard", paymentMethod.getViewableCardDetails().getLastFourDigits(),
                                paymentMethod.getViewableCardDetails().isCommuterBenefit(), "Fail");
                    }

                    try {
                        throw error;
                    } catch (AuthError authError) {
                        AnalyticsEvents.logLogout("auth_error", "/account/rider/profile/update");
                        UiHelper.logout(BasePaymentMethodsActivity.this);
                    } catch (APIError apiError) {
                        showErrorDialog(apiError, null);
                    }

                    progressLayout.setVisibility(View.GONE);
                }
            });

            request.send();
        }
    }

    /**
     * Notifies the subclass hook first. The adapter is updated only if onProfileLoaded has created
     * it.
     */
    protected void selectCard(PaymentMethod paymentMethod) {
        selectCardById(paymentMethod.getId());
        if (paymentMethodsAdapter != null) {
            paymentMethodsAdapter.setSelectedCardId(paymentMethod.getId());
        }
    }

    /**
     * Runs the prompt chain: the autorenew question is asked here only when no autorefill dialog
     * was shown. Otherwise setAutorefill asks it after its request completes.
     */
    protected void afterCardSaved() {
        if (!askEnableAutorefill()) {
            askEnableAutorenew();
        }
    }

    /**
     * Returns true when a dialog was shown, which happens only for a persona with autorefill on.
     * Either answer sends setAutorefill with that value.
     */
    private boolean askEnableAutorefill() {
        Persona persona = null;
        if (personaInfo != null) {
            persona = ProfileUtils.findPersonaById(personaInfo.getPersonaId());
        }
        if (persona == null) {
            persona = ProfileUtils.getActivePersona();
        }
        if (persona != null && persona.isAutorefill()) {
            AlertDialogs.showTitledDialog
                    (
                            this,
                            getString(R.string.edit_card_enable_autorefill_for_new_default),
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    log2.debug("enable auto refill - yes");
                                    setAutorefill(true);
                                }
                            },
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    log2.debug("enable auto refill - no");
                                    setAutorefill(false);
                                }
                            },
                            false
                    );
            return true;
        }
        return false;
    }

    /**
     * Shows the autorenew dialog for a persona with autorenew on and returns true. Otherwise a
     * ChangePaymentMethodActivity finishes here, since no prompt is left in the chain.
     */
    private boolean askEnableAutorenew() {
        Persona persona = null;

        if (personaInfo != null) {
            persona = ProfileUtils.findPersonaById(personaInfo.getPersonaId());
        }
        if (persona == null) {
            persona = ProfileUtils.getActivePersona();
        }
        if (persona != null && persona.isAutorenew()) {
            AlertDialogs.showTitledDialog
                    (
                            this,
                            getString(R.string.edit_card_enable_autorenew_viapass_for_new_default, ViaRiderApplication.getInstance().getSharedState().getViaPassName()),
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    log2.debug("enable auto renew - yes");
                                    setAutorenew(true);
                                }
                            },
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    log2.debug("enable auto renew - no");
                                    setAutorenew(false);
                                }
                            },
                            false
                    );
            return true;
        }
        if (this instanceof ChangePaymentMethodActivity) {
            finish();
        }
        return false;
    }

    /**
     * Sends the autorefill choice. On success it updates the held account and moves on to the
     * autorenew prompt. On a non-auth error, dismissing the dialog also moves on to the autorenew
     * prompt.
     */
    private void setAutorefill(final boolean autorefill) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            // Offline, the dialog's click calls finish(), which is ignored if the overlay is still
            // visible.
            AlertDialogs.showConnectionErrorDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            // Ride_id is the current ride id only when the screen was opened during a ride and an
            // id is present. Otherwise it is the literal string "NULL".
            AnalyticsEvents.logEvent(autorefill ? "enable_ride_credit_auto_refill" : "disable_ride_credit_auto_refill", MParticle.EventType.Other, new HashMap<String, String>() {{
                put("Ride_id", isStartedInRide() ?
                        (rideRepository.getRideId().isPresent() ? String.valueOf(rideRepository.getRideId().orElse(null)) : "NULL") :
                        "NULL");
            }});
            progressLayout.setVisibility(View.VISIBLE);

            SetAutoRefillRequest request = new SetAutoRefillRequest(getCredentials(), getCityId(), autorefill,
                    getRegionInfoProvider(), new ResponseListener<RiderAccountResponse>() {
                @Override
                public void onResponse(RiderAccountResponse response) {
                    handleResponse(response);
                }

                public void handleResponse(RiderAccountResponse message) {
                    updateRiderAccount(message.getRiderAccount());
                    // The overlay is hidden before askEnableAutorenew, which may call finish().
                    progressLayout.setVisibility(View.GONE);
                    askEnableAutorenew();
                }
            }, new AutoRefillErrorHandler(this));

            request.send();
        }
    }

    /**
     * Sends the autorenew choice. Both success and error end the chain, so a
     * ChangePaymentMethodActivity finishes afterwards either way.
     */
    private void setAutorenew(final boolean autorenew) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            AnalyticsEvents.logEvent(autorenew ? "enable_via_pass_auto_renew" : "disable_via_pass_auto_renew", MParticle.EventType.Other,
                    new HashMap<String, String>() {{
                        put("Ride_id", isStartedInRide() ?
                                (rideRepository.getRideId().isPresent() ? String.valueOf(rideRepository.getRideId().orElse(null)) : "NULL") :
                                "NULL");
                    }});

            progressLayout.setVisibility(View.VISIBLE);

            SetAutoRenewSubscriptionRequest request = new SetAutoRenewSubscriptionRequest(getCredentials(), autorenew,
                    getCityId(), getRegionInfoProvider(), new ResponseListener<RiderAccountNotice>() {
                @Override
                public void onResponse(RiderAccountNotice response) {
                    handleResponse(response);
                }

                public void handleResponse(RiderAccountNotice riderAccountNotice) {
                    updateRiderAccount(riderAccountNotice.getRiderAccount());
                    // Hidden before finish(), because the finish override does nothing while the
                    // overlay is visible.
                    progressLayout.setVisibility(View.GONE);
                    if (BasePaymentMethodsActivity.this instanceof ChangePaymentMethodActivity) {
                        finish();
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(APIError error) {
                    try {
                        throw error;
                    } catch (AuthError authError) {
                        AnalyticsEvents.logLogout("auth_error", "/account/rider/subscription/auto_renew");
                        UiHelper.logout(BasePaymentMethodsActivity.this);
                    } catch (APIError apiError) {
                        showErrorDialog(apiError, null);
                    }

                    progressLayout.setVisibility(View.GONE);
                    if (BasePaymentMethodsActivity.this instanceof ChangePaymentMethodActivity) {
                        finish();
                    }
                }
            });

            request.send();
        }
    }

    /**
     * Swaps the new account into the held profile and re-sorts its methods by id. The list adapter
     * is not rebuilt here, and the call is a no-op before any profile has loaded or when the
     * account is null.
     */
    private void updateRiderAccount(RiderAccount riderAccount) {
        if (riderProfile != null && riderAccount != null) {
            riderProfile.setRiderAccount(riderAccount);
            Collections.sort(riderProfile.getRiderAccount().getPaymentMethodDetails(), new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareIds((PaymentMethod) o1, (PaymentMethod) o2);
                }

                public int compareIds(PaymentMethod object1, PaymentMethod object2) {
                    // Ascending by id: for ids 7 and 3, the difference 4 is returned as an int, so
                    // 3 sorts first.
                    return (Long.valueOf(object1.getId() - object2.getId())).intValue();
                }
            });
        }
    }

    /**
     * Blocks closing while a request's progress is shown. Every path that should close must hide
     * progressLayout first.
     */
    @Override
    public void finish() {
        if (progressLayout.getVisibility() == View.VISIBLE) {
            log2.debug("Progress is shown");
        } else {
            super.finish();
        }
    }

    @Override
    protected String getEncryptionKey() {
        return braintreePublicKey;
    }

    /**
     * Rebuilds the whole list from a fetched profile: it sorts methods by id, keeps the encryption
     * key, filters and orders the cards, installs a new adapter, then hides progress and calls the
     * loadCards hook. A null profile is ignored and leaves the overlay as it was.
     */
    protected void onProfileLoaded(AccountResponse profile) {
        if (profile != null) {
            riderProfile = profile;

            // The same ascending-id comparison as in updateRiderAccount, applied in place to the
            // profile's own list.
            if (riderProfile.getRiderAccount().getPaymentMethodDetails() != null &&
                    !riderProfile.getRiderAccount().getPaymentMethodDetails().isEmpty()) {
                Collections.sort(riderProfile.getRiderAccount().getPaymentMethodDetails(), new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareIds((PaymentMethod) o1, (PaymentMethod) o2);
                    }

                    public int compareIds(PaymentMethod object1, PaymentMethod object2) {
                        return (Long.valueOf(object1.getId() - object2.getId())).intValue();
                    }
                });
            }
            braintreePublicKey = riderProfile.getBraintreePublicKey();
            // With no known default card, the create button is disabled. Nothing here enables it
            // again.
            if (createButton != null && getDefaultCardId() == -1) {
                createButton.setEnabled(false);
            }

            List<PaymentMethod> cards = new ArrayList<>();
            // When editing a personal persona in a profile flow, cards marked corporate-only are
            // dropped. Every other case lists all methods.
            if (personaInfo != null && personaInfo.getPersonaType() == PersonaType.PERSONAL
                    && profileFlowType != null && riderProfile.getRiderAccount().getPaymentMethodDetails() != null) {
                for (PaymentMethod paymentMethod : riderProfile.getRiderAccount().getPaymentMethodDetails()) {
                    if (paymentMethod.getViewableCardDetails() != null &&
                            paymentMethod.getViewableCardDetails().isCorporateOnly()) {
                        continue;
                    }
                    cards.add(paymentMethod);
                }
            } else if (riderProfile.getRiderAccount().getPaymentMethodDetails() != null) {
                cards.addAll(riderProfile.getRiderAccount().getPaymentMethodDetails());
            }

            // The comparator reports a Google Pay first argument as Integer.MIN_VALUE and any
            // other pair as equal.
            Collections.sort(cards, (card1, card2) -> PaymentMethodType.GOOGLE_PAY.equals(card1.getPaymentMethod()) ? Integer.MIN_VALUE : 0);
            // A fresh adapter is created on every profile load, so earlier selection state comes
            // only from getDefaultCardId.
            paymentMethodsAdapter = new CreditCardListAdapter(this, getProfileFlowType(), cards, getDefaultCardId(), this);
            paymentMethodsAdapter.setGooglePayAvailable(isGooglePayAvailable());

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(paymentMethodsAdapter);

            progressLayout.setVisibility(View.GONE);
            cardShortInfoContainer.setVisibility(View.VISIBLE);
            loadCards();
        }
    }

    /**
     * Returns defaultCardId unless it is -1 in an edit-profile or edit-payment-methods flow with a
     * persona. In that case it returns the persona's stored default method id.
     */
    private long getDefaultCardId() {
        if (defaultCardId == -1 &&
                (ProfileUtils.isEditProfileFlow(profileFlowType)
                        || ProfileUtils.isEditPaymentMethodsFlow(profileFlowType))
                && personaInfo != null) {
            return ProfileUtils.getPersonaDefaultPaymentMethodId(personaInfo.getPersonaId());
        }
        return defaultCardId;
    }

    @Override
    public void onApiClientConnected(Bundle bundle) {
        super.onApiClientConnected(bundle);

        log2.debug("onConnected()");

        // Whichever of the connect or connect-failed callbacks runs first clears the flag, so the
        // city and profile fetch happens only once per activity instance.
        if (firstConnection) {
            firstConnection = false;
            fetchCityForLocation(new ToggleListener() {
                @Override
                public void onToggle(boolean enabled) {
                    fetchProfile(new GetAccountFailure(this.getClass(), "onApiClientConnected"));
                }
            }, new GetAccountFailure(this.getClass(), "onApiClientConnected"));
        }
    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);

        log2.error("onConnectionFailed()");
        // A failed connection still leads to the profile fetch below, whether or not resolution
        // starts.
        if (connectionResult.hasResolution()) {
            try {
                // 9000 is the request code the resolution result comes back with in
                // onActivityResult. This class does not handle it and leaves it to super.
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                log2.error("connection failed: " + e);
            }
        } else {
            log2.error("onConnectionFailed() with error: " + connectionResult.getErrorCode());
        }

        if (firstConnection) {
            firstConnection = false;
            fetchCityForLocation(new ToggleListener() {
                @Override
                public void onToggle(boolean enabled) {
                    fetchProfile(new GetAccountFailure(this.getClass(), "onApiClientConnectionFailed"));
                }
            }, new GetAccountFailure(this.getClass(), "onApiClientConnectionFailed"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4 is the request code used by selectItem and clear when they start the card edit screen.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A success result without data is ignored. Otherwise the card info, which may
                    // be null, goes to onEditCardResult.
                    PaymentMethodInfo paymentMethodInfo = (PaymentMethodInfo) data.getSerializableExtra(RESULT_EXTRA_CARD);
                    onEditCardResult(data, paymentMethodInfo);
                }
            } else {
                if (data != null && data.hasExtra(RESULT_EXTRA_ERROR)) {
                    try {
                        // The returned error is rethrown to branch on its type. The more specific
                        // catches come before the APIError catch-all.
                        throw (APIError) data.getSerializableExtra(RESULT_EXTRA_ERROR);
                    } catch (CardDoesNotBelongToRiderError cardDoesNotBelongToRiderError) {
                        log2.error(cardDoesNotBelongToRiderError.getMessage());
                        if (data.hasExtra(RESULT_ORIGIN_CARD)) {
                            final PaymentMethod origin = (PaymentMethod) data.getSerializableExtra(RESULT_ORIGIN_CARD);
                            if (origin != null) {
                                // For a card reported as not the rider's, the profile is fetched
                                // again. If a method matches the original by last four digits
                                // (credit cards) or by id, the list is reloaded quietly. Otherwise
                                // the error message is shown.
                                fetchProfileWithCallback(new ResponseListener<AccountResponse>() {
                                    @Override
                                    public void onResponse(AccountResponse profile) {
                                        ViaRiderApplication.getInstance().getSharedState().setAccount(profile);
                                        if (profile.getRiderAccount().getPaymentMethodDetails() != null &&
                                                !profile.getRiderAccount().getPaymentMethodDetails().isEmpty()) {
                                            for (PaymentMethod paymentMethod : profile.getRiderAccount().getPaymentMethodDetails()) {
                                                if ((PaymentMethodType.CREDIT_CARD.equals(paymentMethod.getPaymentMethod()) &&
                                                        paymentMethod.getViewableCardDetails() != null &&
                                                        origin.getViewableCardDetails() != null &&
                                                        paymentMethod.getViewableCardDetails().getLastFourDigits()
                                                                .equals(origin.getViewableCardDetails().getLastFourDigits()))
                                                || paymentMethod.getId().equals(origin.getId())) {
                                                    // onProfileLoaded hides the overlay itself, so
                                                    // returning here skips the hide below.
                                                    onProfileLoaded(profile);
                                                    return;
                                                }
                                            }
                                            // Shown only when the method list is non-empty and has
                                            // no match. An empty list falls through and only hides
                                            // the overlay.
                                            AlertDialogs.showMessageDialog(BasePaymentMethodsActivity.this, cardDoesNotBelongToRiderError.getMessage());
                                        }
                                        progressLayout.setVisibility(View.GONE);
                                    }
                                }, new GetAccountFailure(getClass(), "onActivityResult"));

                            }
                        }
                    } catch (AuthError authError) {
                        AnalyticsEvents.logLogout("auth_error", "/account/rider/credit_card/edit");
                        UiHelper.logout(this);
                    } catch (TException ex) {
                        AlertDialogs.showMessageDialog(this, ex.getMessage());
                    } catch (APIError apiError) {
                        showErrorDialog(apiError, null);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Keys of the result extras read in onActivityResult. EXTRA_ACCESS_FROM_SCREEN is a key that
     * clear() puts on its launch intent.
     */
    static final String RESULT_EXTRA_ERROR = "via.rider.activities.EditCreditCardActivityInfo.RESULT_EXTRA_ERROR";
    static final String RESULT_ORIGIN_CARD = "via.rider.activities.EditCreditCardActivityInfo.RESULT_ORIGIN_CARD";
    static final String RESULT_EXTRA_CARD = "via.rider.activities.EditCreditCardActivityInfo.RESULT_EXTRA_CARD";
    static final String EXTRA_ACCESS_FROM_SCREEN = "via.rider.activities.EditCreditCardActivityInfo.EXTRA_ACCESS_FROM_SCREEN";


    /**
     * Fetches the commuter-benefit bins once at creation and skips silently when offline. A later
     * success replaces cbBins with a copy of the list.
     */
    private void loadCbBins() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            return;
        }
        GetCommuterBenefits request = new GetCommuterBenefits(getCredentials(), getCityId(),
                getRegionInfoProvider(), new ResponseListener<CommuterBenefitsBinsResponse>() {
            @Override
            public void onResponse(CommuterBenefitsBinsResponse response) {
                handleResponse(response);
            }

            public void handleResponse(CommuterBenefitsBinsResponse message) {

                cbBins = new ArrayList<>(message.getCBBins());
            }
        }, new CbBinsErrorHandler(this));

        request.send();
    }

    private class CbBinsErrorHandler implements ErrorListener {
        private final Activity activity;

        private CbBinsErrorHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            try {
                throw error;
            } catch (AuthError authError) {
                // An auth error logs out, and the logout is recorded with the same path string
                // that setAutorenew uses.
                AnalyticsEvents.logLogout("auth_error", "/account/rider/subscription/auto_renew");
                UiHelper.logout(BasePaymentMethodsActivity.this);
            } catch (APIError apiError) {
                showErrorDialog(apiError, null);
            }
            // This also hides the overlay shown during onCreate, even though the profile may still
            // be loading.
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Error path of setAutorefill. An auth error logs out, and any other error shows a dialog
     * whose button continues with the autorenew prompt.
     */
    private class AutoRefillErrorHandler implements ErrorListener {
        private final Activity activity;

        private AutoRefillErrorHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/account/rider/credit/autorefill");
                UiHelper.logout(BasePaymentMethodsActivity.this);
            } catch (APIError apiError) {
                showErrorDialog(apiError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askEnableAutorenew();
                    }
                });
            }

            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Success path of fetchProfile. It stores the account in shared state and posts it on the app
     * event bus before the list is rebuilt from it.
     */
    private class ProfileResponseHandler implements ResponseListener<AccountResponse> {

        private final Context context;

        @Override
        public void onResponse(AccountResponse response) {
            onProfileReceived(response);
        }

        public ProfileResponseHandler(Context context) {
            this.context = context;
        }

        /**
         * Called when a profile was fetched from the server.
         *
         * @param profile the profile received from the server.
         */
        public void onProfileReceived(AccountResponse profile) {
            ViaRiderApplication.getInstance().getSharedState().setAccount(profile);
            ViaRiderApplication.getInstance().getEventBus().post((profile));
            onProfileLoaded(profile);
        }

    }

    private class ProfileErrorHandler implements ErrorListener {
        private final Activity activity;

        private ProfileErrorHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            // Hidden before dispatch, so a logout or error dialog never leaves the overlay
            // blocking finish().
            progressLayout.setVisibility(View.GONE);

            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
                UiHelper.logout(activity);
            } catch (APIError apiError) {
                showErrorDialog(apiError, null);
            }
        }
    }

    /**
     * Logs a card analytics event. The last four digits go under BinNumber only when non-empty,
     * and the profile type plus from/to method ids are added only for changeDefaultPaymentCard.
     */
    protected void trackCardEvent(String eventName, String lastFourDigits, boolean isCommuterBenefit, String status) {
        Map<String, String> eventInfo = new HashMap<>();
        eventInfo.put("CardType", isCommuterBenefit ? "Commuter Benefits" : "Non Commuter Benefits");
        eventInfo.put("Status", status);
        if (!TextUtils.isEmpty(lastFourDigits)) {
            eventInfo.put("BinNumber", lastFourDigits);
        }
        // This local shadows the field and falls back to the active persona. With neither,
        // profile_type is "N/A".
        Persona personaInfo = this.personaInfo != null ? this.personaInfo : ProfileUtils.getActivePersona();
        if ("changeDefaultPaymentCard".equals(eventName)) {
            eventInfo.put("profile_type", personaInfo != null ?
                    personaInfo.getPersonaType() == PersonaType.PERSONAL ? "Personal" : "Business" : "N/A");
            // Both ids are -1 unless changeDefaultCardWithNote set them. For example, a switch
            // from 12 to 15 logs "12" and "15".
            eventInfo.put("from_payment_method_id", String.valueOf(fromPaymentMethodId));
            eventInfo.put("to_payment_method_id", String.valueOf(toPaymentMethodId));
        }
        AnalyticsEvents.logEvent(eventName, MParticle.EventType.UserPreference, eventInfo);
    }

    /*** BidListener Implementation ***/
    @Override
    public void addItem(PaymentMethod paymentMethod) {
        // The adapter's addItem callback opens the remove-card confirmation.
        confirmRemoveCard(paymentMethod);
    }

    @Override
    public void removeItem(PaymentMethod paymentMethod) {
        // The adapter's removeItem callback opens the set-default flow.
        askSetDefaultCard(paymentMethod);
    }


    @Override
    public void selectItem(PaymentMethod paymentMethod) {
        // For Google Pay, this only requests a payment nonce and hides progress on either outcome.
        // Credit cards open the edit screen, and other types do nothing.
        if (PaymentMethodType.GOOGLE_PAY.equals(paymentMethod.getPaymentMethod())) {
            progressLayout.setVisibility(View.VISIBLE);
            checkAndRequestGooglePayment(String.valueOf(0), "USD", 1, true, new NonceListener<GooglePaymentCardNonce>() {
                @Override
                public void onNonce(@NonNull GooglePaymentCardNonce paymentMethodNonce, @Nullable String deviceData) {
                    log2.debug("Linked to GPat card edit: nonce generated");
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onNonceError(@Nullable Exception error, @Nullable Integer resultCode) {
                    log2.debug("Linked to GPat card edit: error or cancel");
                    progressLayout.setVisibility(View.GONE);
                }
            });
        } else if (PaymentMethodType.CREDIT_CARD.equals(paymentMethod.getPaymentMethod())) {
            // The edit screen gets the card, the held profile and the bins when they have loaded.
            // Its result returns under request code 4.
            Intent intent = new Intent(BasePaymentMethodsActivity.this, EditCreditCardActivityInfo.class);
            intent.putExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CARD_TO_EDIT", paymentMethod);
            intent.putExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_USER_PROFILE", riderProfile);
            if (cbBins != null && !cbBins.isEmpty()) {
                intent.putStringArrayListExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CC_BINS", cbBins);
            }
            startActivityForResultWithSlide(intent, 4);
        }
    }

    @Override
    public void clear() {
        Intent intent = new Intent(BasePaymentMethodsActivity.this, EditCreditCardActivityInfo.class);
        intent.putExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_USER_PROFILE", riderProfile);
        if (cbBins != null && !cbBins.isEmpty()) {
            intent.putStringArrayListExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_CC_BINS", cbBins);
        }
        intent.putExtra(EXTRA_ACCESS_FROM_SCREEN, fromScreen);
        // The persona type comes from the intent's persona in a profile flow.
        // ChangePaymentMethodActivity otherwise defaults to SELF_BUSINESS, and other screens send
        // none.
        if (profileFlowType != null && personaInfo != null) {
            intent.putExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_PERSONA_TYPE", personaInfo.getPersonaType());
        } else if (this instanceof ChangePaymentMethodActivity) {
            intent.putExtra("via.rider.activities.EditCreditCardActivityInfo.EXTRA_PERSONA_TYPE", PersonaType.SELF_BUSINESS);
        }
        startActivityForResultWithSlide(intent, 4);
    }

    @Override
    public void onDone() {
        // The adapter's done callback opens the promo codes screen with the slide transition.
        Intent intent = new Intent(BasePaymentMethodsActivity.this, PromoCodesActivity.class);
        startActivityWithSlide(intent);
    }

    /**
     * Subclasses that override this must call super, or the profile reload and the follow-up
     * dialogs are skipped.
     */
    @CallSuper
    protected void onEditCardResult(Intent data, PaymentMethodInfo paymentMethodInfo) {
        // An edited card reloads the profile and shows the returned message. A new card reloads
        // and then goes through askSetNewCardAsDefault.
        if (data.getBooleanExtra("via.rider.activities.EditCreditCardActivityInfo.RESULT_EXTRA_IS_EDIT", false)) {
            fetchProfile(new GetAccountFailure(this.getClass(), "onEditCardResult::RESULT_EXTRA_IS_EDIT"));
            AlertDialogs.showMessageDialog(this, paymentMethodInfo.getMessage());
        } else {
            fetchProfile(new GetAccountFailure(this.getClass(), "onEditCardResult::else"));
            askSetNewCardAsDefault(paymentMethodInfo.getPaymentMethodDetails());
        }
    }

    /**
     * Called at the end of every onProfileLoaded, after the new adapter is attached.
     */
    public abstract void loadCards();

    /**
     * Called by selectCard before the adapter's selection is updated.
     */
    public abstract void selectCardById(long id);

    /**
     * Read once per profile load and passed to the new adapter.
     */
    public abstract boolean isGooglePayAvailable();

    /**
     * Passed to the adapter constructor. It is separate from the profileFlowType field that
     * onCreate fills.
     */
    public abstract ProfileUtils.ProfileFlowType getProfileFlowType();

    @Override
    public int getAppsFlyerId() {
        // Returns the edit credit card layout resource id.
        return R.layout.edit_credit_card_activity;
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
