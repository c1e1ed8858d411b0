/*
 * Supplies themed button colors, marker icons and a map style when a downloaded seasonal theme is
 * active, and the app's defaults otherwise. A single eagerly created instance reads the theme
 * config, colors and icons through SeasonalConfigDao. setAppLoaded must run before the themed
 * getters: it sets mShouldShow from three checks, namely that the config is ready, that it is
 * inside its start and expiry times, and that the enable_app_theme A/B flag is on. Writes run in
 * Maybes on the computation scheduler, while reads query the DAO on the caller's thread. Scaled
 * icon bitmaps live in a memory-bounded LRU cache keyed by marker name.
 */
package via.rider.repository;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;
import android.util.Pair;

import com.mparticle.MParticle;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.RoundedRectDrawable;
import via.rider.config.ButtonColor;
import via.rider.config.MarkerType;
import via.rider.repository.dao.SeasonalConfigDao;
import via.rider.repository.entities.CustomColorEntity;
import via.rider.repository.entities.CustomIconEntity;
import via.rider.repository.entities.SeasonalConfigEntity;
import via.rider.share.AppPreferences;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;

public class SeasonalConfigRepository {

    private static final ViaLogger LOGGER = ViaLogger.forClass(SeasonalConfigRepository.class);
    /**
     * The instance is built when the class loads, so the database manager and the application
     * instance must be available by first use.
     */
    private static final SeasonalConfigRepository mInstance = new SeasonalConfigRepository();

    private SeasonalConfigDao mDao;
    /**
     * This is set only in setAppLoaded and stays false until then, so colors, icons and map style
     * come out as defaults before that call.
     */
    private boolean mShouldShow;
    private LruCache<String, BitmapDrawable> mBitmapCache;
    private ABTestingRepository mABTestingRepository;

    private SeasonalConfigRepository() {
        mDao = ViaRiderDatabaseManager.getInstance().getDatabase().getSeasonalConfigDao();
        mABTestingRepository = new ABTestingRepository(ViaRiderApplication.getInstance());
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        mBitmapCache = new LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static SeasonalConfigRepository getInstance() {
        return mInstance;
    }

    public void setAppLoaded(Context context) {
        SeasonalConfigEntity entity  = this.getSeasonalConfig();
        // A missing config counts as not downloaded and reports an empty version to analytics.
        boolean appDownloaded = (entity != null && entity.isReady());
        String version = entity!=null?entity.getVersion():"";
        boolean abBoolean = mABTestingRepository.isABBooleanEnabled("enable_app_theme");
        mShouldShow = appDownloaded && isInTime() && abBoolean;
        Map<String, String> attributes = new HashMap<>();
        attributes.put("theme_already_downloaded", String.valueOf(appDownloaded));
        attributes.put("theme_shown", String.valueOf(mShouldShow));
        attributes.put("theme_version", version);
        AnalyticsEvents.logEvent("app_theme_state", MParticle.EventType.Other, attributes);
        String debugStr = "App themes loaded: " + appDownloaded + "; a/b testing is: " + abBoolean + "; is in time: " + isInTime();
        LOGGER.info(debugStr);
        // In demo mode the same state string is also shown in a dialog, so context must be able to
        // host an AlertDialog.
        if(AppPreferences.getInstance(ViaRiderApplication.getInstance()).isDemoModeEnabled()){
            new AlertDialog.Builder(context).setMessage(debugStr).show();
        }
    }

    public @Nullable
    SeasonalConfigEntity getSeasonalConfig(){
        List<SeasonalConfigEntity> seasonalConfigEntities = mDao.getSeasonalConfig();
        // Only the first row is used; insertOrUpdate for a config deletes before inserting, which
        // leaves one row.
        return (seasonalConfigEntities != null && seasonalConfigEntities.size() > 0) ? seasonalConfigEntities.get(0) : null;
    }

    public void insertOrUpdate(SeasonalConfigEntity seasonalConfig){
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> {
            // The delete and insert run in one task on the computation scheduler, in that order,
            // so the new config replaces the old one.
            mDao.deleteSeasonalConfig();
            mDao.insertSeasonalConfig(seasonalConfig);
        }).subscribeOn(Schedulers.computation()).subscribe();
    }

