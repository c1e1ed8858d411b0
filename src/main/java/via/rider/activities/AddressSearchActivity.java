/*
 * Provides the shared address-search behaviour for map screens. Typing in the address input is
 * debounced and sent to AddressLookup, and the results are merged with matching favorites and
 * history into one sectioned list in SuggestionsAdapter. onSearchClicked checks connectivity and
 * then calls onInitToolbar. That method builds the adapter, wires suggestion clicks, and prefills
 * the list from the pickup or dropoff addresses and search term kept in SearchedAddressRepository.
 * A picked suggestion either has its place details resolved first or becomes an
 * AddressSelectedEvent straight away. The address animation then runs, and the result reaches
 * subclasses through onAddressChosen and onSearchClosed.
 */
package via.rider.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.GoogleApiClient;

import io.reactivex.Observable;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

import singapore.lta.R;

import via.rider.adapters.SuggestionsAdapter;
import via.rider.components.LockableScrollView;
import via.rider.components.ObservableTextWatcher;
import via.rider.config.BuildingLocation;
import via.rider.eventbus.event.AddressSelectedEvent;
import via.rider.frontend.common.listeners.City;
import via.rider.listeners.AddressSearchView;
import via.rider.model.FavoritePlace;
import via.rider.model.PlaceCategory;
import via.rider.model.PlaceLocation;
import via.rider.model.Suggestion;
import via.rider.model.SuggestionType;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.repository.PreDefinedFavoritesRepository;
import via.rider.repository.SearchedAddressRepository;
import via.rider.util.AddressLookup;
import via.rider.util.AlertDialogs;
import via.rider.util.NetworkUtils;
import via.rider.util.TextHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Base search address activity
 */

public abstract class AddressSearchActivity extends BaseMapActivity {

    private static final ViaLogger logger2 = ViaLogger.forClass(AddressSearchActivity.class);

    protected RelativeLayout infoViewsContainer;
    protected RelativeLayout progressLayout;
    /**
     * Screen size in pixels, read in onCreate; measureMainHeight uses width and height as AT_MOST
     * bounds.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected int windowOffset;
    /**
     * Null until onInitToolbar runs; showSuggestionsList does nothing while it is null, so edits
     * made before the search opens render nothing.
     */
    private SuggestionsAdapter suggestionsAdapter;
    private SearchedAddressRepository searchedAddressRepository;

    private RelativeLayout mapContainer;
    private RelativeLayout mainLayout;
    /**
     * Built while the activity is constructed on the main thread, so the delayed searches it posts
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * The most recently scheduled search, kept so the next keystroke can cancel it; at most one
     * search waits at a time.
     */
    private Runnable pendingSearchRunnable;
    protected int initialHeight = Integer.MIN_VALUE;

    /**
     * Passed as the favorite id to exclude from favorite suggestions; this class never reassigns
     * it, so MIN_VALUE is what reaches the lookup.
     */
    private int selectedFavoriteId = Integer.MIN_VALUE;



