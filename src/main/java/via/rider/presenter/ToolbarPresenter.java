package via.rider.presenter;

import android.view.View;
import android.widget.ImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import via.rider.components.ToolbarView;
import via.rider.eventbus.event.ShowMenuInToolbarEvent;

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

    public void setToolbarBadgeVisibility2(int visibility) {
        getView().setToolbarBadgeVisibility(visibility);
    }

    public ImageView getCancelProposalButton2() {
        return getView().getCancelProposalButton();
    }

    public ImageView getCloseAddressSuggestionsButton2() {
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

    public int getHeightForProposal2() {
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
}
