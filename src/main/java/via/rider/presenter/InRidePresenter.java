/*
 * Drives the in-ride bottom sheet of a SpreadLoveView: it turns ride-state heartbeats into
 * visibility changes for the spread-the-love share box, tipping, support shortcut, driver photo
 * and the shared-taxi personal meter. onTokenReceived records the latest heartbeat, rider, ride
 * and driver ids, and only a BOARDED ride fills the sheet, through updateSpreadLove.
 * onBookingLoaded and onBookingError fill or hide the tipping options, then re-run
 * updateSpreadLove on the stored heartbeat. Tip taps from the view are debounced on tippingHandler
 * before a TippingInfoEvent is posted, and hide() resets tipping, the zoom-mode button and the
 * stored driver id.
 */
package via.rider.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.SupportCenterActivity;
import via.rider.components.map.SpreadLoveView;
import via.rider.components.SingleClickListener;
import via.rider.eventbus.event.ErrorEvent;
import via.rider.eventbus.event.FlaggedEvent;
import via.rider.eventbus.event.RideEvent;
import via.rider.eventbus.event.ChangeMapPaddingsEvent;
import via.rider.eventbus.event.TippingInfoEvent;
import via.rider.listeners.api.RideStateListener;
import via.rider.listeners.api.SubmitListener;
import via.rider.listeners.RequestListener;
import via.rider.listeners.TripPriceListener;
import via.rider.listeners.BookingListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.TipOptions;
import via.rider.frontend.dto.MeterFare;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.ShareConfigMessage;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.frontend.response.TippingOptions;
import via.rider.share.ShareHelper;
import via.rider.util.AlertDialogs;
import via.rider.util.KeyboardUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;
import via.rider.util.NetworkUtils;
import via.rider.util.AnalyticsEvents;

/**
 * Acts as the view's submit, ride-state and booking listener at once, so the fields below are
 * shared by heartbeat, share-config and tipping callbacks alike.
 */
