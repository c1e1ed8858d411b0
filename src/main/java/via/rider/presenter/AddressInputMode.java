/*
 * Drives the bottom booking controls on the map screen: the pickup and dropoff buttons, the button
 * that confirms a proposal, the cancel controls and the proposal timer bar. setButtonType is the
 * central switch. Each ButtonType shows, hides or re-enables a fixed set of views and posts the
 * resulting BookingStatus on the application event bus. The buttonType field keeps the previous
 * type so the next switch can tell where it came from. Taps never act directly: each click
 * listener only posts an event for other subscribers to handle. Bus handlers reset the dropoff
 * button, toggle its clickability and start or stop the timer animation, while onPosition and
 * onRefresh block and restore touches around camera moves.
 */
package via.rider.presenter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.BaseMapActivity;
import via.rider.components.CustomButton;
import via.rider.components.SingleClickListener;
import via.rider.components.timepicker.RideSchedule;
import via.rider.config.ButtonColor;
import via.rider.eventbus.event.ActiveChangedEvent;
import via.rider.eventbus.event.BookingStatus;
import via.rider.eventbus.event.ButtonsVisibilityChangedEvent;
import via.rider.eventbus.event.EventKilo;
import via.rider.eventbus.event.CancelAcceptedProposalEvent;
import via.rider.eventbus.event.CancelProposalEvent;
import via.rider.eventbus.event.CancelProposalVisibilityEvent;
import via.rider.eventbus.event.SetDropoffBlockingEvent;
import via.rider.eventbus.event.HideDropoffSuggestionsEvent;
import via.rider.eventbus.event.SetPickupBlockingEvent;
import via.rider.eventbus.event.EventDelta;
import via.rider.eventbus.event.ConfirmProposalClickEvent;
import via.rider.eventbus.event.SuggestedProposalHideEvent;
import via.rider.eventbus.event.TimeEvent;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.CancellationResponse;
import via.rider.frontend.response.RideProposal;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.BookingResultListener;
import via.rider.listeners.api.ResultListener;
import via.rider.listeners.api.TripListener;
import via.rider.listeners.api.UpdateListener;
import via.rider.repository.RideRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.util.NetworkUtils;
import via.rider.util.ViaLogger;

/**
 * Handles state of pickup, dropoff, confirm pickup buttons, as well as the proposal progress bar.
 */
public class AddressInputMode extends EventBusSubscriber implements View.OnTouchListener, TripListener, ResultListener, UpdateListener, BookingResultListener, ScrollListener {

    protected static final ViaLogger log = ViaLogger.forClass(AddressInputMode.class);

    private CustomButton pickupButton;
    private CustomButton dropoffButton;
    protected CustomButton setPickupButton;
    private RelativeLayout buttonContainer;

    private ImageView cancelAcceptedView;
    private CustomButton cancelAcceptedButton;

    public View proposalProgressBar;

    /**
     * Type last applied by setButtonType. It starts as PICKUP, so a first setButtonType(PICKUP)
     * does not re-enable the pickup button.
     */
    private ButtonType buttonType = ButtonType.PICKUP;
    /**
     * Status last recorded. setButtonType posts it as an event on every call, but onSuccess and
     * setBookingStatus change it without posting.
     */
    private via.rider.eventbus.event.BookingStatus bookingStatus = via.rider.eventbus.event.BookingStatus.NONE;

    /**
     * When non-null, showProposalProgressBar leaves the timer bar hidden.
     */
    private RideSchedule rideSchedule = null;

