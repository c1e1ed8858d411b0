/*
 * Reads the rider account held in the application's shared state and answers questions about its
 * personas (profiles) and payment methods. It also turns them into selection lists, card types,
 * icons, labels, analytics events, screen launches and view bindings. Each lookup fetches the
 * account again from ViaRiderApplication and caches nothing, so every result reflects the account
 * last stored there. A persona's default payment method id is resolved against the rider account's
 * payment method details, and that payment method then picks the icons and texts used by the view
 * binders. Launch helpers pass a ProfileFlowType as its ordinal in the intent, and fromOrdinal
 * maps it back, so the order of that enum's constants is part of the contract with the launched
 * screens.
 */
package via.rider.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.mparticle.MParticle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.AddProfileActivity;
import via.rider.activities.ChangePaymentMethodActivity;
import via.rider.activities.EditCreditCardActivity;
import via.rider.activities.EditProfileActivity;
import via.rider.activities.ProfilePaymentView;
import via.rider.activities.RiderBaseActivity;
import via.rider.components.ProfilePaymentBaseView;
import via.rider.components.ProposalProfilePaymentView;
import via.rider.components.ToolbarProfilePaymentView;
import via.rider.dialogs.ConfirmationDialog;
import via.rider.frontend.account2.RiderAccount;
import via.rider.frontend.card.ViewableCardDetails;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.payment2.PaymentEvent;
import via.rider.frontend.payment3.PaymentMethod;
import via.rider.frontend.payment3.PaymentMethodOption;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.profile.PersonaList;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.response.AccountResponse;
import via.rider.listeners.CompleteListener;
import via.rider.model.StopWithTier;
import via.rider.util.CardIconUtils.CardType;

/**
 * Utility class for Profiles functionality.
 */
public class ProfileUtils {

    /**
     * Used only for debug messages while payment views are being bound; nothing here logs at
     * higher levels.
     */
    private static final ViaLogger LOG = ViaLogger.forClass(ProfileUtils.class);

    /**
     * Find persona and it's details in the shared account response by persona type
     */
    public static Persona findPersonaByType(PersonaType personaType) {
        // The account is read again on every call; a missing account, persona list or inner list
        // all lead to null rather than an exception.
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();

        if (accountResponse != null && accountResponse.getPersonas() != null
                && accountResponse.getPersonas().getPersonas() != null) {
            for (Persona persona : accountResponse.getPersonas().getPersonas()) {
                // The first persona with the requested type wins, so if the list holds two
                // personas of one type the later one is never returned.
                if (persona.getPersonaType().equals(personaType)) {
                    return persona;
                }
            }
        }
        return null;
    }

    /**
     * Active persona is the one which has the same persona id as the active persona id
     * of the shared persona list
     */
    public static Persona getActivePersona() {
        // Same guarded path as the other lookups, but each missing level is reported to
        // Crashlytics separately below, so a null result can be traced to its cause.
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
        if (accountResponse != null && accountResponse.getPersonas() != null &&
                accountResponse.getPersonas().getPersonas() != null) {
            // When the active id is null, equals on each persona id returns false and the method
            // falls through to return null.
            Long activePersonaId = accountResponse.getPersonas().getActivePersonaId();
            for (Persona persona : accountResponse.getPersonas().getPersonas()) {
                if (persona.getPersonaId().equals(activePersonaId)) {
                    return persona;
                }
                Crashlytics.log(1, "Profile Utils", "getActivePersona() active persona not found");
            }
            return null;
        }
        // Reached only when the guard above failed; the else-if chain logs just the first level
        // found missing, in the order account, persona list, inner list.
        if (accountResponse == null) {
            Crashlytics.log(1, "Profile Utils", "getActivePersona() GetAccountResponse is null");
        } else if (accountResponse.getPersonas() == null) {
            Crashlytics.log(1, "Profile Utils", "getActivePersona() response.getPersonas() == null");
        } else if (accountResponse.getPersonas().getPersonas() == null) {
            Crashlytics.log(1, "Profile Utils",
                    "getActivePersona() response.getPersonas().getPersonas() == null");
        }
        return null;
    }

    /**
     * Find persona and it's details in the shared account response by persona ID
     */
    public static Persona findPersonaById(final Long id) {
        // A null id matches nothing, because equals is called on each persona's own id with the
        // argument.
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();

        if (accountResponse != null && accountResponse.getPersonas() != null
                && accountResponse.getPersonas().getPersonas() != null) {
            for (Persona persona : accountResponse.getPersonas().getPersonas()) {
                if (persona.getPersonaId().equals(id)) {
                    return persona;
                }
            }
        }
        return null;
    }

    /**
     * Used for quick switch of personas
     * @return persona following the active one, or the first persona if the active one is last or not found;
     * null if there is at most one persona
     */
    public static Persona getNextPersona() {
        // Stays null unless there are at least two personas, so callers get null when there is
        // nothing to switch to.
        Persona nextPersona = null;
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
        if (accountResponse != null
                && accountResponse.getPersonas() != null && accountResponse.getPersonas().getPersonas() != null
                && accountResponse.getPersonas().getPersonas().size() > 1 ) {
            // Holds the active persona id; the loop below looks for the persona that comes right
            // after it.
            Long nextPersonaId = accountResponse.getPersonas().getActivePersonaId();
            boolean itsFound = false;
            for (Persona persona : accountResponse.getPersonas().getPersonas()) {
                // Checked before the id match so that the persona taken is the one after the
                // match. For personas [A, B, C] with B active the result is C; with C active the
                // loop ends without a next one.
                if (itsFound) {
                    nextPersona = persona;
                    break;
                }
                if (persona.getPersonaId().equals(nextPersonaId)) {
                    itsFound = true;
                }
            }
            // Covers both the active persona being last and the active id not being in the list at
            // all. With C active in [A, B, C], or an unknown active id, the result is A.
            if (nextPersona == null) {
                // if not found then switching to first available persona
                nextPersona = accountResponse.getPersonas().getPersonas().get(0);
            }
        }
        return nextPersona;
    }

