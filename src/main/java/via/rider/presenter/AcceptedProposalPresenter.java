/*
 * Presenter for the wait-for-ride panel shown after a proposal is accepted. drawAcceptedRideInfo
 * fills the AcceptedProposalView from a RideInfo (pickup address, van, driver, photos, no-show
 * state) and then calls show(). show and hide also toggle an optional support shortcut and post
 * MapPaddingEvent so the map makes room for the panel. Pickup values captured while drawing feed
 * the street-view click, which posts OpenStreetViewEvent. rideSupplier is set by
 * drawAcceptedRideInfo, onSuccess and setProposalSelection, and is sent when the rider taps to
 * call the driver. Analytics events record panel impressions, image load failures and the first
 * no-show of each streak.
 */
package via.rider.presenter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mparticle.MParticle;

import java.util.HashMap;

import singapore.lta.R;
import via.rider.AppConstants;
import via.rider.ViaRiderApplication;
import via.rider.activities.SupportCenterActivity;
import via.rider.components.CustomButton;
import via.rider.components.SingleClickListener;
import via.rider.components.map.AcceptedProposalView;
import via.rider.eventbus.event.EventBoardingPass;
import via.rider.eventbus.event.OpenStreetViewEvent;
import via.rider.eventbus.event.StatusEvent;
import via.rider.eventbus.event.MapPaddingEvent;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.dto.DriverStateType;
import via.rider.frontend.dto.DriverStatus;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideProposal;
import via.rider.listeners.api.TripListener;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.ViaLogger;

