/*
 * Declares a place cache keyed by place id, with a lookup of one place, a full listing, a delete
 * and an upsert.
 */
package via.rider.repository.dao;

import java.util.List;

import via.rider.repository.entities.GooglePlaceEntity;

/**
 * Cache of looked-up places, keyed by place id. Every call is synchronous.
 */
public interface GooglePlacesDao {

    /**
     * Null when the place is not stored.
     */
    GooglePlaceEntity getPlace(String placeId);

    /**
     * Returned in no set order.
     */
    List<GooglePlaceEntity> getAllPlaces();

    /**
     * Deletes the place with the same place id.
     */
    void deletePlace(GooglePlaceEntity place);

    void insertOrReplace(GooglePlaceEntity place);
}
