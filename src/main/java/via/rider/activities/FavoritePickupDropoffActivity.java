/*
 * Lets the rider pick a point on the map for a home, work or custom favorite and save it. Intent
 * extras set whether it adds or edits, which type it handles and the original favorite; the result
 * intent returns the saved place and, when editing, the original too. Camera movement makes the
 * save button unclickable and fades the address card, and the end of movement restores both.
 * Saving reverse-geocodes the camera target, writes the favorite to the repository, prunes nearby
 * history entries, logs an analytics event and finishes with RESULT_OK.
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.components.InRideLocationButton;
import via.rider.components.map.FavoritesAddressView;
import via.rider.eventbus.event.AddressSelectedEvent;
import via.rider.frontend.common.listeners.City;
import via.rider.frontend.response.ServicePolygonsResponse;
import via.rider.listeners.AddressSearchView;
import via.rider.listeners.ScrollListener;
import via.rider.model.FavoritePlace;
import via.rider.model.PlaceCategory;
import via.rider.model.PlaceLocation;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GeocodingService;
import via.rider.util.KeyboardUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;
import via.rider.util.ViewFadeUtils;

/**
 * Plugs this screen's views, place category and map callbacks into the shared address search flow,
 * and handles clicks on the save button and the address card.
 */
public class FavoritePickupDropoffActivity extends AddressSearchActivity implements View.OnClickListener {
    private static final ViaLogger LOGGER = ViaLogger.forClass(FavoritePickupDropoffActivity.class);

    private CustomTextView toolbarTitle;
    private ImageView favoriteMarkerImage;
    /**
     * Handed to the base class through getPinView.
     */
    private ImageView closeSuggestionsImage;
    private CustomButton setFavoriteButton;
    private FavoritesAddressView addressView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
        this.closeSuggestionsImage = (ImageView) findViewById(R.id.ivCloseAddressSuggestions);
        this.addressView = (FavoritesAddressView) findViewById(R.id.favoritesView);
        this.favoriteMarkerImage = (ImageView) findViewById(R.id.favorite_marker);
        this.setFavoriteButton = (CustomButton) findViewById(R.id.set_favorite_button);
        setFavoriteButton.setOnClickListener(this);

        // The action extra picks the title: edit when it is 0, add otherwise.
        this.toolbarTitle.setText(isEditMode() ? R.string.favorites_edit_title : R.string.favorites_add_title);
        addressView.setFavoritesType(getFavoriteType());
        addressView.setOnSearchFavoriteAddressClickListener(this);

        if (isEditMode()) {
            // In edit mode the card is filled from the serialized favorite passed in the intent.
            addressView.setEditInfo(getOriginalFavorite());
        }

