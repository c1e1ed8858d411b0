/*
 * Routes an incoming deep link, taken from the intent's data URI, its extras or a deferred link
 * event on the event bus, to the screen it names, showing a splash layout meanwhile. Most routes
 * end in startTargetActivity, which reopens the home screen in a cleared task when this activity
 * is the task root and otherwise launches the target over the existing stack, then finishes. When
 * a deferred link is missing or unusable, or a rating link is accepted, a fallback fires after
 * three seconds and calls startTargetActivity with no target. The pending fallback lives in static
 * fields shared across instances; startTargetActivity and the profile route cancel it before
 * leaving.
 */
package via.rider.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.config.TemplatesConfig;
import via.rider.share.RemoteConfigs;
import via.rider.model.MParticleDeeplink;
import via.rider.model.ProfileDeeplink;
import via.rider.model.ProposalDeeplink;
import via.rider.repository.LastFeedbackRepository;
import via.rider.util.DeepLinkRouter;
import via.rider.util.AnalyticsEvents;
import via.rider.util.IntentUtils;
import via.rider.util.ViaLogger;

public class DeeplinkingActivity extends RiderBaseActivity {
    private static final ViaLogger logger = ViaLogger.forClass(DeeplinkingActivity.class);

    /**
     * A single static scheduler thread serves every instance; scheduledTask is the latest fallback
     * scheduled by any instance, and ownScheduledTask remembers the one this instance scheduled.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static Future<?> scheduledTask;
    private Future<?> ownScheduledTask;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        TemplatesConfig templatesConfig = RemoteConfigs.getTemplates();
        // Uses the remotely configured splash layout when templates are available, otherwise the
        // bundled splash layout.
        setContentView(templatesConfig != null ? templatesConfig.getSplashConfigs().getLayoutId() : R.layout.splash_template_layout);

        // Registered before routing so that onNewDeeplink can receive deferred-link events while
        // the activity lives; onDestroy unregisters.
        ViaRiderApplication.getInstance().getEventBus().register(this);

        if (getIntent() != null) {
            routeDeeplink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused instance routes each new intent the same way onCreate does.
        if (intent != null) {
            routeDeeplink(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViaRiderApplication.getInstance().getEventBus().unregister(this);
        // Cancels only if the shared task is still the one this instance scheduled, so destroying
        // an older instance cannot cancel a fallback that a newer instance set.
        if (ownScheduledTask != null && ownScheduledTask == scheduledTask) {
            cancelPendingTask();
        }
    }

    private void routeDeeplink(Intent intent) {
        // URIs are tested in order for proposal, menu and signup details; a URI matching none, or
        // no URI at all, falls back to the intent extras. A menu link without a page launches
        // nothing.
        if (intent.getData() != null) {
            if (DeepLinkRouter.uriMatches(intent.getData(), "proposal")) {
                openProposalDeeplink(new ProposalDeeplink(intent.getData()));
            } else if (DeepLinkRouter.uriMatches(intent.getData(), "menu")) {
                String page = DeepLinkRouter.getQueryParam(intent.getData(), "page");
                if (!TextUtils.isEmpty(page)) {
                    if (page.equals("rate_ride_page")) {
                        openRateRide(DeepLinkRouter.getQueryParam(intent.getData(), "ride_id"));
                    } else {
                        openPage(page, DeepLinkRouter.getQueryParam(intent.getData(), "promo_code"));
                    }
                }
            } else if (DeepLinkRouter.uriMatches(intent.getData(), "rider_signup_details")) {
                openProfileDeeplink(new ProfileDeeplink(intent.getData()));
            } else {
                routeFromExtras(intent);
            }
        } else {
            routeFromExtras(intent);
        }
    }

    private void routeFromExtras(Intent intent) {
        // Same page handling as the menu link, read from extras; with no page nothing is launched
        // here, and any further routing depends on onNewDeeplink.
        String page = intent.getStringExtra("page");
        if (!TextUtils.isEmpty(page)) {
            if (page.equals("rate_ride_page")) {
                openRateRide(intent.getStringExtra("ride_id"));
            } else {
                openPage(page, intent.getStringExtra("promo_code"));
            }
        }
    }

    private void openProfileDeeplink(@NonNull ProfileDeeplink profileDeeplink) {
        if (profileDeeplink != null) {
            // Cancels the fallback, then replaces the whole task with the home screen carrying the
            // profile link.
            cancelPendingTask();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("profile_deeplink_extra", profileDeeplink);
            startActivityWithSlide(intent);
            finish();
        } else {
            logger.debug("Can not open profile deeplink: is either null or invalid");
        }
    }

    private void openProposalDeeplink(@NonNull ProposalDeeplink proposalDeeplink) {
        logger.debug("Deeplink: proposal open");
        if (proposalDeeplink != null) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("proposal_deeplink_extra", proposalDeeplink);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Logged in, the map intent goes through startTargetActivity, which wraps its extras
            // into the home screen when this is the task root. Logged out, the home screen
            // receives a login message plus the proposal extras copied from the map intent.
            if (credentialsRepository.getCredentials().isPresent()) {
                startTargetActivity(intent);
            } else {
                // not logged in: start HomeActivity carrying the proposal extras
                Intent homeIntent = new Intent(DeeplinkingActivity.this, HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                homeIntent.putExtra("via.rider.activities.AbstractHomeActivity.DEEPLINK_MESSAGE_EXTRA", getResources().getString(R.string.deeplinking_proposal_login_msg));
                homeIntent.putExtras(intent);
                startActivityWithSlide(homeIntent);
                finish();
            }
        } else {
            logger.debug("Can not open deepling proposal: deeplink is either null or invalid");
        }
    }

    private void openRateRide(@Nullable String rideId) {
        logger.info("Deeplink, open rate your ride; rideId = " + rideId);

        Long rideIdLong = parseRideId(rideId);
        LastFeedbackRepository repository = new LastFeedbackRepository(this);

        // Only a logged-in user with a nonzero parsed ride id gets the pending feedback ride
        // stored, after which the fallback opens the home screen or finishes three seconds later;
        // any other case clears the stored id and opens the Play Store.
        if (credentialsRepository.getCredentials().isPresent() && (rideIdLong != null) && rideIdLong != 0) {
            repository.setPendingFeedbackRideId(rideIdLong);
            scheduleFallback();

        } else {
            repository.clearPendingFeedbackRideId();
            // As in startActivityWithSlide: this runs from onCreate, before onStart sets the flag that
            // startActivity checks.
            started = true;
            IntentUtils.openPlayStore(this);
        }
    }

    /**
     * Parses through Double, so "123.0" and "1e3" give 123 and 1000, and "12.9" truncates to 12;
     * null, empty or unparsable text gives null, which openRateRide treats as an invalid id.
     */
    private Long parseRideId(String rideIdStr) {
        Long rideId;
        if (!TextUtils.isEmpty(rideIdStr)) {
            try {
                rideId = Double.valueOf(rideIdStr).longValue();
            } catch (Exception e) {
                rideId = null;
            }
        } else {
            rideId = null;
        }
        return rideId;
    }

