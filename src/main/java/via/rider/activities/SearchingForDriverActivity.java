/*
 * Shows a waiting screen while a ride proposal is matched with a driver. Between onStart and
 * onStop it polls the backend with a heartbeat every 3 seconds, and it turns each response's ride
 * status into a result for the calling activity before finishing. An intent extra picks one of two
 * layouts. The van layout shows booking details, a blurred screenshot and a sliding progress bar,
 * and can hold a found-driver result until a 5-second timer fires. The other layout shows an
 * animated GIF and a close button. Event bus subscriptions let other code push a no-driver
 * message, an accepted ride ID or a close request into the same result paths.
 */
package via.rider.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.components.CustomTextView;
import via.rider.eventbus.event.CloseSearchingForDriverScreenEvent;
import via.rider.eventbus.event.MessageEvent;
import via.rider.eventbus.event.SelectedIdEvent;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.TException;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.CancelRide;
import via.rider.frontend.request.CancelRideProposal;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.ValueListener;
import via.rider.model.GetAccountFailure;
import via.rider.repository.RideProposalRepository;
import via.rider.share.HeartBeatManager;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GifBackgroundHelper;
import via.rider.util.IntentUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Results go back through setResult: RESULT_OK with the heartbeat when a driver accepts,
 * RESULT_CANCELED for cancellation or no driver, and 3 for any other ride status.
 */
public class SearchingForDriverActivity extends RiderBaseActivity implements View.OnClickListener {

    private static final ViaLogger logger = ViaLogger.forClass(SearchingForDriverActivity.class);

    private ImageView closeButton;
    private ImageView searchAnimationView;
    private CustomTextView contactingDriversText;
    /**
     * Replaced on each slideProgress call, so it always refers to the most recent leg of the slide
     * loop.
     */
    ObjectAnimator translationAnimator;
    private View searchingForDriverProgress;
    private int screenWidth;
    private TextView cancelRideButton;
    private LinearLayout cancelContainer;
    protected RideSupplier rideSupplier;
    /**
     * Read from the intent with -1 as the default when the extra is missing; sent with every
     * heartbeat and with the proposal cancellation.
     */
    private Long proposalId;
    private CountDownTimer dotsTimer;
    /**
     * Gates the cancel dialog. It starts from the intent extra (default true) and becomes true
     * once an accepted-proposal event arrives.
     */
    private boolean canCancelRide;
    private RideStateMessage heartBeatResponse;

    private Handler heartBeatHandler;
    /**
     * One delay of 5000 ms serves two purposes: the artificial-wait timer set up in onCreate, and
     * the delayed close in onNoAvailableDriver.
     */
    private final long waitDurationMillis = 5000;
    /**
     * Counts heartbeat responses that carried no ride status; the third one is treated as a
     * cancelled ride.
     */
    private int noProposalHeartBeatCount = 0;
    private boolean showBoardingPass;
    /**
     * Cleared in onStop so that the slide loop in slideProgress stops rescheduling itself.
     */
    private boolean isInForeground = true;
    /**
     * Stops startHeartBeat from starting a second self-posting loop while one is already
     * scheduled.
     */
    private boolean mHeartbeatsRunning = false;
    /**
     * When true, a no-driver result waits waitDurationMillis before closing the screen instead of
     * closing at once.
     */
    private boolean mShouldWaitForTimerToCloseScreen = false;
    /**
     * isArtificialWait, isTimerFinished and mDriverFoundPending together defer a driver-found
     * result until the 5-second timer has elapsed.
     */
    private boolean isArtificialWait = false;
    private boolean isTimerFinished = false;
    private boolean mDriverFoundPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is requested only below API level 26; on newer levels the orientation is left
        // unchanged.
        if (Build.VERSION.SDK_INT < 26) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // State is reset explicitly on each creation, so a recreated activity starts with no
        // deferred result and a zero null-status count.
        noProposalHeartBeatCount = 0;
        boolean isViaVanWaitingForDriver = getIntent().getBooleanExtra("isViaVanWaitingForDriver", false);
        isTimerFinished = false;
        mDriverFoundPending = false;
        heartBeatResponse = null;
        setContentView(isViaVanWaitingForDriver ? R.layout.searching_for_driver_viavan : R.layout.searching_for_driver);