    /**
     * Building persona Selections (list of stop with tier)
     * @return personal and business selections, each with its default payment method if exist,
     * otherwise with the rider's default payment method
     * @param isCorporateOnly - adds the rider's email to a fallback personal selection and adds the personal
     *                        selection only if a business payment method exists
     */
    public static ArrayList<StopWithTier> buildPersonaSelections(boolean isCorporateOnly) {
        // An empty list is returned when there is no account at all; otherwise at most two entries
        // follow, personal first and business second.
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
        ArrayList<StopWithTier> selections = new ArrayList<>();
        if (accountResponse != null) {
            // Placeholders with a null stop mark that no persona of this kind was found; the
            // checks further down and startProfileEdit both test getStop() for null.
            StopWithTier personalStopTier = new StopWithTier(null,
                    new Persona(null, null,
                            null, PersonaType.PERSONAL, null, null));
            StopWithTier businessStopTier = new StopWithTier(null,
                    new Persona(null, null,
                            null, PersonaType.SELF_BUSINESS, null, null));

            if (accountResponse.getPersonas() != null && accountResponse.getPersonas().getPersonas() != null) {
                for (Persona persona :
                        accountResponse.getPersonas().getPersonas()) {
                    // Resolves the persona's own default payment method id against the rider's
                    // payment methods; null when the id is missing or matches no method.
                    PaymentMethod paymentMethod = getDefaultPaymentMethodForPersona(persona);
                    if (persona.getPersonaType() == PersonaType.PERSONAL) {
                        if (paymentMethod == null) {
                            paymentMethod = getDefaultRiderPaymentMethod();
                        }
                        // If the list holds several personal personas, the last one in the list
                        // replaces the earlier ones.
                        personalStopTier = new StopWithTier(paymentMethod, persona);
                    } else if (persona.getPersonaType() == PersonaType.SELF_BUSINESS
                            || persona.getPersonaType() == PersonaType.CORPORATE_BUSINESS) {
                        if (paymentMethod == null) {
                            paymentMethod = getDefaultRiderPaymentMethod();
                        }
                        // Self and corporate business personas share the single business slot, so
                        // the last business persona in the list wins.
                        businessStopTier = new StopWithTier(paymentMethod, persona);
                    }
                }
            }
            // Runs when no personal persona exists, or when one exists but neither its own default
            // nor the rider's default payment method could be found. The slot is then rebuilt from
            // the rider account. The stop can still stay null here if the account has no default
            // payment method.
            if (personalStopTier.getStop() == null && accountResponse.getRiderAccount() != null) {
                String email = null;
                // The email is filled in only in corporate-only mode and only when profile and
                // contact are both present; otherwise the synthetic persona carries a null email.
                if (isCorporateOnly && accountResponse.getRiderAccount().getRiderProfile() != null
                        && accountResponse.getRiderAccount().getRiderProfile().getContact() != null) {
                    email = accountResponse.getRiderAccount().getRiderProfile().getContact().getEmail();
                }
                // Resolved the same way as getDefaultRiderPaymentMethod, but from the rider
                // account already in hand; the persona gets that method's id, or null when there
                // is no default.
                PaymentMethod paymentMethod = getDefaultPaymentMethod(accountResponse.getRiderAccount());
                Long paymentMethodId = null;
                if (paymentMethod != null) {
                    paymentMethodId = paymentMethod.getId();
                }
                personalStopTier = new StopWithTier(paymentMethod,
                        new Persona(null, email, paymentMethodId,
                                PersonaType.PERSONAL, null, null));
            }
            // In corporate-only mode the personal entry is kept only when the business slot holds
            // a payment method. Example: corporate-only with a business persona whose stop is null
            // yields no personal entry; outside corporate-only mode the personal entry is always
            // added.
            if (!isCorporateOnly || businessStopTier.getStop() != null) {
                selections.add(personalStopTier);
            }
            // The business entry is added even when its stop is still null; startProfileEdit
            // treats such a business entry as a request to add a new business profile.
            if (canAddBusinessProfile()) {
                selections.add(businessStopTier);
            }
        }
        return selections;
    }

    /**
     * @return amount of personas in shared state, 1 if there is no persona list
     */
    public static int getPersonaCount() {
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
        // Returns 1 instead of 0 when the list is missing, so checks such as canSwitchPersonas
        // (count > 1) stay false; an empty list returns 0.
        return accountResponse != null && accountResponse.getPersonas() != null && accountResponse.getPersonas().getPersonas() != null ?
                accountResponse.getPersonas().getPersonas().size() : 1;
    }

    /**
     * This method gets default payment method of the given rider account
     * @param riderAccount
     * @return default payment method if any
     */
    @Nullable
    public static PaymentMethod getDefaultPaymentMethod(RiderAccount riderAccount) {
        // Null details and an empty list both return null without entering the loop.
        if (riderAccount != null && riderAccount.getPaymentMethodDetails() != null
                && !riderAccount.getPaymentMethodDetails().isEmpty()) {
            for (PaymentMethod payMethod : riderAccount.getPaymentMethodDetails()) {
                // The first method flagged as default is returned; any later ones also flagged are
                // ignored.
                if (payMethod.isDefault()) {
                    return payMethod;
                }
            }
        }
        return null;
    }

    /**
     * @return user default payment method
     */
    public static PaymentMethod getDefaultRiderPaymentMethod() {
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
        if (accountResponse != null) {
            // Delegates to getDefaultPaymentMethod, which also handles a null rider account.
            return getDefaultPaymentMethod(accountResponse.getRiderAccount());
        } else {
            return null;
        }
    }

    /**
     * Search for payment method by id
     */
    public static PaymentMethod findPaymentMethodById(final Long id) {
        AccountResponse account = ViaRiderApplication.getInstance().getSharedState().getAccount();
        if (account != null && account.getRiderAccount() != null
                && account.getRiderAccount().getPaymentMethodDetails() != null) {
            for (PaymentMethod paymentMethod : account.getRiderAccount().getPaymentMethodDetails()) {
                // Equals is called on each method's id, so a null argument, such as a persona
                // without a default id, simply finds nothing.
                if (paymentMethod.getId().equals(id)) {
                    return paymentMethod;
                }
            }
        }
        return null;
    }

    /**
     * Returns the default payment method id of the persona with the given id, or -1 when the
     * account, the persona or its default id is missing. The argument must not be null, because
     * equals is called on it.
     */
    public static long getPersonaDefaultPaymentMethodId(Long personaId) {
        AccountResponse account = ViaRiderApplication.getInstance().getSharedState().getAccount();
        long defaultPaymentMethodId = -1;
        if (account != null && account.getPersonas() != null && account.getPersonas().getPersonas() != null) {
            for (Persona persona : account.getPersonas().getPersonas()) {
                if (personaId.equals(persona.getPersonaId()) && persona.getDefaultPaymentMethodId() != null) {
                    // The Long is unboxed into the primitive result only after the null check in
                    // the condition above.
                    defaultPaymentMethodId = persona.getDefaultPaymentMethodId();
                    break;
                }
            }
        }
        return defaultPaymentMethodId;
    }

    /**
     * @return amount of payment methods in shared state response
     */
    public static int getPaymentMethodCount() {
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
        // Returns 0 when any level is missing; hasSelectablePayments compares this count with 1.
        return accountResponse != null && accountResponse.getRiderAccount() != null
                && accountResponse.getRiderAccount().getPaymentMethodDetails() != null ?
                accountResponse.getRiderAccount().getPaymentMethodDetails().size() : 0;
    }

    /**
     * Convenience method
     * @param profileFlowType - type of profile flow for add new profile
     * @return if this flow related to business profile
     */
    public static boolean isBusinessRide(ProfileFlowType profileFlowType) {
        // Only the two NEW_ business flows count here; the EDIT_ business flows return false.
        return profileFlowType == ProfileFlowType.NEW_SELF_BUSINESS_PROFILE
                || profileFlowType == ProfileFlowType.NEW_CORPORATE_BUSINESS_PROFILE;
    }

    /**
     * Convenience method
     * @param profileFlowType - new profile creation flow types
     * @return if this flow is for edit profile screen
     */
    public static boolean isEditProfileFlow(ProfileFlowType profileFlowType) {
        // Payment-method edit flows are not included; they are checked by
        // isEditPaymentMethodsFlow.
        return profileFlowType == ProfileFlowType.EDIT_CORPORATE_BUSINESS_PROFILE
                || profileFlowType == ProfileFlowType.EDIT_PERSONAL_PROFILE
                || profileFlowType == ProfileFlowType.EDIT_SELF_BUSINESS_PROFILE;
    }

