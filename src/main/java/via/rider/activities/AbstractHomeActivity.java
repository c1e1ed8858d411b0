/*
 * Runs the launch screen: it shows a splash fragment, waits for the API client to connect, and
 * then either moves a login flow straight on or loads account state and sends the rider to the map
 * or to onboarding. For a stored session with network, loadHomeData starts a BookingFlow that
 * tracks named startup actions: heartbeat, feature toggles, rider configuration and, when enabled,
 * Leanplum variables. Each request's callbacks, or a fallback timer, mark its action done.
 * update(), registered as that flow's observer, opens the map using the rideStatus that
 * onHeartBeatResponse stored. startTime is set on connection and sets the 500 ms minimum wait
 * before navigating, and isLoginFlow also acts as a guard so getAppsFlyerId navigates only once.
 */
package via.rider.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.config.TemplatesConfig;
import via.rider.fragments.OnboardingFragment;
import via.rider.fragments.SplashFragment;
import via.rider.frontend.RetryPolicy;
import via.rider.frontend.RiderApiConstants;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.CannotAcquireLockError;
import via.rider.frontend.error.TException;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.FeatureToggle;
import via.rider.frontend.request.GetRiderConfigurations;
import via.rider.frontend.response.RideStateMessage;
import via.rider.share.BookingFlow;
import via.rider.share.HeartBeatManager;
import via.rider.share.RemoteConfigs;
import via.rider.share.SeasonalThemeManager;
import via.rider.model.GetAccountFailure;
import via.rider.model.ProfileDeeplink;
import via.rider.model.ProposalDeeplink;
import via.rider.model.RideState;
import via.rider.model.SignupMethod;
import via.rider.model.TrackedTiming;
import via.rider.repository.MainActionsRepository;
import via.rider.repository.RideCounterRepository;
import via.rider.repository.RideRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceInfo;
import via.rider.util.GeoUtils;
import via.rider.util.InboxBadgeManager;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.ViaLogger;

/**
 * Implements Observer so that it can register itself on the BookingFlow created in loadHomeData
 * and receive its callbacks through update().
 */
public abstract class AbstractHomeActivity extends RiderBaseActivity implements Observer {
    protected static final ViaLogger log = ViaLogger.forClass(AbstractHomeActivity.class);
    /**
     * Epoch milliseconds at which onApiClientConnected ran. It stays 0 before that, so both 500 ms
     * delay calculations come out negative and navigate at once.
     */
    private long startTime;
    private MainActionsRepository mainActionsRepository;
    /**
     * Requests location permissions with request code 1; onRequestPermissionsResult passes results
     * for that code back to this same helper.
     */
    private PermissionsHelper permissionRequester = new PermissionsHelper();
    /**
     * The fragment now in R.id.fragment_container, either splashFragment or emptyFragment. Several
     * branches check that it is an attached SplashFragment before they animate or add shared
     * elements.
     */
    private Fragment currentFragment;
    /**
     * Text from the launch intent's message extra, forwarded unchanged to MapActivity when it
     * opens.
     */
    private Optional<String> pendingMessage = Optional.empty();
    /**
     * Taken from the launch intent in onCreate. navigateToNextScreen clears it after starting
     * SignUpActivity, so the deep link is acted on once.
     */
    private ProfileDeeplink profileDeeplink;
    /**
     * Starts from the "is_login" extra. getAppsFlyerId also sets it to true, after which
     * loadHomeData, onApiClientConnectionFailed and further getAppsFlyerId calls return early.
     */
    protected boolean isLoginFlow = false;
    /**
     * When true, showHomeScreen shows the auth error dialog once and resets it. It is set from the
     * login flow unless a logout was recorded, or by a heartbeat AuthError.
     */
    private boolean showAuthError = false;
    protected RideDetails rideDetails;
    /**
     * Last ride status from a heartbeat response. update() uses it to pick the map state, and
     * openMapActivityWithRide forwards it as an extra.
     */
    protected RideStatus rideStatus;
    private boolean connected = false;
    public SplashFragment splashFragment = new SplashFragment();
    private OnboardingFragment emptyFragment = new OnboardingFragment();
    protected UserHelpInfoRepository userHelpInfoRepository;
    /**
     * Set only for an ACCEPTED ride. openMapActivityWithRide uses it once to place the map between
     * pickup and van, then sets it back to null.
     */
    protected RideInfo rideInfo = null;
    /**
     * Created at most once per load, while it is null. It is set back to null just before
     * MapActivity starts, and from then on every markActionDone call in a late callback is skipped
     * by its null check.
     */
    protected BookingFlow apiTaskManager;
    /**
     * Read from the after-login extra. Like isLoginFlow, it skips the location permission request
     * and the auto-login analytics event.
     */
    private boolean afterLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        log.debug("1CLICK_STEP2, onCreate() Splash");
        // Lets the layout draw under the status bar. Whether the main view then pads for system
        // windows depends on the id comparison below.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // Compares the build's application id with the default flavor's id
        boolean setFitsSystemWindows = "singapore.lta".equals("via.rider");
        findViewById(R.id.llMain).setFitsSystemWindows(setFitsSystemWindows);
        TemplatesConfig templatesConfig = RemoteConfigs.getTemplates();
        if(templatesConfig != null && !TextUtils.isEmpty(templatesConfig.getCommonConfigs().getBackgroundStartColor())){
            // A template background colour is applied to the status bar only when the layout fits
            // system windows; otherwise the bar is made transparent.
            getWindow().setStatusBarColor(setFitsSystemWindows ? Color.parseColor(templatesConfig.getCommonConfigs().getBackgroundStartColor()) : ContextCompat.getColor(this, R.color.transparent));
        }
        // Each launch starts from an empty rider model, before any repository is created or
        // request is made.
        ViaRiderApplication.getInstance().getRiderModel().clear();
        mainActionsRepository = new MainActionsRepository(this);
        userHelpInfoRepository = new UserHelpInfoRepository(this);
        log.debug("INBOX_CHECK_BADGE, Hide for starters, HomeActivity");
        // Resets the launcher icon badge to 0. The notifications center count is logged separately
        // below.
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(ViaRiderApplication.getInstance(), 0);
        isLoginFlow = getIntent().getBooleanExtra("is_login", false);
        log.debug("create login: " + isLoginFlow);

