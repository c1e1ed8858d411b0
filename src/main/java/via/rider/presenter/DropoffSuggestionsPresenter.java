/*
 * Builds a list of dropoff suggestions from saved favorites, recent address history and
 * manual-selection service areas, filters each candidate by its distance from a center point, and
 * puts the list into an adapter that the view displays. The resume, update and reload entry points
 * each rebuild the list and hide the view when fewer than two suggestions come out. Resume and
 * update first store the service areas, manual area and marker that the filters read, so reload
 * works with whatever the most recent of those two calls stored. Suggestion clicks and the end of
 * the enter animation are reported on the event bus rather than returned to a caller.
 */
package via.rider.presenter;

import android.app.Activity;
import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import via.rider.ViaRiderApplication;
import via.rider.adapters.DropoffSuggestionAdapter;
import via.rider.components.map.DropoffSuggestionsView;
import via.rider.eventbus.event.ActiveChangedEvent;
import via.rider.eventbus.event.DropoffSuggestionsShownEvent;
import via.rider.eventbus.event.HideDropoffSuggestionsEvent;
import via.rider.eventbus.event.ItemIndexEvent;
import via.rider.eventbus.event.VisibilityChangedEvent;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.model.FavoritePlace;
import via.rider.model.PlaceLocation;
import via.rider.model.Suggestion;
import via.rider.model.SuggestionType;
import via.rider.repository.CityRepository;
import via.rider.util.ViaLogger;

/**
 * Manages Dropoff Suggestions View
 */
public class DropoffSuggestionsPresenter extends BasePresenter<DropoffSuggestionsView> {
    private static final ViaLogger logger = ViaLogger.forClass(DropoffSuggestionsPresenter.class);
    /**
     * Distance bounds in meters, as returned by Location.distanceTo, used by isWithinRange; both
     * bounds are exclusive, so a place exactly 300 m or 50000 m from the center is left out.
     */
    private static final Integer minDistance = 300;
    private static final Integer maxDistance = 50000;
    private DropoffSuggestionAdapter adapter;
    /**
     * Only stored and returned through its setter and getter; no other code in this class reads
     * it.
     */
    private boolean dropoffEnabled = false;
    /**
     * Service areas from the latest resume or update call, read by buildSuggestionList and
     * isInsideManualArea; may be null, in which case neither adds nor excludes anything by area.
     */
    protected List<ServiceArea> areas;
    /**
     * Manual area from the latest resume or update call; while it is non-null, buildSuggestionList
     * adds no service-area suggestions at all.
     */
    private ServiceArea area;
    /**
     * When set, its position is the center for every distance check and the point that
     * service-area polygons are tested against; when null, distance checks fall back to the last
     * known device location and no service-area suggestions are added.
     */
    private Marker marker;

    public DropoffSuggestionsPresenter(DropoffSuggestionsView parentView) {
        super(parentView);
    }

    /**
     * Initializes Dropoff Suggestions Adapter
     *
     * @param activity Activity that uses the adapter {@link android.app.Activity}
     */
    public void initAdapter(Activity activity) {
        // Until this runs the adapter is null, and resume, update and reload then hide the view
        // instead of filling it.
        adapter = new DropoffSuggestionAdapter(activity, adapterListener);
        getView().setDropoffSuggestionsAdapter(adapter);
    }

