/*
 * Application subclass that initializes logging, Leanplum, crash reporting, mParticle, AppsFlyer
 * and Radar once per process, then acts as the hub for the Google location client. Activities
 * implementing ConnectionListener are kept in a map keyed by simple class name: they are added on
 * resume and removed on stop. The client connects while that map is non-empty and the client is
 * not ready, and disconnects 5 s after the map empties. Connection callbacks fan out to every
 * registered listener, and the location helpers only act while the client is connected and Play
 * Services report success. A trim-memory callback marks the app as backgrounded, and Leanplum
 * variable changes are written into ABTestingRepository.
 */
package via.rider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushService;
import com.leanplum.Var;
import com.leanplum.annotations.Parser;
import com.leanplum.callbacks.InboxChangedCallback;
import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariableCallback;
import com.mparticle.AttributionError;
import com.mparticle.AttributionListener;
import com.mparticle.AttributionResult;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;
import com.mparticle.identity.BaseIdentityTask;
import com.mparticle.identity.IdentityApiRequest;
import com.mparticle.identity.IdentityApiResult;
import com.mparticle.identity.IdentityHttpResponse;
import com.mparticle.identity.TaskFailureListener;
import com.mparticle.identity.TaskSuccessListener;
import com.mparticle.kits.LeanplumKit;

import com.taltero.sdk.Radar;

import io.card.payment.CardIOActivity;
import io.card.payment.DataEntryActivity;
import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import singapore.lta.R;

