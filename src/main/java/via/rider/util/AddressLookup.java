/*
 * Runs place autocomplete searches and place-detail lookups for the address pickers, and assembles
 * the rider's favorite places for display. searchPlaces hands off to requestPlaces, which sends an
 * autocomplete request. For pickup and favorite searches that request is biased toward the rider's
 * last known position, or toward the city center when there is none. GoogleAutocompleteCallback
 * turns the predictions into Address objects and passes them to an AddressListener. A null list
 * means either an error or no matches. lookupPlaceDetails resolves a chosen suggestion's label off
 * the main thread and reports through AddressCallback on the main thread.
 */
package via.rider.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.common.listeners.City;
import via.rider.frontend.request.LocationFromAddressRequest;
import via.rider.frontend.response.PredictionsMessage;
import via.rider.listeners.AddressListener;
import via.rider.model.FavoritePlace;
import via.rider.model.PlaceCategory;
import via.rider.model.Suggestion;
import via.rider.repository.FavoritesAddressRepository;

public class AddressLookup {

    private static final ViaLogger log = ViaLogger.forClass(AddressLookup.class);

    /**
     * Callback for lookupPlaceDetails: onSuccess receives a Suggestion wrapping the resolved
     * address, and onFailure follows a lookup error. Neither method runs when the suggestion's
     * label is empty.
     */
    public interface AddressCallback {
        void onSuccess(Suggestion address);

        void onFailure();
    }

    /**
     * Search radius passed as a string; it is sent only when a bias location is also sent,
     * otherwise the request gets null for both.
     */
    private static final String searchRadius = "300";

    @SuppressLint("MissingPermission")
    private static void requestPlaces(Context context,
                                      String text,
                                      City city,
                                      AddressListener listener,
                                      PlaceCategory placeCategory,
                                      GoogleApiClient mGoogleApiClient) {
        // With a null city nothing is sent and the listener is never called, so callers must not
        // wait on it in that case.
        if (null != city) {
            String location = null;
            Location myLoc = null;
            // Only pickup and favorite searches are location-biased; every other category leaves
            // location null, which also drops the radius below.
            if ((placeCategory.equals(PlaceCategory.PICKUP) || placeCategory.equals(PlaceCategory.FAVORITE))) {
                if (PermissionsHelper.hasAllPermissions(context, PermissionsHelper.locationPermissions)) {
                    // The last known fix can be null even with permissions granted, and then the
                    // city center is used instead.
                    myLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                }
                if (myLoc != null) {
                    // The bias is formatted as "latitude,longitude", e.g. a fix at 1.35, 103.82
                    // becomes "1.35,103.82".
                    location = myLoc.getLatitude() + "," + myLoc.getLongitude();
                } else {
                    location = city.getCityCenter().getLat() + "," + city.getCityCenter().getLng();
                }
            }
            LocationFromAddressRequest req = new LocationFromAddressRequest(
                    text,
                    ViaRiderApplication.getInstance().getString(R.string.string_google_maps_api_key),
                    (location != null) ? searchRadius : null,
                    location,
                    new GoogleAutocompleteCallback(listener),
                    error -> {
                        log.error("Illegal response from google maps API");
                        AnalyticsEvents.logErrorEvent("GoogleWebPlacesAutoCompleteApiFailure",
                                                      AddressLookup.class.getName(),
                                                      "2",
                                                      TextUtils.isEmpty(error.getMessage()) ?
                                                              "Illegal response from API" :
                                                              error.getMessage());
                        // A failed request reports null, the same value used for an empty result,
                        // so listeners cannot tell the two apart.
                        if (listener != null) {
                            listener.onAddresses(null);
                        }
                    });

            req.send();
        }
    }

    /**
     * Adapts an autocomplete response into a list of Address objects for the AddressListener it
     * was built with; a null listener makes every response a no-op.
     */
    private static class GoogleAutocompleteCallback implements ResponseListener<PredictionsMessage> {

        AddressListener listener;

