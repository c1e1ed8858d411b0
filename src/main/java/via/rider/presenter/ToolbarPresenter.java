package via.rider.presenter;

import android.view.View;
import android.widget.ImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import via.rider.components.ToolbarProfilePaymentView;
import via.rider.components.ToolbarView;
import via.rider.eventbus.event.ShowMenuInToolbarEvent;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.AccountResponse;
import via.rider.model.StopPoint;
import via.rider.util.ProfileUtils;

/**
 * Forwards toolbar actions to ToolbarView. The view opens its menu when a ShowMenuInToolbarEvent
 * arrives from the event bus.
 */
public class ToolbarPresenter extends BasePresenter<ToolbarView> {

    public ToolbarPresenter(ToolbarView toolbarView) {
        super(toolbarView);
    }

    public void setOpenMenuListener(View.OnClickListener listener) {
        getView().setOpenMenuClickListener(listener);
    }

    public void setReferFriendsListener(View.OnClickListener listener) {
        getView().setGoToReferFriendsClickListener(listener);
    }

    public void setReferFriendsButtonVisibility(int visibility) {
        getView().setGoToReferFriendsButtonVisibility(visibility);
    }

    public void setToolbarBadgeVisibility(int visibility) {
        getView().setToolbarBadgeVisibility(visibility);
    }

    public ImageView getCancelProposalButton() {
        return getView().getCancelProposalButton();
    }

    public ImageView getCloseAddressSuggestionsButton() {
        return getView().getCloseAddressSuggestionsButton();
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowMenuInToolbarEvent(ShowMenuInToolbarEvent eventBus) {
        getView().showMenu();
    }

    public int getToolbarHeight() {
        // Measured height is 0 until the toolbar has been measured.
        return getView().getMeasuredHeight();
    }

    public int getHeightForProposal() {
        return getView().getHeightForProposal();
    }

    public void setMenuEnabled(boolean isEnabled) {
        getView().animateContentAlpha(isEnabled);
    }

    /**
     * Brings menu button, logo and shadow back in line with the action buttons now showing.
     */
    public void resetMenu() {
        getView().refreshToolbarVisibility();
    }

    // -- Profile/payment chip ---------------------------------------------------------------------
    // The toolbar's profile/payment chip (ToolbarProfilePaymentView): its payment method opens the
    // change-payment flow and its profile switches persona.

    public boolean isVisible() {
        return getView().getProfilePaymentView().isProfileVisible();
    }

    public void setVisibility(int visibility) {
        getView().getProfilePaymentView().setVisibility(visibility);
    }

    public void setLocationClickListener(View.OnClickListener listener) {
        getView().getProfilePaymentView().setPaymentMethodClickListener(listener);
    }

    public void setPrimaryClickListener(View.OnClickListener listener) {
        getView().getProfilePaymentView().setProfileSelectionClickListener(listener);
    }

    /**
     * Binds the chip to the active persona (the personal one when useDefaultProfile) and its
     * payment method. The profile can be switched from the chip only when switchable; expand opens
     * the chip so the rider sees the profile just switched to.
     */
    public void setMenuEnabled(boolean switchable, boolean useDefaultProfile, boolean expand) {
        ToolbarProfilePaymentView chip = getView().getProfilePaymentView();
        ProfileUtils.updatePaymentViewWithOptions(getContext(), chip, true, true, useDefaultProfile, true);
        chip.setProfilesSwitchable(switchable);
        if (expand) {
            chip.expandProfile();
        }
    }

    public void setProfilePaymentEnabled(boolean enabled) {
        getView().getProfilePaymentView().setViewEnabled(enabled);
    }

    public void setLoading(boolean loading) {
        if (loading) {
            getView().getProfilePaymentView().showLoading();
        } else {
            getView().getProfilePaymentView().hideLoading();
        }
    }

    public void showProgress() {
        getView().getProfilePaymentView().showProgress(true);
    }

    public void hideProgress() {
        getView().getProfilePaymentView().showProgress(false);
    }

    /**
     * The account fetch failed: loading ends and the chip keeps what it showed.
     */
    public void onError(APIError error) {
        getView().getProfilePaymentView().hideLoading();
    }

    /**
     * The account arrived (it is already in the shared state the chip is bound from): loading ends.
     */
    public void setAccountInfo(AccountResponse account) {
        getView().getProfilePaymentView().hideLoading();
    }

    /**
     * Binds the chip to the account's persona and payment method; isActive picks the active icons,
     * useDefaultProfile shows the personal persona, and the payment method can be changed for any
     * persona only when anyProfileEditable (otherwise only for the personal one).
     */
    public void setPickupDropoffReady(boolean isActive, boolean useDefaultProfile, boolean anyProfileEditable) {
        ProfileUtils.updatePaymentViewWithOptions(getContext(), getView().getProfilePaymentView(),
                isActive, true, useDefaultProfile, anyProfileEditable);
    }

    /**
     * Shows or hides the chip while a stop is being chosen. The profile can be switched only by a
     * signed-in rider with no ride going on.
     */
    public void setRideStatusVisible(StopPoint stop, boolean visible, boolean hasRide) {
        setProfilePaymentState(visible, getCredentials().isPresent(), hasRide);
    }

    public void setProfilePaymentState(boolean visible, boolean isSignedIn, boolean hasRide) {
        getView().getProfilePaymentView().showPaymentMethods(visible, isSignedIn, hasRide, true, false);
    }
}
