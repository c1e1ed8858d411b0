/*
 * Coordinates the pickup and dropoff address bars. It keeps a pickup state, a dropoff state and
 * the address type being edited, and most setters route each call to the pickup or dropoff half of
 * the view according to that type. Taps on the address bars and the schedule button become events
 * on the bus, and every dropoff state change also broadcasts whether the screen is active. A
 * refresh-email tap starts a five-second countdown that checks the shared account each second and
 * hides the email warning once verification is seen. Token results clear both addresses after a
 * no-show, or the searched addresses when a feedback ride is pending.
 */
package via.rider.presenter;

import android.location.Address;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.transition.TransitionListenerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.SingleClickListener;
import via.rider.components.map.PickupDropoffAddressView;
import via.rider.components.timepicker.RideSchedule;
import via.rider.eventbus.event.ActiveChangedEvent;
import via.rider.eventbus.event.RefreshEmailVerificationEvent;
import via.rider.eventbus.event.RequestEvent;
import via.rider.eventbus.event.ResetAddressesEvent;
import via.rider.eventbus.event.ShowSchedulerEvent;
import via.rider.eventbus.event.StopLabelEvent;
import via.rider.eventbus.event.VisibilityChangedEvent;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.verification.VerificationState;
import via.rider.listeners.AddressSearchView;
import via.rider.listeners.ItemListener;
import via.rider.listeners.api.ResultListener;
import via.rider.listeners.api.TokenListener;
import via.rider.model.PlaceCategory;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.repository.FeatureToggleRepository;
import via.rider.repository.SearchedAddressRepository;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DateFormatter;
import via.rider.util.ViaLogger;

/**
 * Manages pickup and dropoff pages UI & Logic
 */
public class PickupDropoffPresenter extends BasePresenter<PickupDropoffAddressView> implements ResultListener, TokenListener {
    private static final ViaLogger logger = ViaLogger.forClass(PickupDropoffPresenter.class);
    //State of Pickup Page when first launched {@link PickupState}
    private PickupState pickupState = PickupState.PICKUP_NOT_SET;

    /**
     * State of Dropoff Page when first launched {@link DropoffState}
     */
    private DropoffState dropoffState = DropoffState.DROPOFF_NOT_SET;
    /**
     * Selects which half of the view the shared setters target; starts as PICKUP and changes only
     * through setAddressType and setInDropoffSelection.
     */
    private PlaceCategory addressType = PlaceCategory.PICKUP;
    // Indicates if user is editing the text of address manually
    private boolean manualEntry = false;
    //Indicates if ride is scheduled or not
    private boolean scheduled;
    /**
     * The most recently started countdown, kept so cancelEmailTimer can stop it; each refresh tap
     * assigns a new one.
     */
    private CountDownTimer emailTimer;
    /**
     * Null means the ride is for now; setScheduledTime refreshes the schedule label whenever it
     * changes.
     */
    private RideSchedule scheduledTime = null;

    /**
     * Consumes the Enter key-down so the address inputs never receive it; every other key, and
     * Enter key-up, returns false and passes through.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        return true;
                }
            }
            return false;
        }
    };

    /**
     * Field initializers run right after the BasePresenter constructor returns, so whatever that
     * constructor sets up is in place when getContext() is called here.
     */
    private FeatureToggleRepository featureToggles = new FeatureToggleRepository(getContext());

    // Repository for searched addresses
    private SearchedAddressRepository searchedAddresses = new SearchedAddressRepository();

    public PickupDropoffPresenter(PickupDropoffAddressView parentView, GoogleApiClient mGoogleApiClient) {
        super(parentView);

        // Taken from the shared singleton before the listeners are bound.
        this.favoritesAddressRepository = FavoritesAddressRepository.getInstance();
        bindViewListeners();
    }