        // A login flow that follows a recorded logout does not show the auth error dialog.
        if (!mainActionsRepository.isLogout()) {
            showAuthError = isLoginFlow;
        }

        if (getIntent().hasExtra("profile_deeplink_extra")) {
            this.profileDeeplink = getIntent().getParcelableExtra("profile_deeplink_extra");
            // The extra is removed after it is read, so later reads of the same intent do not
            // deliver the deep link again.
            getIntent().removeExtra("profile_deeplink_extra");
        } else {
            this.profileDeeplink = null;
        }

        if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
            com.appsflyer.AppsFlyerLib.getInstance().sendDeepLinkData(this);
        }
        if(featureToggleRepository.showNotificationsCenter()){
            int unreadMessages = InboxBadgeManager.countUnreadMessages();
            AnalyticsEvents.logEvent("App launched", "is_unread_msgs", unreadMessages > 0 ? "yes" : "no", MParticle.EventType.Other);
            log.debug("INBOX_CHECK, EVENT_APP_LAUNCH = " + unreadMessages);
        } else {
            AnalyticsEvents.logEvent("App launched");
        }

        // With readAgain false, defaults from the preferences XML are written only for keys that
        // have not been set yet.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        if (getIntent().hasExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA")) {
            pendingMessage = Optional.of(getIntent().getStringExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA"));
        }

        if (getIntent().hasExtra("via.rider.activities.AbstractHomeActivity.IS_AFTER_LOGIN_EXTRA")) {
            this.afterLogin = getIntent().getBooleanExtra("via.rider.activities.AbstractHomeActivity.IS_AFTER_LOGIN_EXTRA", false);
        }

        if (findViewById(R.id.fragment_container) != null) {
            // On restore, the fragment manager brings back the fragment itself. This return also
            // skips the rest of onCreate: the launcher check, the deep-link dialog and the Radar
            // setup.
            if (savedInstanceState != null) {
                return;
            }
            if (!isFinishing()) {
                currentFragment = splashFragment;
                // Executing pending transactions at once makes the splash isAdded() right away,
                // which refreshSplashFragment and navigateToNextScreen rely on.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, currentFragment).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        // A launcher MAIN intent arriving when this activity is not the task root means the app's
        // task already exists. This instance finishes so that it does not stack a second home
        // screen.
        if(!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            log.debug("CHECK_PLAYSTORE, finish activity");
            finish();
        }

        if (getIntent() != null && getIntent().hasExtra("via.rider.activities.AbstractHomeActivity.DEEPLINK_MESSAGE_EXTRA")) {
            String message = getIntent().getStringExtra("via.rider.activities.AbstractHomeActivity.DEEPLINK_MESSAGE_EXTRA");
            // The message extra is removed before the dialog appears, so the same intent shows it
            // only once.
            getIntent().removeExtra("via.rider.activities.AbstractHomeActivity.DEEPLINK_MESSAGE_EXTRA");
            if (!TextUtils.isEmpty(message)) {
                AlertDialogs.showMessageDialog(this, message);
            }
        }

        com.taltero.sdk.Radar.initialize(this);
        com.taltero.sdk.Radar.setPlacesProvider(com.taltero.sdk.Radar.PlacesProvider.NONE);

        // Any tracking still running is stopped first, so only the single trackOnce call below
        // reports location. Its callback does nothing but log the status.
        if (com.taltero.sdk.Radar.isTracking()) {
            log.debug("Radar, Stop tracking");
            com.taltero.sdk.Radar.stopTracking();
        } else {
            log.debug("Radar, not tracking. no need to Stop tracking");
        }

        log.debug("Radar, Radar tracking trackOnce");
        com.taltero.sdk.Radar.setDescription(DeviceInfo.getDeviceId(this));

        com.taltero.sdk.Radar.trackOnce(new com.taltero.sdk.RadarCallback() {
            @Override
            public void onComplete(@NonNull com.taltero.sdk.Radar.RadarStatus status, @Nullable Location location, @Nullable com.taltero.sdk.model.RadarEvent[] events, @Nullable com.taltero.sdk.model.RadarUser radarUser) {
                log.debug("Radar, trackOnce onCallback() status=" + status);
            }
        });
    }

    /**
     * Marks the start of the 500 ms minimum wait. A login flow navigates here straight away, and
     * loadHomeData then returns early for it.
     */
    @Override
    public void onApiClientConnected(Bundle bundle) {
        super.onApiClientConnected(bundle);
        log.debug("onConnected()");
        startTime = new Date().getTime();
        if (isLoginFlow) {
            navigateToNextScreen();
        }
        connected = true;
        checkPermissionsThenLoad();
    }

    @Override
    protected void onDestroy() {
        log.debug("BOOK_FLOW, onDestroy()");
        ViaRiderApplication.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Logged-in and after-login starts load at once. Other starts first ask for location
     * permissions; the callback calls loadHomeData whatever the grant results are, so a denial
     * still continues the launch.
     */
    private void checkPermissionsThenLoad() {
        if (this.afterLogin || isLoginFlow) {
            loadHomeData();
        } else {
            permissionRequester.requestPermissions(this, 1, (requestCode, permissions, grantResults) -> loadHomeData(), PermissionsHelper.locationPermissions);
        }
    }

    /**
     * Resolves the city first; all later requests use getCityId(). There are three cases: a stored
     * session with network runs the full startup, a session without network opens the map offline,
     * and no session goes on to onboarding.
     */
    private void loadHomeData() {
            // The login flow has already navigated in onApiClientConnected, so no home data is loaded.
            if (isLoginFlow) {
                return;
            }
            fetchCityForLocation(iGetCityResponse -> {
                log.debug("IGetCityResponse : " + iGetCityResponse);
                Optional<AccountSession> accountSessionOptional = credentialsRepository.getCredentials();
                if (accountSessionOptional.isPresent() && NetworkUtils.isNetworkConnected(getBaseContext())) {

                    refreshSplashFragment();

                    // The null check keeps a second call from creating a second flow or
                    // registering this activity as an observer twice.
                    if (apiTaskManager == null) {
                        apiTaskManager = new BookingFlow();
                        log.debug("BOOK_FLOW, add observer");
                        apiTaskManager.addObserver(this);
                        // The action names must match exactly the strings passed to markActionDone
                        // and isActionDone below and in the request callbacks, or an action is
                        // never recorded as done.
                        apiTaskManager.startActions(new ArrayList<String>() {{
                            add("actionHeartbeat");
                            add("actionFetchFeatureToggles");
                            add("actionRiderConfig");
                            if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
                                add("actionLeanplumVariablesLoad");
                            }
                        }});
                    }

                    SeasonalThemeManager.getInstance().load(AbstractHomeActivity.this);

                    if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
                        com.appsflyer.AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(accountSessionOptional.get().getId()));
                    }

                    Long rideId = rideRepository.getRideId().orElse(null);
                    log.debug(String.format("ride ID: %s", rideId));
                    if (rideId == null) {
                        TrackedTiming userHelpInfo = userHelpInfoRepository.getUserHelpInfoById(accountSessionOptional.get().getId());
                        if (userHelpInfo != null
                                && userHelpInfo.getDeadlineMillis() != -1L) {
                            Long rideIdHelp = userHelpInfo.getDeadlineMillis();
                        }
                    }

                    log.debug("1CLICK_STEP2, send Heartbeat");
                    // The heartbeat carries the stored session and the city id. Its retry policy
                    // starts with no delay, keeps the same interval (multiplier 1) and retries at
                    // most 3 times. The results go to HeartbeatResponseListener or
                    // HeartbeatErrorListener.
                    HeartBeatManager.getInstance().sendHeartBeat(getBaseContext(), accountSessionOptional.get(), true, getCityId(), null, null, false, new GetAccountFailure(getClass(), "sendRequests"), 10000L, RetryPolicy.newBuilder().withInitialDelay(0).withRetryMultiplier(1).withMaxRetries(3).build(),
                            new AbstractHomeActivity.HeartbeatResponseListener(), new AbstractHomeActivity.HeartbeatErrorListener());

                    requestFeatureToggles();
                    requestRiderConfiguration();

                    // Fallback: if no feature toggle response or error has marked the action
                    // within 5 s, the timer marks it so the flow is not held up. onTick is left
                    // empty on purpose.
                    new CountDownTimer(5000L, 1000L) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            if (apiTaskManager != null && !apiTaskManager.isActionDone("actionFetchFeatureToggles")) {
                                apiTaskManager.markActionDone("actionFetchFeatureToggles");
                            }
                        }
                    }.start();
                    if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {

                        // The 5 s allowance counts from the application start time, not from now.
                        // For example, a start 2000 ms ago leaves a 3000 ms timer; a start 6000 ms
                        // ago gives -1000, and the action is marked done at once using stored
                        // values.
                        Long leanplumRequestTime = ViaRiderApplication.getInstance().getStartTimeMillis();
                        Long leanplumVariablesTimer;
                        if (leanplumRequestTime == null) {
                            log.debug("leanplum variables leanplumVariablesRequestTimestemp=null - taking maximum time");
                            leanplumVariablesTimer = 5000L;
                        } else {
                            long currentTime = System.currentTimeMillis();
                            leanplumVariablesTimer = 5000L - (currentTime - leanplumRequestTime);
                            log.debug("leanplum variables - taking time difference between total time and time already passed: " + leanplumVariablesTimer + " millis");
                        }

                        if (leanplumVariablesTimer > 0) {
                            log.debug("leanplum variables - starting timer for leanplum variables: " + leanplumVariablesTimer + "millis");
                            new CountDownTimer(leanplumVariablesTimer, 1000L) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    if (apiTaskManager != null && !apiTaskManager.isActionDone("actionLeanplumVariablesLoad")) {
                                        apiTaskManager.markActionDone("actionLeanplumVariablesLoad");
                                    }
                                }
                            }.start();
                        } else {
                            log.debug("leanplum variables - not starting timer. max time already passed: " + leanplumVariablesTimer + "millis. using stored values");
                            if (apiTaskManager != null && !apiTaskManager.isActionDone("actionLeanplumVariablesLoad")) {
                                apiTaskManager.markActionDone("actionLeanplumVariablesLoad");
                            }
                        }
                    }
                } else if (accountSessionOptional.isPresent() && !NetworkUtils.isNetworkConnected(getBaseContext())) {
                    openMapActivityWithRide(null, null, false, false);
                } else {
                    // With no stored session, configuration and toggles are still fetched when
                    // online. Navigation then goes through getAppsFlyerId to onboarding, where no
                    // BookingFlow exists, so their callbacks' null checks skip marking.
                    if (NetworkUtils.isNetworkConnected(getBaseContext())) {
                        requestRiderConfiguration();
                        requestFeatureToggles();
                    }
                    getAppsFlyerId();
                }
            }, new GetAccountFailure(getClass(), "sendRequests"));

    }

    /**
     * Pulses the splash only while it is the attached current fragment, since after showHomeScreen
     * the onboarding fragment has replaced it.
     */
    private void refreshSplashFragment() {
        if (currentFragment != null && currentFragment instanceof SplashFragment && currentFragment.isAdded()) {
            splashFragment.startPulse();
        }
    }

    /**
     * A login flow ignores connection failures because it has already navigated. Otherwise, Play
     * services is asked to resolve the failure with request code 9000.
     */
    @Override
    public void onApiClientConnectionFailed(@NonNull ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);
        log.error("onConnectionFailed()");
        if (isLoginFlow) {
            return;
        }
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                log.error("connection failed: " + e);
            }
        }
    }

    /**
     * Navigates onward at most once. Setting isLoginFlow first makes any later call return, for
     * example a heartbeat AuthError that arrives after the no-session path has already run.
     */
    public void getAppsFlyerId() {
        if (isLoginFlow) {
            return;
        }
        isLoginFlow = true;
        // The 500 ms floor is measured from startTime, which is set in onApiClientConnected. If 200 ms
        // have passed the handler waits 300 ms. If 700 ms have passed, diff is -200 and navigation
        // runs at once. Before onApiClientConnected, startTime is 0, so diff is negative and navigation is
        // immediate.
        long diff = 500 - (new Date().getTime() - startTime);
        if (diff < 0) {
            navigateToNextScreen();
        } else {
            new Handler().postDelayed(this::navigateToNextScreen, diff);
        }
    }

    /**
     * Order of preference: a pending profile deep link opens sign-up, with the home screen placed
     * beneath it; otherwise an attached splash may animate first; otherwise the home screen is
     * shown directly.
     */
    public void navigateToNextScreen() {
        if (profileDeeplink != null) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("profile_deeplink_extra", profileDeeplink);
            startActivityWithSlide(intent);
            profileDeeplink = null;
            showHomeScreen();
        } else if (currentFragment != null && currentFragment instanceof SplashFragment && currentFragment.isAdded()) {
            // The home screen follows the pulse and splash animations only when the two ids are
            // equal. Both onAnimationEnd and onAnimationCancel call showHomeScreen, so a cancelled
            // animation does not leave the splash on screen.
            if ("singapore.lta".equals("via.rider")) {
                splashFragment.startPulseAnimation(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        splashFragment.playSplashAnimation(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                showHomeScreen();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                showHomeScreen();
                            }
                        });
                    }
                });
            } else {
                showHomeScreen();
            }
        } else {
            showHomeScreen();
        }
    }

    /**
     * Shows the pending auth error dialog, clears the logout flag and replaces the splash with the
     * onboarding fragment. The dialog is shown before the replacement, so it appears over the new
     * screen.
     */
    private void showHomeScreen() {
        if (showAuthError) {
            showAuthError = false;
            AlertDialogs.showMessageDialog(this, getResources().getString(R.string.auth_error_msg), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Confirming the auth error drops the stored ride counter, credentials, ride
                    // details and ride id, so the next launch starts without a session.
                    RideCounterRepository rideCounterRepository = new RideCounterRepository(getBaseContext());
                    RideRepository rideRepository = new RideRepository(getBaseContext());
                    rideCounterRepository.drop();
                    credentialsRepository.drop();
                    rideDetailsRepository.drop();
                    rideRepository.drop();
                }
            });
        }
        mainActionsRepository.setLogout(false);
        if (!isFinishing()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // When the ids differ and the splash is attached, the replacement uses shared-element
            // transitions from the splash into the onboarding fragment.
            if (!"singapore.lta".equals("via.rider")
                    && currentFragment != null
                    && currentFragment instanceof SplashFragment
                    && currentFragment.isAdded()) {
                log.debug("updateFragmentTransaction");
                emptyFragment.setupTransitions();
                fragmentTransaction = splashFragment.addSharedElements(fragmentTransaction);
            }
            currentFragment = emptyFragment;
            fragmentTransaction.replace(R.id.fragment_container, currentFragment);
            // The commit is skipped if the activity is finishing or destroyed.
            // executePendingTransactions applies it at once so currentFragment is attached
            // immediately.
            if (!isFinishing() && !isActivityDestroyed()) {
                fragmentTransaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }

        }
    }

    /**
     * Activity.isDestroyed() exists only from API 18 (JELLY_BEAN_MR2); older versions always
     * report false here.
     */
    private boolean isActivityDestroyed() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return isDestroyed();
        } else {
            return false;
        }
    }

    /**
     * Marks the heartbeat action done before dealing with the error, so a failed heartbeat does
     * not stall the BookingFlow.
     */
    private class HeartbeatErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            if (apiTaskManager != null) {
                apiTaskManager.markActionDone("actionHeartbeat");
            }
            try {
                // Throwing the error again sorts it by subtype: the first catch clause that
                // matches handles it, and APIError at the end takes whatever the others do not.
                throw error;
            } catch (AuthError authError) {
                showAuthError = true;
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/heartbeat");
                // An expired session sets the dialog flag and moves on to onboarding, where
                // showHomeScreen shows the auth error and offers to drop the stored data.
                getAppsFlyerId();

            } catch (UnsupportedAppVersion unsupportedAppVersion) {
                log.error("AbstractHomeActivity.OnHeartBeatError UnsupportedAppVersion: " + unsupportedAppVersion.getMessage());
            } catch (CannotAcquireLockError cannotAcquireLockError) {
                log.error("AbstractHomeActivity.OnHeartBeatError CannotAcquireLockError: "
                        + cannotAcquireLockError.getClass().toString() + ": " + cannotAcquireLockError.getMessage());
                // A lock conflict drops the stored ride id and opens the map with no ride state,
                // without showing a dialog.
                dropRideAndOpenMap();
            } catch (TException exception) {
                log.error("AbstractHomeActivity.OnHeartBeatError TException: " + exception.getMessage());
                showErrorDialog(exception, null);
            } catch (APIError apiError) {
                log.error("AbstractHomeActivity.OnHeartBeatError APIError: "
                        + apiError.getClass().toString() + ": " + apiError.getMessage());
                // A generic API error waits for the rider to close the dialog before it drops the
                // ride and opens the map.
                showErrorDialog(apiError, (dialog, which) -> dropRideAndOpenMap());
            }
        }
    }

    /**
     * Casts the untyped response to RideStateMessage; the heartbeat is expected to deliver exactly
     * that type.
     */
    private class HeartbeatResponseListener implements ResponseListener {
        @Override
        public void onResponse(Object response) {
            RideStateMessage rideStateMessage = (RideStateMessage) response;
            handleHeartbeatResponse(rideStateMessage);
        }

        public void handleHeartbeatResponse(RideStateMessage rsm) {
            onHeartBeatResponse(rsm);
        }
    }

    /**
     * Forgets the stored ride and opens the map with no state and with the connection assumed.
     */
    protected void dropRideAndOpenMap() {
        log.debug("BOOK_FLOW, startMapActivity, drop");
        rideRepository.drop();
        openMapActivity(null, false);
    }

    protected void openMapActivity(RideState state, boolean readyForAction) {
        openMapActivityWithRide(state, null, true, readyForAction);
    }

    /**
     * Builds the MapActivity intent from the ride state, supplier, pending message, connectivity,
     * a start position and any deep-link extras, then starts it after the 500 ms minimum wait.
     */
    protected void openMapActivityWithRide(RideState state, RideSupplier rideSupplier, boolean withConnection, boolean readyForAction) {
        log.debug("ViaRiderApplication, trying open MapActivity");
        Intent startMapActivity = new Intent(this, MapActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity from the back stack, so Back on
        // the map does not return to the splash.
        startMapActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Ride-specific extras are added only when a state is given. SEARCHING_FOR_DRIVER also
        // adds startFromSplash, and ACCEPTED_RIDE logs the in-ride launch event.
        if (Optional.ofNullable(state).isPresent()) {
            startMapActivity.putExtra("via.rider.activities.MapActivity.RIDER_STATUS_EXTRA", state.toString());
            startMapActivity.putExtra("isViaVanWaitingForDriver", readyForAction);
            if (rideStatus != null) {
                startMapActivity.putExtra("via.rider.activities.MapActivity.RIDE_STATUS_EXTRA", rideStatus.toString());
            }

            if (state.equals(RideState.SEARCHING_FOR_DRIVER)) {
                startMapActivity.putExtra("startFromSplash", true);
            }
            if (state.equals(RideState.ACCEPTED_RIDE)) {
                if (featureToggleRepository.showNotificationsCenter()) {
                    int unreadMessages = InboxBadgeManager.countUnreadMessages();
                    AnalyticsEvents.logEvent("Launched app during a ride", "is_unread_msgs", unreadMessages > 0 ? "yes" : "no", MParticle.EventType.Other);
                    log.debug("INBOX_CHECK, EVENT_APP_LAUNCH_IN_RIDE = " + unreadMessages);
                } else {
                    AnalyticsEvents.logEvent("Launched app during a ride");
                }
            }
        }
        if (pendingMessage.isPresent()) {
            startMapActivity.putExtra("via.rider.activities.MapActivity.MESSAGE_TO_RIDER_EXTRA", pendingMessage.get());
        }
        if (!withConnection) {
            startMapActivity.putExtra("via.rider.activities.MapActivity.EXTRA_START_NO_INTERNET", true);
        }
        if (rideSupplier != null) {
            startMapActivity.putExtra("rideSupplier", rideSupplier);
        }

        startMapActivity.putExtra("via.rider.ForgotPasswordActivity.EXTRA_SMS_SENT", getIntent().getBooleanExtra("via.rider.ForgotPasswordActivity.EXTRA_SMS_SENT", false));

        // With ride info, the start position is the great-circle midpoint between pickup and van.
        // For example, (0, 0) and (0, 2) on the equator give (0, 1). Without it, the current or
        // default location is used.
        if (rideInfo != null && rideInfo.getOrigin() != null && rideInfo.getVanInfo().getCurrentLocation() != null && rideInfo.getVanInfo().getCurrentLocation().getLatlng() != null) {
            LatLng origin = GeoUtils.toLatLng(rideInfo.getOrigin().getLatlng());
            LatLng vanlocation = GeoUtils.toLatLng(rideInfo.getVanInfo().getCurrentLocation().getLatlng());
            if (origin != null && vanlocation != null) {
                LatLng intermediate = SphericalUtil.interpolate(origin, vanlocation, 0.5);
                startMapActivity.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", intermediate.latitude);
                startMapActivity.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", intermediate.longitude);
                log.debug("CHECK_CURRENT_LOCATION, put extra location_1: " + intermediate.latitude + ", " + intermediate.longitude);
            }
        } else {
            GeoPoint geoLocation = getCurrentLocationOrDefault();
            startMapActivity.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", geoLocation.getLat());
            startMapActivity.putExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", geoLocation.getLng());
            log.debug("CHECK_CURRENT_LOCATION, put extra location_2: " + geoLocation.getLat() + ", " + geoLocation.getLng());
        }

        // A proposal deep link takes precedence; a page extra (with an optional promo code) is
        // forwarded only when no proposal is present.
        if (getIntent().hasExtra("proposal_deeplink_extra")) {
            startMapActivity.putExtra("proposal_deeplink_extra", (ProposalDeeplink) getIntent().getParcelableExtra("proposal_deeplink_extra"));
        } else if (getIntent().hasExtra("page")) {
            startMapActivity.putExtra("page", getIntent().getStringExtra("page"));
            if (getIntent().hasExtra("promo_code")) {
                startMapActivity.putExtra("promo_code", getIntent().getStringExtra("promo_code"));
            }
        }
        // Cleared so that a later map start without a new ACCEPTED heartbeat falls back to the
        // device location.
        rideInfo = null;

        if (profileDeeplink != null) {
            startMapActivity.putExtra("profile_deeplink_extra", profileDeeplink);
        }
        // The auto-login success event is logged only when neither the login flow nor the
        // after-login path brought the rider here.
        if (!this.afterLogin && !isLoginFlow) {
            AnalyticsEvents.logEvent("login_success", "login_type", SignupMethod.AUTO.getValue());
        }
        startActivityAfterDelay(startMapActivity);
    }

    /**
     * Uses the same 500 ms minimum wait from startTime as getAppsFlyerId. For example, a call 100
     * ms after connection waits 400 ms. The finishing check is made again when the delayed
     * runnable runs.
     */
    protected void startActivityAfterDelay(Intent intent) {
        long diff = 500 - (new Date().getTime() - startTime);
        if (diff < 0) {
            if (isFinishing()) {
                return;
            }
            log.info("startActivityAfterDelayPassed startActivity, intent = " + intent.toString());
            // Clearing the flow reference first makes any later request callback skip its
            // markActionDone call.
            apiTaskManager = null;
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            new Handler().postDelayed(() -> {
                if (isFinishing()) {
                    log.info("startActivityAfterDelayPassed not starting Activity, isFinishing=true");
                    return;
                }
                log.info("startActivityAfterDelayPassed startActivity, postDelayed. intent = " + intent.toString());
                apiTaskManager = null;
                startActivity(intent);
            }, diff);
        }
    }

    /**
     * Returning from the auto deep-link screen runs the permission check and data load again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == getResources().getInteger(R.integer.AutoDeeplinkRequestCode)) {
            checkPermissionsThenLoad();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The splash pulse is started with no listener, so no navigation is tied to it.
        splashFragment.startPulseAnimation(null);
    }

    /**
     * Observer callback from the BookingFlow. It acts only once a heartbeat has set rideStatus:
     * ACCEPTED and BOARDED open the map in ACCEPTED_RIDE, and every other status opens it in NONE.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (rideStatus != null) {
            switch (rideStatus) {
                case ACCEPTED:
                case BOARDED:
                    openMapActivity(RideState.ACCEPTED_RIDE, false);
                    break;
                default:
                    openMapActivity(RideState.NONE, false);
                    break;
            }
        }
    }

    /**
     * Stores the current ride id, then picks a route. A pending search opens the map in searching
     * state, a ride with a status is recorded for update(), and no ride drops the stored ride and
     * opens the map. The heartbeat action is marked done in every case.
     */
    protected void onHeartBeatResponse(RideStateMessage rideStateMessage) {
        log.info("OnHeartBeatResponse.onResponse");
        RideDetails currentRideDetails = rideStateMessage.getCurrentRideDetails();
        RideDetails latestRideDetails = null;
        if (currentRideDetails != null) {
            log.debug("BOOK_FLOW, OnHeartBeatResponse, save rideId");
            rideRepository.save(currentRideDetails.getRideId());
            latestRideDetails = currentRideDetails;
        }

        if (rideStateMessage.getPendingRideStatus() != null && rideStateMessage.getPendingRideStatus().equals(RideStatus.SEARCHING_FOR_DRIVER)) {
            openMapActivityWithRide(RideState.SEARCHING_FOR_DRIVER, rideStateMessage.getRideSupplier(), true, false);
        } else if (latestRideDetails != null && latestRideDetails.getRideStatus() != null) {
            // Keeps the ride info only for an ACCEPTED ride; openMapActivityWithRide uses it for
            // the midpoint start position.
            if (latestRideDetails.getRideStatus() == RideStatus.ACCEPTED && currentRideDetails != null) {
                rideInfo = currentRideDetails.getRideInfo();
            }
            // Saves the ride id again only when none is stored and the ride is ACCEPTED or
            // BOARDED. Otherwise the help deadline is reset to -1, the same value loadHomeData
            // checks as the "no deadline" case.
            if (rideRepository.getRideId().orElse(null) == null && (latestRideDetails.getRideStatus() == RideStatus.ACCEPTED || latestRideDetails.getRideStatus() == RideStatus.BOARDED)) {
                log.debug("BOOK_FLOW, save rideId 1");
                rideRepository.save(latestRideDetails.getRideId());
            } else {
                Optional<AccountSession> accountSessionOptional = credentialsRepository.getCredentials();
                if (accountSessionOptional.isPresent()) {
                    long accountId = accountSessionOptional.get().getId();
                    TrackedTiming userHelpInfo = userHelpInfoRepository.getUserHelpInfoById(accountId);
                    if (userHelpInfo != null) {
                        userHelpInfo.setDeadlineMillis(-1L);
                        userHelpInfoRepository.updateUserHelpInfo(accountId, userHelpInfo);
                    }
                }

            }
            // These fields are read later by update() and openMapActivityWithRide to pick the map
            // state and its extras.
            rideStatus = latestRideDetails.getRideStatus();
            rideDetails = rideStateMessage.getCurrentRideDetails();
        } else {
            log.debug("BOOK_FLOW, OnHeartBeatResponse, mRideRepository.drop()");
            rideRepository.drop();
            dropRideAndOpenMap();
        }

        if (apiTaskManager != null) {
            apiTaskManager.markActionDone("actionHeartbeat");
        }
    }

    /**
     * Sends the feature toggle request with the session, or null when there is none. Success and
     * failure both mark the toggle action done, so the 5 s timer only matters when no response
     * arrives.
     */
    private void requestFeatureToggles() {
        Optional<AccountSession> accountSessionOptional = credentialsRepository.getCredentials();
        FeatureToggle toggleRequest = new FeatureToggle(accountSessionOptional.isPresent() ? accountSessionOptional.get() : null, getCityId(), getRegionInfoProvider(), RiderApiConstants.SUPPORTED_PAYMENT_METHODS,
                response -> {
                    log.debug("Feature toggles onResponse: " + response.toString());
                    featureToggleRepository.save(response);
                    // With the notifications center off, the app badge is set to 0; with it on,
                    // unread messages are counted again.
                    if (!response.showNotificationsCenter()) {
                        InboxBadgeManager.updateAppBadge(0);
                    } else {
                        InboxBadgeManager.countUnreadMessages();
                    }
                    if (apiTaskManager != null) {
                        apiTaskManager.markActionDone("actionFetchFeatureToggles");
                    }
                }, error -> {
                    log.error("Feature toggles onErrorResponse: " + error.getMessage());
                    AnalyticsEvents.logEvent("feature_toggle_api_failure");
                    // On failure, the repository falls back to its default passenger count so
                    // later screens still have a value.
                    featureToggleRepository.setDefaultMaxPassengersCount();
                    if (apiTaskManager != null) {
                        apiTaskManager.markActionDone("actionFetchFeatureToggles");
                    }
                });

        toggleRequest.setFailureInvestigation(new GetAccountFailure(getClass(), "requestFeatureToggles")).send();
    }

    /**
     * Fetches the rider configuration and stores it. Success and error both mark the action done,
     * so a failure does not stall the BookingFlow; there is no timer fallback for this action.
     */
    private void requestRiderConfiguration() {
        Optional<AccountSession> accountSessionOptional = credentialsRepository.getCredentials();
        GetRiderConfigurations getRiderConfigurations = new GetRiderConfigurations(accountSessionOptional.isPresent() ? accountSessionOptional.get() : null, getCityId(), getRegionInfoProvider(),
                response -> {
                    riderConfigurationRepository.save(response);
                    if (apiTaskManager != null) {
                        apiTaskManager.markActionDone("actionRiderConfig");
                    }
                }, error -> {
                    log.error("getRiderConfiguration onErrorResponse: " + error.getMessage());
                    if (apiTaskManager != null) {
                        apiTaskManager.markActionDone("actionRiderConfig");
                    }
                });

        getRiderConfigurations.send();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the code checkPermissionsThenLoad uses, is passed to the helper,
        // which then runs the loadHomeData callback.
        if(requestCode == 1) {
            permissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