    /**
     * Convenience method
     * @param profileFlowType - new profile creation flow types
     * @return if this flow is for edit payment method screen
     */
    public static boolean isEditPaymentMethodsFlow(ProfileFlowType profileFlowType) {
        return profileFlowType == ProfileFlowType.EDIT_CORPORATE_BUSINESS_PAYMENT_METHODS
                || profileFlowType == ProfileFlowType.EDIT_PERSONAL_PAYMENT_METHODS
                || profileFlowType == ProfileFlowType.EDIT_SELF_BUSINESS_PAYMENT_METHODS;
    }

    /**
     * Maps a payment method to a CardType by checking, in order, the non-card payment types, then
     * card details. A null payment, or a null payment type, gives DEFAULT.
     */
    public static CardType getCardType(PaymentMethod payment) {
        CardType cardType = CardType.DEFAULT;
        if (payment != null && payment.getPaymentMethod() != null) {
            if (PaymentMethodType.GOOGLE_PAY.equals(payment.getPaymentMethod())) {
                cardType = CardType.GPAY;
            } else if (PaymentMethodType.PAYPAL.equals(payment.getPaymentMethod())) {
                cardType = CardType.PAYPAL;
            } else if (PaymentMethodType.OPAL_PAY.equals(payment.getPaymentMethod())) {
                cardType = CardType.OPAL_PAY;
            } else if (PaymentMethodType.CASH.equals(payment.getPaymentMethod())) {
                cardType = CardType.CASH;
            } else if (PaymentMethodType.VOUCHER.equals(payment.getPaymentMethod())) {
                cardType = CardType.VOUCHER;
            } else if (PaymentMethodType.VENMO.equals(payment.getPaymentMethod())) {
                cardType = CardType.VENMO;
            } else if (payment.getViewableCardDetails() != null) {
                ViewableCardDetails card = payment.getViewableCardDetails();
                // Corporate is tested before commuter benefit and before brand, so a
                // corporate-only card of brand VISA yields CORPORATE, not VISA.
                if (card.isCorporateOnly()) {
                    cardType = CardType.CORPORATE;
                } else if (card.isCommuterBenefit()) {
                    cardType = CardType.CB;
                } else if (card.getCreditCardType() != null) {
                    // Brands not listed in the cases fall to DEFAULT, as does a card without a
                    // brand in the else branch below.
                    switch (card.getCreditCardType()) {
                        case AMEX:
                            cardType = CardType.AMEX;
                            break;
                        case DISCOVER:
                            cardType = CardType.DISCOVER;
                            break;
                        case MASTER_CARD:
                            cardType = CardType.MASTER_CARD;
                            break;
                        case VISA:
                            cardType = CardType.VISA;
                            break;
                        case JCB:
                            cardType = CardType.JCB;
                            break;
                        default:
                            cardType = CardType.DEFAULT;
                            break;
                    }
                } else {
                    cardType = CardType.DEFAULT;
                }
            }
        }
        return cardType;
    }

    /**
     * Picks a drawable resource for a payment method. isOnPopup chooses the dark variants over
     * grey or light ones, and isOnMap chooses the small variants for the two types that have them.
     * The starting value is the grey default, which every unmatched case keeps unless isOnPopup
     * asks for the dark default.
     */
    public static int getPaymentIconResId(PaymentMethod payment, boolean isOnPopup, boolean isOnMap) {
        int result = R.drawable.ic_card_default_grey;
        if (payment != null) {
            if (PaymentMethodType.GOOGLE_PAY.equals(payment.getPaymentMethod())) {
                // This type ignores isOnPopup: the map gets the small icon and everything else the
                // light one.
                result = isOnMap ? R.drawable.ic_card_google_pay_small :
                        R.drawable.ic_card_google_pay_light;
            } else if (PaymentMethodType.PAYPAL.equals(payment.getPaymentMethod())) {
                // Both flags matter here. Example: isOnMap false and isOnPopup true give
                // ic_card_pay_pal_dark; both true give ic_card_pay_pal_small_dark.
                result = isOnMap ?
                        isOnPopup ? R.drawable.ic_card_pay_pal_small_dark : R.drawable.ic_card_pay_pal_small_grey
                        : isOnPopup ? R.drawable.ic_card_pay_pal_dark : R.drawable.ic_card_pay_pal_grey;
            } else if (PaymentMethodType.OPAL_PAY.equals(payment.getPaymentMethod())
                    || PaymentMethodType.CASH.equals(payment.getPaymentMethod())
                    || PaymentMethodType.VOUCHER.equals(payment.getPaymentMethod())) {
                // For these three types the drawable comes from the PaymentMethodType constant
                // itself, dark logo on popups and light logo elsewhere.
                result = isOnPopup ? payment.getPaymentMethod().getPaymentMethodDarkLogo() :
                        payment.getPaymentMethod().getPaymentMethodLightLogo();
            } else if (payment.getViewableCardDetails() != null) {
                ViewableCardDetails card = payment.getViewableCardDetails();
                // As in getCardType, corporate and commuter-benefit flags are checked before the
                // brand, so they take precedence over brand icons.
                if (card.isCorporateOnly()) {
                    result = isOnPopup ? R.drawable.ic_card_buisness_payment_method_dark : R.drawable
                            .ic_card_buisness_payment_method_grey;
                } else if (card.isCommuterBenefit()) {
                    result = isOnPopup ? R.drawable.ic_card_cb_dark : R.drawable.ic_card_cb_grey;
                } else if (card.getCreditCardType() != null) {
                    switch (card.getCreditCardType()) {
                        case AMEX:
                            result = isOnPopup ? R.drawable.ic_card_amex_dark : R.drawable.ic_card_amex_grey;
                            break;
                        case DISCOVER:
                            result = isOnPopup ? R.drawable.ic_card_discover_dark : R.drawable.ic_card_discover_grey;
                            break;
                        case MASTER_CARD:
                            result = isOnPopup ? R.drawable.ic_card_master_dark : R.drawable.ic_card_master_grey;
                            break;
                        case VISA:
                            result = isOnPopup ? R.drawable.ic_card_visa_dark : R.drawable.ic_card_visa_grey;
                            break;
                        case JCB:
                            result = isOnPopup ? R.drawable.ic_card_jcb_dark : R.drawable.ic_card_jcb_grey;
                            break;
                        default:
                            // An unknown brand keeps the grey default outside popups.
                            result = isOnPopup ? R.drawable.ic_card_default_dark : result;
                            break;
                    }
                } else {
                    result = isOnPopup ? R.drawable.ic_card_default_dark : result;
                }
            } else {
                result = isOnPopup ? R.drawable.ic_card_default_dark : result;
            }
        } else {
            result = isOnPopup ? R.drawable.ic_card_default_dark : result;
        }
        return result;
    }

