/*
 * Adds account-fetch handling and payment-method display calls to BasePresenter, for views built
 * on ProfilePaymentBaseView; nearly every method forwards to the view. A successful fetch closes
 * the dropdown, enables the view and stores the account in the application's shared state. A
 * failed fetch closes the dropdown and disables the view.
 */
package via.rider.presenter;

import android.view.View;

import via.rider.ViaRiderApplication;
import via.rider.components.ProfilePaymentBaseView;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.AccountResponse;
import via.rider.listeners.api.FetchListener;
import via.rider.util.ViaLogger;

abstract public class BasePaymentMethodsPresenter<T extends ProfilePaymentBaseView> extends BasePresenter<T> implements FetchListener {

    private static final ViaLogger log = ViaLogger.forClass(BasePaymentMethodsPresenter.class);

    public BasePaymentMethodsPresenter (T view){
        super(view);
    }

    @Override
    public void onFetched(AccountResponse response) {
        log.debug("PROFILES, onGetAccountResponse, BasePaymentMethodsController");
        setDropdownVisible(false);
        getView().setViewEnabled(true);
        ViaRiderApplication.getInstance().getSharedState().setAccount(response);
    }

    @Override
    public void onFetchError(APIError apiError) {
        // The view stays disabled until a later successful fetch or a setViewEnabled call enables
        // it again.
        log.debug("PROFILES, onGetAccountError, BasePaymentMethodsController");
        setDropdownVisible(false);
        getView().setViewEnabled(false);
    }

    public void showPaymentMethods(boolean isSignedIn, boolean isStandardRide, boolean isMotorbike) {
        // The third argument reflects whether the inherited ride repository currently holds a ride
        // id. The other flags come from the caller, and the first is always true.
        getView().showPaymentMethods(true, isSignedIn, rideRepository.getRideId().isPresent(), isStandardRide, isMotorbike);
    }

    public void showDefault() {
        // Passes a fixed set of flags with no caller input, with true as the third argument, where
        // showProfiles passes false.
        getView().showPaymentMethods(true, false, true, true, false);
    }

    public void showProfiles(boolean isSignedIn, boolean isStandardRide, boolean isMotorbike) {
        // Same as showPaymentMethods, except the third argument is always false whatever the ride
        // repository holds.
        getView().showPaymentMethods(true, isSignedIn, false, isStandardRide, isMotorbike);
    }

    public void setPaymentMethodClickListener(View.OnClickListener listener) {
        getView().setPaymentMethodClickListener(listener);
    }

    public void setProfileSelectionClickListener(View.OnClickListener listener) {
        getView().setProfileSelectionClickListener(listener);
    }

    public void hideLoading() {
        getView().hideLoading();
    }

    public void showLoading() {
        getView().showLoading();
    }

    public void setDropdownVisible(boolean visible) {
        getView().setDropdownVisible(visible);
    }

    public void setViewEnabled(boolean enabled) {
        getView().setViewEnabled(enabled);
    }

    public boolean isShowing() {
        return getView().isShowing();
    }
}
