/*
 * Adds a profile switcher and a payment method row to payment screens built on the Braintree base.
 * Both click handlers first check the network and show a connection error dialog when offline.
 * Switching profile sends ChoosePersona for the next persona, stores the returned personas,
 * refreshes the row and tells the subclass through onPersonaSelected. onResume refreshes the row
 * too, and subclasses react to visibility changes through onPaymentVisibilityChanged.
 */
package via.rider.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.frontend.profile.Persona;
import via.rider.frontend.profile.PersonaType;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.request.ChoosePersona;
import via.rider.share.HeartBeatManager;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.ProfileUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 *  Base Activity handling the profile selection and payment method views.
 */
public abstract class ProfilePaymentActivity extends BraintreePaymentActivity {

    private static final ViaLogger LOG = ViaLogger.forClass(ProfilePaymentActivity.class);

    protected View paymentView;

    protected ProfilePaymentView profilePaymentView;

    private View.OnClickListener addPaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!NetworkUtils.isNetworkConnected(ProfilePaymentActivity.this)){
                AlertDialogs.showConnectionErrorDialog(ProfilePaymentActivity.this);
                return;
            }
            openAddPayment();
        }
    };

    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!NetworkUtils.isNetworkConnected(ProfilePaymentActivity.this)){
                AlertDialogs.showConnectionErrorDialog(ProfilePaymentActivity.this);
                return;
            }
            switchProfile();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null result for profilePaymentView makes the listener setup below throw. Listeners are
        // set through the getters so subclasses can supply their own.
        profilePaymentView = (ProfilePaymentView) findViewById(R.id.profilePaymentView);
        paymentView = findViewById(R.id.paymentView);

        profilePaymentView.setProfileSelectionClickListener(getProfileClickListener());
        profilePaymentView.setPaymentMethodClickListener(getAddPaymentClickListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPaymentVisibility();
    }

    public void openAddPayment() {
        // Any screen other than RideCreditActivity is labelled "ViaPass" here.
        ProfileUtils.startChangePaymentMethod(
                this, this instanceof RideCreditActivity ? "Ride Credit" : "ViaPass", false);
    }

    public void switchProfile() {
        final Persona currPersona = ProfileUtils.getActivePersona();
        final Persona nextPersona = ProfileUtils.getNextPersona();
        // With no next persona, nothing happens and no loading indicator is shown.
        if (nextPersona != null) {
            profilePaymentView.showLoading();
            String paymentCategory = null;
            if (this instanceof RideCreditActivity) {
                paymentCategory = "Ride Credit";
            } else if (this instanceof ViaPassActivity) {
                paymentCategory = "ViaPass";
            }
            // paymentCategory stays null for screens that are neither RideCreditActivity nor
            // ViaPassActivity.
            ProfileUtils.reportProfileSwitch(currPersona, nextPersona, paymentCategory,
                    HeartBeatManager.getInstance().getRideStatus());
            new ChoosePersona(getCredentials(), getCityId(), getRegionInfoProvider(),
                    nextPersona.getPersonaId(), response -> {
                profilePaymentView.hideLoading();
                // The personas are stored first, then the row is refreshed, and then the subclass
                // is told the new persona type.
                ViaRiderApplication.getInstance().getSharedState().setPersonas(
                        response.getPersonas());
                refreshPaymentVisibility();
                onPersonaSelected(nextPersona.getPersonaType());
            }, error -> {
                profilePaymentView.hideLoading();
                // Rethrowing lets the typed catch blocks choose the handling: auth errors log the
                // user out, and other API errors show a dialog.
                try {
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/account/rider/get");
                    UiHelper.logout(ProfilePaymentActivity.this);
                } catch (APIError apiError) {
                    showErrorDialog(error, null);
                }
            }).send();
        }
    }

    public void refreshPaymentVisibility() {
        // The returned flag both sets the row's visibility and is passed on to
        // onPaymentVisibilityChanged.
        boolean showAnnotation = ProfileUtils.updatePaymentViewWithOptions(
                this, profilePaymentView, false, true, false, isProfileAllowed());
        profilePaymentView.setVisibility(showAnnotation ? View.VISIBLE : View.GONE);
        onPaymentVisibilityChanged(showAnnotation);
    }

    @NonNull
    protected View.OnClickListener getAddPaymentClickListener() {
        return addPaymentClickListener;
    }

    @NonNull
    protected View.OnClickListener getProfileClickListener() {
        return profileClickListener;
    }

    public abstract void onPersonaSelected(PersonaType personaTypeProfessional);

    protected abstract void onPaymentVisibilityChanged(boolean showAnnotation);

    /**
     * Defaults to true; its value is passed as the last argument to updatePaymentViewWithOptions.
     */
    protected boolean isProfileAllowed() {
        return true;
    }
}