    /**
     * Adapter Click Listener
     */
    private DropoffSuggestionAdapter.OnSuggestionClickListener adapterListener = new DropoffSuggestionAdapter.OnSuggestionClickListener() {
        @Override
        public void onSuggestionClick(Suggestion suggestion, int position) {
            boolean favEmpty = false;
            // A favorite of type 1 or 2 that has no address yet
            if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT)
                if (suggestion.getPlace().getType() == 2 || suggestion.getPlace().getType() == 1) {
                    if (TextUtils.isEmpty(suggestion.getPlace().getAddress())) {
                        favEmpty = true;
                    }
                }
            // Only a favorite that still lacks an address keeps the visibility-change event from
            // being posted; the item-index event is posted for every click, carrying the
            // suggestion and its adapter position.
            if (!favEmpty)
                ViaRiderApplication.getInstance().getEventBus().post(new VisibilityChangedEvent(false));
            postEvent(new ItemIndexEvent(suggestion, position));
        }
    };

    /**
     * Resumes dropoff suggestions
     *
     * @param serviceAreas    {@link ServiceArea}s
     * @param manualArea      The manual area {@link ServiceArea}
     * @param disabledOverlay Marker whose position is the center for the distance checks {@link Marker}
     */
    public void resumeSuggestions(List<ServiceArea> serviceAreas, ServiceArea manualArea, Marker disabledOverlay) {
        this.areas = serviceAreas;
        this.area = manualArea;
        this.marker = disabledOverlay;

        // isAvailable reads the view's current visibility, so resume refreshes only a list that is
        // already showing; a hidden view has its arrows hidden and stays hidden.
        if (isAvailable() && adapter != null) {
            ArrayList<Suggestion> suggestions = buildSuggestionList();

            // Fewer than two suggestions hide the view; for example one favorite in range and no
            // history gives size 1, so the list is hidden rather than showing a single entry.
            if (suggestions.isEmpty() || suggestions.size() < 2) {
                logger.debug("1CLICK_STEP2, onResume(), Hide dropoff suggestions, not enough items");
                hideSuggestions();
            } else {
                // The arrows are refreshed only after the adapter holds the new list, so they are
                // computed from the current content.
                adapter.setSuggestions(suggestions);
                getView().updateArrows();
            }
        } else {
            getView().hideArrows();
            hideSuggestions();
        }
    }

    /**
     * Updates the dropoff suggestions and shows them if there are enough items
     *
     * @param serviceAreas    {@link ServiceArea}s
     * @param manualArea      The manual area {@link ServiceArea}
     * @param disabledOverlay Marker whose position is the center for the distance checks {@link Marker}
     */
    public void updateSuggestions(List<ServiceArea> serviceAreas, ServiceArea manualArea, Marker disabledOverlay) {
        this.areas = serviceAreas;
        this.area = manualArea;
        this.marker = disabledOverlay;

        ArrayList<Suggestion> suggestions = buildSuggestionList();
        // Unlike resume, this path runs even when the view is hidden, posts a hide event and sets
        // the view GONE; the adapter null check comes after the list is built, so the repositories
        // are queried either way.
        if (suggestions.isEmpty() || suggestions.size() < 2 || adapter == null) {
            postEvent(new HideDropoffSuggestionsEvent());
            getView().setSuggestionsVisibility(View.GONE);
        } else {
            // The shown event goes out before the adapter is filled; the view is then sized for
            // the item count and the enter animation is started.
            postEvent(new DropoffSuggestionsShownEvent());

            adapter.setSuggestions(suggestions);
            getView().updateForItemCount(suggestions.size());
            bindViewCallbacks();
        }
    }

    public void setDropoffEnabled(boolean dropoffEnabled) {
        this.dropoffEnabled = dropoffEnabled;
    }

    public boolean isDropoffEnabled() {
        return dropoffEnabled;
    }

    public void showSuggestions() {
        getView().setSuggestionsVisibility(View.VISIBLE);
    }

    /**
     * Availability comes from the view's visibility, not from whether any suggestions exist.
     */
    public boolean isAvailable() {
        return getView().isSuggestionsVisible();
    }

    public void bindViewCallbacks() {
        // ActiveChangedEvent(true) is posted only when the enter animation reports completion, so
        // listeners learn the list is active once it is fully shown.
        getView().animateEnter(new DropoffSuggestionsView.AnimationCallback() {
            @Override
            public void onAnimationDone() {
                postEvent(new ActiveChangedEvent(true));
            }
        });
    }

    public void collapse() {
        // Animating out happens only while visible, so a hidden view is not put through an exit
        // animation.
        if (isAvailable()) {
            getView().hideWithAnimation();
        }
    }

    public void hideSuggestions() {
        getView().hideWithoutAnimation();
    }

    /**
     * Rebuilds with the areas, manual area and marker stored by the latest resume or update; posts
     * no events, and a list of two or more is shown after a delay instead of with the enter
     * animation.
     */
    public void reloadSuggestions() {
        ArrayList<Suggestion> suggestions = buildSuggestionList();
        if (suggestions.isEmpty() || suggestions.size() < 2 || adapter == null) {
            getView().setSuggestionsVisibility(View.GONE);
        } else {
            adapter.setSuggestions(suggestions);
            getView().updateForItemCount(suggestions.size());
            getView().showAfterDelay();
        }
    }

    /**
     * Result order is favorites first, then at most ten history entries, then service-area
     * entries. One Location object is reused for every candidate by overwriting its coordinates,
     * and isWithinRange only reads it during each call.
     */
    private ArrayList<Suggestion> buildSuggestionList() {
        ArrayList<Suggestion> result = new ArrayList<>();
        final Location location = new Location("");

        List<FavoritePlace> favoritePlaces = favoritesAddressRepository.getFavoritesForDropoffSuggestion();
        if (favoritePlaces != null && !favoritePlaces.isEmpty()) {
            for (FavoritePlace place : favoritePlaces) {
                location.setLatitude(place.getLatitude());
                location.setLongitude(place.getLongitude());
                // A favorite with an empty address is kept whatever its distance; favorites are
                // neither deduplicated nor capped, so all of them that pass appear.
                if (isWithinRange(location, minDistance, maxDistance) || TextUtils.isEmpty(place.getAddress())) {
                    result.add(new Suggestion(place));
                }
            }
        }

        List<PlaceLocation> placeLocationList = addressHistoryRepository.getHistory();
        // Insertion-ordered map keyed by the title, or by the address line when the title is
        // empty; the first history entry for a key wins, so later duplicates are dropped while
        // history order is kept.
        LinkedHashMap<String, Suggestion> tempMap = new LinkedHashMap<String, Suggestion>();
        if (placeLocationList != null && !placeLocationList.isEmpty()) {
            for (int i = 0; i < placeLocationList.size(); i++) {
                PlaceLocation place = placeLocationList.get(i);
                location.setLatitude(place.getLatitude());
                location.setLongitude(place.getLongitude());
                // A history entry must be within range and also outside every manual-selection
                // service area polygon.
                if (isWithinRange(location, minDistance, maxDistance) && !isInsideManualArea(new LatLng(place.getLatitude(), place.getLongitude()))) {
                    String key;
                    if (!TextUtils.isEmpty(place.getTitle())) {
                        key = place.getTitle();
                    } else {
                        key = place.getAddressLine();
                    }
                    if (!tempMap.containsKey(key)) {
                        Suggestion suggestion = new Suggestion(place);
                        tempMap.put(key, suggestion);
                    }
                }
            }
        }
        // Caps history at ten: with 14 unique keys destLength is 10 and the loop breaks on the
        // eleventh entry; with 3 keys all 3 are added.
        int destLength = tempMap.size() > 10 ? 10 : tempMap.size();
        int z = 0;
        for (Map.Entry<String, Suggestion> entry : tempMap.entrySet()) {
            if (++z <= destLength)
                result.add(entry.getValue());
            else
                break;
        }

        // Service-area suggestions are added only when areas is non-empty and no manual area was
        // passed in.
        if (areas != null && areas != null && !areas.isEmpty() && area == null) {
            for (ServiceArea serviceArea : areas) {
                // Only manual-selection areas belonging to the current city are considered.
                if (serviceArea.isManualWhitelistSelection() && serviceArea.getCityId() == getCityId()) {
                    String label = serviceArea.getLabel();
                    // The first vertex of the area's polygon serves as the suggestion's position;
                    // both coordinates stay 0 when the vertex list is null, empty, or starts with
                    // null.
                    double lat = 0, lon = 0;
                    //Using first coordinate of the serviceArea to display the dropoff suggestion
                    if (serviceArea.getLatLngList() != null && serviceArea.getLatLngList().size() > 0 &&
                            serviceArea.getLatLngList().get(0) != null) {
                        lat = serviceArea.getLatLngList().get(0).getLat();
                        lon = serviceArea.getLatLngList().get(0).getLng();
                    }
                    // A zero in either coordinate or an empty label skips the area.
                    if (lat != 0 && lon != 0 && !TextUtils.isEmpty(label)) {
                        location.setLatitude(lat);
                        location.setLongitude(lon);
                        if (isWithinRange(location, minDistance, maxDistance)) {
                            // Needs a marker, and skips any area whose polygon already contains
                            // the marker's position, so the area around the center point is not
                            // offered as a dropoff.
                            if (marker != null && !PolyUtil.containsLocation(marker.getPosition(), serviceArea.getGoogleTypLatLngList(), false)) {
                                PlaceLocation placeLocation = new PlaceLocation(lat, lon, label);
                                Suggestion suggestion = new Suggestion(placeLocation);
                                // Airport areas get the airport suggestion type, every other area
                                // the manual type.
                                if (serviceArea.isAirport())
                                    suggestion.setType(SuggestionType.SUGGESTION_TYPE_AIRPORT_ELEMENT);
                                else
                                    suggestion.setType(SuggestionType.SUGGESTION_TYPE_MANUAL_ELEMENT);

                                result.add(suggestion);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns true as soon as any manual-selection area's polygon contains the point; passing
     * false for geodesic makes PolyUtil treat polygon edges as rhumb lines.
     */
    private boolean isInsideManualArea(@NonNull LatLng latLng) {
        if (areas != null) {
            for (ServiceArea serviceArea : areas) {
                if (serviceArea.isManualWhitelistSelection() && PolyUtil.containsLocation(latLng, serviceArea.getGoogleTypLatLngList(), false)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The center is the marker position when a marker is set, otherwise the application's last
     * known location; with neither it returns false, so no distance-filtered candidate passes.
     * Example: 1200 m from the center gives true, while 250 m or 60000 m gives false.
     */
    private boolean isWithinRange(Location item, Integer minDistance, Integer maxDistance) {
        Location center = null;
        boolean include = false;
        if (marker != null) {
            center = new Location("");
            center.setLatitude(marker.getPosition().latitude);
            center.setLongitude(marker.getPosition().longitude);
        }

        if (center != null || ViaRiderApplication.getInstance().getLastKnownLocation() != null) {
            if (center == null) {
                center = ViaRiderApplication.getInstance().getLastKnownLocation();
            }
            if (center != null) {
                float distance = center.distanceTo(item);
                include = distance > minDistance && distance < maxDistance;
            }
        }

        return include;
    }

    /**
     * Creates the city repository lazily on the first call and reuses it afterwards.
     */
    private Long getCityId() {
        if (cityRepository == null) {
            cityRepository = new CityRepository(getContext());
        }
        return cityRepository.getCity().getCityId();
    }

    public void resetView() {
        getView().enableClicks();
    }

    public void disableClicks() {
        getView().disableClicks();
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    public int getViewHeight() {
        return getView().getViewHeight();
    }
}
