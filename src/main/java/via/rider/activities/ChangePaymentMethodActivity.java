/*
 * Extends the shared payment-methods screen with profile-specific behaviour driven by the
 * inherited profile flow type. In business flows a create button adds a new persona using the
 * email passed in by AddProfileActivity and the selected card. On success the persona list is
 * stored in shared state, and the screen returns RESULT_OK with announcement and new-persona-id
 * extras. For personal flows opened from certain ride screens, it also shows ride-credit and pass
 * buttons filled from the cached account response.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.components.PaymentMethodItem;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.account2.RiderAccount;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.request.AddPersonaRequest;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.PaymentMethodInfo;
import via.rider.share.AccountManager;
import via.rider.util.UiHelper;
import via.rider.util.ProfileUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;

public class ChangePaymentMethodActivity extends BasePaymentMethodsActivity  {
    private CustomTextView titleView;
    private CustomTextView descriptionView;
    private View headerView;
    private View progressLayout2;
    /**
     * Read from the intent extra set by AddProfileActivity; it stays null when that extra is
     * absent, which keeps the create button from submitting.
     */
    private String profileEmail;
    private PaymentMethodItem rideCreditButton;
    private PaymentMethodItem viaPassButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountManager accountManager = ViaRiderApplication.getInstance().getSharedState();


        progressLayout2 = findViewById(R.id.progress_layout);
        titleView = findViewById(R.id.edit_cc_toolbar_title);
        descriptionView = findViewById(R.id.tvPaymentMethodsDescription);
        headerView = findViewById(R.id.llNewProfileHeader);
        rideCreditButton = findViewById(R.id.ride_credit_button);
        viaPassButton = findViewById(R.id.via_pass_button);

        // The pass title string is formatted with the pass name taken from the shared account
        // state.
        viaPassButton.setTitle(getString(R.string.viapass_title, accountManager.getViaPassName()));

        if (profileFlowType != null) {
            // Business flows use a fixed new-profile title; other flows show their persona type's
            // own text.
            titleView.setText(getString(ProfileUtils.isBusinessRide(profileFlowType) ? R.string.profile_new_title : profileFlowType.getPersonaType().getTextId()));

            if (ProfileUtils.isBusinessRide(profileFlowType) && createButton != null) {
                createButton.setVisibility(View.VISIBLE);
                createButton.setOnClickListener(view -> {
                    // The create click is ignored until an email is present and a card is chosen;
                    // -1 in defaultCardId means no card is selected yet.
                    if (!TextUtils.isEmpty(profileEmail) && defaultCardId != -1) {
                        askEnableAutorefill();
                    }
                });
            }
            descriptionView.setText(getString(profileFlowType.getLabelId()));
        }

        if (getIntent().hasExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_EMAIL_EXTRA")) {
            profileEmail = getIntent().getStringExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_EMAIL_EXTRA");
        }

        // The via payment-methods section stays visible only for personal flows opened from a ride
        // screen listed in askEnableAutorenew(). Every other case hides it, including a null flow
        // type.
        if (profileFlowType != null && profileFlowType.getPersonaType().equals(PersonaType.PERSONAL) && askEnableAutorenew()) {
            getDefaultCardId();
        } else {
            findViewById(R.id.viaPaymentMethods).setVisibility(View.GONE);
        }
    }

    private boolean askEnableAutorenew() {
        // This returns true only for five fixed screen names passed in through the inherited
        // fromScreen value; any other origin gives false.
        return fromScreen.equals("Set_PU")
                || fromScreen.equals("Set_DO") || fromScreen.equals("Wait_for_ride")
                || fromScreen.equals("In_ride") || fromScreen.equals("Proposal");
    }

    @Override
    public void loadCards() {}

    private void getDefaultCardId() {
        // Reads the cached account response from shared state rather than making a request, then
        // fills the ride-credit balance and the pass expiry.
        RiderAccount account = ViaRiderApplication.getInstance().getSharedState().getRepository().getAccountResponse().getRiderAccount();

        rideCreditButton.setTitle(R.string.ride_credit_balance);
        rideCreditButton.setText(account.getAccountBalance().getBalanceWithoutPassAsString());
        if (account.getActiveSubscription() != null) {
            viaPassButton.setText(account.getActiveSubscription().getShortExpirationTerm());
        } else {
            // The pass button is hidden when the rider has no active subscription, since there is
            // no expiry term to show.
            viaPassButton.setVisibility(View.GONE);
        }

        rideCreditButton.setOnClickListener(view -> {
            Intent i = new Intent(this, RideCreditActivity.class);
            startActivity(i);
        });

        viaPassButton.setOnClickListener(view -> {
            Intent i = new Intent(this, ViaPassActivity.class);
            startActivity(i);
        });
    }

    @Override
    protected void onProfileLoaded(AccountResponse accountResponse) {
        super.onProfileLoaded(accountResponse);
        // The header is updated only when a response arrived; it is shown for business flows and
        // hidden for all others.
        if (accountResponse != null)
            headerView.setVisibility(ProfileUtils.isBusinessRide(profileFlowType) ? View.VISIBLE : View.GONE);
    }

    @Override
    public ProfileUtils.ProfileFlowType getProfileFlowType() {
        return profileFlowType;
    }

    @Override
    public void selectCardById(long cardId) {
        defaultCardId = cardId;
        // Selecting -1 stores the value but does not disable the button; the create click handler
        // re-checks the id anyway.
        if (defaultCardId != -1 && createButton != null) {
            createButton.setEnabled(true);
        }
    }

    public void askEnableAutorefill() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this);
            return;
        }

        // A null flow type exits after the connectivity check, because the persona type comes from
        // it.
        if (profileFlowType == null) {
            return;
        }

        progressLayout2.setVisibility(View.VISIBLE);

        // Unlike the card-less request in AddProfileActivity, this persona includes the selected
        // card id alongside the email and the flow's persona type.
        Persona persona = new Persona(null, profileEmail, defaultCardId, profileFlowType.getPersonaType(), null, null);
        AddPersonaRequest request = new AddPersonaRequest(
                getCredentials(),
                persona,
                getCityId(),
                getRegionInfoProvider(),
                payload -> {
                    progressLayout2.setVisibility(View.GONE);
                    ViaRiderApplication.getInstance().getSharedState().setPersonas(payload.getPersonas());
                    AnalyticsEvents.logEvent("add_profile_success", MParticle.EventType.Other, new HashMap<String, String>() {{
                        put("profile_type", "Business");
                    }});
                    // The result extras use the same keys AddProfileActivity puts on its own
                    // result and forwards from this screen, so its caller reads one format from
                    // both routes.
                    Intent intent = new Intent();
                    if (payload.getAnnouncement() != null) {
                        intent.putExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_ANNOUNCEMENT_EXTRA", payload.getAnnouncement());
                    }
                    if (payload.getNewPersonaId() != null) {
                        intent.putExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_NEW_PERSONA_ID_EXTRA", payload.getNewPersonaId());
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }, error -> {
            AnalyticsEvents.logEvent("add_profile_failure", MParticle.EventType.Other, new HashMap<String, String>() {{
                put("profile_type", "Business");
            }});
            progressLayout2.setVisibility(View.GONE);
            // Rethrowing lets the catch clauses dispatch on type: an AuthError logs the rider out,
            // and an APIError shows the shared error dialog.
            try {
                throw error;
            } catch (AuthError e){
                AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
                UiHelper.logout(ChangePaymentMethodActivity.this);
            } catch (APIError e) {
                showErrorDialog(error, null);
            }
        });
        request.send();
    }

    @Override
    protected void onEditCardResult(Intent data, PaymentMethodInfo paymentMethodInfo) {
        super.onEditCardResult(data, paymentMethodInfo);

        // A newly added card, not an edited one, is auto-selected, but only in the two
        // new-business-profile flows and only when the result carries payment details.
        if (!data.getBooleanExtra("via.rider.activities.EditCreditCardActivityInfo.RESULT_EXTRA_IS_EDIT", false)
                && paymentMethodInfo.getPaymentMethodDetails() != null
                && (ProfileUtils.ProfileFlowType.NEW_SELF_BUSINESS_PROFILE.equals(profileFlowType)
                || ProfileUtils.ProfileFlowType.NEW_CORPORATE_BUSINESS_PROFILE.equals(profileFlowType))) {
            selectCard(paymentMethodInfo.getPaymentMethodDetails());
        }
    }

    @Override
    public void onDone() {
        // Opens the promo-codes screen without finishing this one.
        startActivityWithSlide(new Intent(this, PromoCodesActivity.class));
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.edit_payment_method_activity;
    }

    @Override
    public boolean isGooglePayAvailable(){
        return true;
    }

}
