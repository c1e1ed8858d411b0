/*
 * Shows the rider's profile payment selections in a list and lets the rider switch the active
 * profile. The list is filled from an adapter kept in shared app state on each resume, or from
 * ProfileUtils.buildPersonaSelections through loadCards. Tapping an entry starts profile editing.
 * When a flow started with request code 23 returns OK with an announcement and a new persona id, a
 * confirm dialog is shown and, once confirmed, fetchPersonas sends a ChoosePersona request and
 * stores the returned personas in shared state.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.PaymentMethodAdapter3;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.request.ChoosePersona;
import via.rider.listeners.CompleteListener;
import via.rider.model.StopWithTier;
import via.rider.share.HeartBeatManager;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;

public class EditCreditCardActivity extends BasePaymentMethodsActivity {

    /**
     * Tapping an entry hands that StopWithTier to ProfileUtils.startProfileEdit with this activity
     * as context; the third argument is passed as false.
     */
    private PaymentMethodAdapter3.PaymentSelectListener cardSelectListener = new PaymentMethodAdapter3.PaymentSelectListener() {

        @Override
        public void onPaymentSelected(StopWithTier stopWithTier) {
            ProfileUtils.startProfileEdit(EditCreditCardActivity.this, stopWithTier, false);
        }
    };

    private RecyclerView paymentDefaultsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        paymentDefaultsList = (RecyclerView) findViewById(R.id.rvPaymentDefaults);

        // Nested scrolling is turned off on this list and on the inherited recyclerView below, so
        // neither list takes nested-scroll events for itself.
        paymentDefaultsList.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this);
        paymentDefaultsList.setLayoutManager(layoutManager);

        // Vertical dividers between rows use the payment_items_divider drawable in place of the
        // default divider.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this,R.drawable.payment_items_divider));
        paymentDefaultsList.addItemDecoration(dividerItemDecoration);
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the adapter held in shared state replaces whatever adapter the
        // list showed before.
        setCardAdapter(ViaRiderApplication.getInstance().getSharedState().getPaymentAdapter());
    }

    @Override
    public void selectCardById(final long cardId) {
        //do nothing;
    }

    @Override
    public void loadCards() {
        // Only a non-empty list replaces the adapter; a null or empty result leaves the list as it
        // was.
        ArrayList<StopWithTier> stopWithTiers = ProfileUtils.buildPersonaSelections(false);
        if (stopWithTiers != null && !stopWithTiers.isEmpty()) {
            setCardAdapter(new PaymentMethodAdapter3(this, stopWithTiers, false, cardSelectListener));
        }
    }

    @Override
    public boolean isGooglePayAvailable() {
        // Google Pay is offered only when ProfileUtils.canAddBusinessProfile() returns false.
        return !ProfileUtils.canAddBusinessProfile();
    }

    public void setCardAdapter(PaymentMethodAdapter3 adapter) {
        // Each call swaps the whole adapter on the defaults list; the old one is dropped.
        paymentDefaultsList.setAdapter(adapter);
    }

    @Override
    public ProfileUtils.ProfileFlowType getProfileFlowType() {
        // No profile flow type applies on this screen, so null is returned.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All five checks must pass: request code 23, RESULT_OK, non-null data, and both the
        // announcement and new persona id extras. Otherwise only the superclass handles the
        // result.
        if (requestCode == 23 && resultCode == RESULT_OK && data != null && data.hasExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_ANNOUNCEMENT_EXTRA") && data.hasExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_NEW_PERSONA_ID_EXTRA")) {
            // The -1 default is not reached in practice, because the extra's presence was checked
            // above.
            final long newPersonaId = data.getLongExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_NEW_PERSONA_ID_EXTRA", -1L);
            ProfileUtils.showConfirmDialog(this, (Announcement) data.getSerializableExtra("via.rider.activities.ChangePaymentMethodActivity.PROFILE_ANNOUNCEMENT_EXTRA"), new CompleteListener() {
                @Override
                public void onComplete() {
                    // The persona switch request is sent only after the rider confirms the dialog.
                    EditCreditCardActivity.this.fetchPersonas(newPersonaId);
                }
            });
        }
        // The superclass sees every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the progress overlay, reports the switch, then asks the server to make
     * selectedPersonaId the active persona. Both callbacks hide the overlay again.
     */
    public void fetchPersonas(Long selectedPersonaId) {
        progressLayout.setVisibility(View.VISIBLE);

        // The switch is reported before the request goes out, pairing the current active persona
        // with the target one under the "Billing" origin and the current ride status.
        ProfileUtils.reportProfileSwitch(ProfileUtils.getActivePersona(), ProfileUtils.findPersonaById(selectedPersonaId), "Billing", HeartBeatManager.getInstance().getRideStatus());

        new ChoosePersona(getCredentials(), getCityId(), getRegionInfoProvider(), selectedPersonaId, response -> {

            // The server's persona list replaces the one in shared state; the list adapter is not
            // rebuilt here.
            ViaRiderApplication.getInstance().getSharedState().setPersonas(response.getPersonas());

            progressLayout.setVisibility(View.GONE);

        }, error -> {

            progressLayout.setVisibility(View.GONE);

            // Rethrowing the error sorts it by its concrete type: an AuthError logs the rider out,
            // and other APIErrors show an error dialog.
            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
                UiHelper.logout(this);
            } catch (APIError apiError) {
                showErrorDialog(error, null);
            }
        }).send();

    }
}
