/*
 * Declares the Room database as an abstract class whose five getters hand out the DAOs. Room
 * generates the implementation, and ViaRiderDatabaseManager builds the instance.
 */
package via.rider.repository;

import android.arch.persistence.room.RoomDatabase;

import via.rider.repository.dao.AddressDao;
import via.rider.repository.dao.ExpenseCodeDao;
import via.rider.repository.dao.GooglePlacesDao;
import via.rider.repository.dao.PoiDao;
import via.rider.repository.dao.SeasonalConfigDao;

public abstract class ViaRiderDatabase extends RoomDatabase {

    public abstract AddressDao getAddressDao();

    public abstract SeasonalConfigDao getSeasonalConfigDao();

    public abstract ExpenseCodeDao getExpenseCodeDao();

    public abstract GooglePlacesDao getGooglePlacesDao();

    public abstract PoiDao getPoiDao();

}