    /**
     * Waits for the first layout pass in which rlMain has a nonzero height. It copies that height
     * onto the map, info and progress containers, then removes itself. While the height is still 0
     * it stays registered and tries again on the next pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int mainLayoutHeight = mainLayout.getHeight();
            if (mainLayoutHeight != 0) {
                if (mapContainer != null) {
                    mapContainer.getLayoutParams().height = mainLayoutHeight;
                }

                if (infoViewsContainer != null) {
                    infoViewsContainer.getLayoutParams().height = mainLayoutHeight;
                }
                if(progressLayout!=null){
                    progressLayout.getLayoutParams().height = mainLayoutHeight;
                }

                // Removing the listener ends the height copy after one successful pass; left
                // attached, it would rewrite the container heights on every later layout.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    };

    /**
     * Both callbacks fire on each edit. onTextChanged drives the suggestion list, and
     * afterTextChanged hands the edited text to the subclass.
     */
    protected ObservableTextWatcher textWatcher = new ObservableTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            onSearchTextChanged(s);
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // The query for filtering favorites and history is read from the input view now and
            // captured by the delayed search below.
            final String addressInput = getAddressInputView().getAddressInput();
            // Empty input skips the remote lookup. Favorites and history show at once, and
            // addresses is null, so there is no suggestion section and onAddressesFound is not
            // called.
            if (sequence.length() == 0) {
                showSuggestions(getFavoriteSuggestions(favoritesAddressRepository, selectedFavoriteId, addressInput),
                        null,
                        getHistoryMatches(addressHistoryRepository.getHistory(), addressInput));
            } else {

                // Debounce. Typing "abc" within 400 ms posts three runnables, but each one cancels
                // the one before it. Only a single searchPlaces call runs, 400 ms after the last
                // key.
                if (pendingSearchRunnable != null) {
                    handler.removeCallbacks(pendingSearchRunnable);
                }

                // Captured at keystroke time, so the delayed search uses the category that was
                // current when the user typed.
                final PlaceCategory placeCategory = getSearchLocationType();

                pendingSearchRunnable = () -> {
                    getAddressInputView().setSearchAddressProgressVisibility(View.VISIBLE);
                    // The callback rebuilds the full list with the remote results in the middle
                    // section, then hides the progress indicator that was shown when the search
                    // started.
                    AddressLookup.searchPlaces(AddressSearchActivity.this, sequence.toString(),
                            getCity(),
                            (list) -> {
                                logger2.debug("CHECK_ADDRESS, RESPONSE");
                                showSuggestions(getFavoriteSuggestions(favoritesAddressRepository, selectedFavoriteId, addressInput),
                                        list,
                                        getHistoryMatches(addressHistoryRepository.getHistory(), addressInput));
                                getAddressInputView().setSearchAddressProgressVisibility(View.GONE);
                            },
                            placeCategory,
                            googleApiClient);
                };
                handler.postDelayed(pendingSearchRunnable, 400);

            }
        }
    };

    /**
     * Live search results use sendEvent true, so non-empty results also reach onAddressesFound.
     */
    private void showSuggestions(List<FavoritePlace> favorites,ArrayList<Address> addresses,ArrayList<PlaceLocation> history ){
        showSuggestionsList(favorites, addresses, history,true);
    }

    /**
     * Builds one flat list in a fixed order: favorites header and items, then suggestions header
     * and addresses, then history header and items. A section is left out when its list is null or
     * empty. For example, 2 favorites, no addresses and 1 history entry give 5 rows: header,
     * favorite, favorite, history header, history entry.
     */
    private void showSuggestionsList(List<FavoritePlace> favorites, ArrayList<Address> addresses
            , ArrayList<PlaceLocation> history, boolean sendEvent) {
        logger2.debug("CHECK_ADDRESS, START");
        if(suggestionsAdapter!=null) {
            List<Suggestion> suggestions = new ArrayList<>();
            if (favorites != null && !favorites.isEmpty()) {
                suggestions.add(new Suggestion(SuggestionType.SUGGESTION_TYPE_HEADER_FAVORITE));
                for (FavoritePlace favorite : favorites) {
                    suggestions.add(new Suggestion(favorite));
                }
            }
            if (addresses != null && !addresses.isEmpty()) {
                suggestions.add(new Suggestion(SuggestionType.SUGGESTION_TYPE_HEADER_SUGGESTION));
                for (Address address : addresses) {
                    suggestions.add(new Suggestion(address
                            ,address.getExtras()!= null ? address.getExtras().getString("via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_PLACE_ID", null) : null));
                }
                // Fires only when addresses is non-empty and sendEvent is true; the prefill in
                // onInitToolbar passes false.
                if(sendEvent){
                    onAddressesFound(addresses);
                }
            }

            if (history != null && !history.isEmpty()) {
                suggestions.add(new Suggestion(SuggestionType.SUGGESTION_TYPE_HEADER_HISTORY));
                for (PlaceLocation loc : history) {
                    suggestions.add(new Suggestion(loc));
                }
            }
            suggestionsAdapter.setSuggestions(suggestions);

            // The list view is hidden whenever the adapter reports no items, for example when the
            // input is empty and there are no favorites or history.
            getAddressInputView().setSuggestionsHidden(suggestionsAdapter.getItemCount() == 0);
            logger2.debug("CHECK_ADDRESS, STOP");
        }
    }

    /**
     * Each call creates a new adapter and hands it to the input view, replacing any earlier list.
     * It then loads the stored addresses for the current address type.
     */
    public void onInitToolbar(final GoogleApiClient googleApiClient, City city) {


        if(getPinView()!=null && this instanceof FavoritePickupDropoffActivity){
            getPinView().setVisibility(View.VISIBLE);
        }

        getAddressInputView().setInputVisibility(32768);

            suggestionsAdapter = new SuggestionsAdapter(this, new ArrayList<>()
                    , getAddressType()
                    , (suggestion) -> {
                // A suggestion whose latitude and longitude are both nonzero is selected at once.
                // A coordinate of exactly 0.0 on either axis counts as unresolved. In that case a
                // non-empty label is used as the place id for lookupPlaceDetails, whose success
                // calls onSuggestionSelected. With no label the click is ignored.
                if(suggestion.getPlace().getLatitude()!=0.0
                        && suggestion.getPlace().getLongitude()!=0.0){
                    onSuggestionSelected(suggestion);
                }else if(!TextUtils.isEmpty(suggestion.getLabel())) {
                    logger2.debug("onSuggestionClicked, place_id = " + suggestion.getLabel());
                    AddressLookup.lookupPlaceDetails(suggestion, addressSearchListener);
                }
            });
            getAddressInputView().setAddressSuggestionsAdapter(suggestionsAdapter);

        // Prefill callback. DROPOFF reads the dropoff search term and every other type reads the
        // pickup term. A null or empty term becomes "" because the filters below take a non-null
        // query.
        SearchedAddressRepository.OnAddressFetched listener = (addresses) -> {

            String searchTerm ;
            if(getAddressType().equals(PlaceCategory.DROPOFF)){
                searchTerm = searchedAddressRepository.getDropoffSearchTerm();
            }else{
                searchTerm = searchedAddressRepository.getPickupSearchTerm();
            }

            if(TextUtils.isEmpty(searchTerm)){
                searchTerm= "";
            }

            ArrayList<PlaceLocation> history = getHistoryMatches(addressHistoryRepository.getHistory(), searchTerm);
            // sendEvent is false, so redisplaying stored addresses does not trigger
            // onAddressesFound.
            showSuggestionsList(getFavoriteSuggestions(favoritesAddressRepository, selectedFavoriteId, searchTerm),
                    new ArrayList<Address>(addresses),
                    history, false);

            // Puts the stored search term back into the input and shows the address field for this
            // type.
            getAddressInputView().setAddressText(getAddressType(), searchTerm);
            getAddressInputView().showAddress(getAddressType());
            };

            // PICKUP and FAVORITE both read the stored pickup addresses; any other type reads the
            // dropoff addresses.
            if(getAddressType().equals(PlaceCategory.PICKUP) || getAddressType().equals(PlaceCategory.FAVORITE) ) {
                searchedAddressRepository.getPickupAddress(listener);

            }else{
                searchedAddressRepository.getDropoffAddress(listener);
            }

    }

    /**
     * Entry point for a resolved suggestion, from an adapter click or from addressSearchListener.
     * The event index is the favorite's index only for a favorite element on a PICKUP search,
     * otherwise MIN_VALUE.
     */
    public void onSuggestionSelected(Suggestion suggestion) {
        logger2.info("Address selected");
        int index = Integer.MIN_VALUE;

        if(suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT
                && getAddressType() == PlaceCategory.PICKUP){
            index = suggestion.getPlace().getIndex();
        }
        final AddressSelectedEvent event = new AddressSelectedEvent(suggestion.getPlace(),
                index,
                suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT,
                suggestion.getType() == SuggestionType.SUGGESTION_TYPE_PLACE_ELEMENT ,
                true,
                getAddressInputView().formatAddress(getAddressType()));

        if(getPinView()!=null && this instanceof FavoritePickupDropoffActivity){
            getPinView().setVisibility(View.GONE);
        }
           // The event is reported from the animation listener, so subclasses get onAddressChosen
           // only after the address animation stops, followed by onSearchClosed(true).
           getAddressInputView().animateAddress(getAddressType(), new AnimatorListenerAdapter() {
               @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                   onAddressChosen(event);
                   onSearchClosed(true);
                }

               @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                   onAddressChosen(event);
                   onSearchClosed(true);
                }
            });
    }

    /**
     * Closes the search without a selection and forwards fromSearch to onSearchClosed once the
     * animation stops. The pin click and the back key both call it with false.
     */
    public void animateOut(final boolean fromSearch) {

        if(getPinView()!=null && this instanceof FavoritePickupDropoffActivity){
            getPinView().setVisibility(View.GONE);
        }
            getAddressInputView().animateAddress(getAddressType(), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    onSearchClosed(fromSearch);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onSearchClosed(fromSearch);
                }
            });
    }

    /**
     * Must run before the user types; without it no text watcher feeds suggestions and back does
     * not close the search.
     */
    public void setupListeners() {
        if(getPinView()!=null ){
            getPinView().setOnClickListener( view -> {
                animateOut(false);
            });
        }
        getAddressInputView().setTextChangeListener(textWatcher);
        getAddressInputView().setKeyBackListener(() -> animateOut(false));
    }

    /**
     * Combines the stored favorites, minus the one identified by favoriteType, with the predefined
     * favorites. It keeps those whose address line or feature name contains the query, and
     * collects them synchronously with blockingGet.
     */
    public List<FavoritePlace> getFavoriteSuggestions(FavoritesAddressRepository favoritesAddressRepository,
                                                      int favoriteType,
                                                      @NonNull String currentQuery) {
        List<FavoritePlace> predefinedUnselectedFavorites = AddressLookup.getFavoritesExcluding(favoritesAddressRepository, favoriteType);
        predefinedUnselectedFavorites.addAll(getPreDefinedFavorites());

        return filterAddresses(predefinedUnselectedFavorites, currentQuery)
                .map(favoritePlaceLocation -> ((FavoritePlace) favoritePlaceLocation))
                .toList()
                .blockingGet();
    }

    /**
     * Never returns null: a missing predefined list gives an empty list, and an error while
     * converting any item also yields an empty list through onErrorReturnItem.
     */
    @NonNull
    protected List<FavoritePlace> getPreDefinedFavorites() {
        List<BuildingLocation> items = PreDefinedFavoritesRepository.getInstance().getPreDefinedFavoriteList();
        return items != null ? Observable.fromIterable(items)
                .map(BuildingLocation::toSerializableFavorite)
                .toList()
                .onErrorReturnItem(new ArrayList<>())
                .blockingGet() : new ArrayList<>();
    }

    /**
     * Case-insensitive substring match on either field; for example, query "mall" matches a place
     * whose feature name is "City Mall". The Observable is lazy, and callers block on it.
     */
    protected Observable<? extends PlaceLocation> filterAddresses(final List<? extends PlaceLocation> placeLocations,
                                                         @NonNull final String currentQuery) {
        return Observable.fromIterable(placeLocations).filter((Predicate<PlaceLocation>) placeLocation ->
                TextHelper.containsIgnoreCase(placeLocation.getAddressLine(), currentQuery) ||
                        TextHelper.containsIgnoreCase(placeLocation.getFeatureName(), currentQuery));
    }

    /**
     * Copied into an ArrayList because showSuggestions takes ArrayList parameters.
     */
    protected ArrayList<PlaceLocation> getHistoryMatches(List<PlaceLocation> history,
                                                         @NonNull String currentQuery) {

        return new ArrayList<>(filterAddresses(history, currentQuery).toList().blockingGet());
    }

    /**
     * Place-detail results may arrive off the UI thread, so success moves to the UI thread before
     * updating views; failure shows an error dialog.
     */
    private AddressLookup.AddressCallback addressSearchListener = new AddressLookup.AddressCallback() {
        @Override
        public void onSuccess(Suggestion suggestion) {
            UiHelper.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               onSuggestionSelected(suggestion);
                                           }
                                       }
            );
        }

        @Override
        public void onFailure() {
            AlertDialogs.showMessageDialog(AddressSearchActivity.this,
                    getString(R.string.address_suggestions_error));
        }
    };

    /**
     * When offline, a connection-error dialog is shown and search does not open; its button
     * re-enables map gestures. When online, the search opens through onInitToolbar.
     */
    protected void onSearchClicked() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> {
                setMapGesturesEnabled(true);
            });
            return;
        }
        logger2.info("Search pressed");

            logger2.debug("LOCATION_FLOW, Stop address clicked");
            onInitToolbar(googleApiClient, getCity());


    }

    /**
     * Measures rlMain with the screen size as AT_MOST limits and returns the measured height
     * without laying it out; for example, a 1080x1920 screen caps the result at 1920.
     */
    public int measureMainHeight() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST);
        mainLayout.measure(widthSpec, heightSpec);
        return mainLayout.getMeasuredHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the visible display frame, because the window offset below uses
        // screenHeight.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        View rootView = getWindow().getDecorView();
        Rect window = new Rect();
        rootView.getWindowVisibleDisplayFrame(window);

        // Half the difference between the visible frame bottom and the screen height
        windowOffset = (window.bottom - screenHeight) / 2;

        // Created here because onInitToolbar reads and writes stored search data through it.
        searchedAddressRepository = new SearchedAddressRepository();

        mapContainer = (RelativeLayout) findViewById(R.id.rlMapContainer);
        infoViewsContainer = (RelativeLayout) findViewById(R.id.rlInfoViewsContainer);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout_general);
        final LockableScrollView scrollView = (LockableScrollView) findViewById(R.id.svNotResizable);
        // Scrolling of the fixed-size container is switched off.
        scrollView.setScrollingEnabled(false);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMain);

        // Registers the one-shot listener that sizes the containers once rlMain has a real height.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Dereferenced without null checks throughout this class, so it must return a view from the
     * time listeners are set up.
     */
    public abstract AddressSearchView getAddressInputView();

    /**
     * Category passed to the remote place search, read at each keystroke.
     */
    public abstract PlaceCategory getSearchLocationType();

    /**
     * Picks which stored term and addresses are loaded and which field is animated and formatted.
     */
    public abstract PlaceCategory getAddressType();

    /**
     * May return null; every use here checks for null first.
     */
    public abstract ImageView getPinView();

    /**
     * Called after every edit of the address input.
     */
    public abstract void onSearchTextChanged(Editable s);


    /**
     * Called only for non-empty live search results, never for the prefilled stored addresses.
     */
    public abstract void onAddressesFound(ArrayList<Address> addresses);

    public abstract void onAddressChosen(AddressSelectedEvent event);

    /**
     * Receives true after a selection, and the caller's flag when the search closes without one.
     */
    public abstract void onSearchClosed(boolean fromSearch);

    public interface AddressActivityCallback {
        void onResult();
    }

}
