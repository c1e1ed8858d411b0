package via.rider.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;

import com.mparticle.MPEvent;
import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

import via.rider.ViaRiderApplication;
import via.rider.components.map.BaseCustomView;
import via.rider.frontend.account.AccountSession;
import via.rider.repository.AddressHistoryRepository;
import via.rider.repository.CityRepository;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.repository.FeatureToggleRepository;
import via.rider.repository.RideRepository;
import via.rider.util.Optional;
import via.rider.util.ViaLogger;

/**
 * Base for presenters bound to one custom view. Each instance builds its own repositories, except
 * favourites, which comes from a shared getInstance().
 */
public class BasePresenter<T extends BaseCustomView> extends EventBusSubscriber {

    private static final ViaLogger log = ViaLogger.forClass(BasePresenter.class);

    private T view;
    protected CredentialsRepository credentialsRepository;
    protected FavoritesAddressRepository favoritesAddressRepository;
    protected AddressHistoryRepository addressHistoryRepository;
    protected CityRepository cityRepository;
    protected RideRepository rideRepository;
    protected FeatureToggleRepository featureToggleRepository;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled = true;

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    private boolean pending = false;

    /** Whether the app is in the foreground, as last told by RideViewDispatcher. */
    protected boolean appInForeground = true;

    public void setAppInForeground(boolean appInForeground) {
        this.appInForeground = appInForeground;
    }

    /**
     * Repositories are built from the application instance, not from the view's context. The view
     * may be null: show, hide and isShown check for that, but other callers of
     * getView do not.
     */
    public BasePresenter (T view) {
        this.view = view;
        credentialsRepository = new CredentialsRepository(ViaRiderApplication.getInstance());
        favoritesAddressRepository = FavoritesAddressRepository.getInstance();
        addressHistoryRepository = new AddressHistoryRepository(getContext());
        cityRepository = new CityRepository(getContext());
        rideRepository = new RideRepository(getContext());
        featureToggleRepository = new FeatureToggleRepository(getContext());
    }

    protected T getView() {
        return this.view;
    }

    public void show() {
        log.debug("RideView: show(): " + view);
        if (this.view != null) {
            this.view.setVisibility(View.VISIBLE);
            onShown();
        }
    }

    /**
     * Called once show has made the view visible. Empty by default.
     */
    public void onShown() {
    }

    public void hide() {
        log.debug("RideView: hide(): " + view);
        if (this.view != null) {
            this.view.setVisibility(View.GONE);
        }
    }

    public boolean isShown() {
        return this.view != null && this.view.getVisibility() == View.VISIBLE;
    }

    /**
     * Whether RideViewDispatcher.hideAllViews may hide this presenter's view.
     */
    public boolean canHide() {
        return true;
    }

    /**
     * Takes the view off the screen when its part of the flow is left. Subclasses also reset
     * their own state.
     */
    public void detach() {
        hide();
    }

    /**
     * Whether the rider can search for an address from this view.
     */
    public boolean isSearchable() {
        return true;
    }

    /**
     * Always returns the application instance, never an activity context, so it is safe to use
     * from the constructor.
     */
    protected Context getContext() {
        return ViaRiderApplication.getInstance();
    }

    protected void postEvent(@NonNull Object event) {
        ViaRiderApplication.getInstance().getEventBus().post(event);
    }

    protected Optional<AccountSession> getCredentials() {
        return credentialsRepository.getCredentials();
    }

    protected void trackEvent(String eventName, MParticle.EventType eventType, Map<String, String> eventInfo) {
        // The caller's map is copied, so adding session_id leaves it untouched. A null map throws
        // here, and a caller key named session_id is overwritten.
        Map<String, String> newEventInfo = new HashMap<>(eventInfo);
        newEventInfo.put("session_id", MParticle.getInstance().getAppStateManager().getSession().mSessionID);
        MPEvent event = new MPEvent.Builder(eventName, eventType)
                .info(newEventInfo)
                .build();
        MParticle.getInstance().logEvent(event);
        log.info(eventName + (newEventInfo != null ? ": " + newEventInfo.toString() : ""));
    }

    protected Resources getResources() {
        return getContext().getResources();
    }
}
