/*
 * Caches the last pickup and dropoff address search results, and the search term that produced
 * them, in the app database through AddressDao, with one set per PlaceCategory. Each update
 * replaces the whole set for its category inside a Maybe on the computation scheduler and returns
 * at once, so the write finishes later on another thread. Address list reads run on a new thread
 * and deliver to the main thread through OnAddressFetched, passing null on error. Search term
 * reads query the DAO on the caller's thread.
 */
package via.rider.repository;

import android.location.Address;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import via.rider.model.PlaceCategory;
import via.rider.repository.dao.AddressDao;
import via.rider.repository.entities.AddressEntity;
import via.rider.repository.entities.AutoCompleteSearchTermEntity;

public class SearchedAddressRepository{

    private AddressDao mAddressDao;

    public SearchedAddressRepository(){
        mAddressDao = ViaRiderDatabaseManager.getInstance().getDatabase().getAddressDao();
    }

    public void updatePickupAddress(String searchTerm, List<Address> addresses){
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> {
                    // The old list and term are deleted first, so null addresses or an empty term
                    // leave the category empty rather than keeping the previous results.
                    mAddressDao.deleteAllPickupList();
                    mAddressDao.deletePickupSearchTerm();
                    if(addresses != null){
                        mAddressDao.insertAll(addressListToSerializable(addresses, PlaceCategory.PICKUP));
                    }
                    // The term is stored with the category's ordinal, which ties saved rows to the
                    // order in which PlaceCategory declares its constants.
                    if(!TextUtils.isEmpty(searchTerm))
                        mAddressDao.saveAndReplaceSearchTerm(new AutoCompleteSearchTermEntity(searchTerm, PlaceCategory.PICKUP.ordinal()));
                }).subscribeOn(Schedulers.computation())
                .subscribe();
    }

    public void updateDropoffAddress(String searchTerm, List<Address> addresses){
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> {
                    // The same replace sequence as updatePickupAddress, applied to the dropoff
                    // category.
                    mAddressDao.deleteAllDopoffList();
                    mAddressDao.deleteDropoffSearchTerm();
                    if(addresses != null){
                        mAddressDao.insertAll(addressListToSerializable(addresses, PlaceCategory.DROPOFF));
                    }
                    if(!TextUtils.isEmpty(searchTerm))
                        mAddressDao.saveAndReplaceSearchTerm(new AutoCompleteSearchTermEntity(searchTerm, PlaceCategory.DROPOFF.ordinal()));
                }).subscribeOn(Schedulers.computation())
                .subscribe();
    }

    public void getPickupAddress(final OnAddressFetched onAddressFetched){
        // subscribeOn runs the DAO query on a new thread, and observeOn delivers the result and
        // any error on the main thread.
        mAddressDao.getPickupList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(pickupAddresses ->  {
                    onAddressFetched.onFetched(addressListFromSerializable(pickupAddresses));
                    }, throwable -> onAddressFetched.onFetched(null));
    }

    public void getDropoffAddress(final OnAddressFetched onAddressFetched){
        mAddressDao.getDropoffList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(dropoffAddresses -> onAddressFetched.onFetched(addressListFromSerializable(dropoffAddresses)),
                        throwable -> onAddressFetched.onFetched(null));
    }

    @Nullable
    public String getPickupSearchTerm(){
        // The DAO is queried twice, once for the null check and once for the value.
        return mAddressDao.getPickupSavedSearchTerm() != null ? mAddressDao.getPickupSavedSearchTerm().getSearchTerm() : null;
    }

    public String getDropoffSearchTerm(){
        return mAddressDao.getDropoffSavedSearchTerm() != null ? mAddressDao.getDropoffSavedSearchTerm().getSearchTerm() : null;
    }

    /**
     * Removes the addresses and search terms of both categories, asynchronously on the computation
     * scheduler.
     */
    public void clear(){
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> {
                    mAddressDao.deleteAll();
                    mAddressDao.deleteAllSearchTerms();
                }).subscribeOn(Schedulers.computation())
                .subscribe();
    }

    /**
     * Turns stored entities back into Address objects in the same order; the list passed in must
     * not be null.
     */
    private ArrayList<Address> addressListFromSerializable(List<AddressEntity> addresses){
        ArrayList<Address> addressList = new ArrayList<>();
        for (AddressEntity address : addresses) {
            addressList.add(address.toAddress());
        }
        return addressList;
    }

    /**
     * Each AddressEntity is built with the category passed in, which marks the row as pickup or
     * dropoff.
     */
    private List<AddressEntity> addressListToSerializable(List<Address> addresses, PlaceCategory category){
        List<AddressEntity> addressList = new ArrayList<>();
        for (Address address : addresses) {
            addressList.add(new AddressEntity(address, category));
        }
        return addressList;
    }

    public interface OnAddressFetched{
        void onFetched(List<Address> addresses);
    }
}