@SuppressWarnings("MagicNumber")
public class InRidePresenter extends BasePresenter<SpreadLoveView> implements SubmitListener, RideStateListener, BookingListener {
    protected static final ViaLogger LOG = ViaLogger.forClass(InRidePresenter.class);
    /**
     * Share helper used by every share button; its loaded share configuration decides whether the
     * spread-the-love box can appear.
     */
    protected ShareHelper sharingManager;
    /**
     * Countdown restarted on each new meter value; reaching zero starts the fare animation.
     */
    private CountDownTimer fareTimer;
    /**
     * True while fareTimer is counting down, so startFareTimer knows a running timer must be
     * cancelled first.
     */
    private boolean fareProgressShown = false;
    /**
     * Last heartbeat received; the booking callbacks reuse it to refresh the share box after
     * tipping changes.
     */
    private RideStateMessage heartBeat;
    protected Long riderId;
    /**
     * Driver whose tips are current; a boarded heartbeat with a different driver id resets the tip
     * selection, and hide() sets Long.MIN_VALUE so the next driver always counts as new.
     */
    protected Long driverId;
    private Long rideId;
    private TippingOptions tipping;
    protected RideSupplier rideSupplier;
    protected int screenWidth;
    /**
     * Last meter string shown, compared with each incoming fare to detect a change.
     */
    private String meter;
    /**
     * Starts true and stays true until a heartbeat reports BOARDED; exposed through isNotBoarded.
     */
    private boolean notBoarded = true;
    /**
     * Whether the heartbeat being handled came from the heartbeat source; onTokenReceived clears
     * it at its end, so later calls to updateSpreadLove see false.
     */
    private boolean fromHeartBeat;
    /**
     * Set when the user picks a tip, so the next booking response does not overwrite the displayed
     * choice with the server's preselection; that response clears it again.
     */
    private boolean tippingChosenByUser = false;
    /**
     * Debounce target for tip taps: the view's listener schedules a message with what 4, and only
     * the last message left after 500 ms is handled here.
     */
    private Handler tippingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message message) {
            if (message.what == 4 && message.getData() != null) {
                final Integer chosenIndex;
                if (message.getData().containsKey("chosen_index")) {
                    // Integer.MIN_VALUE marks a key that is present but unreadable, treated the
                    // same as an absent key below.
                    chosenIndex = message.getData().getInt("chosen_index", Integer.MIN_VALUE);
                } else {
                    chosenIndex = null;
                }

                Integer customCentsAmount = null;
                if (message.getData().containsKey("custom_cents_amount")) {
                    customCentsAmount = message.getData().getInt("custom_cents_amount", Integer.MIN_VALUE);
                }

                // Ignores a message with neither a usable index nor a custom amount; example:
                // chosen_index 1 with no custom_cents_amount passes and sends sendTipSelection(1,
                // null).
                if ((chosenIndex == null || chosenIndex == Integer.MIN_VALUE) && (customCentsAmount == null || customCentsAmount == Integer.MIN_VALUE)) {
                    return true; // no selection
                }

                tippingChosenByUser = true;
                sendTipSelection(chosenIndex, customCentsAmount);

                AnalyticsEvents.logEvent("tipping_view_option_tap", MParticle.EventType.Other, new HashMap<String, String>() {{
                    put("Ride_id", String.valueOf(rideId));
                    put("selected_index", String.valueOf(chosenIndex));
                    put("value", message.getData().getString("text", ""));
                    // The status field always reports the BOARDED ordinal, whatever the current
                    // ride status is.
                    put("ride_status", String.valueOf(RideStatus.BOARDED.ordinal()));
                }});
            }
            return true;
        }
    });

    @SuppressWarnings("WeakerAccess")
    public InRidePresenter(@NonNull SpreadLoveView view) {
        super(view);
        // Reads the default display size once; screenWidth keeps only the width in pixels.
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        Optional<AccountSession> accountSessionOptional = getCredentials();
        // With a signed-in account a share helper is built for the hosting activity; otherwise the
        // application's location tracker fills the field.
        if (accountSessionOptional.isPresent()) {
            sharingManager = new ShareHelper((Activity) view.getContext(), accountSessionOptional.get(), null, null, true);
        } else {
            sharingManager = ViaRiderApplication.getInstance().getLocationTracker();
        }

        attachClickListeners();

        getView().setTippingListener(new TripPriceListener() {
            @Override
            public void onFareUpdated(@Nullable Integer chosenIndex, @Nullable Integer customCentAmount, @Nullable TipOptions tipOptions) {
                // remove any pending tip message
                tippingHandler.removeCallbacksAndMessages(null);

                getView().setTippingSubHeader(tipOptions == null ? "" : tipOptions.getSubtext());

                // A callback carrying neither index nor amount only updates the subheader and
                // schedules nothing.
                if (chosenIndex != null || customCentAmount != null) {
                    tippingHandler.removeCallbacksAndMessages(null);

                    //build message
                    Bundle input = new Bundle();
                    if (chosenIndex != null) {
                        input.putInt("chosen_index", chosenIndex);
                    }
                    if (customCentAmount != null) {
                        input.putInt("custom_cents_amount", customCentAmount);
                    }
                    // The option title travels with the message so the handler can log it as the
                    // analytics value.
                    input.putString("text", tipOptions == null ? "" : tipOptions.getTitle());

                    Message msg = Message.obtain();
                    msg.what = 4;
                    msg.setData(input);

                    // wait 500ms before processing the message
                    tippingHandler.sendMessageDelayed(msg, 500L);
                }
            }

            @Override
            public void onToggled(final boolean expanded) {
                // Each expand or collapse posts FlaggedEvent(true), while heartbeat-driven
                // refreshes in updateSpreadLove post FlaggedEvent(false).
                postEvent(new FlaggedEvent(true));

                AnalyticsEvents.logEvent(expanded ? "tipping_view_expand" : "tipping_view_collapse", MParticle.EventType.Other, new HashMap<String, String>() {{
                    put("Ride_id", String.valueOf(rideId));
                }});
            }
        });
    }

    /**
     * Wires every button on the sheet; each share button logs a referral with its channel before
     * handing off to the share helper, which may be null.
     */
    protected void attachClickListeners() {
        getView().setShareSmsClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendReferral("sms");
                if (sharingManager != null) {
                    sharingManager.shareViaSms();
                }
            }
        });

        getView().setShareEmailClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendReferral("email");
                if (sharingManager != null) {
                    sharingManager.shareViaEmail();
                }
            }
        });

        getView().setShareFacebookClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                sendReferral("facebook");
                if (sharingManager != null) {
                    sharingManager.shareOnFacebook((Activity) getView().getContext());
                }
            }
        });

        getView().setShareTwitterClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendReferral("twitter");
                if (sharingManager != null) {
                    sharingManager.shareOnTwitter();
                }
            }
        });

        getView().setShareWhatsAppClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendReferral("whatsapp");
                if (sharingManager != null) {
                    sharingManager.shareViaWhatsApp();
                }
            }
        });

        getView().setShareGeneralClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendReferral("general");
                if (sharingManager != null) {
                    sharingManager.shareViaChooser();
                }
            }
        });

        // Fare Info Button Click Listener
        getView().setFareInfoButtonClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(final View view) {
                // Disabling the view for one second keeps a double tap from posting two
                // RideEvents.
                view.setClickable(false);
                UiHelper.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 1000L);

                // Posts the current riderId, which stays null until a heartbeat with ride info has
                // arrived.
                postEvent(new RideEvent(riderId));
            }
        });

        getView().setInRideSupportButtonClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the support center as a new task flagged as started in-ride, or shows the
                // connection error dialog when there is no network.
                if (NetworkUtils.isNetworkConnected(getView().getContext())) {
                    Intent intent = new Intent(getContext(), SupportCenterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE", true);
                    intent.putExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_INCIDENT_ORIGIN", "support_center");
                    intent.putExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_ORIGIN", "in-ride");
                    getContext().startActivity(intent);
                } else {
                    AlertDialogs.showConnectionErrorDialog((Activity) getView().getContext());
                }
            }
        });
    }

    /**
     * Logs an InitiateReferral social event tagged as happening during a ride, with the tapped
     * channel.
     */
    private void sendReferral(String app) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("channel", app);
        properties.put("during_ride", "Y");
        trackEvent("InitiateReferral", MParticle.EventType.Social, properties);
    }

    @Override
    public void onSubmitted(SpreadTheLoveResponse spreadLoveObject) {
        // Fills the share box header and subheader from the submit response.
        getView().setSpreadLoveMessage(spreadLoveObject.getSpreadTheLoveBoxHeader(), spreadLoveObject.getSpreadTheLoveBoxSubHeader());
    }

    @Override
    public void onSubmitError(APIError error) {
        // Nothing yet
    }

    @Override
    public void onTokenReceived(RideStateMessage beat, boolean fromHeartBeat) {
        // Stored before anything else so that the booking callbacks can later replay this
        // heartbeat.
        heartBeat = beat;
        this.fromHeartBeat = fromHeartBeat;

        RideDetails rideDetails = heartBeat.getCurrentRideDetails();
        // Any status other than BOARDED, including a missing ride, marks the rider as not boarded.
        if (rideDetails != null && rideDetails.getRideStatus() == RideStatus.BOARDED) {
            notBoarded = false;
        } else {
            notBoarded = true;
        }

        LOG.info("HeartBeat Response: " + heartBeat);

        RideInfo rideInfo = null;
        rideSupplier = heartBeat.getRideSupplier();
        // rideId and riderId keep their old values when the heartbeat carries no ride details or
        // no ride info.
        if (rideDetails != null) {
            rideId = rideDetails.getRideId();
            if (rideDetails.getRideInfo() != null) {
                rideInfo = rideDetails.getRideInfo();
                riderId = rideInfo.getRiderId();
            }
        }

        // While a pending ride is still searching or has no available driver, the sheet is left as
        // it is.
        if ((heartBeat.getPendingRideStatus() != null && heartBeat.getPendingRideStatus().equals(RideStatus.SEARCHING_FOR_DRIVER))
                || (heartBeat.getPendingRideStatus() != null && heartBeat.getPendingRideStatus().equals(RideStatus.NO_AVAILABLE_DRIVER))) {
            // a pending ride has no driver yet, nothing to update
        } else if (heartBeat == null || rideDetails == null || rideDetails.getRideStatus() == null) {
            getView().setTippingSubHeader("");
        } else {
            switch (rideDetails.getRideStatus()) {
                // Boarded: refresh the share box, then either set up tipping for this driver or
                // hide tipping, and show the support shortcut only when its feature toggle allows.
                case BOARDED:
                    updateSpreadLove(rideDetails);

                    if (rideInfo != null && rideInfo.isShowTipping()) {
                        // new driver, reset the tips
                        if (rideInfo.getDriverId() == null || !rideInfo.getDriverId().equals(driverId)) {
                            driverId = rideInfo.getDriverId();
                            sendTipSelection(null, null);
                        }

                        // Driver photo is shown only when the ride offers tipping and the driver
                        // has an image link.
                        if (!TextUtils.isEmpty(rideInfo.getDriverInfo().getImageLink())) {
                            getView().loadDriverPhoto(rideInfo.getDriverInfo().getImageLink());
                            getView().setDriverPhotoVisibility(View.VISIBLE);
                        } else {
                            getView().setDriverPhotoVisibility(View.GONE);
                        }
                    } else {
                        setTippingVisible(false);
                    }
                    getView().setInRideSupportButtonVisibility(featureToggleRepository.showSupportShortcutInRide() ? View.VISIBLE : View.GONE);
                    break;
                case CANCELLED:
                case NO_SHOW:
                case PICKUP_MISSED:
                    LOG.debug("Status = " + heartBeat.getCurrentRideDetails().getRideStatus());
                    // Cancelled, no-show and missed-pickup rides close the sheet only when the
                    // update came from a heartbeat.
                    if (fromHeartBeat) {
                        getView().clearTipping();
                        getView().setTippingSubHeader("");
                        hide();
                    }
                    break;
                default:
                    LOG.debug("Status = " + rideDetails.getRideStatus());
                    break;
            }
        }
        // Cleared so the zoom-mode button is shown only by heartbeat-driven refreshes, not by the
        // later refreshes from the booking callbacks.
        this.fromHeartBeat = false;
    }

    /**
     * May receive null details when called from the booking callbacks; the share box still
     * updates, and the show, padding and meter steps are skipped.
     */
    private void updateSpreadLove(RideDetails rideDetails) {
        if (fromHeartBeat) {
            getView().setInRideZoomModeButtonVisibility(View.VISIBLE);
        }
        getView().setRideSupplier(rideSupplier);

        // If share config is not loaded yet the box stays hidden while a reload is requested; a
        // box the user has hidden is never shown again here.
        if (sharingManager.isConfigLoaded()) {
            LOG.info("Sharing Manager is ready. Show spread the love view");
            if (!getView().isSpreadLoveHidden()) {
                getView().setSpreadLoveVisibility(View.VISIBLE);
            }
        } else {
            LOG.info("Sharing Manager is not ready. Hide spread the love");
            getView().setSpreadLoveVisibility(View.GONE);
            reloadShareConfiguration(new RequestListener() {
                @Override
                public void onSuccess(ShareConfigMessage r) {
                    LOG.info("Sharing Manager is ready now. Show spread the love view");
                    if (!getView().isSpreadLoveHidden()) {
                        getView().setSpreadLoveVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(APIError error) {
                    LOG.info("Error getting share config. Move BMR to bottom");
                }
            });
        }

        if (rideDetails != null && rideDetails.getRideInfo() != null) {
            // show() and ChangeMapPaddingsEvent happen only when the view goes from hidden to shown.
            // Later heartbeats only post FlaggedEvent(false).
            if (!isShown()) { // show only once
                show();
                postEvent(new ChangeMapPaddingsEvent());
            }
            postEvent(new FlaggedEvent(false));

            // The personal meter applies only to shared taxis with a meter fare; every other
            // boarded ride hides it.
            if (rideSupplier == RideSupplier.SHARED_TAXI && rideDetails.getRideInfo().getPersonalMeter() != null) {
                onFareUpdate(rideDetails.getRideInfo().getPersonalMeter());
            } else {
                hidePersonalMeter();
            }
        }
    }

    @Override
    public void hide() {
        // Keyboard is dismissed only when the sheet was visible before super.hide() runs.
        if (isShown()) {
            KeyboardUtils.hideKeyboard(getView().getContext());
        }
        super.hide();
        driverId = Long.MIN_VALUE;
        getView().showTipping();
        getView().clearTipping();
        getView().setTippingSubHeader("");
        getView().setInRideZoomModeButtonVisibility(View.GONE);
        // Pending tip messages are dropped last, so a debounced tap cannot post a selection after
        // the sheet is hidden.
        getView().resetTipping();
        tippingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Folds the expanded tipping part of the in-ride sheet.
     */
    public void collapse() {
        getView().clearTipping();
    }

    @Override
    public boolean isNotBoarded() {
        // Reflects the last heartbeat or an explicit setNotBoarded call, whichever came last.
        return notBoarded;
    }

    public void setNotBoarded(boolean notBoarded) {
        this.notBoarded = notBoarded;
    }

    /**
     * Without a share helper it only takes the application's location tracker; with one, it
     * reloads the share configuration when an account session exists.
     */
    public void reloadShareConfiguration(RequestListener listener) {
        if (sharingManager == null) {
            this.sharingManager = ViaRiderApplication.getInstance().getLocationTracker();
        } else {
            Optional<AccountSession> accountSessionOptional = getCredentials();
            if (accountSessionOptional.isPresent()) {
                sharingManager.loadShareConfiguration((Activity) getView().getContext(), accountSessionOptional.get(), true);
            }
        }
    }

    /// Tipping

    @Override
    public void onBookingLoaded(TippingOptions response) {
        LOG.debug("Tipping response: " + response);
        // Stored before the impression is sent, so the impression reports this response.
        tipping = response;

        if (response != null) {
            // Sent before the manual option is appended below, so displayed_options lists only the
            // preset tips.
            sendTippingImpression();

            // fall back to the default currency when none is given
            getView().setTippingCurrency(TextUtils.isEmpty(response.getCurrency()) ?
                    getResources().getString(R.string.custom_tip_default_currency) : response.getCurrency());

            getView().setRideSupplier(rideSupplier);

            List<TipOptions> options = response.getTippingObjects();
            // The manual option goes last, so its index equals the preset count: with three
            // presets it is index 3 of four options.
            if (response.getManualTippingObject() != null) {
                options.add(response.getManualTippingObject());
            }

            // The subheader is set only for an in-range index; an index of 4 with four options
            // leaves the subheader unchanged.
            if (response.isPreSelected() && response.getChosenIndex() != null && response.getChosenIndex() < options.size())
                getView().setTippingSubHeader(options.get(response.getChosenIndex()).getSubtext());

            getView().setTippingOptions(options);
            if (response.isPreSelected() && response.getChosenIndex() != null) {
                getView().setTippingPercent(response.getChosenIndex());
                // A pending user choice wins once: the server's preselection is not shown, and the
                // flag is cleared for the next response.
                if (!tippingChosenByUser) {
                    getView().setTippingDisplayed(response.getChosenIndex(), false);
                }
                tippingChosenByUser = false;
            } else {
                getView().showTipping();
            }
            getView().setTippingHeader(response.getTitle());
            setTippingVisible(true);
        } else {
            setTippingVisible(false);
        }

        // Refreshes the share box from the last heartbeat, since tipping visibility changes the
        // sheet layout.
        if (heartBeat != null) {
            updateSpreadLove(heartBeat.getCurrentRideDetails());
        }
    }

    @Override
    public void onBookingError(APIError error) {
        LOG.debug("Tipping error: " + error);
        // An error hides and clears tipping only when it is not already visible; visible tipping
        // keeps its current options.
        if (!getView().isTippingVisible()) {
            setTippingVisible(false);
            getView().clearTipping();
        }
        if (heartBeat != null) {
            updateSpreadLove(heartBeat.getCurrentRideDetails());
        }
    }

    @Override
    public void onTokenError(APIError error) {

    }

    public int getTotalBottomHeight() {
        // Sheet height below the map: the bottom view plus the personal meter.
        return getView().getBottomViewHeight() + getView().getPersonalMeterHeight();
    }

    public int getTopPadding() {
        LOG.debug("IN_RIDE, topPadding = " + getView().getTopViewHeight());
        return getView().getTopViewHeight();
    }

    /**
     * Impression covering expansion state, ride id, default index and preset titles; an absent
     * chosen index is logged as the text null, and titles are joined like [10%, 15%, 20%].
     */
    private void sendTippingImpression() {
        AnalyticsEvents.logEvent("tipping_view_impression", MParticle.EventType.Other, new HashMap<String, String>() {{
            put("ride_status", String.valueOf(RideStatus.BOARDED.ordinal()));
            put("expanded", getView().isTippingExpanded() ? "True" : "False");
            put("Ride_id", String.valueOf(rideId));
            put("ride_phase", "inride_screen");
            if (tipping != null && tipping.getTippingObjects() != null) {
                put("default_tip_index", String.valueOf(tipping.getChosenIndex()));
                if (!tipping.getTippingObjects().isEmpty()) {
                    List<String> amounts = new ArrayList<>();
                    for (TipOptions option : tipping.getTippingObjects()) {
                        amounts.add(option.getTitle());
                    }
                    put("displayed_options", String.valueOf(amounts));
                }
            }
        }});
    }

    /**
     * Posts the selection as a TippingInfoEvent; both null means a reset, as done when the driver
     * changes.
     */
    protected void sendTipSelection(@Nullable Integer percentage, @Nullable Integer cents) {
        postEvent(new TippingInfoEvent(percentage, cents));
    }

    protected void setTippingVisible(boolean visible) {
        getView().setTippingVisible(visible);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onTippingError(@NonNull ErrorEvent errorEvent) {
        // Shows the error carried by an ErrorEvent delivered on the main thread.
        getView().showTippingError(errorEvent.getError());
    }

    public void onFareUpdate(final MeterFare fare) {
        // The meter view is shown on demand, so the first shared-taxi fare reveals it.
        if (!getView().isPersonalMeterVisible()) {
            getView().showPersonalMeter();
        }

        getView().setPersonalMeter(fare.getMeter());
        getView().setCurrency(fare.getCurrency());

        // Only a changed meter restarts the timer: receiving 12.40 and then 12.40 again keeps the
        // countdown, while 12.60 restarts it and stops any running animation.
        if (TextUtils.isEmpty(meter) || !meter.equals(fare.getMeter())) {
            LOG.debug("FARE_TIMER, new value, start");
            meter = fare.getMeter();
            startFareTimer();
            getView().stopFareAnimation();
        }
    }

    private void startFareTimer() {
        // Cancels a countdown still running before replacing it; after onFinish the flag is false
        // and there is nothing to cancel.
        if (fareProgressShown) {
            if (fareTimer != null) {
                LOG.debug("FARE_TIMER, cancel");
                fareTimer.cancel();
            }
            fareProgressShown = false;
        }

        //Start fare timer
        fareTimer = new CountDownTimer(60000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            //Show progress when timer is over
            @Override
            public void onFinish() {
                LOG.debug("FARE_TIMER, showFareProgress");
                // Finishing clears the flag so the next new meter value starts a fresh timer
                // without a cancel.
                fareProgressShown = false;
                getView().startFareAnimation();
            }
        };
        // Marked as running before start, so a new meter value arriving during the countdown
        // cancels this timer.
        fareProgressShown = true;
        LOG.debug("FARE_TIMER, start");
        fareTimer.start();
    }

    public void hidePersonalMeter() {
        getView().hidePersonalMeter();
    }

    public void refreshPersonalMeter() {
        getView().refreshPersonalMeter();
    }

    @Override
    protected boolean isEventBusEnabled() {
        // Always true; onTippingError depends on event-bus delivery through its @Subscribe
        // annotation.
        return true;
    }
}