    protected void bindViewListeners() {
        getView().setOnDescribeDropoffClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Tapping the dropoff bar acts only while the pickup input is hidden, and the
                // current DropoffState value itself is posted as the event.
                if (!getView().isPickupVisible()) {
                    AnalyticsEvents.logEvent("do_address_bar_click");
                    postEvent(dropoffState);
                }
            }
        });

        getView().setOnDescribePickupClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The visibility event goes out on every tap, even when the pickup input is open
                // and nothing else happens.
                ViaRiderApplication.getInstance().getEventBus().post(new VisibilityChangedEvent(false));
                if (!getView().isPickupVisible()) {
                    // PICKUP_NOT_SET requests setting the pickup; PICKUP_SET requests the next
                    // step unless manual editing is in progress, and the analytics ride_phase is
                    // set_pu or set_do to match.
                    switch (pickupState) {
                        case PICKUP_NOT_SET:
                            AnalyticsEvents.logEvent("pu_address_bar_click", "ride_phase",
                                    "set_pu");

                            postEvent(new RequestEvent(PickupState.PICKUP_NOT_SET));
                            break;
                        case PICKUP_SET:
                            // Skip while the user is editing the address manually
                            if (isManualEntry()) {
                                return;
                            }

                            AnalyticsEvents.logEvent("pu_address_bar_click", "ride_phase",
                                    "set_do");

                            postEvent(new RequestEvent(PickupState.PICKUP_SET));
                            break;
                    }
                }
            }
        });
        getView().setPickupEtKeyListener(keyListener);
        getView().setDropoffEtKeyListener(keyListener);

        getView().setScheduleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postEvent(new ShowSchedulerEvent());
            }
        });
        // The button is disabled and the countdown started, so the refresh event cannot be posted
        // again until the timer finishes or verification is seen.
        getView().setRefreshEmailClickListener(v -> {
            postEvent(new RefreshEmailVerificationEvent());
            getView().setRefreshEmailVerificationButtonEnabled(false);
            startEmailTimer();
        });
    }

    private void startEmailTimer() {
        // Five seconds with one-second ticks gives one account check per second; a tick that finds
        // VERIFIED cancels the timer, so onFinish does not run, and hides the email warning
        // through showDropdown.
        emailTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccount();
                if (accountResponse != null && accountResponse.getRiderAccount().getEmailVerificationState() != null
                        && VerificationState.VERIFIED.equals(accountResponse.getRiderAccount().getEmailVerificationState().getState())) {
                    cancelEmailTimer();
                    showDropdown();
                }
            }

            @Override
            public void onFinish() {
                logger.debug("BOOK_FLOW, countdown timer finished");
                // Reached only when the five seconds pass without a verified account, letting the
                // user request another refresh.
                getView().setRefreshEmailVerificationButtonEnabled(true);
            }
        };
        emailTimer.start();
    }

    public void cancelEmailTimer() {
        if (emailTimer != null) {
            logger.debug("BOOK_FLOW, cancelRefreshEmailVerificationTimer");
            emailTimer.cancel();
        }
    }

    @Override
    public void onResult(CancellationFeedback result) {

    }

    @Override
    public void onResultError(APIError error) {

    }

    /**
     * Besides clearing the text, both last address locations are forgotten.
     */
    public void clearAddresses() {
        getView().clearAddresses();
        getView().setLastDropoffAddressLoc(null);
        getView().setLastPickupAddressLoc(null);
    }

    @Override
    public void onTokenError(APIError error) {

    }

    /**
     * Clears the addresses after a no-show, or the searched addresses when there is a ride to give feedback on
     *
     * @param result Ride State Message {@link RideStateMessage}
     */
    @Override
    public void onTokenReceived(RideStateMessage result, boolean isNoShow) {
        // A pending SEARCHING_FOR_DRIVER or NO_AVAILABLE_DRIVER status does nothing. Otherwise,
        // when isNoShow is true and the current ride has a status, only NO_SHOW clears both
        // addresses; failing that branch, a pending feedback ride empties the searched addresses.
        if ((result.getPendingRideStatus() != null && result.getPendingRideStatus().equals(RideStatus.SEARCHING_FOR_DRIVER)) ||
                (result.getPendingRideStatus() != null && result.getPendingRideStatus().equals(RideStatus.NO_AVAILABLE_DRIVER))) {
        } else if (result != null && result.getCurrentRideDetails() != null && result.getCurrentRideDetails().getRideStatus() != null && isNoShow) {
            switch (result.getCurrentRideDetails().getRideStatus()) {
                case NO_SHOW:
                    clearAddresses();
                    break;
                default:
                    break;
            }
        } else if (result.getFeedbackRide() != null) {
            searchedAddresses.clear();
        }
    }
    public void disableViewClicks() {
        logger.debug("DISABLED PICKUP BUTTON: disableViewClicks()");
        getView().disableDescribeClicks();
    }
    public void enableViewClicks() {
        logger.debug("DISABLED PICKUP BUTTON: enableViewClicks()");
         getView().enableDescribeClicks();
    }
    public void setPickupAddress(@Nullable String address) {
        // A null or empty address is ignored, so the bar keeps its previous text and no
        // StopLabelEvent is posted; the dropoff setter below follows the same rule.
        if (!TextUtils.isEmpty(address)) {
            getView().setPickupAddress(address);
            postEvent(new StopLabelEvent(PlaceCategory.PICKUP, address));
        }
    }
    public void setDropoffAddress(@Nullable String address) {
        if (!TextUtils.isEmpty(address)) {
            getView().setDropoffAddress(address);
            postEvent(new StopLabelEvent(PlaceCategory.DROPOFF, address));
        }
    }
    public void setPickupTitle(@StringRes int title) {
        getView().setPickupAddressTitle(title);
    }
    public String getPickupAddress() {
        return getView().getPickupAddress();
    }
    public String getDropoffAddress() {
        return getView().getDropoffAddress();
    }

    public void setDescribeDropoffVisibility(int visibility) {
        getView().setDescribeDropoffVisibility(visibility);
    }
    public void updatePickupIcon(boolean pu) {
        // true shows the edit icon, false the search icon; the dropoff version below follows the
        // same mapping.
        getView().setPickupLeftImage(pu ? R.drawable.ic_pu_edit : R.drawable.ic_pu_search);
    }
    public void updateDropoffIcon(boolean pu) {
        getView().setDropoffLeftImage(pu ? R.drawable.ic_do_edit : R.drawable.ic_do_search);
    }


    /**
     * Whether the user is editing the address text manually
     */
    public boolean isManualEntry() {
        return manualEntry;
    }

    public void setManualEntry(boolean manualEntry) {
        this.manualEntry = manualEntry;
    }

    public void setPickupState(@NonNull PickupState pickupState) {
        this.pickupState = pickupState;
    }

    public PickupState getPickupState() {
        return pickupState;
    }

    public void setDropoffState(@NonNull DropoffState dropoffState) {
        logger.debug("DROPOFF BLOCKED set dropoff state to " + dropoffState.name());
        this.dropoffState = dropoffState;
        // Every state change posts ActiveChangedEvent: false for DROPOFF_NOT_SET, true for
        // DROPOFF_RESET or DROPOFF_SET.
        if (this.dropoffState == DropoffState.DROPOFF_NOT_SET) {
            postEvent(new ActiveChangedEvent(false));
        } else {
            postEvent(new ActiveChangedEvent(true));
        }
    }

    public boolean isDropoffSet() {
        // Both DROPOFF_RESET and DROPOFF_SET count as set; only DROPOFF_NOT_SET does not.
        return dropoffState == DropoffState.DROPOFF_RESET || dropoffState == DropoffState.DROPOFF_SET;
    }

    /**
     * Checks if editing Pickup
     */
    public boolean isPickupEditing() {
        return getView().isDropoffVisible();
    }

    /**
     * Post reset event to reset address boxes
     */
    public void postResetEvent() {
        postEvent(new ResetAddressesEvent());
    }

    /**
     * Resets pickup and dropoff address boxes
     */

    public void resetAddresses() {
        // Clear the addresses
        clearAddresses();

        // Hide dropoff address
        setDescribeDropoffVisibility(View.GONE);

        // Reset the pickup button icon
        updatePickupIcon(true);

        // Reset the dropoff button icon
        updateDropoffIcon(true);

        // Post Reset toggle
        postResetEvent();

        // Switch state to pickup state
        setPickupState(PickupState.PICKUP_NOT_SET);
    }

    public void setAddressType(@NonNull PlaceCategory type) {
        this.addressType = type;
    }

    /**
     * Whether the dropoff is the address being chosen.
     */
    public boolean isInDropoffSelection() {
        return addressType == PlaceCategory.DROPOFF;
    }

    /**
     * Leaving dropoff selection goes back to choosing the pickup.
     */
    public void setInDropoffSelection(boolean inDropoffSelection) {
        setAddressType(inDropoffSelection ? PlaceCategory.DROPOFF : PlaceCategory.PICKUP);
    }

    /**
     * Empties the search input of the current address type.
     */
    public void clearSearch() {
        // Only the input of the current address type is emptied; the other keeps its text.
        getView().setAddressText(addressType, "");
    }

    /**
     * Whether a search input with its suggestions is showing.
     */
    public boolean isAutocompleteActive() {
        return getView().isPickupVisible() || getView().isDropoffVisible();
    }

    /**
     * Focusing opens the dropoff search input; unfocusing closes the inputs and the keyboard.
     */
    public void setDropoffFocused(boolean focused) {
        if (focused) {
            getView().showAddress(PlaceCategory.DROPOFF);
        } else {
            getView().animateAddress(PlaceCategory.DROPOFF, null);
        }
    }

    public void setDropoffSearchEnabled(boolean enabled) {
        getView().setAddressEnabled(enabled, PlaceCategory.DROPOFF);
    }


    public void updateAddress(@NonNull LatLng addressLatLng,
                                        @Nullable ItemListener callback,
                                        boolean isManualEntry) {

        // Routes by addressType alone; the isManualEntry argument is passed straight through, and
        // the manualEntry field is neither read nor changed here.
        switch (addressType) {
            case PICKUP:
                logger.debug("updateAddressWithCallback() mAddressType=PICKUP latLng: " + addressLatLng);
                updatePickupAddress(addressLatLng, callback,
                        isManualEntry);
                break;

            case DROPOFF:
                logger.debug("updateAddressWithCallback() mAddressType=DROPOFF latLng: " + addressLatLng);
                updateDropoffAddress(addressLatLng, callback,
                        isManualEntry);
                break;
        }
    }
    /**
     * Updates Pickup Address
     *
     * @param latLng       Lat Lng of requested pickup {@link LatLng}
     * @param callback     Callback for the address update {@link ItemListener}
     * @param isManualEntry Determines if user is manually entering the place or not
     */
    public void updatePickupAddress(@NonNull LatLng latLng,
                                                    @Nullable ItemListener callback,
                                                    boolean isManualEntry) {
        logger.debug("updatePickupAddress(): latLng: " + latLng);
        getView().updatePickupAddress(latLng, callback, isManualEntry);
    }

    /**
     * Updates Dropoff Address
     *
     * @param latLng       Lat Lng of requested dropoff {@link LatLng}
     * @param callback     Callback for the address update {@link ItemListener}
     * @param isManualEntry Determines if user is manually entering the place or not
     */
    public void updateDropoffAddress(@NonNull LatLng latLng,
                                                     @Nullable ItemListener callback,
                                                     boolean isManualEntry) {
        logger.debug("updateDropoffAddress(): latLng: " + latLng);
        getView().updateDropoffAddress(latLng, callback, isManualEntry);
    }

    /**
     * Sets the time the current address was last typed
     *
     * @param millis The time address is last typed in millis
     */
    public void setAddressTimestamp(long millis) {
        // Only the half matching addressType is stamped; the other keeps its previous time.
        switch (addressType) {
            case PICKUP:
                getView().setPickupAddressTimestamp(millis);
            break;
            case DROPOFF:
                getView().setDropoffAddressTimestamp(millis);
            break;
        }
    }

    public void setSkipAddressSearch(boolean skipAddressSearch) {
        // Like the timestamp, the skip flag goes only to the half matching addressType.
        switch (addressType) {
            case PICKUP:
                getView().setSkipPickupAddressSearch(skipAddressSearch);
            break;
            case DROPOFF:
                getView().setSkipDropoffAddressSearch(skipAddressSearch);
            break;
        }
    }

    public void setAutoTextUpdate(boolean autoTextUpdate) {
        // Unlike the other setters, this one applies to both halves whatever the address type.
        getView().setPickupAutoTextUpdate(autoTextUpdate);
        getView().setDropoffAutoTextUpdate(autoTextUpdate);
    }

    /**
     * Updates the address search of the current address type
     */
    public void updateAddressSearch(boolean showCurrentLocationAboveSuggestions) {
        getView().updateAddressSearch(showCurrentLocationAboveSuggestions, addressType);
    }

    public void setLastAddressLocation(LatLng location) {
        // The remembered location is stored for the current address type only.
        switch (addressType) {
            case PICKUP:
                getView().setLastPickupAddressLoc(location);
            break;
            case DROPOFF:
                getView().setLastDropoffAddressLoc(location);
            break;
        }
    }

    public boolean isViewFocused() {
        // Only the pickup input's visibility is checked here.
        return getView().isPickupVisible();
    }

    public void refreshAddressText() {
        getView().refreshAddressText(addressType);
    }

    public void refreshAddressType() {
        getView().refreshAddressType(addressType);
    }

    public void setCategoryIconEnabled(boolean enabled) {
        getView().setCategoryIconEnabled(enabled);
    }
    public int getPickupHeight() {
        return getView().getPickupViewHeight();
    }
    public int getDropoffHeight() {
        return getView().getDropoffViewHeight();
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void resetPrescheduleText() {
        // Sets the label back to the now string and drops the schedule; unlike
        // updatePrescheduleText, the schedule row's visibility is left unchanged.
        getView().setPrescheduleStringByPickupText(getContext().getString(R.string.now));
        scheduledTime = null;
    }

    public void updatePrescheduleText() {
        // A null scheduled time shows the now string, otherwise the time range formatted from the
        // schedule.
        getView().setPrescheduleStringByPickupText(scheduledTime == null ? getContext().getString(R.string.now) : DateFormatter.formatTimeRange(getContext(), scheduledTime, false));
        // Shown once prescheduling is offered: "now" or the scheduled time, a tap opens the scheduler.
        getView().setScheduleVisibility(View.VISIBLE);

    }
    public RideSchedule getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(RideSchedule scheduledTime) {
        // Stored before the label refresh because updatePrescheduleText reads the field; passing
        // null shows the now string.
        this.scheduledTime = scheduledTime;
        updatePrescheduleText();

    }
    public void updateClearButtonVisibility(Editable isEmpty) {
        // An empty Editable hides the clear button of the current address type and any text shows
        // it; every type other than PICKUP uses the dropoff button.
        if (addressType == PlaceCategory.PICKUP) {
            getView().setClearPickupVisibility(isEmpty.length() == 0 ? View.GONE : View.VISIBLE);
        } else {
            getView().setClearDropoffVisibility(isEmpty.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Gets the address suggestion view
     *
     * @return {@link AddressSearchView}
     */
    public AddressSearchView getAddressView() {
        // The address view is the presenter's own view, exposed through its AddressSearchView
        // type.
        return getView();
    }

    /**
     * Gets the current editable address type
     *
     * @return {@link PlaceCategory}
     */
    public PlaceCategory getCurrentAddressType() {
        // Derived from pickupState, not addressType: PICKUP while the pickup is not set, DROPOFF
        // afterwards, so it can differ from getAddressType.
        return pickupState.equals(PickupState.PICKUP_NOT_SET) ? PlaceCategory.PICKUP : PlaceCategory.DROPOFF;
    }

    public PlaceCategory getAddressType() {
        return addressType;
    }

    public void updateSearchedAddresses(ArrayList<Address> results) {
        // Results are stored under the formatted text of whichever address getCurrentAddressType
        // selects, not the one addressType selects.
        if (getCurrentAddressType().equals(PlaceCategory.PICKUP)) {
            searchedAddresses.updatePickupAddress(getAddressView().formatAddress(PlaceCategory.PICKUP), results);
        } else {
            searchedAddresses.updateDropoffAddress(getAddressView().formatAddress(PlaceCategory.DROPOFF), results);
        }
    }

    public void hideDropdown() {
        // hideDropdown shows the email warning and showDropdown hides it; the email timer calls
        // showDropdown once verification is seen.
        getView().showEmailWarning();
    }

    public void showDropdown() {
        getView().hideEmailWarning();
    }

    public void addTransitionListener(TransitionListenerAdapter listener) {
        getView().addTransitionListener(listener);
    }

    public void setEmailWarningText(String warningText) {
        getView().setEmailVerificationWarningText(warningText);
    }

    public boolean isEmailWarningShown() {
        return getView().isEmailWarningVisible();
    }

    /**
     * PICKUP_NOT_SET is both the starting value and the value resetAddresses returns to;
     * getCurrentAddressType maps it to PICKUP and PICKUP_SET to DROPOFF.
     */
    public enum PickupState {
        PICKUP_SET, PICKUP_NOT_SET
    }

    /**
     * Enum that indicates the current state of dropoff
     */
    public enum DropoffState {
        DROPOFF_NOT_SET, // 1. Initial state which indicates that dropoff is not set yet
        DROPOFF_RESET,   // 2. The dropoff was reset
        DROPOFF_SET      // 3. The dropoff is set
    }
}
