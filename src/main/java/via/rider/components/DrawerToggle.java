/*
 * Each override calls the superclass first, so the toggle's own icon and drawer-state handling
 * runs before the app's additions. Open and close events go through the application's shared event
 * bus. The accessibility manager and feature toggle repository are fetched once in the constructor
 * and reused on every open.
 */
package via.rider.components;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.leanplum.Leanplum;
import com.mparticle.MParticle;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.eventbus.event.NavigationDrawerClosedEvent;
import via.rider.eventbus.event.NavigationDrawerOpenedEvent;
import via.rider.repository.FeatureToggleRepository;
import via.rider.util.AnalyticsEvents;
import via.rider.util.InboxBadgeManager;
import via.rider.util.KeyboardUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Drawer toggle that hides the keyboard while the drawer settles, posts drawer open and close
 * events and logs menu opens.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    private static final ViaLogger LOG = ViaLogger.forClass(DrawerToggle.class);

    private Activity activity;
    private AccessibilityManager accessibilityManager;
    private FeatureToggleRepository featureToggles;
    private DrawerLayout drawerLayout;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int openResId, int closeResId) {
        super(activity, drawerLayout, openResId, closeResId);
        this.activity = activity;
        // Looked up from the application rather than the activity; the cast result may be null,
        // which onDrawerOpened checks before use.
        accessibilityManager = (AccessibilityManager) ViaRiderApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
        featureToggles = new FeatureToggleRepository(ViaRiderApplication.getInstance());
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        // Settling starts after a drag is released or an open or close is triggered from code, so
        // the keyboard is hidden as the drawer moves toward either end state.
        if (newState == DrawerLayout.STATE_SETTLING) {
            KeyboardUtils.hideKeyboard(activity);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        ViaRiderApplication.getInstance().getEventBus().post(new NavigationDrawerClosedEvent());
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);

        // Posted before the accessibility and analytics work, so subscribers get the event even if
        // that later work throws into the catch below.
        ViaRiderApplication.getInstance().getEventBus().post(new NavigationDrawerOpenedEvent());

        if (activity != null) {
            try {
                // Touch exploration is on while a screen reader such as TalkBack runs; the exit
                // hint is announced on the main thread after 500 ms through the stored drawer
                // layout.
                if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()) {
                    // Announce the menu exit hint for TalkBack users
                    UiHelper.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.announceForAccessibility(activity.getString(R.string.talkback_menu_exit));
                        }
                    }, 500);
                }

                // With the notifications center on, the event records "yes" only when the Leanplum
                // inbox's unread list is non-null and non-empty; the unread count from
                // InboxBadgeManager only reaches the debug log. Any exception in this block is
                // swallowed and does not leave onDrawerOpened.
                if (featureToggles.showNotificationsCenter()) {
                    int unreadMsgsCount = InboxBadgeManager.countUnreadMessages();
                    AnalyticsEvents.logEvent("Open Menu", "is_unread_msgs",
                            (Leanplum.getInbox().unreadMessages() != null
                                    && Leanplum.getInbox().unreadMessages().size() > 0) ? "yes" : "no", MParticle.EventType.Other);
                    LOG.debug("INBOX_CHECK, MPARTICLE_EVENT_MENU_OPEN = " + unreadMsgsCount);
                } else {
                    AnalyticsEvents.logEvent("Open Menu");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