    /**
     * Each of these listeners only posts an event; what a tap actually does is decided by that
     * event's subscribers.
     */
    public SingleClickListener pickupClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            postEvent(new SetPickupBlockingEvent());
        }
    };

    public SingleClickListener dropoffClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            postEvent(new SetDropoffBlockingEvent());
        }
    };

    public SingleClickListener setPickupClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            postEvent(new ConfirmProposalClickEvent());
        }
    };

    public SingleClickListener cancelClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            postEvent(new CancelProposalEvent());
        }
    };

    public SingleClickListener cancelAcceptedClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The cancel button is made unclickable only when the network is up and the repository
            // holds a ride id; otherwise it stays clickable. The event is posted in every case.
            // showCancelProposalButton or setCancelAcceptedClickable makes the button clickable
            // again.
            if (NetworkUtils.isNetworkConnected(getContext()) && rideRepository!=null && rideRepository.getRideId().isPresent()) {
                log.debug("BOOK_FLOW, onCancelAcceptedProposal cancel button CLICKABLE = false");
                setCancelAcceptedClickable(false);
            }
            postEvent(new CancelAcceptedProposalEvent());
        }
    };

    /**
     * Built in the field initializer, before the constructor body runs. getContext returns the
     * application instance, so this does not depend on the constructor arguments.
     */
    protected RideRepository rideRepository= new RideRepository(getContext());

    /**
     * Display width in pixels, read once in the constructor; onProposalTimerStarted derives the
     * timer bar's starting width from it.
     */
    protected int screenWidth;

    /**
     * Wires every control to its click listener, measures the screen, sets the confirm button's
     * font and gives the pickup and dropoff buttons backgrounds from the seasonal colour
     * configuration. The five controls other than the container are dereferenced here, so they
     * must be non-null.
     */
    public AddressInputMode(CustomButton pickup,
                            CustomButton dropoff,
                            CustomButton setPickup,
                            ImageView cancelAcceptedView,
                            CustomButton cancelAcceptedButton,
                            RelativeLayout buttonContainer) {
        this.pickupButton = pickup;
        this.dropoffButton = dropoff;
        this.setPickupButton = setPickup;
        this.buttonContainer = buttonContainer;
        this.cancelAcceptedView = cancelAcceptedView;
        this.cancelAcceptedButton = cancelAcceptedButton;

        this.pickupButton.setOnClickListener(pickupClickListener);
        this.dropoffButton.setOnClickListener(dropoffClickListener);
        this.setPickupButton.setOnClickListener(setPickupClickListener);
        this.cancelAcceptedView.setOnClickListener(cancelClickListener);
        this.cancelAcceptedButton.setOnClickListener(cancelAcceptedClickListener);

        // getSize fills the point with the display size in pixels; only the x value, the width, is
        // kept.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        applyTypeface();
        // Each pair maps a view state attribute to a colour: pressed, the negated enabled
        // attribute for a disabled button, and a final -1 entry paired with the plain pickup
        // colour. The anonymous subclass with an instance initializer fills the list as it is
        // created.
        ArrayList<Pair<Integer, ButtonColor>> buttonColors = new ArrayList<Pair<Integer, ButtonColor>>() {
            {
                add(new Pair(android.R.attr.state_pressed, ButtonColor.PRIMARY_PICKUP_PRESSED));
                add(new Pair(-android.R.attr.state_enabled, ButtonColor.PRIMARY_DISABLED));
                add(new Pair(-1, ButtonColor.PRIMARY_PICKUP));
            }
        };
        this.pickupButton.setBackground(SeasonalConfigRepository.getInstance().getButtonColoredStateListDrawable(getContext(), buttonColors));

        // Same three-entry layout as the pickup list, using the dropoff colours.
        ArrayList<Pair<Integer, ButtonColor>> dropoffColors = new ArrayList<Pair<Integer, ButtonColor>>() {
            {
                add(new Pair(android.R.attr.state_pressed, ButtonColor.PRIMARY_DROPOFF_PRESSED));
                add(new Pair(-android.R.attr.state_enabled, ButtonColor.PRIMARY_DISABLED));
                add(new Pair(-1, ButtonColor.PRIMARY_DROPOFF));
            }
        };
        this.dropoffButton.setBackground(SeasonalConfigRepository.getInstance().getButtonColoredStateListDrawable(getContext(), dropoffColors));
    }

    /**
     * Always the application instance; getCameraState uses the container's own context instead,
     * because the map activity is reached from there.
     */
    protected Context getContext() {
        return ViaRiderApplication.getInstance();
    }

    /**
     * Moves the controls to a new state, using the previous buttonType to decide what to
     * re-enable. For example, PICKUP to DROPOFF calls afterSettingPickup, while CONFIRM_PROPOSAL
     * to DROPOFF makes the confirm button clickable instead.
     */
    public void setButtonType(ButtonType newButtonType) {
        log.debug("BOOK_FLOW, prev type = " + this.buttonType + "; new type = " + newButtonType);
        switch (newButtonType) {
            case PICKUP:
                // Clickability is restored only on a change into PICKUP; re-applying PICKUP leaves
                // it as it was.
                if (ButtonType.PICKUP != this.buttonType) {
                    log.debug("BOOK_FLOW, setCurrentButtonType, setPickupButtonClickable = true");
                    setPickupButtonClickable(true);
                }
                showPickupButton();
                hideSetDropoffButton();
                hideSetPickupButton();
                this.bookingStatus = via.rider.eventbus.event.BookingStatus.PU_DO;
                break;
            case DROPOFF:
                if(ButtonType.PICKUP == this.buttonType) afterSettingPickup();
                else setSetPickupButtonClickable(true);
                showSetDropoffButton();
                hidePickupButton();
                hideSetPickupButton();
                this.bookingStatus = via.rider.eventbus.event.BookingStatus.PU_DO;
                break;
            // Only this case shows the cancel proposal view and sets the status to PROPOSAL.
            case CONFIRM_PROPOSAL:
                showSetPickupButton();
                hidePickupButton();
                hideSetDropoffButton();
                showCancelProposalButton();
                setSetPickupButtonClickable(true);
                this.bookingStatus = via.rider.eventbus.event.BookingStatus.PROPOSAL;
                break;
            // ACCEPTING_PROPOSAL uses INVISIBLE, which keeps the buttons' space in the layout, and
            // also clears the container's background and margins. NO_BUTTON and any other value
            // use GONE instead. Neither branch changes bookingStatus, so the status set earlier is
            // posted again.
            case ACCEPTING_PROPOSAL:
            case NO_BUTTON:
            default:
                if (ButtonType.ACCEPTING_PROPOSAL.equals(newButtonType)) {
                    makePickupButtonInvisible();
                    makeDropoffButtonInvisible();
                    setPickupButtonInvisibleWithLayout();
                } else {
                    hidePickupButton();
                    hideSetDropoffButton();
                    hideSetPickupButton();
                }

                hideCancelProposalButton();
                break;
        }
        // The status is posted before buttonType is updated, and the checks above rely on
        // buttonType still holding the previous type.
        postEvent(this.bookingStatus);
        this.buttonType = newButtonType;
    }

    /**
     * Only records BOOKED: unlike setButtonType, it posts nothing and leaves the buttons
     * untouched.
     */
    @Override
    public void onSuccess(RideProposal proposal) {
        setBookingStatus(via.rider.eventbus.event.BookingStatus.BOOKED);
    }

    public via.rider.eventbus.event.BookingStatus getBookingStatus() {
        return this.bookingStatus;
    }

    public void setBookingStatus(BookingStatus bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    @Override
    public void onError(APIError error) {

    }

    /**
     * A booking response moves the controls into the confirm state.
     */
    @Override
    public void onBooked(RideProposalResponse response) {
        log.debug("BOOK_FLOW, show confirm proposal 1");
        setButtonType(ButtonType.CONFIRM_PROPOSAL);
    }

    @Override
    public void onResult(CancellationFeedback response) {
    }

    @Override
    public void onResultError(APIError error) {
    }

    public ButtonType getButtonType() {
        return this.buttonType;
    }

    @Override
    public void onBookError(APIError error) {
    }

    /**
     * Loads the font from the application's assets on every call, using the file name held in the
     * typeface_robotoReg string. Only the confirm button receives it.
     */
    public void applyTypeface() {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                ViaRiderApplication.getInstance().getString(R.string.typeface_robotoReg));
        this.setPickupButton.setTypeface(typeface);
    }

    /**
     * Replaces the confirm button's background with the booking colours. This list has no disabled
     * entry, only pressed and the final -1 entry.
     */
    public void applyBookButtonColor() {
        ArrayList<Pair<Integer, ButtonColor>> buttonColors = new ArrayList<Pair<Integer, ButtonColor>>() {
            {
                add(new Pair(android.R.attr.state_pressed, ButtonColor.BOOK_RIDE_PRESSED));
                add(new Pair(-1, ButtonColor.BOOK_RIDE_BUTTON));
            }
        };
        setPickupButton.setBackground(SeasonalConfigRepository.getInstance().getButtonColoredStateListDrawable(getContext(), buttonColors));
    }

    public void setPickupDropoffButtonsClickable(boolean clickable) {
        log.debug("setPickupDropoffButtonsClickable: " + clickable);
        this.setPickupButtonClickable(clickable);
        this.setDropoffButtonClickable(clickable);
    }

    /**
     * Toggles only clickable. Enabled state is separate: it is set by setPickupButtonEnabled and
     * is what the disabled colour entry depends on.
     */
    public void setPickupButtonClickable(boolean isClickable) {
        log.debug("setPickupButtonClickable: " + isClickable);
        this.pickupButton.setClickable(isClickable);
    }

    public void setDropoffButtonClickable(boolean isClickable) {
        this.dropoffButton.setClickable(isClickable);
    }

    public void setSetPickupButtonText(String text) {
        this.setPickupButton.setText(text);
    }

    public void setSetPickupButtonBackground(int drawable) {
        this.setPickupButton.setBackgroundResource(drawable);
    }

    public void setSetPickupButtonTextColor(int color) {
        this.setPickupButton.setTextColor(color);
    }

    public void setSetPickupButtonClickable(boolean isClickable) {
        this.setPickupButton.setClickable(isClickable);
    }

    public void setCancelAcceptedClickable(boolean isClickable) {
        this.cancelAcceptedButton.setClickable(isClickable);
    }

    public void setPickupButtonEnabled(boolean enabled){
        this.pickupButton.setEnabled(enabled);
    }

    public boolean isPickupButtonEnabled(){
        return this.pickupButton.isEnabled();
    }

    public void setDropoffButtonEnabled(boolean enabled){
        this.dropoffButton.setEnabled(enabled);
    }

    /**
     * Gives both buttons out-of-zone accessibility descriptions; updateButtons calls this whenever
     * it is told the rider is outside the service area.
     */
    public void setOutOfZoneContentDescriptions(){
        this.pickupButton.setContentDescription(getContext().getString(R.string.talkback_pu_out_of_zone));
        this.dropoffButton.setContentDescription(getContext().getString(R.string.talkback_do_out_of_zone));
    }

    public void setPickupContentDescription(String address){
        // The talkback_pu_set_location string is used as a format string, filled with the address.
        this.pickupButton.setContentDescription(String.format(getContext().getString(R.string.talkback_pu_set_location), address));
    }

    public void setDropoffContentDescription(String address){
        // If the address equals the default dropoff text, the empty-location template is chosen.
        // Either template receives the address as its format argument.
        boolean setDropoff = getContext().getString(R.string.dropoff_default_address).equals(address);
        String format = setDropoff ? getContext().getString(R.string.talkback_do_set_location_empty): getContext().getString(R.string.talkback_do_set_location);
        this.dropoffButton.setContentDescription(String.format(format, address));
    }

    public void setSetPickupButtonContentDescription(String text) {
        this.setPickupButton.setContentDescription(text);
    }

    /**
     * INVISIBLE, unlike the GONE used in hidePickupButton, keeps the button's space in the layout
     * and posts no visibility event.
     */
    public void makePickupButtonInvisible(){
        this.pickupButton.setVisibility(View.INVISIBLE);
    }

    public void makeDropoffButtonInvisible(){
        this.dropoffButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Used for ACCEPTING_PROPOSAL. The margins are zeroed on the container's existing LayoutParams
     * object in place. That object must be a RelativeLayout.LayoutParams, or the cast throws
     * ClassCastException.
     */
    public void setPickupButtonInvisibleWithLayout() {
        this.setPickupButton.setVisibility(View.INVISIBLE);
        this.buttonContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) buttonContainer.getLayoutParams();
        param.setMargins(0, 0, 0, 0);
    }

    /**
     * The pickup and dropoff show and hide methods each post ButtonsVisibilityChangedEvent; the
     * confirm button's show and hide methods post nothing.
     */
    public void hidePickupButton() {
        this.pickupButton.setVisibility(View.GONE);
        postButtonsChangedEvent();
    }

    public void hideSetDropoffButton() {
        log.debug("BOOK_FLOW, " + "hideSetDropoffButton()");
        this.dropoffButton.setVisibility(View.GONE);
        postButtonsChangedEvent();
    }

    protected void showPickupButton() {
        this.pickupButton.setVisibility(View.VISIBLE);
        postButtonsChangedEvent();
    }

    public void showSetDropoffButton() {
        log.debug("BOOK_FLOW, " + "showSetDropoffButton()");
        this.dropoffButton.setVisibility(View.VISIBLE);
        postButtonsChangedEvent();
    }

    public void showSetPickupButton() {
        log.debug("BOOK_FLOW, " + "showSetPickupButton()");
        this.setPickupButton.setVisibility(View.VISIBLE);
    }

    /**
     * Showing the cancel view also makes the cancel accepted button clickable again, undoing what
     * cancelAcceptedClickListener may have done. It posts CancelProposalVisibilityEvent, the same
     * event class that hideCancelProposalButton posts.
     */
    public void showCancelProposalButton() {
        log.debug("BOOK_FLOW, " + "showCancelProposalButton, cancel accepted CLICKABLE = true");
        this.cancelAcceptedView.setVisibility(View.VISIBLE);
        setCancelAcceptedClickable(true);
        postEvent(new CancelProposalVisibilityEvent());
    }

    public boolean isCancelAcceptedVisible() {
        return this.cancelAcceptedView.getVisibility() == View.VISIBLE;
    }

    public boolean isCancelAcceptedButtonVisible() {
        return this.cancelAcceptedButton.getVisibility() == View.VISIBLE;
    }

    /**
     * The two controls are checked separately because setButtonType shows and hides only the
     * cancel view, never the cancel accepted button.
     */
    public boolean isAnyCancelVisible(){
        return isCancelAcceptedButtonVisible() || isCancelAcceptedVisible();
    }

    public void hideSetPickupButton() {
        log.debug("BOOK_FLOW, " + "hideConfirmProposalButton()");
        this.setPickupButton.setVisibility(View.GONE);
    }

    public void hideProposalProgressBar() {
        log.debug("BOOK_FLOW, hideProposalProgressBar()");
        // proposalProgressBar must already be set, through setProposalProgressBar or the public
        // field. INVISIBLE keeps its space in the layout.
        proposalProgressBar.setVisibility(View.INVISIBLE);
    }

    public void showProposalProgressBar() {
        // Changes visibility only; the bar's width is driven by onProposalTimerStarted.
        if (getRideSchedule() == null) {   // not shown while a ride schedule is set
            log.debug("BOOK_FLOW, showProposalProgressBar()");
            proposalProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideCancelProposalButton() {
        this.cancelAcceptedView.setVisibility(View.GONE);
        postEvent(new CancelProposalVisibilityEvent());
    }

    /**
     * Runs on the switch from PICKUP to DROPOFF. The dropoff button stays unclickable until a
     * later call re-enables it, for example onEnableDropoffButton, onHideDropoffSuggestions or
     * onServiceAreaLoaded.
     */
    private void afterSettingPickup() {
        log.debug("BOOK_FLOW, afterSettingPickup, setPickupButtonClickable = true");
        setPickupButtonClickable(true);
        log.debug("BOOK_FLOW, afterSettingPickup, setDropoffButtonClickable = false");
        setDropoffButtonClickable(false);
    }

    /**
     * Both buttons are enabled exactly when isPickupSet is true, and then name is ignored. With
     * isPickupSet false and isServiced true, pickup shows the out_of_zone text and dropoff shows
     * name. With both flags false, both buttons show out_of_zone.
     */
    public void setButtonLabels(boolean isPickupSet, boolean isServiced, String name){
        String setDropoff = getContext().getString(R.string.set_dropoff);
        String setPickup = getContext().getString(R.string.set_pickup);
        String outOfZone = getContext().getString(R.string.out_of_zone);

        setPickupButtonEnabled(isPickupSet);
        setDropoffButtonEnabled(isPickupSet);
        pickupButton.setText(!isPickupSet ? outOfZone : setPickup);
        String dropoffButtonLabel = isPickupSet ? setDropoff : (!isServiced ? outOfZone : name);
        dropoffButton.setText(dropoffButtonLabel);
    }

    public void onServiceAreaLoaded(){
        // Both buttons are made clickable, each only if its field is non-null.
        if (this.pickupButton != null) {
            log.debug("BOOK_FLOW, onServiceAreaLoaded, setPickupButtonClickable = true");
            this.setPickupButtonClickable(true);
        }
        if (this.dropoffButton != null) {
            log.debug("BOOK_FLOW, onServiceAreaLoaded, setDropoffButtonClickable = false");
            this.setDropoffButtonClickable(true);
        }
    }

    /**
     * Enables the dropoff button and restores its set_dropoff label, undoing an out-of-zone label
     * that setButtonLabels may have applied.
     */
    public void resetDropoffButton(){
        dropoffButton.setEnabled(true);
        dropoffButton.setText(R.string.set_dropoff);
    }

    /**
     * Does for the pickup button what resetDropoffButton does for dropoff, using the set_pickup
     * label.
     */
    public void clearOriginAddress(){
        pickupButton.setEnabled(true);
        pickupButton.setText(R.string.set_pickup);
    }

    /**
     * Pickup can be set only inside a service area, and dropoff only once there is a pickup.
     */
    public void updateButtons(boolean inServiceArea, @Nullable LatLng pickup, @Nullable LatLng dropoff){
        // Example: inServiceArea true with a null pickup enables only the pickup button. The
        // dropoff argument is not read. Content descriptions are replaced only when outside the
        // area; inside it they stay as last set.
        setPickupButtonEnabled(inServiceArea);
        setDropoffButtonEnabled(inServiceArea && pickup != null);
        if (!inServiceArea) {
            setOutOfZoneContentDescriptions();
        }
    }

    /**
     * Shows or hides the whole bottom buttons layout.
     */
    public void setVisible(boolean visible) {
        // GONE removes the container from layout, so every button inside it disappears with it.
        this.buttonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return this.buttonContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Leaves expense code entry: the buttons go back to confirming the proposal.
     */
    public void hideExpenseCodes() {
        // Goes through the full CONFIRM_PROPOSAL branch, so it also posts the PROPOSAL status and
        // shows the cancel view again.
        setButtonType(ButtonType.CONFIRM_PROPOSAL);
    }

    /**
     * The camera of the map these buttons sit on, as it stands now.
     */
    public CameraPosition getCameraState() {
        // Unwraps ContextWrapper layers from the container's context until a BaseMapActivity is
        // reached. If the chain ends without one, the cast below throws ClassCastException.
        Context context = buttonContainer.getContext();
        while (!(context instanceof BaseMapActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return ((BaseMapActivity) context).getMapController().getCameraPosition();
    }

    /**
     * Hides the cancel view and the timer bar, but leaves the buttons and the booking status
     * untouched.
     */
    public void hideProposalViews(){
        hideCancelProposalButton();
        hideProposalProgressBar();
    }

    @Override
    public void onUpdated(CancellationResponse response) {
        // Both update callbacks only log; neither changes the cancel button's clickability.
        log.debug("BOOK_FLOW, mCancelAcceptedRideButton 1, CLICKABLE = true");
    }

    @Override
    public void onUpdateError(APIError error) {
        log.debug("BOOK_FLOW, mCancelAcceptedRideButton 2, CLICKABLE = true");
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    protected void postEvent(@NonNull Object event) {
        // Uses the same application-wide bus as BasePresenter.postEvent.
        ViaRiderApplication.getInstance().getEventBus().post(event);
    }

    /**************************EVENTS***********************************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnableDropoffButton(ActiveChangedEvent event){
        // The dropoff button's clickability follows the event's active flag. Like the other
        // handlers marked ThreadMode.MAIN, this runs on the main thread, so views are changed
        // directly.
        log.debug("BOOK_FLOW, onDisableDropoffButtonClick: setDropoffButtonClickable = " + event.isActive());
        setDropoffButtonClickable(event.isActive());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideDropoffSuggestions(HideDropoffSuggestionsEvent event){
        log.debug("BOOK_FLOW, onHideDropoffSuggestions: setDropoffButtonClickable = true");
        setDropoffButtonClickable(true);
    }

    /**
     * Resets the 'set dropoff' button on the map to 'set dropoff'.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuyMoreRides(EventKilo event){
        log.debug("BOOK_FLOW, reset dropoff button");
        resetDropoffButton();
    }

    /**
     * Resets the 'set dropoff' button when the 'dropoff not set' state is received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartDropoffSuggestions(PickupDropoffPresenter.DropoffState state){
        // Any state other than DROPOFF_NOT_SET is ignored.
        switch (state) {
            case DROPOFF_NOT_SET:
                log.debug("BOOK_FLOW, reset dropoff button");
                resetDropoffButton();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the proposal progress bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProposalTimerFinished(EventDelta event){
        log.debug("BOOK_FLOW, onProposalTimerFinished: hideProposalPopup");
        hideProposalProgressBar();
    }

    public void setProposalProgressBar(View proposalProgressBar) {
        this.proposalProgressBar = proposalProgressBar;
    }

    public void setProposalTimerBackground(RideSupplier rideSupplier) {
        // The SHARED_TAXI supplier gets its own timer background; any other supplier, including
        // null, gets the default one.
        proposalProgressBar.setBackgroundResource(rideSupplier == RideSupplier.SHARED_TAXI ? R.drawable.proposal_timer_bg_st : R.drawable.proposal_timer_bg);
    }

    /**
     * starts the animation of the proposal timer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProposalTimerStarted(TimeEvent event){
        log.debug("BOOK_FLOW, onProposalTimerStarted: show progress");
        // The bar starts at the screen width minus twice the margin_left_ab_style dimension, and
        // shrinks linearly to zero over event.getTime() milliseconds; the double negation leaves
        // the value unchanged. Example: a 1080 px screen with a 16 px margin starts at 1048 px.
        ValueAnimator slideAnimator = ValueAnimator.ofInt(-(-(screenWidth-2*(getContext().getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style)))), 0);
        slideAnimator.setInterpolator(new LinearInterpolator());
        slideAnimator.addUpdateListener ((ValueAnimator valueAnimator) -> {
            int value = (Integer) valueAnimator.getAnimatedValue();
            // On every frame the width is written into the existing LayoutParams, which are then
            // set back on the bar so it is laid out again.
            ViewGroup.LayoutParams layoutParams = proposalProgressBar.getLayoutParams();
            layoutParams.width = value;
            proposalProgressBar.setLayoutParams(layoutParams);
        });
        slideAnimator.setDuration(event.getTime());
        slideAnimator.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSuggestedProposalHide(SuggestedProposalHideEvent event){
        hideProposalProgressBar();
    }

    /************************ BLOCKS TOUCHES ON THE PICKUP AND DROPOFF BUTTONS WHILE THE CAMERA MOVES *****************************/
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes every touch, so while this listener is attached the buttons'
        // click listeners never fire.
        return true;
    }

    @Override
    public void onPosition(int reason) {
        log.debug("DISABLED PICKUP BUTTON: onCameraMoveStarted(). Reason: " + reason);
        // Any reason other than 1 blocks touches on both buttons; a reason of 1 leaves them
        // touchable.
        if(reason != 1) {
            pickupButton.setOnTouchListener(this);
            dropoffButton.setOnTouchListener(this);
        }
    }

    @Override
    public void onRefresh() {
        log.debug("DISABLED PICKUP BUTTON: onCameraMoveFinished()");
        // Detaching the listener restores normal clicks once the camera stops.
        pickupButton.setOnTouchListener(null);
        dropoffButton.setOnTouchListener(null);
    }

    public RideSchedule getRideSchedule() {
        return rideSchedule;
    }

    public void setRideSchedule(RideSchedule rideSchedule) {
        this.rideSchedule = rideSchedule;
    }

    public void clearRideSchedule() {
        this.rideSchedule = null;
    }

    /**
     * The states setButtonType switches between. ACCEPTING_PROPOSAL and NO_BUTTON share one branch
     * and differ only in whether views become INVISIBLE or GONE.
     */
    public enum ButtonType {
        NO_BUTTON, PICKUP, DROPOFF, CONFIRM_PROPOSAL, ACCEPTING_PROPOSAL;
    }

    private void postButtonsChangedEvent() {
        this.postEvent(new ButtonsVisibilityChangedEvent());
    }
}