import via.rider.activities.DeeplinkingActivity;
import via.rider.activities.HomeActivity;
import via.rider.activities.MapActivity;
import via.rider.eventbus.EventBusGateway;
import via.rider.eventbus.EventBusPoster;
import via.rider.eventbus.event.InboxCountEvent;
import via.rider.listeners.ConnectionListener;
import via.rider.share.AccountManager;
import via.rider.share.RemoteConfigs;
import via.rider.share.ShareHelper;
import via.rider.model.MParticleDeeplink;
import via.rider.model.RecentKeyTracker;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FeatureToggleRepository;
import via.rider.repository.LoginEmailRepository;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ComponentCallbacksAdapter;
import via.rider.util.DeviceInfo;
import via.rider.util.GeoUtils;
import via.rider.util.InboxBadgeManager;
import via.rider.util.NotificationCustomizer;
import via.rider.util.PermissionsHelper;
import via.rider.util.PlaceLookupService;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class ViaRiderApplication extends MultiDexApplication implements
        Application.ActivityLifecycleCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static {
        // Runs once when the class loads, before onCreate, so every activity created later can
        // inflate vector drawables from resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // leanplum promocode
    public static Var<Boolean> showPromoCodeInSignup;

    /**
     * These ten Vars, like the other static Vars here, are assigned only in
     * registerLeanplumVariables, which onCreate calls only when Leanplum is enabled; otherwise
     * they stay null and readers must handle that.
     */
    public static Var<String> riderAbTest01;
    public static Var<String> riderAbTest02;
    public static Var<String> riderAbTest03;
    public static Var<String> riderAbTest04;
    public static Var<String> riderAbTest05;
    public static Var<String> riderAbTest06;
    public static Var<String> riderAbTest07;
    public static Var<String> riderAbTest08;
    public static Var<String> riderAbTest09;
    public static Var<String> riderAbTest10;
    public static Var<Boolean> enableAppTheme;
    public static Var<Boolean> enableBatteryEfficientMode;
    public static Var<Integer> batteryEfficientModeThreshold;

    /**
     * Its default is the empty string, which saveAbStringVariable skips, so nothing is stored for
     * it until a non-empty value arrives.
     */
    public static Var<String> proposalDropoffEta;

    /**
     * Set as the first step of onCreate; getInstance returns null before that point.
     */
    private static ViaRiderApplication instance;
    private RecentKeyTracker riderModel;
    private ViaLogger logger;
    private GoogleApiClient googleApiClient;
    /**
     * Keyed by Activity simple class name, so two live instances of the same class share one slot
     * and the later put replaces the earlier. Created in onCreate, which is why the register and
     * unregister paths check for null.
     */
    private Map<String, ConnectionListener> connectionListeners;
    private ShareHelper locationTracker;
    private EventBusGateway eventBus;
    private AccountManager sharedState;
    /**
     * True only between onConnected and the next suspension, failure, disconnect or new connect
     * call.
     */
    private boolean locationClientConnected = false;

    /**
     * Stays null unless Leanplum is enabled, in which case it holds the wall-clock time just after
     * the Leanplum variables were defined.
     */
    private Long startTimeMillis = null;
    /**
     * Set by the trim-memory callback when the UI is hidden, and cleared by the next resumed
     * activity or by destruction of a MapActivity.
     */
    private boolean inBackground = false;
    private ABTestingRepository abTestingRepository;
    private FeatureToggleRepository featureToggleRepository;

    public ViaRiderApplication() {
    }

    public static ViaRiderApplication getInstance() {
        return instance;
    }

    public ShareHelper getLocationTracker() {
        return locationTracker;
    }

    public void setLocationTracker(ShareHelper locationTracker) {
        this.locationTracker = locationTracker;
    }

    public EventBusGateway getEventBus() {
        // Created on first use and reused afterwards, so every caller posts to the same bus.
        if (eventBus == null) eventBus = new EventBusPoster();
        return eventBus;
    }

    public AccountManager getSharedState() {
        if (sharedState == null) {
            // Created on first use and then kept for the life of the process.
            sharedState = new AccountManager();
        }
        return sharedState;
    }

    @Override
    public void onCreate() {
        // Assigned first so later steps in this method that call getInstance, such as the
        // CredentialsRepository construction and the inbox handler, get this object rather than
        // null.
        instance = this;

        // Remote config is read before the logger is created because verbosity comes from it;
        // writeLogsEnabled is reused below to pick the mParticle log level.
        RemoteConfigs.getConfig();
        boolean writeLogsEnabled = RemoteConfigs.LoggingConfig.isWriteLogsEnabled();
        ViaLogger.setVerbose(writeLogsEnabled);
        logger = ViaLogger.forClass(ViaRiderApplication.class);

        LeanplumKit.disableFirebase = true;

        // The callback is registered only on API 14 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerComponentCallbacks(new ComponentCallbacksAdapter() {
                @Override
                public void onTrimMemory(int level) {
                    // TRIM_MEMORY_UI_HIDDEN is delivered when the app's UI is no longer visible;
                    // this sets the flag that onActivityResumed later reads to detect a return
                    // from the background.
                    if (level == TRIM_MEMORY_UI_HIDDEN) {
                        inBackground = true;
                    }
                }
            });
        }

        // Removes cached places judged outdated each time the process starts.
        PlaceLookupService.getInstance().deleteOutdatedPlaces();

        //region Leanplum
        registerActivityLifecycleCallbacks(this);

        // Together with registerActivityLifecycleCallbacks(this) just above, this routes every
        // activity lifecycle event to the onActivity methods of this class.
        Leanplum.setApplicationContext(this);

        // Add annotations in your source code and call the following line to
        // automatically register the variables.
        Parser.parseVariables(this);

        LeanplumActivityHelper.enableLifecycleCallbacks(this);
        // Leanplum in-app messages are held back while any of these four activities is in front.
        LeanplumActivityHelper.deferMessagesForActivities(
                HomeActivity.class,
                DeeplinkingActivity.class,
                CardIOActivity.class,
                DataEntryActivity.class);

        // The Leanplum context, variable parsing and lifecycle hooks are all set up before the
        // base onCreate runs.
        super.onCreate();

        net.vendor.android.sdk.SdkInitializer.init(this);

        // Created here, before the client is built, so listeners can be stored as soon as the
        // first activity resumes.
        connectionListeners = new HashMap<>();

        // The client is only built here, not connected; connection starts from connectApiClient
        // once registerListener finds a listener and the client is not ready.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The result is discarded; the call only queries whether location mode is on.
        hasLocationPermission();

        abTestingRepository = new ABTestingRepository(this);
        featureToggleRepository = new FeatureToggleRepository(this);

        // When Leanplum is disabled, none of the push setup, variable definitions or start time
        // below happen, so startTimeMillis and the static Vars stay null.
        if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
            LeanplumPushService.setCustomizer(new NotificationCustomizer());
            LeanplumPushService.setGcmSenderId("YOUR_GCM_SENDER_ID");

            registerLeanplumVariables();

            // Read through getStartTimeMillis; recorded after the variables are defined and before
            // the start handler is added.
            startTimeMillis = System.currentTimeMillis();

            // Enable verbose logging in development mode only.
            Leanplum.enableVerboseLoggingInDevelopmentMode();

            // The handler only logs whether Leanplum started.
            Leanplum.addStartResponseHandler(new StartCallback() {
                @Override
                public void onResponse(boolean success) {
                    logger.debug("Leanplum Started: " + success);
                }
            });
        }

        //endregion

        //region Crashalytics
        Fabric.with(this, new Crashlytics());
        // Crash reports are tagged with the device id as the user name.
        Crashlytics.setUserName(DeviceInfo.getDeviceId());

        // Built with getInstance, which is already this object because of the first step of
        // onCreate.
        CredentialsRepository credentialsRepository = new CredentialsRepository(getInstance());

        // With no stored credentials, the launcher badge count is reset to 0.
        if (!credentialsRepository.getCredentials().isPresent()) {
            logger.debug("INBOX_CHECK, APPLICATION unread remove");
            ShortcutBadger.applyCount(ViaRiderApplication.getInstance(), 0);
        }

        //endregion
        Parser.parseVariablesForClasses(this.getClass());

        //region mParticle
        LoginEmailRepository loginEmailRepository = new LoginEmailRepository(this);
        // The mParticle identify request needs both values: a non-empty last login email and a
        // stored rider id.
        String loginEmail = loginEmailRepository.getLastLoginEmail();
        Long riderId = credentialsRepository.getRiderId();
        IdentityApiRequest request = null;

        // If either value is missing, request stays null and mParticle starts with no identify
        // step. For example, an email with no rider id gives the second builder.
        if(!TextUtils.isEmpty(loginEmail) && riderId != null) {
            request = IdentityApiRequest
                    .withEmptyUser()
                    .email(loginEmail)
                    .customerId(String.valueOf(riderId))
                    .build();
        }

        // The two builders differ only in identify(request); credentials, log level, attribution
        // listener and identity task are the same in both.
        MParticleOptions options = null;
        if (request != null) {
            options = MParticleOptions.builder(this)
                    .credentials(getString(R.string.mp_key), getString(R.string.mp_secret))
                    .logLevel(writeLogsEnabled ? MParticle.LogLevel.VERBOSE : MParticle.LogLevel.NONE)
                    .identify(request)
                    .attributionListener(new AttributionCallback())
                    .identifyTask(new BaseIdentityTask()
                                    .addFailureListener(new IdentityFailureListener())
                                    .addSuccessListener(new IdentitySuccessListener())
                    )
                    .build();
        } else {
            options = MParticleOptions.builder(this)
                    .credentials(getString(R.string.mp_key), getString(R.string.mp_secret))
                    .logLevel(writeLogsEnabled ? MParticle.LogLevel.VERBOSE : MParticle.LogLevel.NONE)
                    .attributionListener(new AttributionCallback())
                    .identifyTask(new BaseIdentityTask()
                            .addFailureListener(new IdentityFailureListener())
                            .addSuccessListener(new IdentitySuccessListener())
                    )
                    .build();
        }

        // Initialize the mParticle SDK
        MParticle.start(options);

        //endregion

       // region Inbox
        if (RemoteConfigs.FrameworkConfig.isLeanplumEnabled()) {
            // On each inbox change the unread count is recomputed and forced to 0 when the
            // notifications center toggle is off; for example, 3 unread with the toggle off gives
            // a badge of 0. The event is posted before the badge is updated.
            Leanplum.getInbox().addChangedHandler(new InboxChangedCallback() {
                @Override
                public void inboxChanged() {
                    int count = InboxBadgeManager.countUnreadMessages();

                    if (!featureToggleRepository.showNotificationsCenter())
                        count = 0;

                    logger.debug("INBOX_CHECK, unread APPLICATION = " + count);
                    getInstance().getEventBus().post(new InboxCountEvent());

                    InboxBadgeManager.updateAppBadge(count);
                }
            });
        }

        //endregion

       //region Appsflayer
        if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
            // Every callback of this listener only logs; conversion and attribution data are not
            // stored.
            AppsFlyerLib.getInstance().registerConversionListener(instance, new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    logger.info("onInstallConversionDataLoaded: " + conversionData.toString());
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    logger.error("onInstallConversionFailure: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    logger.info("onAppOpenAttribution: " + attributionData.toString());
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    logger.error("onAttributionFailure: " + errorMessage);
                }
            });
        }
        //endregion

       //region Radar

        HashMap<String, String> props = new HashMap<>();
        // The event carries the class name and "True" or "False" in was_tracking, from the first
        // Radar.isTracking() check; it is logged in both cases.
        final String className = ViaRiderApplication.class.getName();
        // The event carries the class name and, from the first isTracking check, "True" or "False"
        // in was_tracking.
        props.put("class", className);

        // Radar must be initialized before isTracking or stopTracking are called below.
        Radar.initialize(this);

        // Any Radar tracking still running when the process starts is stopped here.
        if (Radar.isTracking()) {
            logger.debug("Radar, Stop tracking");
            props.put("was_tracking", "True");
            Radar.stopTracking();
        } else {
            logger.debug("Radar, not tracking. no need to Stop tracking");
            props.put("was_tracking", "False");
        }

        // Logged in both branches, so every process start emits one radar_stop_bg_tracking event.
        AnalyticsEvents.logEvent("radar_stop_bg_tracking", MParticle.EventType.Other, props);

        // After the event is logged, the tracking state is checked again and tracking is stopped
        // if it is still on.
        if (Radar.isTracking()) {
            logger.debug("Radar, Stop tracking");
            Radar.stopTracking();
        } else {
            logger.debug("Radar, not tracking. no need to Stop tracking");
        }

        //endregion
    }

    /**
     * Defines each Leanplum variable with its default and adds a handler that stores the served
     * value. String values go through saveAbStringVariable, which skips empty values. Boolean
     * values are written directly. The integer value goes through saveAbIntegerVariable. Called
     * only from onCreate, and only when Leanplum is enabled.
     */
    private void registerLeanplumVariables() {
        Parser.parseVariablesForClasses(this.getClass());

        // The default "NA" is non-empty, so saveAbStringVariable stores it whenever a handler
        // receives it, unlike the empty default of proposalDropoffETA.
        riderAbTest01 = Var.define("rider_ab01", "NA");
        riderAbTest01.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab01=" + var.value());
                // The store key is var.name(), here rider_ab01, one of the names listed in
                // AppConstants.abTestVariableNames; the nine handlers below follow the same
                // pattern with their own key.
                saveAbStringVariable(var);
            }
        });

        riderAbTest02 = Var.define("rider_ab02", "NA");
        riderAbTest02.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab02=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest03 = Var.define("rider_ab03", "NA");
        riderAbTest03.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab03=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest04 = Var.define("rider_ab04", "NA");
        riderAbTest04.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab04=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest05 = Var.define("rider_ab05", "NA");
        riderAbTest05.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab05=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest06 = Var.define("rider_ab06", "NA");
        riderAbTest06.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab06=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest07 = Var.define("rider_ab07", "NA");
        riderAbTest07.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab07=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest08 = Var.define("rider_ab08", "NA");
        riderAbTest08.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab08=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest09 = Var.define("rider_ab09", "NA");
        riderAbTest09.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab09=" + var.value());
                saveAbStringVariable(var);
            }
        });

        riderAbTest10 = Var.define("rider_ab10", "NA");
        riderAbTest10.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: rider_ab10=" + var.value());
                saveAbStringVariable(var);
            }
        });

        // Boolean handlers call setABBooleanVariable directly, with no null or empty check on the
        // Var or its value.
        enableAppTheme = Var.define("enable_app_theme", false);
        enableAppTheme.addValueChangedHandler(new VariableCallback<Boolean>() {
            @Override
            public void handle(Var<Boolean> var) {
                logger.debug("leanplum variables - var loaded: enableAppThemes=" + var.value());

                abTestingRepository.setABBooleanVariable(var.name(), var.value());
            }
        });

        // The default is true, unlike the other two boolean variables, which default to false.
        showPromoCodeInSignup = Var.define("show_promocode_in_signup", true);
        showPromoCodeInSignup.addValueChangedHandler(new VariableCallback<Boolean>() {
            @Override
            public void handle(Var<Boolean> var) {
                logger.debug("leanplum variables - var loaded: showPromoCodeInSignup=" + var.value());
                abTestingRepository.setABBooleanVariable(var.name(), var.value());
            }
        });

        enableBatteryEfficientMode = Var.define("enable_battery_efficient_mode", false);
        enableBatteryEfficientMode.addValueChangedHandler(new VariableCallback<Boolean>() {
            @Override
            public void handle(Var<Boolean> var) {
                logger.debug("leanplum variables - var loaded: enable_battery_efficient_mode=" + var.value());
                abTestingRepository.setABBooleanVariable(var.name(), var.value());
            }
        });

        // The default comes from AppConstants.defaultBatteryThreshold, which is 15.
        batteryEfficientModeThreshold = Var.define("battery_efficient_mode_threshold", AppConstants.defaultBatteryThreshold);
        batteryEfficientModeThreshold.addValueChangedHandler(new VariableCallback<Integer>() {
            @Override
            public void handle(Var<Integer> var) {
                logger.debug("leanplum variables - var loaded: battery_efficient_mode_threshold=" + var.value());
                saveAbIntegerVariable(var);
            }
        });

        // The Leanplum key is proposalDropoffETA, differing in case from the field name, and that
        // key is also the name used to store the value.
        proposalDropoffEta = Var.define("proposalDropoffETA", "");
        proposalDropoffEta.addValueChangedHandler(new VariableCallback<String>() {
            @Override
            public void handle(Var<String> var) {
                logger.debug("leanplum variables - var loaded: proposalDropoffETA=" + var.value());
                saveAbStringVariable(var);
            }
        });
    }

    /**
     * A null Var, or a value that is null or of length zero, is skipped, so any value stored
     * earlier under that name stays in place.
     */
    private void saveAbStringVariable(Var<String> var) {
        if (var != null && !TextUtils.isEmpty(var.value())) {
            logger.debug("saveABStringVariable: " + var.name() + " = " + var.value());
            abTestingRepository.setABStringVariable(var.name(), var.value());
        }
    }

    /**
     * Only a null Var is skipped; a null value inside the Var is passed on to
     * setABIntegerVariable.
     */
    private void saveAbIntegerVariable(Var<Integer> var) {
        if (var != null) {
            logger.debug("saveABIntegerVariable: " + var.name() + " = " + var.value());
            abTestingRepository.setABIntegerVariable(var.name(), var.value());
        }
    }

    /** This build serves one city (the package's), so requests need not name the city. */
    public boolean isMultiCity() {
        return false;
    }

    /**
     * Null when Leanplum was disabled at startup.
     */
    public Long getStartTimeMillis() {
        return startTimeMillis;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logger.debug("ActivityLifecycle: onActivityCreated(): " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        logger.debug("ActivityLifecycle: onActivityStarted(): " + activity.getClass().getSimpleName());

        // An activity that starts while the client is already connected is told at once with a
        // null bundle, because it is only added to the listener map later, in onActivityResumed.
        if (isLocationClientReady()) {
            if (activity instanceof ConnectionListener) {
                ((ConnectionListener) activity).onApiClientConnected((Bundle) null);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        logger.debug("ActivityLifecycle: onActivityResumed(): " + activity.getClass().getSimpleName());

        // The first activity resumed after the UI was hidden logs back_from_background, clears the
        // flag so the event fires once per return, and forces Leanplum to refresh its content.
        if (inBackground) {
            AnalyticsEvents.logEvent("back_from_background", MParticle.EventType.Other);
            inBackground =false;

            logger.debug("INBOX_CHECK, from background");

            Leanplum.forceContentUpdate();
        }

        // Paired with unregisterListener in onActivityStopped; a ConnectionListener activity is in
        // the map only from resume to stop.
        registerListener(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logger.debug("ActivityLifecycle: onActivityPaused(): " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        logger.debug("ActivityLifecycle: onActivityStopped(): " + activity.getClass().getSimpleName());

        unregisterListener(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        logger.debug("ActivityLifecycle: onActivitySaveInstanceState(): " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying a MapActivity while the flag is set clears it, so the next resume does not
        // log back_from_background.
        if (activity instanceof MapActivity && inBackground) {
            inBackground = false;
        }

        logger.debug("ActivityLifecycle: onActivityDestroyed(): " + activity.getClass().getSimpleName());
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        logger.debug("GoogleApiClient: onConnected()");

        // Set before the fan-out so listeners that call isLocationClientReady from their callback
        // see true.
        locationClientConnected = true;

        // The map is null only before onCreate creates it; an empty map means no listener is
        // waiting.
        if (connectionListeners == null || connectionListeners.isEmpty()) {
            return;
        }

        for (ConnectionListener connectionListener : connectionListeners.values()) {
            connectionListener.onApiClientConnected(bundle);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        logger.debug("GoogleApiClient: onConnectionSuspended()");

        // Listeners are not notified of a suspension; only the flag changes.
        locationClientConnected = false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        logger.error("GoogleApiClient: onConnectionFailed()");

        // Every registered listener receives the failure result.
        locationClientConnected = false;

        if (connectionListeners == null || connectionListeners.isEmpty()) {
            return;
        }

        for (ConnectionListener connectionListener : connectionListeners.values()) {
            connectionListener.onApiClientConnectionFailed(connectionResult);
        }
    }

    public void connectApiClient() {
        logger.debug("GoogleApiClient: connectApiClient()");

        // Connects only when the client is neither connected nor connecting, so repeated calls
        // while a connection is in progress do nothing. The flag is reset because onConnected will
        // set it again.
        if (googleApiClient != null && (!googleApiClient.isConnected() && !googleApiClient.isConnecting())) {
            googleApiClient.connect();
            locationClientConnected = false;
        }
    }

    private void disconnectApiClient() {
        logger.debug("GoogleApiClient: disconnectApiClient()");

        // The client is disconnected only if it is connected, but the flag is cleared either way.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        locationClientConnected = false;
    }

    /**
     * Returns GeoUtils.isLocationModeEnabled for this context; runtime permissions are checked
     * separately, through PermissionsHelper, in getLastKnownLocation and startLocationUpdates.
     */
    protected boolean hasLocationPermission() {
        return GeoUtils.isLocationModeEnabled(this);
    }

    // region Location

    protected boolean isLocationClientReady() {
        logger.debug(
                "double dropoff pin investigation: "
                        + "isLocationClientConnected: mIsLocationClientConnected="
                        + String.valueOf(locationClientConnected) + " (mGoogleApiClient != null)=" + String.valueOf(googleApiClient != null) + " GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) = " + String.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)));


        // All three must hold: the connected flag set by onConnected, a built client, and Play
        // Services reporting SUCCESS.
        return locationClientConnected && googleApiClient != null &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                        ConnectionResult.SUCCESS;
    }

    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation() {
        Location lastLocation = null;
        // Returns null when a location permission is missing, when the client is not ready, or
        // when the fused provider has no fix.
        if (PermissionsHelper.hasAllPermissions(this, PermissionsHelper.locationPermissions) && googleApiClient != null
                && isLocationClientReady()) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        return lastLocation;
    }

    public boolean hasLastKnownLocation() {
        // Both location mode and a non-null fused location are required.
        return hasLocationPermission() && getLastKnownLocation() != null;
    }

    public boolean stopLocationUpdates(@NonNull LocationListener locationListener) {

        // Returns false without removing anything when the client is not ready, so the listener
        // stays registered with the fused provider.
        if (isLocationClientReady()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            // Logs the superclass name because the simple name of an anonymous listener class is
            // empty.
            logger.debug("LOCATION_FLOW, Stop location updates: ok " + locationListener.getClass().getSuperclass().getSimpleName());

            return true;

        }

        logger.debug("LOCATION_FLOW, Stop location updates: failed " + locationListener.getClass().getSuperclass().getSimpleName());

        return false;
    }

    @SuppressLint("MissingPermission")
    public boolean startLocationUpdates(@NonNull LocationListener locationListener, long fastestMillis) {

        // Both location permissions and a ready client are required; otherwise no request is made
        // and false is returned.
        if (PermissionsHelper.hasAllPermissions(this, PermissionsHelper.locationPermissions) && isLocationClientReady()) {
            // High accuracy with a 1000 ms interval, while the caller's fastestMillis caps how
            // often updates may arrive. For example, 500 gives roughly one update per second, with
            // updates allowed as often as every 0.5 s.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(fastestMillis)
                    .setInterval(1000);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
            logger.debug("LOCATION_FLOW, Start location updates: ok " + locationListener.getClass().getSuperclass().getSimpleName());
            return true;
        }

        logger.debug("LOCATION_FLOW, Start location updates: failed " + locationListener.getClass().getSuperclass().getSimpleName());
        return false;

    }

    // endregion

    public boolean isInBackground() {
        return inBackground;
    }

    public void registerListener(ContextWrapper contextWrapper) {

        // Only ConnectionListener instances are stored, keyed by simple class name, so a second
        // instance of the same class replaces the first.
        if (contextWrapper instanceof ConnectionListener && connectionListeners != null) {
            connectionListeners.put(contextWrapper.getClass().getSimpleName(), (ConnectionListener) contextWrapper);
        }

        // Connects only when at least one listener is stored and the client is not ready;
        // connectApiClient itself skips a client that is already connecting.
        if (!isLocationClientReady() && connectionListeners != null && !connectionListeners.isEmpty()) {
            connectApiClient();
        }
    }

    public void unregisterListener(ContextWrapper contextWrapper) {

        if (contextWrapper instanceof ConnectionListener && connectionListeners != null) {
            // Removal is by class name, so this also drops an entry that was put by another
            // instance of the same class.
            connectionListeners.remove(contextWrapper.getClass().getSimpleName());
        }

        // Disconnect later if no listener registers again in the meantime
        UiHelper.runOnMainThreadDelayed(() -> {
            // Checked 5000 ms later on the main thread. When moving from activity A to B, B
            // resumes and registers before A stops and unregisters, so the map is not empty and
            // the client stays connected.
            if (connectionListeners != null && connectionListeners.isEmpty()) {
                disconnectApiClient();
            }
        }, 5000L);
    }

    /**
     * Created on first use and then kept for the life of the process.
     */
    public RecentKeyTracker getRiderModel() {
        if (riderModel == null) {
            riderModel = new RecentKeyTracker();
        }
        return riderModel;
    }

    //region mParticle

    private class AttributionCallback implements AttributionListener {

        /**
         * Logs every result; a null result stops here without posting anything.
         */
        @Override
        public void onResult(AttributionResult attributionResult) {
            logger.debug("MPAttributionListener.onResult: " + attributionResult);
            if (attributionResult == null) {
                return;
            }

            // Only results from service provider id 80 are handled; results from other providers
            // are only logged.
            if (attributionResult.getServiceProviderId() == 80) {
                JSONObject jsonObject = attributionResult.getParameters();

                // Missing parameters log an error event with code "1", but a deeplink event is
                // still posted below, with its clicked flag false.
                if (jsonObject == null) {
                    AnalyticsEvents.logErrorEvent("BranchRegisterDeeplinkingFailure", ViaRiderApplication.class.getName(), "1", "No data");
                }

                // The flag is true only when parameters exist and "+clicked_branch_link" is true;
                // optBoolean returns false when the key is absent.
                getEventBus().post(
                        new MParticleDeeplink(
                                attributionResult,
                                attributionResult.getParameters() != null && attributionResult.getParameters().optBoolean("+clicked_branch_link")
                        )
                );
            }
        }

        @Override
        public void onError(AttributionError attributionError) {
            logger.error("MPAttributionListener.onError: " + attributionError.getMessage());

            // For provider id 80, an error event with code "2" is logged and a deeplink event with
            // a null result and a false flag is posted, so subscribers are notified on failure as
            // well as success.
            if (attributionError.getServiceProviderId() == 80) {
                AnalyticsEvents.logErrorEvent("BranchRegisterDeeplinkingFailure", ViaRiderApplication.class.getName(), "2", attributionError != null ? attributionError.getMessage() : null);
                getEventBus().post(new MParticleDeeplink(
                        null,
                        false));
            }
        }
    }

    private class IdentityFailureListener implements TaskFailureListener {
        @Override
        public void onFailure(IdentityHttpResponse result) {
            // Identity failures are only logged, with the HTTP code, the errors and the MpId.
            logger.error("MPTaskFailureListener.onFailure httpCode: " + result.getHttpCode() + " errors:" + result.getErrors() + " MpId: " + result.getMpId());
        }
    }

    private class IdentitySuccessListener implements TaskSuccessListener {
        @Override
        public void onSuccess(IdentityApiResult identityApiResult) {
            // Identity success is only logged; nothing is stored.
            logger.debug("MPTaskSuccessListener.onSuccess: " + identityApiResult);
        }
    }

    //endregion
}