        // Registration lasts until onDestroy, so the @Subscribe handlers can fire even while the
        // screen is stopped.
        ViaRiderApplication.getInstance().getEventBus().register(this);

        proposalId = getIntent().getLongExtra("proposalId", -1L);
        rideSupplier = (RideSupplier) getIntent().getSerializableExtra("rideSupplier");
        canCancelRide = getIntent().getBooleanExtra("canCancelRide", true);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width in pixels is the distance the progress bar travels in slideProgress.
        screenWidth = size.x;

        contactingDriversText = (CustomTextView) findViewById(R.id.txtContactingDrivers);
        // The three appended dots are the last three characters, which the dots timer recolors on
        // each tick.
        contactingDriversText.setText(getString(R.string.contacting_nearby_drivers) + "...");
        startDotsAnimation();
        if (isViaVanWaitingForDriver) {
            Bundle b = getIntent().getExtras();
            isArtificialWait = getIntent().getBooleanExtra("isArtificialWait", false);
            mShouldWaitForTimerToCloseScreen = isArtificialWait;
            cancelRideButton = (TextView) findViewById(R.id.tvCancelRide);
            // The cancel control is dimmed when cancelling is not yet allowed;
            // acceptedProposalResponseReceived fades it to full opacity later.
            float contactProgressAlpha = canCancelRide ? (float) AppConstants.maxFraction : (float) AppConstants.minFraction;
            cancelRideButton.setAlpha(contactProgressAlpha);
            cancelRideButton.setOnClickListener(view -> showCancelRequestDialog());
            searchingForDriverProgress = findViewById(R.id.searchingForDriverProgress);

            TextView pickupLocationText = (TextView) findViewById(R.id.tvPickupLocation);
            pickupLocationText.setText(b.getString("pickupLocation"));

            TextView etaDescription = (TextView) findViewById(R.id.tvEtaDescription);
            etaDescription.setText(b.getString("etaDescription"));

            TextView rideCostText = (TextView) findViewById(R.id.tvRideCost);
            rideCostText.setText(b.getString("rideCost"));

            TextView pickupHeader = (TextView) findViewById(R.id.tvBookingPickupHeader);
            pickupHeader.setText(b.getString("bookingPickupHeader"));

            TextView etaHeader = (TextView) findViewById(R.id.tvBookingEtaHeader);
            etaHeader.setText(b.getString("bookingEtaHeader"));

            TextView priceHeader = (TextView) findViewById(R.id.tvBookingCostHeader);
            priceHeader.setText(b.getString("bookingCostHeader"));

            Bitmap screenshot = getCachedBitmap();

            if (screenshot != null) {
                ImageView blur = (ImageView) findViewById(R.id.ivBlurredScreen);
                blur.setImageBitmap(screenshot);
            }

            // isInForeground is still true at this point, so the slide loop always starts here for
            // the van layout.
            if (isInForeground) {
                slideProgress(true);
            }

            // The timer runs even without an artificial wait. In that case onDriverFound never
            // defers, mDriverFoundPending stays false, and the callback only sets the flag.
            UiHelper.runOnMainThreadDelayed(() -> {
                isTimerFinished = true;
                if (mDriverFoundPending) {
                    onDriverFound(heartBeatResponse, showBoardingPass);
                }
            }, waitDurationMillis);
        } else {
            // The plain layout never delays closing on a no-driver result.
            mShouldWaitForTimerToCloseScreen = false;
            closeButton = (ImageView) findViewById(R.id.closeBtn);
            searchAnimationView = (ImageView) findViewById(R.id.animSearchingForDriver);
            cancelContainer = (LinearLayout) findViewById(R.id.llCancelContactingDrivers);

            float contactProgressAlpha = canCancelRide ? (float) AppConstants.maxFraction : (float) AppConstants.minFraction;
            cancelContainer.setAlpha(contactProgressAlpha);

            if (rideSupplier != null && rideSupplier.equals(RideSupplier.SHARED_TAXI)) {
                contactingDriversText.setTextColor(ContextCompat.getColor(this, R.color.shared_taxi_yellow));
            }

            GifBackgroundHelper.setGifBackground(searchAnimationView, R.drawable.searching_animation, 100);
            closeButton.setOnClickListener(this);
        }
        MapActivity.autoZoomInProgress = false;
    }

    /**
     * Slides the progress view in from the left edge (from minus the screen width to 0) or out to
     * the right (from 0 to the screen width), linearly over 200 ms. 500 ms after each leg ends, it
     * starts the opposite leg, as long as the screen is in the foreground. For example, with a
     * width of 1080 the legs run -1080→0, 0→1080, -1080→0 and so on, until onStop clears
     * isInForeground.
     */
    public void slideProgress(final boolean slideIn) {
        float start = slideIn ? -screenWidth : 0;
        float end = slideIn ? 0 : screenWidth;
        translationAnimator = ObjectAnimator.ofFloat(searchingForDriverProgress,
                "translationX", start, end);
        translationAnimator.setDuration(200);
        translationAnimator.setInterpolator(new LinearInterpolator());
        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                searchingForDriverProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                UiHelper.runOnMainThreadDelayed(() -> {
                    if (isInForeground) {
                        slideProgress(!slideIn);
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translationAnimator.start();
    }

    /**
     * A 10-minute timer ticks every 700 ms, and dotsNum cycles 1, 2, 3, 0. Each tick rebuilds the
     * text from its plain string, which drops the previous tick's spans. Each loop pass marks the
     * first i dots white and the rest transparent, so the last pass leaves dotsNum-1 white. For
     * dotsNum 0 no spans are set and all three dots keep their original color.
     */
    private void startDotsAnimation() {
        dotsTimer = new CountDownTimer(TimeUnit.MINUTES.toMillis(10), 700) {
            int dotsNum = 0;

            public void onTick(long millisUntilFinished) {
                dotsNum = dotsNum < 3 ? dotsNum + 1 : 0;
                Spannable wordToSpan = new SpannableString(contactingDriversText.getText().toString());
                int contactingDriversLength = contactingDriversText.getText().length();
                int whiteTextLength = contactingDriversLength - 3;
                for (int i = 0; i < dotsNum; i++) {
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
                    wordToSpan.setSpan(span, whiteTextLength, whiteTextLength + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordToSpan.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), whiteTextLength + i, contactingDriversLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                contactingDriversText.setText(wordToSpan);
            }

            public void onFinish() {
            }

        };
        dotsTimer.start();
    }

    /**
     * The first heartbeat is sent at once, and mHeartBeat then reposts itself every 3 seconds
     * until stopHeartBeat or finishing.
     */
    private void startHeartBeat() {
        logger.debug("startHeartBeat() mHeartbeatsRunning=" + mHeartbeatsRunning);
        if (!mHeartbeatsRunning) {
            mHeartBeat.run();
            mHeartbeatsRunning = true;
        }
    }

    /**
     * Only the newest Handler is cleared. Every earlier handler's single post has already run,
     * because each run creates a fresh Handler for the next post.
     */
    private void stopHeartBeat() {
        logger.debug("stopHeartBeat");
        mHeartbeatsRunning = false;
        if (heartBeatHandler != null) {
            heartBeatHandler.removeCallbacksAndMessages(null);
        }
    }

    private Runnable mHeartBeat = new Runnable() {
        @Override
        public void run() {
            logger.debug("mHeartBeat.run()");
            // Once the activity is finishing, nothing is sent or reposted, which ends the loop on
            // its own.
            if (!isFinishing()) {
                sendHeartBeat();
                heartBeatHandler = new Handler();
                heartBeatHandler.postDelayed(this, 3000);
            }
        }
    };

    private void sendHeartBeat() {
        logger.debug("sendHeartBeat()");
        // The location may be null (see getCurrentLocation). Responses arrive in
        // HeartBeatResponseListener and failures in HeartBeatErrorListener.
        withCredentials(session -> HeartBeatManager.getInstance().sendHeartBeat(this, session, true, getCityId(), getCurrentLocation()
                , proposalId, false, new GetAccountFailure(SearchingForDriverActivity.class, "sendHeartBeat"), new HeartBeatResponseListener(), new HeartBeatErrorListener()));
    }

    // Runs the action with the stored session, or logs out when there is none.
    private void withCredentials(ValueListener<AccountSession> listener) {
        Optional<AccountSession> credentials = credentialsRepository.getCredentials();
        if (credentials.isPresent()) {
            listener.onValue(credentials.get());
        } else {
            logger.debug(String.format("auth credentials not found"));
            // The heartbeat loop is stopped before logging out so that it does not keep retrying
            // without credentials.
            stopHeartBeat();
            UiHelper.logout(this);
        }
    }

    /**
     * While an artificial wait is running and the 5-second timer has not fired, the response is
     * stored, and the timer callback in onCreate calls this method again with it. Later ACCEPTED
     * heartbeats overwrite the stored response. Otherwise the heartbeat, supplier and
     * boarding-pass flag go back as RESULT_OK.
     */
    private void onDriverFound(RideStateMessage heartbeatResponse, boolean showBoardingPass) {
        if ((isArtificialWait && !isTimerFinished)) {
            mDriverFoundPending = true;
            this.heartBeatResponse = heartbeatResponse;
            this.showBoardingPass = showBoardingPass;
        } else {
            Intent intent = new Intent();
            intent.putExtra("heartBeat", heartbeatResponse);
            intent.putExtra("rideSupplier", rideSupplier);
            intent.putExtra("showBoardingPass", showBoardingPass);
            logger.debug("onDriverFound RESULT_OK mIsTimerFinished=" + isTimerFinished);
            setResult(Activity.RESULT_OK, intent);
            finishScreen();
        }
    }

    /**
     * The stored proposal is dropped and the incoming intent is copied with the no-driver flag and
     * message, returned as RESULT_CANCELED. With an artificial wait, the screen stays open for
     * waitDurationMillis before closing; heartbeats keep running until then.
     */
    private void onNoAvailableDriver(String message) {
        RideProposalRepository proposalRepo = new RideProposalRepository(this);
        proposalRepo.drop();
        final Intent data = new Intent(getIntent());
        data.putExtra("gotFTTGError", true);
        data.putExtra("noAvailableDriverMessage", message);
        setResult(Activity.RESULT_CANCELED, data);
        if (mShouldWaitForTimerToCloseScreen) {
            UiHelper.runOnMainThreadDelayed(() -> {
                logger.debug("CHECK_NO_AVAILABLE_DRIVER, close with timer");
                mShouldWaitForTimerToCloseScreen = false;
                logger.debug("onNoAvailableDriver onClick RESULT_CANCELED mShouldWaitForTimerToCloseScreen=" + mShouldWaitForTimerToCloseScreen);
                finishScreen();
            }, waitDurationMillis);
        } else {
            logger.debug("CHECK_NO_AVAILABLE_DRIVER, close without timer");
            logger.debug("onNoAvailableDriver else part RESULT_CANCELED mShouldWaitForTimerToCloseScreen=" + mShouldWaitForTimerToCloseScreen);
            finishScreen();
        }
    }

    /**
     * The cancel request is sent, but RESULT_CANCELED is set and the screen finishes right away,
     * without waiting for the response. The success and error callbacks may set the result and
     * finish again later.
     */
    private void cancelRideProposal() {
        withCredentials(session -> {
            if (proposalId == null) proposalId = new RideProposalRepository(SearchingForDriverActivity.this).getRideProposalId();

            new CancelRideProposal(session, proposalId, getCityId(), getRegionInfoProvider(), webResponse -> onRideCanceled(), exception -> {
                try {
                    // Rethrowing lets the catch clauses sort the error by type: an auth error logs
                    // the user out, and any other API error shows a dialog that closes the screen.
                    throw exception;
                } catch (AuthError authError) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/proposal/cancel");
                    startLoginSignUp();
                } catch (APIError webErr) {
                    showErrorDialog(webErr, (dialogInterface, i) -> {
                        logger.debug("sendCancelRideProposalRequest APIError RESULT_CANCELED");
                        setResult(Activity.RESULT_CANCELED);
                        finishScreen();
                    });
                }
            }).send();

        });
        logger.debug("sendCancelRideProposalRequest RESULT_CANCELED");
        setResult(Activity.RESULT_CANCELED, getIntent());
        finishScreen();
    }

    private void onRideCanceled() {
        RideProposalRepository rideProposalRepository = new RideProposalRepository(this);
        rideProposalRepository.drop();
        logger.debug("onRideCanceled RESULT_CANCELED");
        setResult(Activity.RESULT_CANCELED);
        finishScreen();
    }

    /**
     * The caller receives result code 3 for any heartbeat ride status the switch in
     * handleHeartBeatResponse does not handle.
     */
    private void finishWithStatusCode() {
        setResult(3);
        finishScreen();
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it only opens the cancel dialog, which shows
        // nothing while canCancelRide is false.
        showCancelRequestDialog();
    }

    public void showCancelRequestDialog() {
        logger.debug("showCancelRequestDialogifPossible()");
        if (canCancelRide)
            AlertDialogs.showTitledDialog(SearchingForDriverActivity.this,
                    getResources().getString(R.string.cancel_ride_request_dialog_title),
                    getString(R.string.ride_request_cancelled),
                    getString(R.string.yes),
                    (dialog, which) -> {
                        // With an artificial wait, "yes" cancels the ride through
                        // sendCancelRideRequest; otherwise it cancels the proposal. "No" does
                        // nothing.
                        if (isArtificialWait) {
                            sendCancelRideRequest();
                        } else {
                            cancelRideProposal();
                        }
                    }, getString(R.string.no), (dialog, which) -> {
                    }, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeBtn:
                showCancelRequestDialog();
                break;
        }
    }

    /**
     * Returns null unless the application holds a last-known location and the Play Services check
     * passes.
     */
    @Nullable
    protected Location getCurrentLocation() {
        Location result = null;
        if (ViaRiderApplication.getInstance().hasLastKnownLocation() && IntentUtils.checkPlayServices(SearchingForDriverActivity.this)) {
            Location newLoc = ViaRiderApplication.getInstance().getLastKnownLocation();
            if (newLoc != null) {
                result = newLoc;
            }
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Heartbeats run only between onStart and onStop; stopping also ends the slide loop
        // through isInForeground.
        stopHeartBeat();
        isInForeground = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        startHeartBeat();
    }

    @Override
    protected void onDestroy() {
        ViaRiderApplication.getInstance().getEventBus().unregister(this);
        super.onDestroy();
        // The dots timer would otherwise keep ticking for up to 10 minutes after destruction.
        if (dotsTimer != null) dotsTimer.cancel();
    }

    private void startLoginSignUp() {
        logger.debug("startLoginSignUpActivity");
        UiHelper.logout(this);
    }

    /**
     * Every MessageEvent posted on the bus is treated as a no-driver notice carrying its message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoAvailableDriverEvent(MessageEvent event){
        logger.debug("CHECK_NO_AVAILABLE_DRIVER, onNoAvailableDriverEvent");
        onNoAvailableDriver(event.getMessage());
    }

    /**
     * Does nothing when no ride ID is stored, so the screen stays open after the dialog closes.
     */
    protected void sendCancelRideRequest() {
        if (rideRepository.getRideId().isPresent()) {
            withCredentials(session -> new CancelRide(session, getCityId()
                    , rideRepository.getRideId().orElse(null), getRegionInfoProvider(), rideSupplier, new CancelRideResponseListener(), new CancelRideErrorListener()).send());
        }
    }

    protected class CancelRideResponseListener implements ResponseListener {
        @Override
        public void onResponse(Object response) {
            // The cancellation feedback is cast but not read; any success closes with
            // RESULT_CANCELED.
            handleCancelRideResponse((CancellationFeedback) response);
        }

        public void handleCancelRideResponse(CancellationFeedback cancellationFeedback) {
            logger.debug("OnCancelRideResponse RESULT_CANCELED");
            setResult(Activity.RESULT_CANCELED);
            finishScreen();
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError exception) {
            try {
                // Same rethrow-and-sort pattern as the proposal cancellation: an auth error logs
                // out, and any other API error shows a dialog whose button closes the screen.
                throw exception;
            } catch (AuthError error) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                startLoginSignUp();
            } catch (APIError webErr) {
                SearchingForDriverActivity.this.showErrorDialog(webErr, (dialogInterface, i) -> {
                    logger.debug("OnCancelRideError onClick() RESULT_CANCELED");
                    setResult(Activity.RESULT_CANCELED);
                    finishScreen();
                });
            }
        }
    }

    /**
     * Every exit goes through here so that each one uses the same fade transition.
     */
    private void finishScreen() {
        finish();
        overridePendingTransition(R.anim.start_activity_alpha_enter, R.anim.start_activity_alpha_exit);
    }

    private class HeartBeatResponseListener implements ResponseListener {
        @Override
        public void onResponse(Object response) {
            handleHeartBeatResponse((RideStateMessage) response);
        }

        /**
         * A pending ride status takes precedence over the current ride's status. If neither
         * exists, the response counts toward noProposalHeartBeatCount: responses 1 and 2 are
         * ignored, and the third closes the screen as cancelled. The counter is reset only in
         * onCreate.
         */
        public void handleHeartBeatResponse(RideStateMessage heartbeatResponse) {
            RideDetails ride = heartbeatResponse.getCurrentRideDetails();

            RideStatus rideStatus = null;

            if (null != heartbeatResponse.getPendingRideStatus()) {
                rideStatus = heartbeatResponse.getPendingRideStatus();
            } else {
                if (null != ride) {
                    rideStatus = ride.getRideStatus();
                }
            }
            if (null != rideStatus) {
                logger.debug("OnHeartBeatResponse rideStatus=" + rideStatus.toString());
                switch (rideStatus) {
                    // Keeps polling; the next heartbeat comes 3 seconds later.
                    case SEARCHING_FOR_DRIVER:
                        // keep waiting
                        break;

                    case CANCELLED:
                    case NO_SHOW:
                        onRideCanceled();
                        break;

                    case ACCEPTED:
                        // The ride ID is saved even when onDriverFound only defers the result, so
                        // it is stored before the screen closes.
                        onDriverFound(heartbeatResponse, heartbeatResponse.getBoardingPass() != null);
                        if (null != ride) rideRepository.save(ride.getRideId());
                        break;

                    case NO_AVAILABLE_DRIVER:
                        onNoAvailableDriver(heartbeatResponse.getNoAvailableDriverMessage());
                        break;
                    default:
                        finishWithStatusCode();
                        logger.warn("OnHeartBeatResponse unexpected rideStatus: " + rideStatus);
                        break;
                }
            } else {
                logger.debug("OnHeartBeatResponse rideStatus is null. probably a heartbeat that was sent before the proposal was accepted");
                noProposalHeartBeatCount++;
                if (noProposalHeartBeatCount > 2) {
                    onRideCanceled();
                }
            }
        }
    }

    private class HeartBeatErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError exception) {
            try {
                // The more specific catch clauses must stay ahead of the APIError catch-all.
                // Unsupported-version and server errors are only logged, other API errors show a
                // toast, and only an auth error stops polling.
                throw exception;
            } catch (AuthError error) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/heartbeat");
                RideProposalRepository proposalRepo = new RideProposalRepository(SearchingForDriverActivity.this);
                proposalRepo.drop();
                stopHeartBeat();
                UiHelper.logout(SearchingForDriverActivity.this);
            } catch (UnsupportedAppVersion webErr) {
                logger.error("SearchingForDriverActivity.OnHeartBeatError UnsupportedAppVersion: " + webErr.getMessage());
            } catch (TException serverErr) {
                logger.error("SearchingForDriverActivity.OnHeartBeatError TException: " + serverErr.getMessage());
            } catch (APIError webErr) {
                Toast.makeText(getBaseContext(), getString(R.string.error_server_short), Toast.LENGTH_LONG).show();
                logger.error("SearchingForDriverActivity.OnHeartBeatError APIError: " + webErr.getClass().toString() + ": " + webErr.getMessage());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptedProposalResponseReceived(SelectedIdEvent event) {
        logger.debug("AcceptedProposalResponseReceivedEvent: rideId = " + event.getSelectedId());
        if (event.getSelectedId() != null) {
            rideRepository.save(event.getSelectedId());
        }
        if (null != cancelRideButton)
            cancelRideButton.animate().alpha((float) AppConstants.maxFraction).setDuration(300);
        if (null != cancelContainer)
            cancelContainer.animate().alpha((float) AppConstants.maxFraction).setDuration(300);
        canCancelRide = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeSearchingForDriverScreenEvent(CloseSearchingForDriverScreenEvent event){
        // Closes without setting a result here, so the caller gets whatever result was set last,
        // or the default.
        finishScreen();
    }
}