    /**
     * Does nothing for a null or finishing activity. When business profiles are not available, it
     * goes straight to the credit-card editor instead of the payment-method chooser.
     */
    public static void startChangePaymentMethod(RiderBaseActivity activity, String fromScreen, boolean isPersonalProfilePaymentMethodsFlow) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (ProfileUtils.canAddBusinessProfile()) {
            Persona personaInfo;
            if (isPersonalProfilePaymentMethodsFlow) {
                // The personal payment-methods flow always edits the personal persona, whichever
                // persona is active.
                personaInfo = ProfileUtils.findPersonaByType(PersonaType.PERSONAL);
            } else {
                personaInfo = getActivePersona();
            }

            Intent intent = new Intent(activity, ChangePaymentMethodActivity.class);
            // Without a persona, or with one of unknown type, the chooser is still launched, but
            // with only the from-screen extra.
            if (personaInfo != null && personaInfo.getPersonaType() != null) {
                //Put profile flow type and persona info when profile flow selected
                ProfileFlowType profileFlowType = ProfileFlowType.EDIT_PERSONAL_PROFILE;
                switch (personaInfo.getPersonaType()) {
                    case PERSONAL:
                        profileFlowType = ProfileFlowType.EDIT_PERSONAL_PAYMENT_METHODS;
                        break;
                    case SELF_BUSINESS:
                        profileFlowType = ProfileFlowType.EDIT_SELF_BUSINESS_PAYMENT_METHODS;
                        break;
                    case CORPORATE_BUSINESS:
                        profileFlowType = ProfileFlowType.EDIT_CORPORATE_BUSINESS_PAYMENT_METHODS;
                        break;
                }
                // The flow type is passed as its ordinal; ProfileFlowType.fromOrdinal turns it
                // back into a constant, and returns null for an ordinal past the end.
                intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.PROFILE_FLOW_TYPE_EXTRA",profileFlowType.ordinal());
                intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.PERSONA_INFO_EXTRA", personaInfo);
            }
            intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.FROM_SCREEN_EXTRA", fromScreen);
            // Both branches use the same request code, so the caller's result handling treats the
            // chooser and the card editor alike.
            activity.startActivityForResult(intent, 20);
        } else {
            activity.startActivityForResult(new Intent(activity, EditCreditCardActivity.class),
                    20);
        }
    }

    /**
     * Convenience method for starting correct edit profile/payment method screen based on persona associated with this stop
     */
    public static void startProfileEdit(RiderBaseActivity activity, StopWithTier stopTier, boolean isAccountFlow) {
        // Returns quietly for a null or finishing activity or a null stop tier. The tier's persona
        // is read without a null check, so it must be set.
        if (activity != null && !activity.isFinishing() && stopTier != null) {
            // A business entry without a payment method is the placeholder built by
            // buildPersonaSelections, meaning no business profile exists yet, so the add-profile
            // screen is opened. A personal entry with a null stop matches neither branch and
            // launches nothing.
            if (stopTier.getStop() == null && (stopTier.getTier().getPersonaType() == PersonaType.CORPORATE_BUSINESS
                    || stopTier.getTier().getPersonaType() == PersonaType.SELF_BUSINESS)) {
                // adding selected business profile
                AnalyticsEvents.logEvent("add_profile_click", MParticle.EventType.Other, new HashMap<String, String>() {
                    {
                        put("profile_type", "Business");
                        put("access_from_screen", isAccountFlow ? "Account" : "Billing");
                    }
                });
                Intent intent = new Intent(activity, AddProfileActivity.class);
                intent.putExtra("via.rider.activities.AddProfileActivity.EXTRA_FROM_ACCOUNT", isAccountFlow);
                activity.startActivityForResult(intent, 23);
            } else if (stopTier.getStop() != null) {
                // We have stop assigned to this persona
                ProfileFlowType profileFlowType = ProfileFlowType.EDIT_PERSONAL_PROFILE;
                // Corporate business always maps to editing the profile, even in the billing flow.
                // Example: SELF_BUSINESS with isAccountFlow false gives
                // EDIT_SELF_BUSINESS_PAYMENT_METHODS, opened in ChangePaymentMethodActivity with
                // request code 20.
                switch (stopTier.getTier().getPersonaType()) {
                    case PERSONAL:
                        profileFlowType = isAccountFlow ? ProfileFlowType.EDIT_PERSONAL_PROFILE
                                :ProfileFlowType.EDIT_PERSONAL_PAYMENT_METHODS;
                        break;
                    case SELF_BUSINESS:
                        profileFlowType = isAccountFlow ? ProfileFlowType.EDIT_SELF_BUSINESS_PROFILE
                                : ProfileFlowType.EDIT_SELF_BUSINESS_PAYMENT_METHODS;
                        break;
                    case CORPORATE_BUSINESS:
                        profileFlowType = ProfileFlowType.EDIT_CORPORATE_BUSINESS_PROFILE;
                        break;
                }

                // The account flow opens the profile editor and the billing flow opens the
                // payment-method chooser; the extras are the same for both.
                Intent intent = new Intent(activity,
                        isAccountFlow ?  EditProfileActivity.class
                                      : ChangePaymentMethodActivity.class);
                //Put profile flow type and persona info when profile flow selected
                intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.PROFILE_FLOW_TYPE_EXTRA", profileFlowType.ordinal());
                intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.PERSONA_INFO_EXTRA", stopTier.getTier());
                intent.putExtra("via.rider.activities.BasePaymentMethodsActivity.FROM_SCREEN_EXTRA", isAccountFlow ? "Account" : "Billing");
                // The request code depends on the target screen, so the caller can tell on return
                // which of the two screens closed.
                activity.startActivityForResult(intent, isAccountFlow ? 24
                                                 : 20);
            }
        }
    }

    /**
     * Shows an announcement as a non-cancelable yes/no dialog and calls the listener only after a
     * positive click. A null message, a null activity or a finishing activity means no dialog.
     */
    public static void showConfirmDialog(Activity activity, Announcement message, final CompleteListener listener) {
        if (message == null || activity == null || activity.isFinishing()) {
            return;
        }
        String title = message.getTitle();
        String text = message.getBody();
        String confirm = activity.getString(R.string.yes);
        String cancel = activity.getString(R.string.no);
        // Only the first button's label is used, and it replaces the default cancel text.
        if (message.getButtons() != null && message.getButtons().size() > 0) {
            // Label of the first button replaces the default one
            cancel = message.getButtons().get(0).getLabel();
        }
        // The cancel label, possibly replaced by the announcement's first button, goes in before
        // the confirm label. The negative click is a no-op, so only the positive path reaches the
        // listener.
        ConfirmationDialog dialog = new ConfirmationDialog(activity, title, text, cancel, confirm,
                new ConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onPositiveClick() {
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }

                    @Override
                    public void onNegativeClick() {}
                });
        dialog.setCancelable(false);
        // Checked again right before showing, because the activity may have started finishing
        // while the dialog was being built.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows profile and payment method view with default options
     */
    public static boolean updatePaymentView(Context context, ProfilePaymentBaseView paymentView,
                                        boolean isActive, boolean canClickPaymentMethod) {
        // Uses the active persona (shouldUseDefaultProfile false) and lets any profile be edited
        // (canBeAnyProfile true).
        return updatePaymentViewWithOptions(context, paymentView,
                isActive, canClickPaymentMethod, false, true);
    }

    /**
     * Shows profile and payment method view
     * Looks for the profile from personas list by profile specifier
     */
    public static boolean updatePaymentViewWithOptions(Context context, ProfilePaymentBaseView paymentView,
                                                       boolean isActive, boolean canClickPaymentMethod, boolean shouldUseDefaultProfile, boolean canBeAnyProfile) {
        // Returns true only when the view was bound from a persona, or from a default credit card
        // that has card details. The non-card branch for accounts without personas binds the view
        // but still returns false, and every other path leaves the view untouched.
        if (paymentView != null) {
            boolean canSwitchPersonas = hasSelectablePayments();
            // With nothing to switch and no click allowed, the view is not touched at all.
            if(canSwitchPersonas || canClickPaymentMethod) {
                AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
                if (accountResponse != null) {
                    PersonaList personaList = accountResponse.getPersonas();
                    if (personaList != null && personaList.getPersonas() != null && !personaList.getPersonas().isEmpty()) {
                        LOG.debug("RIDER_PROFILE, list of profiles: " + personaList.getPersonas().size());
                        // shouldUseDefaultProfile pins the personal persona; otherwise the active
                        // one is shown.
                        Persona persona = shouldUseDefaultProfile ? findPersonaByType(PersonaType.PERSONAL) : getActivePersona();
                        if (persona != null) {
                            PaymentMethod paymentMethod = findPaymentMethodById(persona.getDefaultPaymentMethodId());
                            // Binding is done first; the icon set below then replaces the one
                            // bindProfilePaymentView chose, so these calls must stay after it.
                            bindProfilePaymentView(context, paymentView, persona, personaList.getPersonas().size() <= 1, isActive, shouldUseDefaultProfile);
                            // Editing is allowed for every profile when canBeAnyProfile is true,
                            // and otherwise only for the personal profile.
                            paymentView.setCardEditable(canBeAnyProfile || persona.getPersonaType().equals(PersonaType.PERSONAL));
                            paymentView.setCardEditable(canBeAnyProfile || persona.getPersonaType().equals(PersonaType.PERSONAL));
                            // The dark icon variant is used under the same condition as
                            // editability, and the small variant only for the toolbar view.
                            paymentView.setCreditCardIcon(getPaymentIconResId(paymentMethod,
                                    canBeAnyProfile || persona.getPersonaType().equals(PersonaType.PERSONAL),
                                    paymentView instanceof ToolbarProfilePaymentView));
                            // With one persona or fewer the view is marked single-profile,
                            // matching the isSinglePayment flag passed to the binder.
                            paymentView.setSingleProfile(personaList.getPersonas().size() <= 1);

                            return true;
                        } else {
                            // Personas list is not empty but no matching persona was found, leave this view empty
                            LOG.debug("RIDER_PROFILE, active persona is NULL");
                        }
                    } else if (accountResponse.getRiderAccount().getPaymentMethodDetails() != null && accountResponse.getRiderAccount().getPaymentMethodDetails().size() > 1
                            && ProfileUtils.getDefaultPaymentMethod(accountResponse.getRiderAccount()) != null) {
                        // No personas but more than one payment, so payments are populated from payment details in user account info.
                        PaymentMethod payment = ProfileUtils.getDefaultPaymentMethod(accountResponse.getRiderAccount());
                        if (payment != null) {
                            Persona persona = ProfileUtils.getActivePersona();
                            // Only credit cards get the detailed card texts; every other type
                            // shows its label.
                            switch (payment.getPaymentMethod()) {
                                case CREDIT_CARD:
                                    // A credit card without viewable details skips binding,
                                    // reaches the break and ends with false.
                                    if (payment.getViewableCardDetails() != null) {
                                        ViewableCardDetails card = payment.getViewableCardDetails();
                                        if(paymentView instanceof ProfilePaymentView){
                                            // Last four digits are shown without the star prefix
                                            // here, unlike the multi-persona binding.
                                            if (!TextUtils.isEmpty(card.getLastFourDigits())) {
                                                ((ProfilePaymentView)paymentView).setCreditCardInfo(card.getLastFourDigits());
                                            }
                                            if (card.getCreditCardType() != null) {
                                                ((ProfilePaymentView)paymentView).setCreditCardName(context.getString(card.getCreditCardType().getCardNameId()));
                                                ((ProfilePaymentView)paymentView).setCreditCardNameVisible(true);
                                            }  else {
                                                ((ProfilePaymentView)paymentView).setCreditCardNameVisible(false);
                                            }
                                            if (!TextUtils.isEmpty(card.getCCName())) {
                                                ((ProfilePaymentView)paymentView).setCorporateCCName(card.getCCName());
                                            }
                                            ((ProfilePaymentView)paymentView).setCardVisibility(card.isCorporateOnly(), true);
                                        }

                                        paymentView.setCreditCardIcon(getPaymentIconResId(
                                                payment,
                                                isActive || (persona != null && persona.getPersonaType().equals(PersonaType.PERSONAL)),
                                                paymentView instanceof ToolbarProfilePaymentView));
                                        // This branch only runs when there are no personas, so the
                                        // view is always single-profile.
                                        paymentView.setSingleProfile(true);
                                        return true;
                                    }
                                    break;
                                default:
                                    // Non-card types show their custom name or default type name
                                    // through getPaymentMethodLabel.
                                    paymentView.setCreditCardIcon(getPaymentIconResId
                                            (payment, isActive || (persona != null && persona.getPersonaType().equals(PersonaType.PERSONAL)),
                                                    paymentView instanceof ToolbarProfilePaymentView));
                                    if(paymentView instanceof ProfilePaymentView){
                                        ((ProfilePaymentView)paymentView).setCreditCardName(getPaymentMethodLabel(payment));
                                        ((ProfilePaymentView)paymentView).setCreditCardNameVisible(true);
                                        ((ProfilePaymentView)paymentView).setCardVisibility(false, true);
                                    }
                                    paymentView.setSingleProfile(true);
                                    break;
                            }

                        }
                    }

                }
            }
        }
        return false;
    }

    /**
     * Fills a profile/payment view from one persona: profile name and icon from its type, then
     * card or payment texts and icon from its default payment method. Any null argument makes it
     * do nothing. When the persona has no resolvable default payment method, only name and icon
     * are set.
     */
    private static void bindProfilePaymentView(Context context, ProfilePaymentBaseView paymentView,
                                               Persona persona, boolean isSinglePayment, boolean isActive, boolean shouldUseDefaultProfile) {
        if (paymentView != null && persona != null && context != null) {
            paymentView.setProfileName(context.getResources().getString(persona.getPersonaType().getTextId()));
            if (paymentView instanceof ProfilePaymentView) {
                // The full payment view uses the primary-states icon and every other view uses the
                // toolbar icon.
                paymentView.setProfileIcon(persona.getPersonaType().getPrimaryStatesIconId());
            } else {
                paymentView.setProfileIcon(persona.getPersonaType().getToolbarIconId());
            }
            PaymentMethod payment = ProfileUtils.findPaymentMethodById(persona.getDefaultPaymentMethodId());
            if (payment != null) {
                switch (payment.getPaymentMethod()) {
                    case CREDIT_CARD:
                        if (payment.getViewableCardDetails() != null) {
                            ViewableCardDetails card = payment.getViewableCardDetails();

                            if (paymentView instanceof ProfilePaymentView) {
                                // Example: with several personas and last four "4242" the info is
                                // the profile_cc_star string followed by "4242"; with a single
                                // persona it is just "4242".
                                if (!TextUtils.isEmpty(card.getLastFourDigits())) {
                                    ((ProfilePaymentView)paymentView).setCreditCardInfo((isSinglePayment ?
                                            "" :
                                            context.getResources().getString(R.string.profile_cc_star)) +
                                            card.getLastFourDigits());
                                }
                                if (card.getCreditCardType() != null) {
                                    ((ProfilePaymentView)paymentView).setCreditCardName(context.getString(card.getCreditCardType().getCardNameId()));
                                    ((ProfilePaymentView)paymentView).setCreditCardNameVisible(true);
                                } else {
                                    ((ProfilePaymentView) paymentView).setCreditCardNameVisible(false);
                                }
                                // The card-holder name is set only when non-empty, so an earlier
                                // value stays on the view otherwise.
                                if (!TextUtils.isEmpty(card.getCCName())) {
                                    ((ProfilePaymentView) paymentView).setCorporateCCName(card.getCCName());
                                }
                                ((ProfilePaymentView)paymentView).setCardVisibility(card.isCorporateOnly(), isSinglePayment);
                            }
                            // Always requests the dark (popup) variant;
                            // updatePaymentViewWithOptions may replace this icon afterwards.
                            paymentView.setCreditCardIcon(getPaymentIconResId
                                    (payment, true, paymentView instanceof ToolbarProfilePaymentView));
                        }
                        break;
                    default:
                        if (paymentView instanceof ProfilePaymentView) {
                            ((ProfilePaymentView)paymentView).setCreditCardName(getPaymentMethodLabel(payment));
                            ((ProfilePaymentView)paymentView).setCreditCardNameVisible(true);
                            ((ProfilePaymentView)paymentView).setCardVisibility(false, isSinglePayment);
                            ((ProfilePaymentView)paymentView).setCreditCardInfo(isSinglePayment ? "" : getPaymentMethodLabel(payment));
                        }
                        paymentView.setCreditCardIcon(getPaymentIconResId(payment, true, paymentView instanceof ToolbarProfilePaymentView));
                        break;
                }
            }
        }
    }

    /**
     * @param fromPersona - previous persona
     * @param toPersona - new persona
     * @param fromScreen - current screen name
     * @param rideStatus - current ride status if ride is active
     * This call support analytics for for switching personas
     */
    public static void reportProfileSwitch(final Persona fromPersona, final Persona toPersona, final String fromScreen, final RideStatus rideStatus) {
        // Nothing is logged unless both personas are known.
        if (toPersona != null && fromPersona != null) {
            AnalyticsEvents.logEvent("switch_selected_profile", MParticle.EventType.Other, new HashMap<String, String>() {
                {
                    // Every type other than PERSONAL, self or corporate, is reported as Business.
                    put("from_profile", fromPersona.getPersonaType() == PersonaType.PERSONAL ? "Personal" : "Business");
                    put("to_profile", toPersona.getPersonaType() == PersonaType.PERSONAL ? "Personal" : "Business");
                    // String.valueOf on a null id gives the text "null" rather than failing.
                    put("from_payment_method_id", String.valueOf(fromPersona.getDefaultPaymentMethodId()));
                    put("to_payment_method_id", String.valueOf(toPersona.getDefaultPaymentMethodId()));
                    // An empty or null screen name is reported as N/A.
                    put("access_from_screen", !TextUtils.isEmpty(fromScreen) ? fromScreen : "N/A");
                    if (rideStatus != null) {
                        // The ride status is sent as its enum ordinal, so reordering RideStatus
                        // changes the reported values.
                        put("ride_status", String.valueOf(rideStatus.ordinal()));
                    }
                }
            });
        }
    }

    /**
     * Determine if this flow is allowed. It is not allowed for
     * - new business profile flows
     * - no flow type, if user has more then 1 profiles
     */
    public static boolean isProfileFlowAllowed(ProfileFlowType currentProfileFlowType) {
        AccountResponse response = ViaRiderApplication.getInstance().getSharedState().getAccount();

        // Both NEW_ business flows are always refused, whatever the account holds.
        boolean isNotSupportedFlow = currentProfileFlowType == ProfileFlowType.NEW_SELF_BUSINESS_PROFILE
                || currentProfileFlowType == ProfileFlowType.NEW_CORPORATE_BUSINESS_PROFILE;
        // Only a missing flow type depends on the account. Example: null flow with two personas
        // gives false; null flow with one persona, or with no account, gives true; any EDIT_ flow
        // gives true.
        boolean isUserWithMultipleProfiles = currentProfileFlowType == null && response != null
                && response.getPersonas() != null && response.getPersonas().getPersonas() != null
                && response.getPersonas().getPersonas().size() > 1;

        return !isNotSupportedFlow && !isUserWithMultipleProfiles;
    }

    /**
     * @return true if user can add a new persona or already has a business persona
     */
    public static boolean canAddBusinessProfile() {
        boolean canAddBusinessProfile = false;
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();

        // A missing persona list object means false, even if the rider might otherwise qualify.
        if (accountResponse != null && accountResponse.getPersonas() != null) {
            boolean isOneOfPersonasBusiness = false;
            if (accountResponse.getPersonas().getPersonas() != null) {
                for (Persona persona : accountResponse.getPersonas().getPersonas()) {
                    if (persona.getPersonaType() == PersonaType.CORPORATE_BUSINESS
                            || persona.getPersonaType() == PersonaType.SELF_BUSINESS) {
                        isOneOfPersonasBusiness = true;
                        break;
                    }
                }
            }
            // True when the server allows a new persona or a business persona already exists, even
            // if no new persona may be added.
            canAddBusinessProfile = accountResponse.getPersonas().canAddNewPersona()
                    || isOneOfPersonasBusiness;
        }
        return canAddBusinessProfile;
    }

    /**
     * @return personas list size more then one
     */
    public static boolean hasMultiplePersonas() {
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();

        // True only for a list of at least two personas; a missing account or list gives false.
        return accountResponse != null && accountResponse.getPersonas() != null
                && accountResponse.getPersonas().getPersonas() != null
                && accountResponse.getPersonas().getPersonas().size() > 1;
    }

    /**
     * @return true if user can switch personas or has more than one payment method
     */
    public static boolean hasSelectablePayments() {
        // Switching is checked first; the payment method count only matters when switching is not
        // possible.
        return canSwitchPersonas() || ProfileUtils.getPaymentMethodCount() > 1;
    }

    /**
     * @return true if user has more that one persona and can add business profile
     */
    public static boolean canSwitchPersonas() {
        // Both conditions are needed: a missing persona list makes canAddBusinessProfile false,
        // and getPersonaCount returns 1 for it.
        return ProfileUtils.canAddBusinessProfile() && ProfileUtils.getPersonaCount() > 1;
    }

    /**
     * @param paymentMethodType - payments type which we want to find for the current user
     * @return true if user has the payment method of the given type
     */
    public static boolean hasPaymentMethodOfType(@NonNull PaymentMethodType paymentMethodType) {
        AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();

        if (accountResponse != null && accountResponse.getRiderAccount() != null &&
                accountResponse.getRiderAccount().getPaymentMethodDetails() != null) {
            for (PaymentMethod paymentMethod : accountResponse.getRiderAccount().getPaymentMethodDetails()) {
                // Equals is called on the argument, so entries with a null type never match, and
                // the argument itself must not be null.
                if (paymentMethodType.equals(paymentMethod.getPaymentMethod())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @param persona
     * @return default payment method for the given persons
     */
    public static PaymentMethod getDefaultPaymentMethodForPersona(Persona persona) {
        // A null persona, or one without a resolvable default id, gives null.
        return persona != null ? findPaymentMethodById(persona.getDefaultPaymentMethodId()) : null;
    }

    /**
     * @return default payment method of the active persona
     */
    @Nullable
    public static PaymentMethod getActivePersonaPaymentMethod() {
        // Null when there is no active persona or its default payment method cannot be found.
        return ProfileUtils.getDefaultPaymentMethodForPersona(ProfileUtils.getActivePersona());
    }

    /**
     * Updates payment view for proposal flow
     * @param context
     * @param proposalProfilePaymentView
     */
    public static void updateProposalPaymentView(@NonNull Context context, @NonNull ProposalProfilePaymentView proposalProfilePaymentView) {
        // Same data path as updatePaymentViewWithOptions, but for the proposal view and with no
        // result. The profile switch is enabled only when more than one persona exists.
        if (proposalProfilePaymentView != null) {
            AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
            if (accountResponse != null) {
                PersonaList personaList = accountResponse.getPersonas();
                if (personaList != null && personaList.getPersonas() != null && !personaList.getPersonas().isEmpty()) {
                    LOG.debug("RIDER_PROFILE, list of profiles: " + personaList.getPersonas().size());
                    Persona persona = getActivePersona();
                    if (persona != null) {
                        // isSinglePayment is true for exactly one persona here, because the list
                        // was just found non-empty.
                        bindProposalProfile(context, proposalProfilePaymentView, persona, personaList.getPersonas().size() <= 1);
                        proposalProfilePaymentView.setProfileSwitchEnabled(personaList.getPersonas().size() > 1);
                    } else {
                        // Personas list is not empty but no active persona was found
                        LOG.debug("RIDER_PROFILE, active persona is NULL");
                        // The switch is disabled so the user cannot open a chooser with no active
                        // persona to start from.
                        proposalProfilePaymentView.setProfileSwitchEnabled(false);
                    }
                } else if (accountResponse.getRiderAccount().getPaymentMethodDetails() != null && accountResponse.getRiderAccount().getPaymentMethodDetails().size() > 1
                        && ProfileUtils.getDefaultPaymentMethod(accountResponse.getRiderAccount()) != null) {
                    // No personas but more than one payment, so payments are populated from payment details in user account info.
                    PaymentMethod payment = ProfileUtils.getDefaultPaymentMethod(accountResponse.getRiderAccount());
                    if (payment != null) {
                        // Example: a null persona list gives false, while an empty list gives
                        // true, because size 0 is at most 1.
                        boolean isSinglePayment = personaList != null && personaList.getPersonas() != null && personaList.getPersonas().size() <= 1;
                        proposalProfilePaymentView.setPaymentMethodType(isSinglePayment, payment.getPaymentMethod());
                        proposalProfilePaymentView.setPrimaryPaymentLogoVisible(true);
                        // This type gets its own logo, and both text lines are hidden.
                        if (PaymentMethodType.GOOGLE_PAY.equals(payment.getPaymentMethod())) {
                            proposalProfilePaymentView.setPrimaryPaymentMethodLogo(R.drawable.ic_google_pay);
                            proposalProfilePaymentView.setPaymentMethodInfoVisible(false);
                            proposalProfilePaymentView.setPaymentMethodNameVisible(false);
                        } else if (PaymentMethodType.PAYPAL.equals(payment.getPaymentMethod())
                                || PaymentMethodType.OPAL_PAY.equals(payment.getPaymentMethod())
                                || PaymentMethodType.CASH.equals(payment.getPaymentMethod())
                                || PaymentMethodType.VOUCHER.equals(payment.getPaymentMethod())) {
                            // Uses the popup (dark) icon variant and never the small map variant.
                            proposalProfilePaymentView.setPrimaryPaymentMethodLogo(getPaymentIconResId(payment, true, false));
                            proposalProfilePaymentView.setPaymentMethodInfoVisible(false);
                            proposalProfilePaymentView.setPaymentMethodNameVisible(false);
                        } else if (payment.getViewableCardDetails() != null) {
                            ViewableCardDetails card = payment.getViewableCardDetails();
                            // Without persona context the last four digits are shown without the
                            // star prefix.
                            if (!TextUtils.isEmpty(card.getLastFourDigits())) {
                                proposalProfilePaymentView.setPaymentMethodInfo(card.getLastFourDigits());
                                proposalProfilePaymentView.setPaymentMethodInfoVisible(true);
                            } else {
                                proposalProfilePaymentView.setPaymentMethodInfoVisible(false);
                            }
                            if (card.getCreditCardType() != null) {
                                proposalProfilePaymentView.setPaymentMethodName(context.getString(card.getCreditCardType().getCardNameId()));
                                proposalProfilePaymentView.setPaymentMethodNameVisible(true);
                            } else {
                                proposalProfilePaymentView.setPaymentMethodNameVisible(false);
                            }
                            proposalProfilePaymentView.setPrimaryPaymentMethodLogo(getPaymentIconResId(payment, true, false));
                            // Set after the brand name above, so a non-empty card-holder name
                            // replaces the brand text.
                            if (!TextUtils.isEmpty(card.getCCName())) {
                                proposalProfilePaymentView.setPaymentMethodName(card.getCCName());
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Binds one persona to the proposal view. A corporate persona is named after its default
     * card's holder name, falling back to a default string. Payment texts and logos then come from
     * the persona's default payment method, and nothing is bound if any argument is null.
     */
    private static void bindProposalProfile(Context context, ProposalProfilePaymentView paymentView, Persona persona, boolean isSinglePayment) {
        if (paymentView != null && persona != null && context != null) {
            String profileName = null;
            boolean corporateUser = persona.getPersonaType() == PersonaType.CORPORATE_BUSINESS;
            if (corporateUser) {
                // The same default payment method is looked up again below; this lookup is only
                // used for the name.
                PaymentMethod corporatePaymentMethod = ProfileUtils.findPaymentMethodById(persona.getDefaultPaymentMethodId());
                if (corporatePaymentMethod != null && corporatePaymentMethod.getViewableCardDetails() != null) {
                    profileName = corporatePaymentMethod.getViewableCardDetails().getCCName();
                }
                if (TextUtils.isEmpty(profileName)) {
                    profileName = context.getResources().getString(R.string.default_corporate_profile_name);
                }
            } else {
                profileName = context.getResources().getString(persona.getPersonaType().getTextId());
            }
            paymentView.setCorporateProfile(corporateUser);
            paymentView.setProfileName(profileName);
            // Only two icons exist: one for PERSONAL and one for every other type.
            paymentView.setProfileIcon(PersonaType.PERSONAL.equals(persona.getPersonaType()) ?
                    R.drawable.ic_proposal_personal_profile_ic : R.drawable.ic_proposal_business_profile_ic);
            PaymentMethod payment = ProfileUtils.findPaymentMethodById(persona.getDefaultPaymentMethodId());
            if (payment != null) {
                paymentView.setPaymentMethodType(isSinglePayment, payment.getPaymentMethod());
                if (PaymentMethodType.GOOGLE_PAY.equals(payment.getPaymentMethod())) {
                    paymentView.setPrimaryPaymentMethodLogo(R.drawable.ic_google_pay);
                    // With a single persona this logo stays hidden and only the payment type set
                    // above is shown.
                    paymentView.setPrimaryPaymentLogoVisible(!isSinglePayment);
                    paymentView.setPaymentMethodInfoVisible(false);
                    paymentView.setPaymentMethodNameVisible(false);
                } else if (PaymentMethodType.PAYPAL.equals(payment.getPaymentMethod())
                        || PaymentMethodType.OPAL_PAY.equals(payment.getPaymentMethod())
                        || PaymentMethodType.CASH.equals(payment.getPaymentMethod())
                        || PaymentMethodType.VOUCHER.equals(payment.getPaymentMethod())) {
                    paymentView.setPrimaryPaymentMethodLogo(getPaymentIconResId(payment, true, false));
                    paymentView.setPrimaryPaymentLogoVisible(true);
                    paymentView.setPaymentMethodInfoVisible(true);
                    // The info line carries the custom name or the default type name.
                    paymentView.setPaymentMethodInfo(getPaymentMethodLabel(payment));
                    paymentView.setPaymentMethodNameVisible(false);
                } else if (payment.getViewableCardDetails() != null) {
                    ViewableCardDetails card = payment.getViewableCardDetails();
                    if (!TextUtils.isEmpty(card.getLastFourDigits())) {
                        // Example: last four "1234" gives the profile_cc_star string followed by
                        // "1234"; with empty digits the info line is hidden.
                        paymentView.setPaymentMethodInfo(context.getResources().getString(R.string.profile_cc_star) + card.getLastFourDigits());
                        paymentView.setPaymentMethodInfoVisible(true);
                    } else {
                        paymentView.setPaymentMethodInfoVisible(false);
                    }
                    // The name line stays hidden even though a card-holder name may be stored into
                    // it below.
                    paymentView.setPaymentMethodNameVisible(false);
                    paymentView.setPrimaryPaymentMethodLogo(getPaymentIconResId(payment, true, false));
                    if (!TextUtils.isEmpty(card.getCCName())) {
                        paymentView.setPaymentMethodName(card.getCCName());
                    }
                }
            }
        }
    }

    /**
     * Checks if ride history details are for business persona profiles
     * @param paymentEvent
     * @return true if corporate or business profile was used
     */
    public static boolean isBusinessRideHistory(PaymentEvent paymentEvent) {
        // True only for ride history with a business type; a null event, null details or null type
        // all give false.
        return paymentEvent != null && paymentEvent.getRideHistoryDetails() != null
                && (PersonaType.CORPORATE_BUSINESS.equals(paymentEvent.getRideHistoryDetails().getPersonaType())
                || PersonaType.SELF_BUSINESS.equals(paymentEvent.getRideHistoryDetails().getPersonaType()));
    }

    /**
     * @return given payment method type name from payment methods list. Else returns default name
     */
    public static String getPaymentMethodDisplayName(PaymentMethodType type) {
        // Returns the first non-empty custom name among the rider's methods of this type, else the
        // type's default name string. The type must not be null.
        AccountResponse account = ViaRiderApplication.getInstance().getSharedState().getAccount();
        if (account != null && account.getRiderAccount() != null
                && account.getRiderAccount().getPaymentMethodDetails() != null) {
            for (PaymentMethod paymentMethod : account.getRiderAccount().getPaymentMethodDetails()) {
                if (type.equals(paymentMethod.getPaymentMethod()) && !TextUtils.isEmpty(paymentMethod.getName())) {
                    return paymentMethod.getName();
                }
            }
        }
        return ViaRiderApplication.getInstance().getString(type.getPaymentMethodName());
    }

    /**
     * Convenience method for getting human friendly label for each payment method
     * @param payment
     * @return Returns custom payment method name if provided else returns default name
     */
    public static String getPaymentMethodLabel(PaymentMethod payment) {
        // The payment must not be null; an empty or null name falls back to the default name of
        // its payment type.
        String paymentLabel = payment.getName();
        return TextUtils.isEmpty(paymentLabel) ? ViaRiderApplication.getInstance().getString(payment.getPaymentMethod().getPaymentMethodName()) : paymentLabel;
    }

    /**
     * @param option - selectable payment method option
     * @return Returns custom payment method option name if provided else returns default name
     */
    public static String getPaymentOptionName(PaymentMethodOption option) {
        // The option and its payment type must not be null; an empty name falls back to the type's
        // default name.
        return TextUtils.isEmpty(option.getName()) ? ViaRiderApplication.getInstance().getResources().getString(
                option.getPaymentMethodType().getPaymentMethodName()) : option.getName();
    }

    /**
     * Type of the edition of persona can be applied
     */
    public enum ProfileFlowType implements Serializable{
        /**
         * Intents carry these constants by ordinal, so inserting or reordering constants changes
         * what an existing ordinal decodes to. Every constant currently uses the same label
         * resource.
         */
        NEW_SELF_BUSINESS_PROFILE(PersonaType.SELF_BUSINESS, R.string.edit_cards_select_card),
        NEW_CORPORATE_BUSINESS_PROFILE(PersonaType.CORPORATE_BUSINESS, R.string.edit_cards_select_card),
        EDIT_PERSONAL_PROFILE(PersonaType.PERSONAL, R.string.edit_cards_select_card),
        EDIT_SELF_BUSINESS_PROFILE(PersonaType.SELF_BUSINESS, R.string.edit_cards_select_card),
        EDIT_CORPORATE_BUSINESS_PROFILE(PersonaType.SELF_BUSINESS, R.string.edit_cards_select_card),
        EDIT_PERSONAL_PAYMENT_METHODS(PersonaType.PERSONAL, R.string.edit_cards_select_card),
        EDIT_SELF_BUSINESS_PAYMENT_METHODS(PersonaType.SELF_BUSINESS, R.string.edit_cards_select_card),
        EDIT_CORPORATE_BUSINESS_PAYMENT_METHODS(PersonaType.SELF_BUSINESS, R.string.edit_cards_select_card);

        /**
         * Set once by the constructor and only read through the getters below.
         */
        private PersonaType personaType;
        private int labelId;

        ProfileFlowType(PersonaType personaType, int labelId) {
            this.personaType = personaType;
            this.labelId = labelId;
        }

        public int getLabelId() {
            return labelId;
        }

        public PersonaType getPersonaType() {
            return personaType;
        }

        /**
         * Turns an ordinal from an intent extra back into a constant; an ordinal at or past the
         * number of constants gives null instead of an exception.
         */
        public static ProfileFlowType fromOrdinal(int ordinal) {
            //Check in order to ensure an unknown ordinal value will be handled by the app
            if (ordinal < ProfileFlowType.values().length) {
                return ProfileFlowType.values()[ordinal];
            }
            return null;
        }
    }
}