public class AcceptedProposalPresenter extends BasePresenter<AcceptedProposalView> implements TripListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(AcceptedProposalPresenter.class);
    protected Activity activity;
    protected String title;
    protected String etaDescription;
    protected String gsvLabel;
    protected String gsvAddress;
    protected RideSupplier rideSupplier;
    /**
     * Pickup coordinates for the street-view event; cleared by hide.
     */
    private GeoPoint rideDetails;
    /**
     * Holds the pickup location's corner and is passed along in OpenStreetViewEvent.
     */
    private String supplierCode;
    private int passengerCount;
    private Double estimatedFare;
    private Long rideId;
    /**
     * Wall-clock millis of the last accessibility ETA announcement. It starts at 0, so the first
     * draw always qualifies by time.
     */
    private long lastEtaAnnouncementTime;
    private boolean hasVanImage = false;
    private boolean hasDriverImage = false;
    private boolean boardingPassShown = false;
    /**
     * True once the no-show impression has been logged for the current no-show. A draw without a
     * no-show resets it, so a later no-show is logged again.
     */
    private boolean noShowNotified = false;
    /**
     * Returned by canHide and true by default.
     */
    private boolean hideable = true;
    /**
     * Logs the click with the ride id when one is known. It then posts the pickup label, address,
     * coordinates, corner, ETA, supplier and passenger count captured by drawAcceptedRideInfo and
     * setAddress.
     */
    private final View.OnClickListener gsvClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.debug("Click on GSV button: " + gsvLabel);
            if (rideId != null) {
                AnalyticsEvents.logEvent("gsv_zoom_click", "Ride_id", String.valueOf(rideId), MParticle.EventType.Other);
            } else {
                AnalyticsEvents.logEvent("gsv_zoom_click", MParticle.EventType.Other);
            }
            postEvent(new OpenStreetViewEvent(gsvLabel, gsvAddress, rideDetails, supplierCode, etaDescription, rideSupplier, passengerCount, estimatedFare, rideId));
        }
    };

    private View.OnClickListener boardingPassListener =  new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            ViaRiderApplication.getInstance().getEventBus().post(new EventBoardingPass());
        }
    };

    public AcceptedProposalPresenter(@NonNull AcceptedProposalView acceptedProposalView, final View supportFab) {
        this(acceptedProposalView);
        this.supportShortcutView = supportFab;
    }
    /**
     * Optional support shortcut. It is null when the presenter is built with the single-argument
     * constructor, and every use checks for that.
     */
    private View supportShortcutView;
    public AcceptedProposalPresenter(@NonNull AcceptedProposalView acceptedProposalView) {
        super(acceptedProposalView);
    }


    @Override
    public void hide() {
        super.hide();
        if (supportShortcutView != null) {
            supportShortcutView.setVisibility(View.GONE);
        }
        // Clears per-ride values so the street-view event cannot reuse the previous pickup. The
        // map padding then returns to the top marker padding with no bottom margin.
        rideDetails = null;
        estimatedFare = null;
        passengerCount = 0;
        getView().resetViews();
        updateMapPadding(false);
    }

    private void sendWaitForRideImpression() {
        // An anonymous HashMap subclass whose initializer fills both flags as "True" or "False"
        // from the most recent drawAcceptedRideInfo.
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("is_van_img_available", hasVanImage ? "True" : "False");
            put("is_driver_img_available", hasDriverImage ? "True" : "False");
        }};
        AnalyticsEvents.logEvent("wait_for_ride_impression", MParticle.EventType.Other,map);
    }

    @Override
    public void show() {
        super.show();
        getView().showDriverInfo();
        updateSupportShortcut();
        getView().setBoardingPassClickListener(boardingPassListener);
        getView().setStreetViewClickListener(gsvClickListener);
        boardingPassShown = false;
        // While the panel is shown, the map is padded by the panel's current bottom and top
        // heights.
        updateMapPadding(true);
        sendWaitForRideImpression();
    }

    /**
     * Shows the panel with a driver-state title and subtitle only. Calling super.show() directly
     * skips the shortcut, listeners, padding and impression that show() sets up.
     */
    public void showCustomMessage(String title, String subTitle) {
        super.show();
        getView().showDriverState(title, subTitle);
    }

    /**
     * MapPaddingEvent receives bottom then top padding: the view's heights when true, or 0 and the
     * map_marker_padding_top dimension when false.
     */
    private void updateMapPadding(boolean marginsForWFR){
        postEvent(new MapPaddingEvent(marginsForWFR?getView().getBottomViewHeight():0,
                marginsForWFR?getView().getTopViewHeight():getResources().getDimensionPixelOffset(R.dimen.map_marker_padding_top)));
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void hideCallDriverButton() {
        getView().setCallDriverBtnVisibility(View.GONE);
    }

    private void updateCallDriverLayout(boolean showCallDriverLayout) {
        // Acts only when visibility has to change. It passes the call-driver listener when the
        // layout should show and null otherwise, then recomputes the map padding for the new
        // height.
        if (getView().isCallDriverVisible() != showCallDriverLayout) {
            LOG.debug("CHECK_NO_SHOW, showCallDriverLayout: " + showCallDriverLayout);
            getView().setCallDriverClickListener(showCallDriverLayout ? getCallDriverClickListener() : null);
            updateMapPadding(true);
        }
    }

    public String getEtaDescription() {
        return etaDescription;
    }

    public void setEtaDescription(String etaDescription) {
        this.etaDescription = etaDescription;
    }

    public boolean hasEtaDescription() {
        return !TextUtils.isEmpty(etaDescription);
    }

    public void hideWaitForRide() {
        hide();
        hideCallDriverButton();
        getView().setAcceptedState(false, false);
    }

    @Override
    public void onSuccess(RideProposal response) {
        LOG.debug("Accepted_proposal: onAcceptProposalResponse()");
        // Keeps the accepted proposal's supplier so the call-driver click can send it.
        rideSupplier = response.getRideSupplier();
    }

    @Override
    public void onError(APIError error) {
    }

    /**
     * The proposal the rider picked for this ride: the ride's supplier is the proposal's. Null
     * forgets the selection, e.g. when the ride is cancelled.
     */
    public void setProposalSelection(RideProposal proposal) {
        rideSupplier = proposal != null ? proposal.getRideSupplier() : null;
    }

    /**
     * @param activity          used to check whether it was destroyed before loading images
     */
    public void drawAcceptedRideInfo(RideInfo rideInfo, RideSupplier rideSupplier, Activity activity, Long rideId, boolean showCallDriverLayout, boolean showBoardingPass) {
        LOG.debug("Accepted_proposal: drawAcceptedRideInfo()");
        // The supplier styles the view even when rideInfo turns out to be unusable below.
        getView().setRideDetailsColor(rideSupplier);
        getView().setRideSupplier(rideSupplier);

        this.activity = activity;
        this.rideSupplier = rideSupplier;
        // Without a pickup, nothing further is drawn and show() is not called, but the activity
        // and supplier above are still stored.
        if (rideInfo == null || rideInfo.getPickup() == null) return;
        this.rideId = rideId;
        passengerCount = rideInfo.getPassengers();
        getView().setPassengersIcon(passengerCount);

        // Announce the ETA when it changed or when 30 seconds have passed since the last announcement
        long timeSinceLastAnnouncement = System.currentTimeMillis() - lastEtaAnnouncementTime;
        // A missing previous ETA also triggers the announcement. Example: the same "3 min" seen 12
        // s after the last announcement stays silent, but 31 s after it is spoken again.
        if (TextUtils.isEmpty(etaDescription) ||
                (!TextUtils.isEmpty(etaDescription) && !etaDescription.equals(rideInfo.getPickup().getEtaDescription())) ||
                timeSinceLastAnnouncement > 30000L) {
            getView().announceForAccessibility(rideInfo.getPickup().getEtaDescription());
            lastEtaAnnouncementTime = System.currentTimeMillis();
        }
        // Stored after the comparison, so the next draw compares against this ETA.
        etaDescription = rideInfo.getPickup().getEtaDescription();
        if (rideInfo.getPickup().getLocation() != null) {
            getView().setPickupAddress(rideInfo.getPickup().getLocation().getDescription());
            // the street-view button opens at the pick-up, facing its corner
            gsvLabel = rideInfo.getPickup().getLocation().getDescription();
            // These are set only when the pickup has a location. Otherwise they keep the earlier
            // draw's values, or null after hide.
            rideDetails = rideInfo.getPickup().getLocation().getLatlng();
            supplierCode = rideInfo.getPickup().getLocation().getCorner();
        }
        if (!TextUtils.isEmpty(rideInfo.getHeader())) {
            getView().setTitle(rideInfo.getHeader());
        }

        DriverStatus driverState = rideInfo.getDriverState();
        // While reassigning, only the driver state's title and subtitle are shown. Van, driver,
        // no-show and show() handling are all skipped.
        boolean isDriverReassigned =  driverState != null && DriverStateType.reassigning.equals(driverState.getDriverStateType());
        if (isDriverReassigned) {
            showCustomMessage(driverState.getTitle(), driverState.getSubTitle());
        } else {

            // This branch expects rideInfo to carry both van info and driver info.
            getView().setVanPlateNumber(rideInfo.getVanInfo().getPlateNumberStr(), rideInfo.getVanInfo().getPlateNumber());
            if (TextUtils.isEmpty(rideInfo.getVanInfo().getVanDescriptionSecond())) {
                getView().setViaCleVisibility(View.GONE);
            } else {
                getView().setViaCleText(rideInfo.getVanInfo().getVanDescriptionSecond());
                getView().setViaCleVisibility(View.VISIBLE);
            }
            String model = null;
            String viaNumber = rideInfo.getVanInfo().getPlateNumber();
            if (TextUtils.isEmpty(rideInfo.getVanInfo().getVanModel())) {
                getView().setVanIdentifierVisibility(View.GONE);
            } else {
                model = rideInfo.getVanInfo().getVanModel();
                getView().setVanIdentifier(model);
                getView().setVanIdentifierVisibility(View.VISIBLE);
            }
            // Example: a model alone gives the model string, and a number alone gives a space
            // followed by the number string. With neither, the string stays empty and the view's
            // description is left unchanged.
            String VanIconContentDescription = "";
            if (!TextUtils.isEmpty(model)) {
                VanIconContentDescription = getResources().getString(R.string.talkback_wait_for_ride_vehicle_model, model);
            }
            if (!TextUtils.isEmpty(viaNumber)) {
                VanIconContentDescription += " " + getResources().getString(R.string.talkback_wait_for_ride_via_number, viaNumber);
            }
            if (!TextUtils.isEmpty(VanIconContentDescription)) {
                getView().setVanIconContentDescription(VanIconContentDescription);
            }
            // With a last name, the name shows as the first name plus the last name's first letter
            // through the string resource; otherwise only the first name is shown.
            if (!TextUtils.isEmpty(rideInfo.getDriverInfo().getName().getLastName())) {
                getView().setDriverName(getResources().getString(R.string.accepted_proposal_driver_name, rideInfo.getDriverInfo().getName().getFirstName(), rideInfo.getDriverInfo().getName().getLastName().charAt(0)));
            } else {
                getView().setDriverName(rideInfo.getDriverInfo().getName().getFirstName());
            }
            // These flags feed sendWaitForRideImpression, which runs through the show() call at
            // the end of this method.
            hasVanImage = !TextUtils.isEmpty(rideInfo.getVanInfo().getPhotoUrl());
            hasDriverImage = !TextUtils.isEmpty(rideInfo.getDriverInfo().getImageLink());
            // Checked once for both photos; a destroyed activity resets both images instead of
            // loading them.
            boolean isActivityDestroyed = isActivityDestroyed();
            if (hasDriverImage && !isActivityDestroyed) {
                getView().setDriverPhoto(rideInfo.getDriverInfo().getImageLink(),new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Logs which image failed along with the ride id. Returning false leaves
                        // the target's usual failure handling to Glide.
                        HashMap<String,String> map = new HashMap<String,String>(){{
                            put("is_driver_img","True");
                            put("Ride_id", String.valueOf(AcceptedProposalPresenter.this.rideId));
                        }};
                        AnalyticsEvents.logEvent("image_rendering_failure", MParticle.EventType.Other,map);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded image on the target itself.
                        return false;
                    }
                });
            } else {
                getView().resetDriverPhoto();
            }

            if (hasVanImage && !isActivityDestroyed) {
                getView().setVanIcon(rideInfo.getVanInfo().getPhotoUrl(), new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        HashMap<String,String> map = new HashMap<String,String>(){{
                            put("is_van_img","True");
                            put("Ride_id", String.valueOf(AcceptedProposalPresenter.this.rideId));
                        }};
                        AnalyticsEvents.logEvent("image_rendering_failure", MParticle.EventType.Other,map);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                });
            } else {
                getView().resetVanIcon();
            }

            LOG.debug("CHECK_NO_SHOW, Accepted_proposal: drawAcceptedRideInfo(), secondsToNoShow: " + rideInfo.getSecondsToNoShow());
            updateCallDriverLayout(showCallDriverLayout);
            // A no-show means exactly secondsToNoShow == 0; a null value counts as no no-show.
            boolean isNoShow = rideInfo.getSecondsToNoShow() != null && rideInfo.getSecondsToNoShow() == 0;
            getView().setAcceptedState(isNoShow, showCallDriverLayout);
            if (!isNoShow) {
                noShowNotified = false;
            }
            // The impression is logged once per no-show streak: later draws in the same state skip
            // it until a draw without a no-show clears the flag.
            if (isNoShow && !noShowNotified) {
                noShowNotified = true;
                HashMap<String,String> map = new HashMap<>();
                map.put("Ride_id", String.valueOf(rideId));
                map.put("rider_id", String.valueOf(rideInfo.getRiderId()));
                map.put("driver_id", String.valueOf(rideInfo.getDriverId()));
                AnalyticsEvents.logEvent("no_show_notification_impression", MParticle.EventType.Other,map);
            }
            // Driver info shows only when the feature toggle allows it and the boarding pass is
            // hidden, so this call never shows both panels.
            getView().setDriverInfoVisible(featureToggleRepository.showDriverInfoInWaitForRide() && !showBoardingPass);
            getView().setBoardingPassVisible(showBoardingPass);
            getView().invalidate();
            // show() runs on every successful draw. It re-applies listeners and padding and logs
            // another wait-for-ride impression each time.
            show();
        }
    }

    /** The address the street-view button opens with. */
    public void setAddress(String address) {
        this.gsvAddress = address;
    }

    public boolean isNoShowNotified(){
        return noShowNotified;
    }

    /**
     * Whether RideViewDispatcher.hideAllViews may hide the wait-for-ride view. False keeps it on
     * screen while the other ride views are hidden.
     */
    public void setHidden(boolean hideable) {
        this.hideable = hideable;
    }

    @Override
    public boolean canHide() {
        return hideable;
    }

    /**
     * Builds a new listener on each call. The listener reads rideSupplier at click time, so it
     * sends the latest supplier.
     */
    public View.OnClickListener getCallDriverClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.debug("Call driver");
                ViaRiderApplication.getInstance().getEventBus().post(new StatusEvent(rideSupplier));
            }
        };
    }

    private boolean isActivityDestroyed() {
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so a null activity or an older
        // device counts as not destroyed.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    public RideSupplier getRideSupplier() {
        return rideSupplier;
    }

    public CustomButton getCancelProposalButton() {
        return getView().getCancelRideButton();
    }

    private void updateSupportShortcut() {
        // With a shortcut view present, an enabled toggle binds the click and fades the view in; a
        // disabled toggle hides it.
        if(supportShortcutView != null){
            if(featureToggleRepository.showSupportShortcutInWfr()) {
                supportShortcutView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Without a connection, a connection error dialog is shown instead of
                        // opening the support center.
                        if (NetworkUtils.isNetworkConnected(activity)) {
                            Intent supportIntent = new Intent(getContext(), SupportCenterActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when getContext() is
                            // not an activity context.
                            supportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            supportIntent.putExtra("via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE",true);
                            supportIntent.putExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_INCIDENT_ORIGIN", "support_center");
                            supportIntent.putExtra("via.rider.activities.SupportCenterActivity.EXTRA_ACTIVITY_ORIGIN", "wfr");
                            getContext().startActivity(supportIntent);
                        } else {
                            AlertDialogs.showConnectionErrorDialog(activity);
                        }
                    }
                });
                if(supportShortcutView.getVisibility() != View.VISIBLE) {
                    // Fades alpha from AppConstants.minFraction to maxFraction over 500 ms. It is
                    // skipped when the view is already visible, so repeated show() calls do not
                    // fade it again.
                    ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(supportShortcutView, "alpha",
                            AppConstants.minFraction.floatValue(), AppConstants.maxFraction.floatValue()).setDuration(500);
                    supportShortcutView.setVisibility(View.VISIBLE);
                    alphaAnimation.start();
                }
            } else {
                supportShortcutView.setVisibility(View.GONE);
            }
        }
    }

}
