/*
 * Resolves a place id to an Address, reading a locally stored place first and otherwise fetching
 * place details with a web request, storing them, then converting. A single eagerly created
 * instance holds the places DAO; the API key is read from resources when the class loads, so the
 * application instance must exist by then. lookupPlace goes through lookupPlaceRemote only when
 * nothing is stored, and deleteOutdatedPlaces prunes the same table in the background.
 */
package via.rider.util;

import android.annotation.SuppressLint;
import android.location.Address;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.place.GeocodeStatus;
import via.rider.frontend.place.PlaceDetails;
import via.rider.frontend.request.GetPlaces;
import via.rider.repository.ViaRiderDatabaseManager;
import via.rider.repository.dao.GooglePlacesDao;
import via.rider.repository.entities.GooglePlaceEntity;

/**
 * Looks up places by id, caching the fetched places in the local database.
 */
public class PlaceLookupService {

    @NonNull
    private static final PlaceLookupService instance = new PlaceLookupService();

    @NonNull
    private static final String apiKey = ViaRiderApplication.getInstance()
            .getString(R.string.string_google_maps_api_key);

    @NonNull
    private final GooglePlacesDao placesDao;

    private PlaceLookupService() {
        placesDao = ViaRiderDatabaseManager.getInstance().getDatabase().getGooglePlacesDao();
    }

    @NonNull
    public static PlaceLookupService getInstance() {
        return instance;
    }

    //region Public API methods.

    /**
     * Look a place by specifying a valid {@code placeId}.
     * Returns an already stored place or fetches the place details remotely.
     */
    @SuppressLint("CheckResult")
    @NonNull
    public io.reactivex.Single<Address> lookupPlace(@NonNull final String placeId) {
        // Nothing runs until subscription; the database read then happens on whatever thread
        // subscribes, as no scheduler is set here.
        return io.reactivex.Single.create((io.reactivex.SingleOnSubscribe<Address>) emitter ->
        {
            final GooglePlaceEntity entity = placesDao.getPlace(placeId);
            if (entity != null) {
                emitter.onSuccess(toAddress(entity));
            } else {
                // On a miss the Address is built from the fetched details rather than the stored
                // entity; remote failures reach this emitter through ErrorConsumer.
                lookupPlaceRemote(placeId).subscribe(result -> emitter.onSuccess(toAddress(result)), ErrorConsumer.create(emitter));
            }
        });
    }

    /**
     * Deletes stored places that were updated 30 days ago or earlier.
     */
    public void deleteOutdatedPlaces() {
        // Runs on the io scheduler and is fire-and-forget; callers get no completion signal.
        io.reactivex.Maybe.create((io.reactivex.MaybeOnSubscribe<Object>) emitter ->
        {
            final List<GooglePlaceEntity> outdated = new ArrayList<>();
            final List<GooglePlaceEntity> allPlaces = placesDao.getAllPlaces();
            for (GooglePlaceEntity place : allPlaces) {
                // Age is measured against the current clock for each place; 30 days is
                // 2,592,000,000 ms, and a place exactly that old is deleted too.
                if (System.currentTimeMillis() - place.getUpdatedAt() >= TimeUnit.DAYS.toMillis(30))
                    outdated.add(place);
            }
            for (GooglePlaceEntity entity : outdated) {
                placesDao.deletePlace(entity);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    //endregion

    //region HELPER METHODS.

    @NonNull
    private io.reactivex.Single<PlaceDetails> lookupPlaceRemote(@NonNull final String placeId) {
        return io.reactivex.Single.create((io.reactivex.SingleOnSubscribe<PlaceDetails>) emitter -> new GetPlaces(placeId, apiKey,
                response -> {
                    // Responses arriving after the subscriber disposed are dropped without
                    // touching the database.
                    if (!emitter.isDisposed()) {
                        final GeocodeStatus status = response.getStatus();
                        if (response.getResult() != null && GeocodeStatus.OK.equals(status)) {
                            // The result is stored before success is emitted, so a later
                            // lookupPlace for the same id can be served from the database.
                            placesDao.insertOrReplace(new GooglePlaceEntity(response.getResult()));
                            emitter.onSuccess(response.getResult());
                        } else {
                            AnalyticsEvents.logErrorEvent("GoogleWebPlaceLookupApiFailure", PlaceLookupService.class.getName()
                                    , status != null ? status.name() : "", "No data", placeId);
                            // A missing result or a non-OK status becomes an error whose message
                            // is the status name, or empty when no status came back.
                            emitter.onError(new Throwable(status != null ? status.name() : ""));
                        }
                    }
                },
                throwable -> {
                    if (!emitter.isDisposed()) {
                        emitter.onError(throwable);
                    }
                }).send());
    }

    @NonNull
    private Address toAddress(@NonNull final GooglePlaceEntity googlePlaceEntity) {
        // Only coordinates and feature name are filled; other Address fields stay unset, with the
        // default locale.
        final Address address = new Address(Locale.getDefault());
        address.setLatitude(googlePlaceEntity.getLatitude());
        address.setLongitude(googlePlaceEntity.getLongitude());
        address.setFeatureName(googlePlaceEntity.getName());
        return address;
    }

    @NonNull
    private Address toAddress(@NonNull final PlaceDetails placeDetails) {
        final Address address = new Address(Locale.getDefault());
        GeoPoint geoPoint = placeDetails.getGeometry().getLocation();
        address.setLatitude(geoPoint.getLat());
        address.setLongitude(geoPoint.getLng());
        address.setFeatureName(placeDetails.getName());
        return address;
    }

    //endregion

}