    public void insertOrUpdate(CustomIconEntity customIcon){
        // The cached bitmap is dropped right away, before the asynchronous write, so getIcon stops
        // returning the old cached image.
        deleteBitmapFromCache(customIcon.getName());
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> mDao.insertIcon(customIcon))
                .subscribeOn(Schedulers.computation()).subscribe();
    }

    public void insertOrUpdate(CustomColorEntity customColor){
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> mDao.insertColor(customColor))
                .subscribeOn(Schedulers.computation()).subscribe();
    }

    public void deleteCustomIcon(@NonNull String name){
        // The entity is built from the name alone, with null as its second argument, to name the
        // row to delete; the cached bitmap is dropped on the calling thread.
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> mDao.deleteCustomIcon(new CustomIconEntity(name, null)))
                .subscribeOn(Schedulers.computation()).subscribe();
        deleteBitmapFromCache(name);
    }

    public void deleteCustomColor(@NonNull String name){
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> mDao.deleteCustomColor(new CustomColorEntity(name, null)))
                .subscribeOn(Schedulers.computation()).subscribe();
    }

    /**
     * Example: with the theme on and a stored value of "#FF0000", parseColor gives opaque red;
     * otherwise the button's default resource color is used. A stored value that cannot be parsed
     * makes parseColor throw IllegalArgumentException.
     */
    public int getColor(ButtonColor buttonColor){
        List<CustomColorEntity> customColorEntities = mDao.getCustomColor(buttonColor.name());
        boolean exist = customColorEntities != null && customColorEntities.size() > 0;
        LOGGER.debug("Color " + buttonColor.name() + " requested, color exists: " + exist);
        if(shouldUseTheme() && exist){
            return Color.parseColor(customColorEntities.get(0).getValue());
        }
        return ContextCompat.getColor(ViaRiderApplication.getInstance(), buttonColor.getDefaultResColor());
    }

    public StateListDrawable getColoredStateListDrawable(List<Pair<Integer, ButtonColor>> colorStateList){
        StateListDrawable stateListDrawable = new StateListDrawable();
        for (Pair<Integer, ButtonColor> colorPair : colorStateList) {
            // A first value of -1 adds an empty state set, which matches any state;
            // StateListDrawable uses the first entry that matches, so a -1 pair placed before
            // others hides them.
            if(colorPair.first == -1)
                stateListDrawable.addState(new int[]{}, new ColorDrawable(getColor(colorPair.second)));
            else
                stateListDrawable.addState(new int[]{colorPair.first}, new ColorDrawable(getColor(colorPair.second)));
        }
        return stateListDrawable;
    }

    public RippleDrawable getButtonColoredStateListDrawable(Context context, List<Pair<Integer, ButtonColor>> colorStateList){
        StateListDrawable stateListDrawable = new StateListDrawable();
        for (Pair<Integer, ButtonColor> colorPair : colorStateList) {
            if(colorPair.first == -1)
                stateListDrawable.addState(new int[]{}, new RoundedRectDrawable(context, getColor(colorPair.second)));
            else
                stateListDrawable.addState(new int[]{colorPair.first}, new RoundedRectDrawable(context, getColor(colorPair.second)));
        }
        // The state list is wrapped in a ripple that takes its ripple color from R.color.white and
        // has no mask.
        return new RippleDrawable(ContextCompat.getColorStateList(context, R.color.white), stateListDrawable, null);
    }

    public Drawable getIcon(MarkerType markerType){
        return getIcon(markerType, true);
    }

    public Drawable getIcon(MarkerType markerType, boolean cacheEnabled){
        // A cached entry is returned only if it still holds a bitmap that has not been recycled.
        if(cacheEnabled) {
            BitmapDrawable cachedBitmap = getBitmapFromMemCache(markerType.name());
            if(cachedBitmap != null && cachedBitmap.getBitmap() != null && !cachedBitmap.getBitmap().isRecycled()){
                return cachedBitmap;
            }
        }
        List<CustomIconEntity> customIconEntities = mDao.getCustomIcon(markerType.name());
        boolean exist = customIconEntities != null && customIconEntities.size() > 0;
        LOGGER.debug("Icon " + markerType.name() + " requested, icon exists: " + exist);
        // The default is loaded even on the themed path, because its intrinsic width and height
        // set the size the custom icon is scaled to.
        Drawable defaultMarker = ContextCompat.getDrawable(ViaRiderApplication.getInstance(), markerType.getDefaultRes());
        if(shouldUseTheme() && exist){
            // The file path is resolved under the app's files directory; when the file can't be
            // decoded, createFromPath returns null and the default is used.
            Drawable fileDrawable = Drawable.createFromPath(ViaRiderApplication.getInstance().getFilesDir() + "/" + customIconEntities.get(0).getFilePath());
            if(fileDrawable == null){
                return defaultMarker;
            }
            Bitmap bitmap = ((BitmapDrawable)fileDrawable).getBitmap();
            BitmapDrawable customMarker = new BitmapDrawable(ViaRiderApplication.getInstance().getResources(), Bitmap.createScaledBitmap(bitmap, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight(), true));
            // Only themed icons are cached, and default icons are loaded anew on each call.
            addBitmapToMemoryCache(markerType.name(), customMarker);
            return customMarker;
        }
        return defaultMarker;
    }

    public @Nullable
    String getMapStyle(Context context){
        if(shouldUseTheme()) {
            String mapStyle = null;
            try {
                // A missing file raises FileNotFoundException, an IOException, which is caught and
                // yields null; an empty file makes next() throw NoSuchElementException, which is
                // not caught.
                mapStyle = new Scanner(new File(context.getFilesDir() + "/map_style.json")).useDelimiter("\\Z]").next();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LOGGER.debug("Map style requested, map style exists: " + (mapStyle != null));
            return mapStyle;
        }
        return null;
    }

    private boolean isInTime() {
        SeasonalConfigEntity config = this.getSeasonalConfig();
        // With no config the time check passes. Otherwise start <= now <= expiration must hold,
        // compared in milliseconds; for example, start 1000, expiration 2000 and now 1500 gives
        // true.
        return config == null || ((config.getStartDate() <= System.currentTimeMillis()) && (config.getExpirationDate() >= System.currentTimeMillis()));
    }

    private boolean shouldUseTheme() {
        return mShouldShow;
    }

    public void clear(){
        Maybe.create((MaybeOnSubscribe<Object>) emitter -> {
            mDao.deleteAllCustomColors();
            mDao.deleteAllCustomIcons();
            mDao.deleteSeasonalConfig();
        }).subscribeOn(Schedulers.computation()).subscribe();
        // The memory cache is emptied at once, while the DAO deletes run later on the computation
        // scheduler.
        mBitmapCache.evictAll();
    }

    private void addBitmapToMemoryCache(String key, BitmapDrawable drawable) {
        // An existing entry is kept rather than replaced, so callers that need to replace one
        // remove it first, as the icon insertOrUpdate and deleteCustomIcon do.
        if (getBitmapFromMemCache(key) == null) {
            mBitmapCache.put(key, drawable);
        }
    }

    private BitmapDrawable getBitmapFromMemCache(String key) {
        return mBitmapCache.get(key);
    }

    private void deleteBitmapFromCache(String key) {
        if(getBitmapFromMemCache(key) != null) {
            mBitmapCache.remove(key);
        }
    }
}