        setupListeners();
    }

    @Override
    public void initBraintree(String reverseGeocodeAddress) {
        LOGGER.debug("GEOCODER_CHECK, address = " + reverseGeocodeAddress);

        // Puts the geocoded text into the address card as the current address.
        addressView.setAddress(reverseGeocodeAddress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // favorite type: 2 is home, 1 is work, 0 is a custom favorite
    private int getFavoriteType() {
        // Falls back to home when the caller passes no type extra.
        return getIntent().getIntExtra("extra.favorite.address.type", FavoritesAddressRepository.TYPE_HOME);
    }

    @Override
    public List<FavoritePlace> getFavoriteSuggestions(FavoritesAddressRepository repository, int limit, @NonNull String text) {
        // The repository and limit arguments are not used; suggestions come from
        // getSuggestionsRepository(). Each item is cast, so an element that is not a
        // FavoritePlace throws ClassCastException.
        return filterAddresses(getPreDefinedFavorites(), text).map(o -> (FavoritePlace) o).toList().blockingGet();
    }

    @Override
    public void setupMapListeners() {
        LOGGER.debug("GEOCODER_CHECK, onMapReady");

        // The address card is enabled once the map is ready.
        addressView.setAddressEnabled(true, getAddressType());

        getMapController().addCameraListener(new ScrollListener() {
            @Override
            public void onPosition(int position) {
                LOGGER.debug("GEOCODER_CHECK, onCameraMoveStarted");

                // Only position 1 hides the views; any other position leaves the button and views
                // as they are.
                if (position == 1) {
                    // Taps during the move are ignored, so onClick does not read a target that is
                    // still moving.
                    setFavoriteButton.setClickable(false);

                    ViewFadeUtils.hide(addressView);
                    ViewFadeUtils.hide(infoViewsContainer);
                }
            }

            @Override
            public void onRefresh() {
                LOGGER.debug("GEOCODER_CHECK, onCameraMoveFinished");
                // Once the camera stops, saving is allowed again and the card fades back in.
                setFavoriteButton.setClickable(true);

                ViewFadeUtils.show(addressView);
                ViewFadeUtils.show(infoViewsContainer);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_favorite_button:
                // Nothing happens until the map has loaded, since only then is there a camera
                // target to save.
                if (getMapController() != null && getMapController().isMapLoaded()) {
                    final LatLng position = getMapController().getCameraTarget();
                    saveFavorite(position);
                }
                break;
            // Tapping the address card hides the map overlays and opens the search.
            case R.id.pu_do_card_view:
                showMapViews(false);
                onSearchClicked();
                break;
        }
    }

    /**
     * Checks the name first, then reverse-geocodes the point and does the whole save inside the
     * callback, so the result is set and the activity finishes only after the geocoder answers.
     */
    private void saveFavorite(final LatLng latLng) {
        // An empty name stops the save; dismissing the dialog puts focus back on the name field.
        if (TextUtils.isEmpty(addressView.getFavoriteName())) {
            AlertDialogs.showMessageDialog(this, getString(R.string.favorites_loc_not_selected), clearAddressListener);
        } else {
            // A custom favorite may not take the localized home or work label, compared without
            // regard to case; if the work label reads Work, a custom name of WORK is refused.
            if (getFavoriteType() == FavoritesAddressRepository.TYPE_CUSTOM
                    && (addressView.getFavoriteName().equalsIgnoreCase(getString(R.string.favorites_work))
                    || addressView.getFavoriteName().equalsIgnoreCase(getString(R.string.favorites_home)))) {
                AlertDialogs.showMessageDialog(this, getString(R.string.favorites_already_exists), clearAddressListener);
            } else {
                new GeocodingService(this).reverseGeocode(latLng.latitude, latLng.longitude, PlaceCategory.FAVORITE, result -> {
                    String address = addressView.getFavoriteAddress();
                    // The coordinates always come from the camera target passed in, never from the
                    // geocode result.
                    double latitude = latLng.latitude;
                    double longitude = latLng.longitude;
                    // An empty card address falls back to the geocoded full address, then to the
                    // marker-location placeholder. A card address equal to that placeholder is
                    // stored as an empty string.
                    if (TextUtils.isEmpty(address)) {
                        if (!TextUtils.isEmpty(result.getFullAddress())) {
                            address = result.getFullAddress();
                        } else {
                            address = getString(R.string.favorites_marker_location);
                        }
                    } else if (address.equals(getString(R.string.favorites_marker_location))) {
                        address = "";
                    }

                    FavoritePlace updatedFavorite = new FavoritePlace(latitude, longitude, address, getFavoriteType(), addressView.getFavoriteName());

                    Intent data = new Intent();
                    data.putExtra("result.favorite.extra", updatedFavorite);

                    // Editing needs the original favorite; without it the code adds a new favorite
                    // instead.
                    if (isEditMode() && getOriginalFavorite() != null) {
                        data.putExtra("result.original.favorite.extra", getOriginalFavorite());
                        // A result of 0 or less from edit or add shows the already-exists dialog
                        // and returns, leaving the activity open with no result set.
                        long result2 = favoritesAddressRepository.edit(getOriginalFavorite(), updatedFavorite);
                        if (result2 > 0) {
                            // Runs only after a successful write, so a refused save leaves history
                            // untouched.
                            removeNearbySuggestions(updatedFavorite);
                        } else {
                            AlertDialogs.showMessageDialog(this, getString(R.string.favorites_already_exists), clearAddressListener);
                            return;
                        }
                    } else {
                        long result2 = favoritesAddressRepository.add(updatedFavorite);
                        if (result2 > 0) {
                            removeNearbySuggestions(updatedFavorite);
                        } else {
                            AlertDialogs.showMessageDialog(this, getString(R.string.favorites_already_exists), clearAddressListener);
                            return;
                        }
                    }

                    // Home and work map to their own labels; any other type is logged as Other.
                    String favoriteTypeString = getFavoriteType() == FavoritesAddressRepository.TYPE_HOME ? "Home" : (getFavoriteType() == FavoritesAddressRepository.TYPE_WORK ? "Work" : "Other");
                    AnalyticsEvents.logEvent("save_favorite", MParticle.EventType.Other, new HashMap<String, String>() {{
                        // The logged address is the geocoded one, which can differ from the
                        // address stored in the favorite.
                        put("Favorite_Address", result.getFullAddress());
                        put("Favorite_Option", startedFromSuggestions() ? "Dropoff suggestion bar" : "Favorite menu");
                        put("Favorite_type", favoriteTypeString);
                    }});

                    // The caller reads result.favorite.extra and, when present,
                    // result.original.favorite.extra.
                    setResult(RESULT_OK, data);

                    finish();
                });
            }
        }
    }

    /**
     * Deletes every history entry closer to the favorite than nearbyAddressMeters, so history no
     * longer offers a point right next to it. With a threshold of 50, an entry 30 m away is
     * deleted and one 80 m away is kept.
     */
    private void removeNearbySuggestions(FavoritePlace addressItem) {
        if (addressItem == null) {
            return;
        }

        Location location1 = new Location("");
        location1.setLatitude(addressItem.getLatitude());
        location1.setLongitude(addressItem.getLongitude());

        for (PlaceLocation item : addressHistoryRepository.getHistory()) {
            Location location2 = new Location("");
            location2.setLatitude(item.getLatitude());
            location2.setLongitude(item.getLongitude());
            // distanceTo gives meters; the threshold is cut to an int and compared with a strict
            // less-than, so an entry exactly at the threshold stays.
            float distance = location2.distanceTo(location1);

            if (distance < AppConstants.nearbyAddressMeters.intValue()) {
                LOGGER.debug("FILTER_SUGGESTIONS, DELETE AFTER FAV ADDED, distance = " + distance + ", Description = " + item.getAddressLine());
                addressHistoryRepository.delete(item.getAddressLine());
            }
        }
    }

    // action 0 edits an existing favorite, 1 adds a new one
    private boolean isEditMode() {
        // With no action extra this counts as adding (1).
        return getIntent().getIntExtra("extra.favorite.action", 1) == 0;
    }

    private FavoritePlace getOriginalFavorite() {
        // Null when the caller passed no favorite, as when adding a custom one from the toolbar.
        return (FavoritePlace) getIntent().getSerializableExtra("extra.favorite");
    }

    @Override
    protected void onCameraChangeFinished() {
        LOGGER.debug("GEOCODER_CHECK, onCameraChangeFinished");

        // Saving comes back 400 ms after the camera settles, run on the main thread.
        UiHelper.runOnMainThreadDelayed(() -> setFavoriteButton.setClickable(true), 400L);
    }

    @Override
    protected void reverseGeocode(LatLng target) {
        LOGGER.debug("GEOCODER_CHECK, updateAddress: " + target);

        // The card geocodes the target itself, and the callback writes the full address back into
        // it.
        addressView.setLocation(target, geocodeResult -> {
            LOGGER.debug("GEOCODER_CHECK, updateAddress address = " + geocodeResult);
            addressView.setAddress(geocodeResult.getFullAddress());
        });
    }

    @Override
    protected void onCameraChangeStarted() {
        LOGGER.debug("GEOCODER_CHECK, onCameraChangeStarted");

        setFavoriteButton.setClickable(false);
    }

    @Override
    protected void setMapControlsEnabled(boolean isInServiceArea) {
        super.setMapControlsEnabled(isInServiceArea);

        favoriteMarkerImage.setEnabled(isInServiceArea);
        setFavoriteButton.setEnabled(isInServiceArea);
        // Outside the service area the marker and button are disabled, and the button shows the
        // out-of-zone label in place of the set-location text.
        setFavoriteButton.setText(isInServiceArea ? R.string.favorites_set_location : R.string.out_of_zone);
    }

    @Override
    protected void onLocationUpdated() {
        super.onLocationUpdated();

        getMapController().refreshCamera();
    }

    @Override
    public void applyServiceArea(ServicePolygonsResponse servicePolygons) {
        // Ignored while there is no map controller.
        if (getMapController() != null) {
            LOGGER.debug("GEOCODER_CHECK, updateServiceArea");
            getMapController().applyServiceArea(servicePolygons);
        }
    }

    @Override
    protected void onServiceAreaLoaded() {
        super.onServiceAreaLoaded();

        LOGGER.debug("GEOCODER_CHECK, onServiceAreaLoaded");
        // Once the polygons are in, the controls are checked again against the current camera
        // target.
        setMapControlsEnabled(isInServiceArea());
    }

    private boolean startedFromSuggestions() {
        // Used only to pick the Favorite_Option value in the save event.
        return getIntent().getBooleanExtra("extra.start.from.suggestions.bar", false);
    }

    /**
     * Whether the camera target lies in a service area; false while there is no map controller.
     */
    private boolean isInServiceArea() {
        return getMapController() != null && isWithinServiceArea(getMapController().getCameraTarget());
    }

    /**
     * Shows the views drawn over the map (marker, current location button, set button) when the
     * search closes, and hides them while the address search is open.
     */
    private void showMapViews(boolean visible) {
        // GONE rather than INVISIBLE, so hidden views take no layout space.
        final int visibility = visible ? View.VISIBLE : View.GONE;
        favoriteMarkerImage.setVisibility(visibility);
        currentLocationButton.setVisibility(visibility);
        setFavoriteButton.setVisibility(visibility);
    }

    @Override
    public void onSearchTextChanged(Editable s) {
        // The clear button is shown only while the search text is not empty.
        addressView.setClearAddressVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void initViews() {
        //do nothing
    }

    @Override
    public AddressSearchView getAddressInputView() {
        return addressView;
    }

    @Override
    public PlaceCategory getSearchLocationType() {
        return PlaceCategory.FAVORITE;
    }

    @Override
    public void onAddressChosen(AddressSelectedEvent event) {
        boolean addressSelected = false;
        if (event != null && event.isAddressSelected()) {
            addressSelected = true;
            FavoritePlace address = event.getFavoriteAddress();

            // A blank address line leaves the card unchanged, but the camera still moves to the
            // chosen point.
            if (!TextUtils.isEmpty(address.getAddressLine())) {
                // The card stays disabled while the camera animates to zoom 17; the completion
                // callback enables it again and checks the controls against the new point.
                getAddressInputView().setAddressEnabled(false, getAddressType());
                addressView.setAddressLocation(address.getAddressLine(), new LatLng(address.getLatitude(), address.getLongitude()));
            }

            setLocation(new LatLng(address.getLatitude(), address.getLongitude()), null, true, 17, () -> {
                onCameraChangeFinished();

                getAddressInputView().setAddressEnabled(true, getAddressType());
                setMapControlsEnabled(isInServiceArea());
            });
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("direction", "favorites");
        // The event is logged even with no selection, with used_suggestion set to 0.
        params.put("used_suggestion", addressSelected ? "1" : "0");
        AnalyticsEvents.logEvent("search_box", MParticle.EventType.Transaction, params);

        showMapViews(true);
        KeyboardUtils.hideKeyboardForView(this, getAddressInputView().getAddressView());
    }

    @Override
    public PlaceCategory getAddressType() {
        return PlaceCategory.FAVORITE;
    }

    @Override
    public void onAddressesFound(ArrayList<Address> returnedAddresses) {
        //no op
    }

    @Override
    public void onInitToolbar(GoogleApiClient googleApiClient, City city) {
        super.onInitToolbar(googleApiClient, city);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(null);
        toolbar.setContentInsetsAbsolute(toolbar.getContentInsetLeft(), 0);
    }

    @Override
    public void animateOut(boolean searchClosed) {
        super.animateOut(searchClosed);
        // Goes through the same restore as a closed search: keyboard hidden, up arrow shown,
        // controls and overlays restored.
        onSearchClosed(searchClosed);
        KeyboardUtils.hideKeyboardForView(this, getAddressInputView().getAddressView());
    }

    @Override
    protected String getAddress() {
        String defaultAddress = getResources().getString(R.string.favorites_marker_location);
        String userAddress = addressView.getFavoriteAddress();
        // The placeholder text counts as no address, so the base class gets null in its place.
        return defaultAddress.equals(userAddress) ? null : userAddress;
    }

    @Override
    public ImageView getPinView() {
        return closeSuggestionsImage;
    }

    @Override
    public void onSearchClosed(boolean searchClosed) {
        KeyboardUtils.hideKeyboard(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setMapControlsEnabled(isInServiceArea());
        showMapViews(true);
    }

    @Override
    protected int getFinishExitAnim() {
        return R.anim.finish_activity_slide_down;
    }

    @Override
    protected int getFinishEnterAnim() {
        return 0;
    }

    /**
     * Every error dialog in saveFavorite uses this, so each dismissal sends focus back to the name
     * field.
     */
    private DialogInterface.OnClickListener clearAddressListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            addressView.focusFavoriteName();
        }
    };

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    public int getMapContainerId() {
        return R.id.favorites_map;
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.favorite_pickup_layout;
    }

    @Override
    public InRideLocationButton getInRideLocationButton() {
        return null;
    }

}