    private void openPage(@NonNull String page, @Nullable String promoCode) {
        logger.info("Deeplink: page = " + page);
        // Logged in, the page intent is built with the billing, notifications-center and
        // prescheduling settings; logged out, the home screen opens with a login prompt. Both go
        // through startTargetActivity.
        if (credentialsRepository.getCredentials().isPresent()) {
            Intent intent = new DeepLinkRouter().createPageIntent(this, page, promoCode, RemoteConfigs.MenuConfig.shouldShowBillingItem(),
                    featureToggleRepository.showNotificationsCenter(), featureToggleRepository.allowPreschedulingRides());
            startTargetActivity(intent);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("via.rider.activities.AbstractHomeActivity.DEEPLINK_MESSAGE_EXTRA", getResources().getString(R.string.deeplinking_login_msg));
            startTargetActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the activity started with this request code returns, whatever its result, this
        // screen leaves through startTargetActivity with no target: the home screen if it is the
        // task root, otherwise it just finishes.
        if (requestCode == getResources().getInteger(R.integer.AutoDeeplinkRequestCode)) {
            startTargetActivity(null);
        }
    }

    private void startTargetActivity(@Nullable Intent deeplinkIntent) {
        logger.debug("Deeplink: start activity: " + deeplinkIntent);
        // Cancels the fallback first so it cannot trigger a second launch after this one.
        cancelPendingTask();

        // As task root nothing lies behind this activity, so the home screen starts in a fresh
        // task and only the target intent's extras travel with it; otherwise the target is
        // launched on the existing stack, or, with no target, the activity simply finishes back to
        // it.
        if (isTaskRoot()) {
            logger.debug("Deeplink: Start root");
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (deeplinkIntent != null) {
                intent.putExtras(deeplinkIntent);
            }
            startActivityWithSlide(intent);
            finish();
        } else {
            logger.debug("Deeplink: Finish this");
            if (deeplinkIntent != null) {
                startActivityWithSlide(deeplinkIntent);
            }
            finish();
        }
    }

    @Override
    public void startActivityWithSlide(Intent intent) {
        // Every launch through this override sets the started flag before delegating.
        started = true;
        super.startActivityWithSlide(intent);
    }

    private void cancelPendingTask() {
        if (scheduledTask != null) {
            // cancel(true) also interrupts the task if it is already running; because the field is
            // static, this cancels the latest fallback whichever instance scheduled it.
            scheduledTask.cancel(true);
        }
    }

    private void scheduleFallback() {
        cancelPendingTask();
        // Replaces any earlier fallback with one firing after 3000 ms and records it as this
        // instance's, so onDestroy can tell it apart.
        scheduledTask = scheduler.schedule(() -> startTargetActivity(null), 3000L, TimeUnit.MILLISECONDS);
        ownScheduledTask = scheduledTask;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewDeeplink(MParticleDeeplink mParticleDeeplink) {
        // Deferred links are handed on; a null or non-deferred event is logged as an error event
        // and falls back to the timed launch.
        if (mParticleDeeplink != null && mParticleDeeplink.isDeferred()) {
            handleMParticleDeeplink(mParticleDeeplink);
        } else {
            AnalyticsEvents.logErrorEvent("BranchRegisterDeeplinkingFailure", DeeplinkingActivity.class.getName(),
                    "1",
                    "No data");
            scheduleFallback();
        }
    }

    protected void handleMParticleDeeplink(@NonNull MParticleDeeplink deeplinkResult) {
        // Only results with parameters and provider id 80 are routed; the rest fall back to the
        // timed launch. A referring link for signup details takes the profile route, otherwise the
        // page and promo code parameters, defaulting to empty strings, go to openPage.
        if (deeplinkResult.getParameters() != null && deeplinkResult.getServiceProviderId() == 80) {
            logger.info("Deeplink: result = " + deeplinkResult.toString());

            JSONObject parameters = deeplinkResult.getParameters();

            String referringLink = DeepLinkRouter.getReferringLink(parameters);
            if (!TextUtils.isEmpty(referringLink) && DeepLinkRouter.uriMatches(Uri.parse(referringLink), "rider_signup_details")) {
                openProfileDeeplink(new ProfileDeeplink(Uri.parse(referringLink)));
            } else {
                openPage(parameters.optString("page", ""),
                        parameters.optString("promo_code", ""));
            }
        } else {
            scheduleFallback();
        }
    }
}
