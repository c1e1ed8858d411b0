/*
 * Collects how the rider chose pickup and dropoff during one flow and flattens it into a string
 * map for analytics. The selection setters run as the rider acts (map pin, favorite, suggestion).
 * Each of them resets dependent fields that no longer apply, so favorites labels and suggestion
 * details last only while the selection that produced them is current. setLocations,
 * setAbDropoffEtaEnabled and setPickupMarkerAdjustments add context, and toAnalyticsMap reads the
 * whole state at the moment it is called.
 */
package via.rider.model;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;

public class PickupAnalytics {
    /**
     * No method here assigns flowType, so it is always reported as "standard".
     */
    private String flowType = "standard";
    private long flowStartTime;
    private String pickupSelection = "current location";
    private String dropoffSelection = "map pin";
    private String suggestionType = "N/A";
    /**
     * -1 means no suggestion position, and toAnalyticsMap leaves the position key out in that
     * case.
     */
    private int suggestionPosition = -1;
    private String pickupFavoritesType = "N/A";
    private String dropoffFavoritesType = "N/A";
    private String originAddress = "N/A";
    private String destinationAddress = "N/A";
    private double originLatitude;
    private double originLongitude;
    private double destinationLatitude;
    private double destinationLongitude;
    /**
     * This is boxed so that null (never set) can be told apart from false in the report.
     */
    private Boolean abDropoffEtaEnabled = null;
    private int pickupMarkerAdjustments;

    public void setFlowStartTime(long time) {
        this.flowStartTime = time;
    }

    public void setPickupSelection(String selection) {
        this.pickupSelection = selection;
        // The pickup favorites label survives only a selection of "favorites from map" or
        // "suggestion"; a later "map pin", for example, resets it to "N/A".
        if (!"favorites from map".equals(selection) && !"suggestion".equals(selection)) {
            pickupFavoritesType = "N/A";
        }
    }

    public void setDropoffSelection(String selection) {
        this.dropoffSelection = selection;
        // Leaving the suggestion flow clears the suggestion type and position. Any selection other
        // than the two that carry a favorite also clears the dropoff favorites label.
        if (!"suggestion".equals(selection)) {
            suggestionType = "N/A";
            suggestionPosition = -1;
        }
        if (!"favorites from map".equals(selection) && !"suggestion".equals(selection)) {
            dropoffFavoritesType = "N/A";
        }
    }

    private void setSuggestionType(String suggestionType) {
        this.suggestionType = suggestionType;
        // Only a "favorites" suggestion keeps a dropoff favorites label; setSuggestion assigns the
        // actual label after this call.
        if (!"favorites".equals(suggestionType)) {
            dropoffFavoritesType = "N/A";
        }
    }

    public void onPinSelected(PassengerMarkerController passengerMarkerController) {
        if (passengerMarkerController != null) {
            // Pickup is checked first, so when both markers are visible only the pickup selection
            // changes. A null controller, or neither marker visible, changes nothing.
            if (passengerMarkerController.isPickupVisible()) {
                setPickupSelection("map pin");
            } else if (passengerMarkerController.isDropoffVisible()) {
                setDropoffSelection("map pin");
            }
        }
    }

    // favoriteType: 2 = home, 1 = work, 0 = other
    public void setFavoriteFromMap(int favoriteType, StopPoint currentStopPoint) {
        // currentStopPoint must be non-null, and stop points other than PICKUP and DROPOFF change
        // nothing. A favoriteType outside 0 to 2 records the selection but keeps the previous
        // label.
        if (currentStopPoint.equals(StopPoint.PICKUP)) {
            setPickupSelection("favorites from map");
            if (favoriteType == 2) {
                pickupFavoritesType = "Home";
            } else if (favoriteType == 1) {
                pickupFavoritesType = "Work";
            } else if (favoriteType == 0) {
                pickupFavoritesType = "Other";
            }
        } else if (currentStopPoint.equals(StopPoint.DROPOFF)) {
            setDropoffSelection("favorites from map");
            if (favoriteType == 2) {
                dropoffFavoritesType = "Home";
            } else if (favoriteType == 1) {
                dropoffFavoritesType = "Work";
            } else if (favoriteType == 0) {
                dropoffFavoritesType = "Other";
            }
        }
    }

    /**
     * This uses the same mapping as setFavoriteFromMap but records a "suggestion" selection, which
     * also keeps the label; suggestionType is not changed here.
     */
    public void setFavoriteFromSuggestion(int favoriteType, StopPoint currentStopPoint) {
        if (currentStopPoint.equals(StopPoint.PICKUP)) {
            setPickupSelection("suggestion");
            if (favoriteType == 2) {
                pickupFavoritesType = "Home";
            } else if (favoriteType == 1) {
                pickupFavoritesType = "Work";
            } else if (favoriteType == 0) {
                pickupFavoritesType = "Other";
            }
        } else if (currentStopPoint.equals(StopPoint.DROPOFF)) {
            setDropoffSelection("suggestion");
            if (favoriteType == 2) {
                dropoffFavoritesType = "Home";
            } else if (favoriteType == 1) {
                dropoffFavoritesType = "Work";
            } else if (favoriteType == 0) {
                dropoffFavoritesType = "Other";
            }
        }
    }

