/*
 * Mirrors the server's points of interest into the local database through PoiDao and exposes them
 * as LiveData. A server message is converted to PoiEntity objects on the computation scheduler and
 * handed to the main thread. It is then written on the io scheduler, and the table is replaced
 * only when its contents differ from the new list. Removal calls run the DAO delete when
 * subscribed, and getPoiList returns the DAO's LiveData so observers see the table change.
 */
package via.rider.repository;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import via.rider.frontend.common.listeners.MarkerType;
import via.rider.frontend.common.listeners.Place;
import via.rider.frontend.response.PointsOfInterestMessage;
import via.rider.repository.dao.PoiDao;
import via.rider.repository.entities.PoiEntity;
import via.rider.util.ViaLogger;

public class PoiRepository {
    private static final ViaLogger LOGGER = ViaLogger.forClass(PoiRepository.class);

    /**
     * Taken once from the shared database in the constructor, so the database manager must be
     * ready before a PoiRepository is built.
     */
    private PoiDao mPoiDao;

    public PoiRepository() {
        mPoiDao = ViaRiderDatabaseManager.getInstance().getDatabase().getPoiDao();
    }

    @SuppressLint("CheckResult")
    public void onGetPoiResponse(PointsOfInterestMessage pointsOfInterestMessage) {
        // A null message is ignored, leaving the stored points as they were.
        if (pointsOfInterestMessage != null) {
            // A conversion error ends the stream and is only logged, so one bad point keeps the
            // whole list from being saved.
            Observable.fromIterable(pointsOfInterestMessage.getPointOfInterests())
                    .map(this::convertServerPoiToPoiEntity)
                    .toList()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::savePoiEntityList,
                            throwable -> LOGGER.errorWithThrowable("onGetPoiResponse failed to convert server poi to poi entity", throwable));
        }
    }

    @SuppressLint("CheckResult")
    private void savePoiEntityList(List<PoiEntity> poiEntityList){
        // The subscription is not kept, as the CheckResult suppression allows; success and failure
        // are only logged.
        updatePoiList(poiEntityList)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                (Consumer<Boolean>) realResult -> {
                    LOGGER.info("savePoiEntityList was successful");
                },
                (Consumer<Throwable>) throwable -> LOGGER.errorWithThrowable("savePoiEntityList failed to insert poi entity data", throwable));
    }

    public Observable<Boolean> updatePoiList(@NonNull List<PoiEntity> poiList) {
        // Nothing runs until subscription; fromCallable then emits true if the table was replaced
        // or false if it already matched.
        return Observable.fromCallable((Callable<Boolean>) () -> {
            // List.equals compares element by element in order, so the same points in another
            // order still cause a full delete and insert.
            if (!mPoiDao.getPoiList().equals(poiList)) {
                // Deletes and then inserts rather than merging, so points missing from the new
                // list are dropped.
                mPoiDao.deleteAll();
                mPoiDao.insertAll(poiList);
                return true;
            }
            return false;
        });
    }

    private PoiEntity convertServerPoiToPoiEntity(Place serverPoi) {
        // The server's type value goes through MarkerType.safeParseInt; latitude and longitude
        // come from the place's location.
        return new PoiEntity(serverPoi.getLocation().getLat(), serverPoi.getLocation().getLng(), serverPoi.getDescription(), serverPoi.getId(), MarkerType.safeParseInt(serverPoi.getType()));
    }

    public LiveData<List<PoiEntity>> getPoiList() {
        return mPoiDao.getPoiListAsync();
    }

    public void removePoi(@NonNull PoiEntity poiEntity) {
        // With no scheduler given, the delete runs on the calling thread at the moment of
        // subscribe.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> mPoiDao.delete(poiEntity)).subscribe();
    }

    public void removeAll() {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> mPoiDao.deleteAll()).subscribe();
    }

    public List<MarkerType> getAvailablePoiTypes() {
        // Lists every MarkerType constant, not only the types present in stored points.
        return Arrays.asList(MarkerType.values());
    }
}