        public GoogleAutocompleteCallback(AddressListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(PredictionsMessage response) {
            handleResponse(response);
        }

        /**
         * Converts each prediction into an Address whose feature name is the shortened description
         * and whose extras carry the place id. That id lets later code fetch full details for the
         * chosen prediction.
         */
        public void handleResponse(PredictionsMessage response) {
            ArrayList<Address> addresses = new ArrayList<>();
            if (listener != null) {
                if (response != null &&
                        response.getGeocodedAddressList() != null &&
                        !response.getGeocodedAddressList().isEmpty()) {

                    // Results are capped at 10 even if the response holds more predictions.
                    for (int i = 0; i < response.getGeocodedAddressList().size() && i < 10; i++) {
                        Bundle extras = new Bundle();
                        extras.putString("via.rider.activities.SuggestedAddressUtils.BUNDLE_PREDICTION_PLACE_ID",
                                         response.getGeocodedAddressList().get(i).getPlaceId());
                        Address address = new Address(Locale.getDefault());
                        address.setFeatureName(trimAddress(response.getGeocodedAddressList().get(i).getDescription()));
                        address.setExtras(extras);
                        addresses.add(address);
                    }
                    listener.onAddresses(addresses);
                } else {
                   // A null response, a missing prediction list and an empty one all end here with
                   // null rather than an empty list.
                   listener.onAddresses(null);
                }
            }
        }
    }

    /**
     * Splits on commas and keeps all parts but the last two, never fewer than two. "A, B, C, D, E"
     * gives 5 parts, max = 3, result "A, B, C". "A,B,C" gives max = 2, result "A,B". A single part
     * "A" is returned as is. Spaces after commas stay attached to their parts, so rejoining with
     * "," keeps the original spacing.
     */
    private static String trimAddress(String s) {
        String adrr = "";
        String[] parts = s.split(",");
        int max = Math.max(2, parts.length - 2);

        for (int i = 0; i < Math.min(max, parts.length); i++) {// drop the last 2 parts of the address, keeping at least 2
            if (i != 0) {
                adrr += ",";
            }
            adrr += parts[i];
        }
        return adrr;
    }

    public static void searchPlaces(Context context,
                                    String address,
                                    City city,
                                    AddressListener listener,
                                    PlaceCategory placeCategory,
                                    GoogleApiClient mGoogleApiClient) {
        requestPlaces(context, address, city, listener, placeCategory, mGoogleApiClient);
    }

    /**
     * Builds the favorites list in display order: home, then work, then custom favorites in
     * repository order. Any entry whose index equals addressID is left out, and home and work are
     * also skipped when their address is empty. A null repository falls back to the shared
     * instance.
     */
    public static List<FavoritePlace> getFavoritesExcluding(FavoritesAddressRepository repository, int addressID) {
        List<FavoritePlace> listTempAddresses = new ArrayList<>();

        if(repository == null){
            repository = FavoritesAddressRepository.getInstance();
        }

        FavoritePlace favorite = repository.getHomeFavorite();

        if (!TextUtils.isEmpty(favorite.getAddress()) && favorite.getIndex() != addressID) {
            listTempAddresses.add(favorite);
        }
        favorite = repository.getWorkFavorite();
        if (!TextUtils.isEmpty(favorite.getAddress()) && favorite.getIndex() != addressID) {
            listTempAddresses.add(favorite);
        }

        List<FavoritePlace> listCustomFavorites = repository.getCustomFavoritesOrdered();
        // Integer.MIN_VALUE means exclude nothing from the custom favorites; home and work are
        // still compared against it above.
        if (addressID == Integer.MIN_VALUE) {
            listTempAddresses.addAll(listCustomFavorites);
        } else {
            FavoritePlace tempFavorite = null;
            for (int j = 0; j < listCustomFavorites.size(); j++) {
                tempFavorite = listCustomFavorites.get(j);
                if (tempFavorite.getIndex() != addressID) {
                    listTempAddresses.add(listCustomFavorites.get(j));
                }
            }
        }

        return listTempAddresses;
    }

    /**
     * Looks up the suggestion's label on the io scheduler and delivers the result on the main
     * thread. An empty label sends no request and invokes no callback.
     */
    @SuppressLint("CheckResult")
    public static void lookupPlaceDetails(Suggestion suggestion, AddressCallback callback) {
        if (!TextUtils.isEmpty(suggestion.getLabel())) {
            PlaceLookupService.getInstance().lookupPlace(suggestion.getLabel())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(address -> {
                                // apply the address name as additional information
                                address.setAddressLine(0, suggestion.getPlace().getFeatureName());

                                // Before this runs, the resolved address's first line is replaced
                                // with the suggestion's feature name, so the name shown in the
                                // list is kept.
                                if (callback != null) {
                                    callback.onSuccess(new Suggestion(address, null));
                                }
                            },
                            e -> {
                                // The failing label is logged with the error event, and the
                                // message gets ": " plus the exception text only when that text is
                                // non-null.
                                AnalyticsEvents.logErrorEvent("GoogleWebPlaceLookupApiFailure",
                                                              AddressLookup.class.getName(),
                                                              null,
                                                              "Request Failed" + (e.getMessage() != null ? ": " + e.getMessage() : ""),
                                                              suggestion.getLabel());
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            });
        }
    }
}