    public void setSuggestion(Suggestion suggestion, int itemPosition) {
        // Suggestions always count as dropoff choices. Address elements are reported as "recent",
        // and airport and manual elements as "via-suggestions". Other types, such as place
        // elements, keep whatever suggestionType was recorded before.
        setDropoffSelection("suggestion");
        suggestionPosition = itemPosition;
        if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_ADDRESS_ELEMENT) {
            setSuggestionType("recent");
        } else if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT) {
            setSuggestionType("favorites");
            // getPlace is read only for favorite elements. A place type outside 0 to 2 leaves the
            // label as setSuggestionType left it.
            if (suggestion.getPlace().getType() == 2) {
                dropoffFavoritesType = "Home";
            } else if (suggestion.getPlace().getType() == 1) {
                dropoffFavoritesType = "Work";
            } else if (suggestion.getPlace().getType() == 0) {
                dropoffFavoritesType = "Other";
            }
        } else if (suggestion.getType()
                == SuggestionType.SUGGESTION_TYPE_AIRPORT_ELEMENT
                || suggestion.getType()
                == SuggestionType.SUGGESTION_TYPE_MANUAL_ELEMENT) {
            setSuggestionType("via-suggestions");
        }
    }

    public void setLocations(PickupDropoffPresenter pickupDropoffPresenter, LatLng pickupLatLng, LatLng dropoffLatLng) {
        // The addresses fall back to "N/A" when the presenter is null or its address is empty.
        // Both LatLng arguments must be non-null because their fields are read directly.
        originAddress = pickupDropoffPresenter != null && !TextUtils.isEmpty(pickupDropoffPresenter.getPickupAddress()) ? pickupDropoffPresenter.getPickupAddress() : "N/A";
        originLatitude = pickupLatLng.latitude;
        originLongitude = pickupLatLng.longitude;
        destinationAddress = pickupDropoffPresenter != null && !TextUtils.isEmpty(pickupDropoffPresenter.getDropoffAddress()) ? pickupDropoffPresenter.getDropoffAddress() : "N/A";
        destinationLatitude = dropoffLatLng.latitude;
        destinationLongitude = dropoffLatLng.longitude;
    }

    public void setAbDropoffEtaEnabled(boolean abDropoffEtaEnabled) {
        this.abDropoffEtaEnabled = abDropoffEtaEnabled;
    }

    public Map<String, String> toAnalyticsMap() {
        Map<String, String> analyticsMap = new HashMap<>();

        analyticsMap.put("set_pickup_flow_type", flowType);
        // flowStartTime is 0 until setFlowStartTime is called.
        analyticsMap.put("flow_start_ts", String.valueOf(flowStartTime));
        analyticsMap.put("pickup_selection_option", pickupSelection);
        analyticsMap.put("dropoff_selection_option", dropoffSelection);
        analyticsMap.put("suggestion_type", suggestionType);
        // For example, after setSuggestion(s, 3) this adds position "3"; after a non-suggestion
        // dropoff selection the position is -1 and the key is left out.
        if(suggestionPosition != -1) {
            analyticsMap.put("suggestion_screen_position", String.valueOf(suggestionPosition));
        }
        analyticsMap.put("pickup_favorites_type", pickupFavoritesType);
        analyticsMap.put("dropoff_favorites_type", dropoffFavoritesType);

        analyticsMap.put("origin_address", originAddress);
        analyticsMap.put("origin_lat", String.valueOf(originLatitude));
        analyticsMap.put("origin_long", String.valueOf(originLongitude));
        analyticsMap.put("destination_address", destinationAddress);
        analyticsMap.put("destination_lat", String.valueOf(destinationLatitude));
        analyticsMap.put("destination_long", String.valueOf(destinationLongitude));
        // Until setAbDropoffEtaEnabled is called this stores a null value rather than leaving the
        // key out; HashMap accepts null values.
        analyticsMap.put("lp_ab_dropoff_eta_enabled", abDropoffEtaEnabled == null ? null : String.valueOf(abDropoffEtaEnabled));
        analyticsMap.put("num_of_pickup_marker_adjustments", String.valueOf(pickupMarkerAdjustments));

        return analyticsMap;
    }

    public boolean isPickupNotFavorite(){
        // A pickup chosen through setFavoriteFromSuggestion has the selection "suggestion", so it
        // counts as not a favorite here.
        return !pickupSelection.equals("favorites from map") &&
                !pickupSelection.equals("favorites");
    }

    public boolean isDropoffNotFavorite(){
        // A dropoff counts as a favorite when it was picked from the map favorites, or when it is
        // a suggestion whose suggestionType is "favorites", as setSuggestion records for favorite
        // elements.
        return !dropoffSelection.equals("favorites from map") &&
                (!dropoffSelection.equals("suggestion") || !suggestionType.equals("favorites"));
    }

    public void setPickupMarkerAdjustments(int pickupMarkerAdjustments) {
        this.pickupMarkerAdjustments = pickupMarkerAdjustments;
    }

    /**
     * The origin address recorded by setLocations, "N/A" until then.
     */
    public String getPickupAddress() {
        return originAddress;
    }

    /**
     * The destination address recorded by setLocations, "N/A" until then.
     */
    public String getDropoffAddress() {
        return destinationAddress;
    }
}
