/*
 * Declares storage for map points of interest: a bulk upsert, single and bulk deletes, a one-shot
 * list read and an observable list that refreshes on every change.
 */
package via.rider.repository.dao;

import android.arch.lifecycle.LiveData;

import java.util.List;

import via.rider.repository.entities.PoiEntity;

/**
 * Points of interest shown on the map. Every call but getPoiListAsync is synchronous.
 */
public interface PoiDao {

    void deleteAll();

    List<PoiEntity> getPoiList();

    /**
     * Replaces rows with the same POI id.
     */
    void insertAll(List<PoiEntity> pois);

    /**
     * Queries off the main thread while observed, and again whenever the table changes.
     */
    LiveData<List<PoiEntity>> getPoiListAsync();

    /**
     * Deletes the POI with the same id.
     */
    void delete(PoiEntity poi);
}
