/*
 * Declares data access for two tables, one of addresses and one of search terms, each split into
 * pickup and dropoff rows. The implementation binds the category ordinal for each read and delete.
 */
package via.rider.repository.dao;

import java.util.List;

import io.reactivex.Single;

import via.rider.repository.entities.AddressEntity;
import via.rider.repository.entities.AutoCompleteSearchTermEntity;

/**
 * The last search results and search term, kept apart for pickup and dropoff by the PlaceCategory
 * ordinal stored with each row. Writes and the search term reads are synchronous; the lists are
 * read through a Single that queries when subscribed.
 */
public interface AddressDao {

    /**
     * Replaces rows with the same name.
     */
    void insertAll(List<AddressEntity> addresses);

    /**
     * Replaces a saved term with the same text.
     */
    void saveAndReplaceSearchTerm(AutoCompleteSearchTermEntity searchTerm);

    /**
     * Null when no pickup term is saved.
     */
    AutoCompleteSearchTermEntity getPickupSavedSearchTerm();

    /**
     * Null when no dropoff term is saved.
     */
    AutoCompleteSearchTermEntity getDropoffSavedSearchTerm();

    /**
     * Removes only pickup addresses and leaves dropoff rows and all search terms.
     */
    void deleteAllPickupList();

    void deletePickupSearchTerm();

    /**
     * The dropoff counterpart of deleteAllPickupList; implementations must use this exact spelling
     * of the name.
     */
    void deleteAllDopoffList();

    void deleteDropoffSearchTerm();

    /**
     * Each subscription runs a new query, so subscribing again sees rows saved in the meantime.
     */
    Single<List<AddressEntity>> getPickupList();

    Single<List<AddressEntity>> getDropoffList();

    /**
     * Deletes the saved addresses of both categories.
     */
    void deleteAll();

    /**
     * Deletes the saved search terms of both categories.
     */
    void deleteAllSearchTerms();
}
