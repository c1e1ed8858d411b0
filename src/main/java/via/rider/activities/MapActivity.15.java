package via.rider.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import via.rider.ViaRiderApplication;
import via.rider.components.MessageDialog;
import via.rider.components.proposal.ProposalStyles;
import via.rider.config.MarkerType;
import via.rider.dialogs.RateSuggestionsDialog;
import via.rider.eventbus.event.ComponentStateEvent;
import via.rider.eventbus.event.ErrorEvent;
import via.rider.eventbus.event.MapPaddingEvent;
import via.rider.eventbus.event.NavigationDrawerClosedEvent;
import via.rider.eventbus.event.NavigationDrawerOpenedEvent;
import via.rider.eventbus.event.OpenStreetViewEvent;
import via.rider.eventbus.event.PrescheduledRideCanceledEvent;
import via.rider.eventbus.event.ProposalChangedEvent;
import via.rider.eventbus.event.ServiceAreaUpdatedEvent;
import via.rider.eventbus.event.ShowSchedulerEvent;
import via.rider.eventbus.event.StopLabelEvent;
import via.rider.eventbus.event.TextEvent;
import via.rider.eventbus.event.TippingInfoEvent;
import via.rider.eventbus.event.UpdateMapPaddingsEvent;
import via.rider.eventbus.event.VisibilityChangedEvent;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.request.TippingRequest;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.ServicePolygonsResponse;
import via.rider.frontend.response.TippingOptions;
import via.rider.listeners.ActionListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.fragments.MapHostFragment;
import via.rider.model.Address2;
import via.rider.model.GetAccountFailure;
import via.rider.model.PickupAnalytics;
import via.rider.model.PlaceCategory;
import via.rider.model.StopPoint;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.EmailVerificationRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.PermissionsHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener, ScrollListener,
		MapHostFragment.MapReadyListener
{
	protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

	/**
	 * Volatile so that a change is seen at once by readers on other threads.
	 */
	public static volatile boolean autoZoomInProgress = false;
	protected boolean isActive = false;

	private StopPoint addressType = StopPoint.PICKUP;

	protected UserHelpInfoRepository userHelpInfoRepository;
	protected RideProposalRepository rideProposalRepository;
	private EmailVerificationRepository emailVerificationRepository;
	protected List<View> overlayViews;

	//region current modes and statuses
	private boolean heartbeatSent = false;
	protected boolean hasRideStatus = false;
	protected boolean isExpressRide = false;
	protected boolean addPickup = true;
	private boolean firstLoad = true;

	protected boolean isAddressSearching = false;
	protected boolean bookingInProgress2 = false;
	public boolean refreshRequested = false;
	protected boolean zoomRequested = false;
	protected boolean proposalDisplayed = false;
	//endregion


	protected String pickupAddress;
	protected String currentAddress;
	protected String headerText;

	private String placeholderText = "N/A";

	protected String destinationAddress;
	protected String destinationLabel;
	protected String destinationId;

	private boolean fareInfoShown = false;
	protected boolean gesturesBlocked = false;

	protected String currentAddress2;

	protected LatLng pickupLatLng;
	protected LatLng dropoffLatLng;

	protected ToolbarPresenter rideStatusPoller;
	protected DropoffSuggestionsPresenter dropoffSuggestions;
	protected ProposalPresenter proposalState;
	protected PassengerMarkerController buttonPanel;
	protected AddressInputMode bottomButtons;

	protected MessageDialog alertDialog;
	protected MessageDialog activeDialog;
	private MessageDialog errorDialog2;


	protected PickupAnalytics accountInfo = new PickupAnalytics();

	private String pickupTimeText;
	private String dropoffTimeText;
	private String dropoffAddressText;
	private String feedbackText;
	private String cancelReasonText;
	private String cancelReasonText2;
	protected Long proposalId;
	protected ScheduleStatus proposalState2;

	// =============================================================================

	private class EnjoyTheRideErrorListener implements ErrorListener
	{
		private Activity activity;

		private EnjoyTheRideErrorListener(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onErrorResponse(final APIError error)
		{
			hideProgressLayout2();
			getStateManager().reportRideError(error);

			try
			{
				throw error;
			}
			catch (final APIError caught2)
			{
				LOG.error2(new StringBuilder()
						.append("OnGetEnjoyTheRideScreenStringsError APIError: ").append(caught2.getClass().toString())
						.append(": ").append(caught2.getMessage()).toString());
				showApiErrorDialog(caught2, null);
			}
		}
	}

	private class FeedbackDetailsResponseListener implements ResponseListener {

		@Override
		public void onResponse(final Object response) {
			handleFeedbackDetails((FeedbackResponse) response);
		}

		public void handleFeedbackDetails(FeedbackResponse feedbackResponse) {
			if (!isFinishing() && feedbackDialog != null && feedbackDialog.isShowing()) {
				feedbackDialog.dismiss();
			}

			// A missing or empty feedback text fetches the proposal at once. Otherwise the fetch
			// waits until the message dialog is clicked.
			if (feedbackResponse.getFeedbackText() == null || TextUtils.isEmpty(feedbackResponse.getFeedbackText())) {
				fetchRideProposal(new GetAccountFailure(getClass(),"OnRideFeedbackDetailsResponse::else"));
			} else {
				AlertDialogs.showMessageDialog(MapActivity.this, feedbackResponse.getFeedbackText(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								fetchRideProposal(new GetAccountFailure(getClass(),"OnRideFeedbackDetailsResponse::showAlertDialog"));
							}
						});
			}
		}
	}

	private RateSuggestionsDialog feedbackDialog;


	protected class CancelRideResponseListener implements ResponseListener
	{
		@Override
		public void onResponse(final Object response)
		{
			handleCancelRideResponse((CancellationFeedback) response);
		}

		public void handleCancelRideResponse(final CancellationFeedback feedbackResponse)
		{
			dismissProgress();
			getStateManager().reportCancelResponse(feedbackResponse);

			// Ride repositories and the dropoff are cleared only when a ride was in progress.
			if (getMapController().getCurrentRide() != null)
			{
				hideProgressLayout2();
				LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
				clearRideRepositories2();
				resetDropoff();

				LOG.debug2("onCancelRideResponse sending important hearbeat");
				sendImportantHeartbeat(false);
				setRideSource(RideSupplier.VIA);
				rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
			}

			// The passenger count resets to 1 after every cancel response, even when there was no
			// current ride.
			buttonPanel.setPassengerCount(1);
		}
	}

	// =============================================================================
	public interface ActionCallback
	{
		public void onComplete();
	}

	// =============================================================================

	public void handleOriginAddress(Address2 address)
	{
		// A full address equal to the default pickup text is a placeholder, not a real location.
		// It clears the origin instead of storing it.
		if(getString(singapore.lta.R.string.pickup_default_address).equals(address.getFullAddress()))
		{
			clearOriginAddress();
		}
		else
		{
			pickupAddress = address.getFullAddress();
			currentAddress = address.getShortAddress();
			headerText = address.getProposalAddress();

			LOG.debug2("CHECK_ORIGIN_ADDRESS, origin = " + pickupAddress +
					", originShort = " + currentAddress +
					", originForProposal = " + headerText);

			getPickupDropoffController().setPickupAddress2(pickupAddress);
		}
	}

	public void handleDestinationAddress(Address2 address)
	{
		// A full address equal to the dropoff marker text clears the destination instead of being
		// stored.
		if(getString(singapore.lta.R.string.dropoff_marker_location).equals(address.getFullAddress()))
		{
			clearDestinationAddress();
		}
		else
		{
			destinationAddress = address.getFullAddress();
			destinationLabel = address.getShortAddress();
			destinationId = address.getProposalAddress();

			LOG.debug2("CHECK_ORIGIN_ADDRESS, destination = " + destinationAddress +
					", destinationShort = " + destinationLabel +
					", destinationForProposal = " + destinationId);

			getPickupDropoffController().setDropoffAddress2(destinationAddress);
		}
	}

	public void clearOriginAddress()
	{
		LOG.debug2("CHECK_ORIGIN_ADDRESS, clearOriginAddress");

		// Only the local fields are cleared. The pickup/dropoff controller keeps whatever address
		// it was last given.
		pickupAddress = null;
		currentAddress = null;
		headerText = null;
	}

	public void clearDestinationAddress()
	{
		LOG.debug2("CHECK_ORIGIN_ADDRESS, clearDestinationAddress");

		destinationAddress = null;
		destinationLabel = null;
		destinationId = null;
	}

	@Override protected String getAddress()
	{
		// Any stop type other than PICKUP or DROPOFF yields null.
		if (StopPoint.PICKUP.equals(addressType))
		{
			return pickupAddress;
		}
		else if (StopPoint.DROPOFF.equals(addressType))
		{
			return destinationAddress;
		}
		else
		{
			return null;
		}
	}

	protected void applyDestinationAddress(boolean shouldUseCurrent, Address2 apiAddress)
	{
		// When the current destination is kept, the fields stay as they are. The controller below
		// is still refreshed with the existing value.
		if(!shouldUseCurrent)
		{
			LOG.debug2("CHECK_ORIGIN_ADDRESS, destination = " + apiAddress.getFullAddress() +
					", destinationShort = " + apiAddress.getShortAddress() +
					", destinationForProposal = " + apiAddress.getProposalAddress() +
					", current = " + currentAddress2);

			// Assign the full address first, because the short and proposal forms fall back to it.
			// An empty full address falls back to currentAddress2.
			destinationAddress = TextUtils.isEmpty(apiAddress.getFullAddress()) ?
					currentAddress2 : apiAddress.getFullAddress();

			destinationLabel = TextUtils.isEmpty(apiAddress.getShortAddress()) ?
					destinationAddress : apiAddress.getShortAddress();

			destinationId = TextUtils.isEmpty(apiAddress.getProposalAddress()) ?
					destinationAddress : apiAddress.getProposalAddress();
		}

		getPickupDropoffController().setDropoffAddress2(destinationAddress);
	}


	@Override
	public void applyServiceArea(ServicePolygonsResponse response)
	{
		if(getMapController() !=null)
		{
			getMapController().applyServiceArea(response);
		}

		// The update event is posted even when there is no map controller to apply the area to.
		ViaRiderApplication.getInstance().getEventBus().post(new ServiceAreaUpdatedEvent());
	}

	// =============================================================================

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAcceptedProposalShown(MapPaddingEvent event)
	{
		LOG.debug2("PROFILES, onAcceptedProposalShown(): bottomViewHeight = " + event.getBottomPadding());

		// Map padding follows the event only while the accepted proposal is shown. The location
		// button margin is updated every time, and its left and right margins are forced to 0.
		if (getAcceptedProposalController().isShown())
		{
			LOG.debug2("PROFILES, onAcceptedProposalShown(), getGoogleMapController().setMapPadding");
			getMapController().setVerticalPadding(event.getTopOffset() + getMapPaddingTop(), event.getBottomPadding());
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentLocationButton.getLayoutParams();
		final int bottom = event.getBottomPadding();
		LOG.debug2("PROFILES, onAcceptedProposalShown(): bottom = " + bottom);
		layoutParams.setMargins(0, layoutParams.topMargin, 0, bottom);
		currentLocationButton.setLayoutParams(layoutParams);
	}

	// =============================================================================

	@Subscribe(threadMode = ThreadMode.MAIN) public void openStreetView(final OpenStreetViewEvent event)
	{
		Intent streetViewIntent = new Intent(this, StreetViewActivity.class);
		streetViewIntent.putExtra("via.rider.activities.StreetViewActivity.EXTRA_STREETVIEW_CONFIG", event);
		startActivityWithSlide(streetViewIntent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getTippingInfo(final TippingInfoEvent event)
	{
		LOG.debug2("TIPPING_DEBUG, getTippingInfo: " + event);

		withAccountSession(new ValueListener<AccountSession>()
		{
			@Override
			public void onValue(final AccountSession account)
			{
				// The secondary value is sent only when the primary one is null, so at most one of
				// them is set.
				final TippingRequest request = new TippingRequest(
						account,
						getCityId2(),
						getRegionInfoProvider(),
						event.getPrimary() == null ? event.getSecondary() : null,
						event.getPrimary(),
						new ResponseListener()
						{
							@Override public void onResponse(Object response)
							{
								handleTippingOptions((TippingOptions) response);
							}

							public void handleTippingOptions(TippingOptions result)
							{
								getStateManager().reportTippingOptions(result);
							}
						},
						new ErrorListener()
						{
							@Override
							public void onErrorResponse(final APIError error)
							{
								getStateManager().reportTippingError(error);

								LOG.error2(new StringBuilder()
										.append("CommonMapActivity.OnErrorResponse APIError: ")
										.append(error.getClass().toString())
										.append(": ")
										.append(error.getMessage())
										.toString());

								// Only one tipping error dialog is shown at a time. Further errors
								// are reported to the state manager and logged, but raise no new
								// dialog while it is open.
								if (errorDialog2 == null || !errorDialog2.isShowing())
								{
									try
									{
										throw error;
									}
									catch (final APIError caught2)
									{
										errorDialog2 = showApiErrorDialog(caught2, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// Clearing the field lets the next error show a
												// dialog again. The error is then posted so other
												// subscribers can react after the user dismisses it.
												errorDialog2.dismissIfShowing();
												errorDialog2 = null;
												ViaRiderApplication.getInstance().getEventBus().post(new ErrorEvent(caught2));
											}
										});
									}
								}
							}
						});

				request.send();
			}
		});
	}

	@SuppressLint("MissingPermission")
	public void enableMyLocation(boolean enable)
	{
		// Without every location permission this does nothing. That check is why the lint warning
		// is suppressed.
		if (getMapController() != null && PermissionsHelper.hasAllPermissions(this, PermissionsHelper.locationPermissions))
		{
			getMapController().setMyLocationEnabled(enable);
		}
	}

	// =============================================================================

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddressChanged(final StopLabelEvent event)
	{
		// Label updates that arrive before the map is initialised are dropped. They are not
		// replayed later.
		if (isMapInitialized())
		{
			if (event.getStop() == PlaceCategory.PICKUP)
			{
				getBottomButtons().setPickupLabel(event.getLabel());
			}
			else if (event.getStop() == PlaceCategory.DROPOFF)
			{
				getBottomButtons().setDropoffLabel(event.getLabel());
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateBookRideButton(final TextEvent event)
	{
		getBottomButtons().setButtonText(event.getText());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNavigationDrawerClosed(NavigationDrawerClosedEvent drawerClosedEvent)
	{
		if (getPickupDropoffController().isViewFocused())
		{
			getPickupDropoffController().refreshAddressText();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNavigationDrawerOpened(NavigationDrawerOpenedEvent drawerOpenedEvent)
	{
		if (getPickupDropoffController().isViewFocused())
		{
			getPickupDropoffController().refreshAddressType();
		}
	}

	@Override
	public void onMapLoaded()
	{
		if (buttonPanel != null)
		{
			// Marker state is published before the superclass handles the map load.
			buttonPanel.publishMarkerState();
		}

		super.onMapLoaded();
	}

	public void updateMapPaddings(int padding)
	{
		int topPaddings = getTopPaddings() + padding;
		int bottomPaddings = getBottomButtonsHeight();

		if (getMapController() != null)
		{
			getMapController().setVerticalPadding(topPaddings, bottomPaddings);
		}
		if (buttonPanel != null)
		{
			if (measureMainHeight() > 0)
			{
				// center the bubble between the top panel and the bottom buttons
				bottomPaddings = (measureMainHeight() - bottomPaddings - topPaddings) / 2 + bottomPaddings;
				// A positive window offset shifts the bubble further up. Zero or negative offsets
				// are ignored.
				if (windowOffset > 0)
				{
					bottomPaddings+=windowOffset;
				}
				topPaddings = 0;
			}
			buttonPanel.setBubbleOffset(topPaddings, bottomPaddings );
		}
		LOG.debug2("AUTOCOMPLETE_ZOOM, topPaddings = " + topPaddings + ", bottomPaddings = " + bottomPaddings);
	}

	public int getTopPaddings()
	{
		if (getPickupDropoffController().isPickupEditing())
		{
			// While the pickup is being edited, the dropoff field and the suggestions list sit
			// above the map. Both add to the top padding.
			return getPickupDropoffController().getDropoffHeight() + dropoffSuggestions.getViewHeight2() +
					getMapPaddingTop();
		}
		else
		{
			return getPickupDropoffController().getPickupHeight() + getMapPaddingTop();
		}
	}

	public int getBottomButtonsHeight()
	{
		final View mBottomButtons = findViewById(singapore.lta.R.id.bottomButtonsLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The buttons are measured against the screen size, with exact width and height capped at
		// the screen height. This gives a height even before a layout pass has run, but it ignores
		// the insets of the parent view.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST);
		mBottomButtons.measure(widthMeasureSpec, heightMeasureSpec);

		int pickupButtonsHeight = mBottomButtons.getMeasuredHeight();

		return pickupButtonsHeight;
	}

	@Override
	public void initViews()
	{
		updateMapPaddings(0);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatePickupDropoffMapPaddingsEvent(UpdateMapPaddingsEvent updateMapPaddingsEvent)
	{
		if (getPickupDropoffController() != null && getPickupDropoffController().isAutocompleteActive())
		{
			LOG.debug2("AUTOCOMPLETE_ZOOM, onUpdatePickupDropoffMapPaddingsEvent");

			updateMapPaddings(0);
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAutocompleteZoomModeCancelEvent(VisibilityChangedEvent visibilityChangedEvent)
	{
		LOG.debug2("AUTOCOMPLETE_ZOOM, onAutocompleteZoomModeCancelEvent");

		if (isAutocompleteZoomActive())
		{
			LOG.debug2("AUTOCOMPLETE_ZOOM, AutocompleteZoomModeCancelEvent");

			getPickupDropoffController().setScheduled(false);

			getMapController().resetMap();

			showSuggestedRides();

			if (visibilityChangedEvent.isVisible())
			{

				if(buttonPanel != null)
				{
					buttonPanel.clearMarkers();

					// The passenger bubble becomes visible only once the map is ready. Until then
					// it stays invisible but keeps its layout space.
					buttonPanel.setPassengersBubbleAnimated(getMapController() != null && getMapController().isReady() ?
							View.VISIBLE : View.INVISIBLE);
				}
			}
		}
	}

	public boolean isAutocompleteZoomActive()
	{
		// Autocomplete zoom applies only when both markers exist, autocomplete is active, a zoom
		// is scheduled and the pickup is being edited. Any missing controller makes this false.
		return getMapController() != null && getMapController().getPickupMarker() != null &&
				getMapController().getDropoffMarker() != null &&
				getPickupDropoffController() != null &&
				getPickupDropoffController().isAutocompleteActive() &&
				getPickupDropoffController().isScheduled() &&
				getPickupDropoffController().isPickupEditing();
	}




	@Override
	public void onRefresh()
	{
		if(getMapController() != null)
		{
			if (isAutocompleteZoomActive())
			{
				// A shown fare info suppresses one autocomplete zoom. The flag is then reset, so
				// the next refresh zooms again.
				if (!fareInfoShown)
				{
					getMapController().addTouchListener(this);
					LOG.debug2("AUTOCOMPLETE_ZOOM, onMapTouch");

					// Clear the scheduled flag before zooming, so isAutocompleteZoomActive turns
					// false and the zoom does not repeat.
					getPickupDropoffController().setScheduled(false);

					startAutocompleteZoom();
				}
			}

			if (fareInfoShown)
			{
				fareInfoShown = false;
			}
		}
	}

	public void startAutocompleteZoom()
	{
		// Nothing happens without a dropoff marker. The current zoom level is truncated to an int
		// before it is passed on.
		final LatLng latLng = getMapController().getDropoffMarker() != null ? getMapController().getDropoffMarker().getPosition() : null;
		if (latLng != null)
		{
			setLocation3(
					latLng,
					destinationAddress,
					false,
					(int) getMapController().getZoom(),
					new ActionListener()
					{
						@Override
						public void onAction()
						{
							// The callback runs after the camera move, so the controller and panel
							// are checked again here.
							if(getMapController() != null && buttonPanel != null)
							{
								getMapController().resetMap();

								showSuggestedRides();

								buttonPanel.setDropoffEnabled(getMapController().isReady());
								buttonPanel.setDropoffVisibility(View.VISIBLE);
								buttonPanel.setPassengersBubbleVisibility2(getMapController() == null || !getMapController().isReady() ? View.INVISIBLE : View.VISIBLE);
							}
						}
					});
		}
	}



	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onShowScheduler(ShowSchedulerEvent event)
	{
		Intent intent = new Intent(this, SchedulePickerActivity.class);

		if (getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null)
		{
			intent.putExtra("via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_SCHEDULE", getPickupDropoffController().getScheduledTime());
		}
		// The schedule result comes back through onActivityResult with request code 11. The
		// current scheduled time, if there is one, is passed in so the picker opens on it.
		startActivityForResultWithSlide(intent, 11);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void prescheduledRideCanceled(PrescheduledRideCanceledEvent event)
    {
        resetPickupIfNotBoarded();
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProposalChanged(ProposalChangedEvent event)
	{
		updateInfoWindowTouch();

		// Extra padding is needed only when the ride source switches to or from SHARED_TAXI. A
		// switch between two other sources, or no switch at all, keeps it false.
		boolean shouldPad = false;
		// This comparison must run before setRideSource below. Once that call runs, the field
		// already equals the event's source and no change can be detected.
		if (rideSource != event.getRideSource())
		{
			if (rideSource == RideSupplier.SHARED_TAXI ||
					event.getRideSource() == RideSupplier.SHARED_TAXI)
			{
				shouldPad = true;
			}
		}

		setRideSource(event.getRideSource());

		// The zoom button shows only for a non-null expiry time above zero. A null, zero or
		// negative expiry hides it.
		if (proposalState.getExpiryTime() != null && !(proposalState.getExpiryTime() <= 0.0))
		{
			getBottomButtons().showZoomButton();
		}
		else
		{
			getBottomButtons().hideZoomButton();
		}

		if (!proposalState.shouldShowZoom())
		{
			proposalState.hideZoomButton();

			if (getMapController() != null)
			{
				prepareProposalRoute();
				getMapController().updateProposalRoute(shouldPad, rideSource, getMapPaddingBottom(), proposalState,
						getExpenseCodeController(), pickupLatLng, dropoffLatLng);
			}
		}
		else
		{
			proposalState.showZoomButton();
			applyZoomMode(proposalState.getProposalZoomType2(), shouldPad);
		}

		// Gestures are blocked from this point on while a proposal is displayed.
		gesturesBlocked = true;

		refreshRideMarkers();


		proposalId = event.getProposalId();
		hasRideStatus = event.hasRideStatus();
		isExpressRide = event.isExpressRide();

		proposalState2 = event.getScheduleStatus();
		pickupTimeText = event.getPickupTime();
		dropoffTimeText = event.getDropoffTime();
		dropoffAddressText = event.getDropoffAddress();
		feedbackText = event.getFeedbackText();
		cancelReasonText = event.getCancelReason();
		cancelReasonText2 = event.getCancelReason2();

		updateProposalText(event.hasRideStatus(), event.getRideSource());

		updateProposalMarkers(rideSource);
	}

	private void updateProposalText(final boolean isPrebooked, RideSupplier rideSupplier)
	{
		// Check order matters. A prebooked VIA or FLEX ride wins first, then SHARED_TAXI. A
		// prebooked time wins over PUBLIC_TRANSPORT, and anything else falls back to the plain VIA
		// text. rideSupplier must be non-null, because equals is called on it.
		if (isPrebooked && (rideSupplier.equals(RideSupplier.VIA) || rideSupplier.equals(RideSupplier.FLEX)))
		{
			getBottomButtons().setProposalText(getString(ProposalStyles.Style.VIA_SHARED_PROPOSAL.getTextRes()));
		}
		else if (rideSupplier.equals(RideSupplier.SHARED_TAXI))
		{
			getBottomButtons().setProposalText(getString(ProposalStyles.Style.SHARED_TAXI_PROPOSAL.getTextRes()));
		}
		else
		{
			if (getBottomButtons().getPrebookedTime() != null)
			{
				getBottomButtons().setProposalText(getString(ProposalStyles.Style.PREBOOKED_PROPOSAL.getTextRes()));
			}
            else if (RideSupplier.PUBLIC_TRANSPORT.equals(rideSupplier))
            {
                getBottomButtons().setProposalText(getString(ProposalStyles.Style.PUBLIC_TRANSPORT_PROPOSAL.getTextRes()));
            }
			else
			{
				getBottomButtons().setProposalText(getString(ProposalStyles.Style.VIA_PROPOSAL.getTextRes()));
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onChangeConfirmProposalButtonText(ComponentStateEvent event)
	{
		getBottomButtons().setProposalText(getString(event.getState().getTextRes()));
	}

	private void updateProposalMarkers(RideSupplier rideSupplier)
	{
		if (getMapController() != null)
		{
			// Switching on a null supplier throws, so callers must pass a source. Only the VIA
			// family resets the bottom buttons. Unlisted suppliers keep their current icons and
			// toolbar style, but the buttons still receive the new source below.
			switch (rideSupplier)
			{
				case VIA:
				case VIA_PRIVATE:
				case FLEX:
					if (getBottomButtons().getPrebookedTime() == null)
					{
						setToolbarStyle(ProposalStyles.Style.VIA_PROPOSAL.getTextRes(),
							ProposalStyles.Style.VIA_PROPOSAL.getBackgroundRes(),
							ProposalStyles.Style.VIA_PROPOSAL.getIconRes());
					}
					else
					{
						setToolbarStyle(ProposalStyles.Style.PREBOOKED_PROPOSAL.getTextRes(),
							ProposalStyles.Style.PREBOOKED_PROPOSAL.getBackgroundRes(),
							ProposalStyles.Style.PREBOOKED_PROPOSAL.getIconRes());
					}

					getBottomButtons().reset();

					getMapController()
							.setPickupIcon(
									SeasonalConfigRepository.getInstance()
											.getIcon(MarkerType.PICKUP_MARKER));
					getMapController().setOriginIcon(SeasonalConfigRepository.getInstance().getIcon(MarkerType.ORIGIN_PIN));

					getMapController()
							.setDropoffIcon(
									SeasonalConfigRepository.getInstance()
											.getIcon(MarkerType.DROPOFF_MARKER));
					break;
				case VIA_EXPRESS:
					setToolbarStyle(ProposalStyles.Style.VIA_EXPRESS_PROPOSAL.getTextRes(),
							ProposalStyles.Style.VIA_EXPRESS_PROPOSAL.getBackgroundRes(),
							ProposalStyles.Style.VIA_EXPRESS_PROPOSAL.getIconRes());
					getMapController()
							.setPickupIcon(SeasonalConfigRepository
									.getInstance().getIcon(MarkerType.VIA_EXPRESS_MARKER));
					getMapController().setOriginIcon(SeasonalConfigRepository.getInstance().getIcon(MarkerType.ORIGIN_PIN));
					getMapController()
							.setDropoffIcon(
									SeasonalConfigRepository
											.getInstance()
											.getIcon(
													MarkerType.VIA_EXPRESS_DROPOFF_MARKER));
					break;
				case SHARED_TAXI:
					setToolbarStyle(ProposalStyles.Style.SHARED_TAXI_PROPOSAL.getTextRes(),
							ProposalStyles.Style.SHARED_TAXI_PROPOSAL.getBackgroundRes(),
							ProposalStyles.Style.SHARED_TAXI_PROPOSAL.getIconRes());
					getMapController()
							.setPickupIcon(SeasonalConfigRepository
									.getInstance().getIcon(
											MarkerType.SHARED_TAXI_MARKER));
					getMapController().setOriginIcon(SeasonalConfigRepository.getInstance().getIcon(MarkerType.MARKER_ORIGIN_TAXI));
					getMapController()
							.setDropoffIcon(
									SeasonalConfigRepository
											.getInstance()
											.getIcon(
													MarkerType.DROPOFF_MARKER));
					break;
                case PUBLIC_TRANSPORT:
                    setToolbarStyle(ProposalStyles.Style.PUBLIC_TRANSPORT_PROPOSAL.getTextRes(),
                            ProposalStyles.Style.PUBLIC_TRANSPORT_PROPOSAL.getBackgroundRes(),
                            ProposalStyles.Style.PUBLIC_TRANSPORT_PROPOSAL.getIconRes());
                    getMapController()
                            .setPickupIcon(SeasonalConfigRepository
                                .getInstance()
                                .getIcon(MarkerType.PUBLIC_TRANSPORT_MARKER));
                    getMapController().setOriginIcon(SeasonalConfigRepository
                            .getInstance().
                            getIcon(MarkerType.ORIGIN_PIN));
                    getMapController().setDropoffIcon(SeasonalConfigRepository
                            .getInstance().getIcon(MarkerType.DROPOFF_MARKER));
                    break;
				default:
					break;
			}

			getBottomButtons().setRideSource(rideSupplier);
		}
	}

	private class RideResponseListener2 implements ResponseListener
	{
		@Override
		public void onResponse(final Object response)
		{
			handleProposalResponse((RideStateMessage) response);
		}

		public void handleProposalResponse(final RideStateMessage rideResponse)
		{
			// The heartbeat response is processed before the ride status is propagated.
			processHeartbeatResponse(rideResponse);
			propagateRideStatus(rideResponse, isAddressResolved);
		}
	}
}
