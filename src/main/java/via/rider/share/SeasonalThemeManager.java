/*
 * Downloads a per-city theme override from S3 and stores it: a JSON config that names a map style
 * file, marker images and button colors. load checks an A/B flag and the city, drops stored theme
 * data that has expired or belongs to another city, then fetches the config; once that transfer
 * completes, applyThemeConfig records the new version and dates, saves or removes each color, and
 * starts a download for the map style and each named image. Three counters shared by those
 * transfers decide when the last one has finished and whether the stored config is marked ready,
 * which later lets an unchanged version be skipped.
 */
package via.rider.share;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.config.ButtonColor;
import via.rider.config.MarkerType;
import via.rider.config.RemoteConfig;
import via.rider.frontend.common.listeners.City;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.CityRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.repository.entities.CustomColorEntity;
import via.rider.repository.entities.CustomIconEntity;
import via.rider.repository.entities.SeasonalConfigEntity;
import via.rider.util.ViaLogger;

/**
 * This class manages downloading theme config for Theme Override.
 */
public class SeasonalThemeManager {

    /**
     * Local file name the config is saved under, and also the last part of its S3 key.
     */
    private static final String CONFIG_FILE_NAME = "seasonal_config_live.json";
    /**
     * Built when the class is first used, so the constructor reads the application instance at
     * that moment.
     */
    private static final SeasonalThemeManager INSTANCE = new SeasonalThemeManager();
    private static final ViaLogger logger = ViaLogger.forClass(SeasonalThemeManager.class);
    /**
     * All three counters are recreated on each load. completed counts finished asset transfers,
     * whether they failed or not.
     */
    private AtomicInteger completedDownloads;
    private TransferUtility transferUtility;
    /**
     * Number of asset transfers started for the current config, incremented before each transfer
     * begins.
     */
    private AtomicInteger pendingDownloads;
    /**
     * Transfers that reached COMPLETED; compared with pendingDownloads to decide the ready flag.
     */
    private AtomicInteger succeededDownloads;

    public static SeasonalThemeManager getInstance() {
        return INSTANCE;
    }

    private SeasonalThemeManager() {
        // Credentials come from a Cognito identity pool named by a string resource, and client and
        // pool both use the US East 1 region; the transfer utility built below sends every
        // download to one default bucket.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                ViaRiderApplication.getInstance(),
                ViaRiderApplication.getInstance().getString(R.string.amazon_identity),
                Regions.US_EAST_1 // Region
        );
        AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
        s3.setRegion(Region.getRegion(Regions.US_EAST_1));

        //Initialise the TransferUtility
        transferUtility = TransferUtility.builder()
                .s3Client(s3)
                .context(ViaRiderApplication.getInstance())
                .defaultBucket("theme-assets-bucket")
                .build();
    }

    public void load(Context context) {
        // Fresh counters on each load, so counts from an earlier load do not enter this one's
        // ready check.
        pendingDownloads = new AtomicInteger();
        completedDownloads = new AtomicInteger();
        succeededDownloads = new AtomicInteger();

        ABTestingRepository repository = new ABTestingRepository(context);
        // With the A/B flag off nothing is downloaded or cleared, and stored theme data stays as
        // it is.
        boolean enableSeasonalTheme = repository.isABBooleanEnabled("enable_app_theme");
        if (enableSeasonalTheme) {
            SeasonalConfigEntity entity = SeasonalConfigRepository.getInstance().getSeasonalConfig();
            logger.info("load(). previous config entity is " + (entity == null ? " empty " : entity.toString()));
            City city = new CityRepository(context).getCity();

            // Without a city nothing is fetched, since the S3 key needs its id.
            if (entity != null && city != null) {
                // clear seasonal data that is expired or belongs to another city
                if ((entity.getExpirationDate() < System.currentTimeMillis()) || (city.getCityId().longValue() != entity.getCityId())) {
                    // A config stored for city 5 while the current city is 7 is wiped here, and
                    // the config for 7 is then fetched as if none were stored.
                    context.deleteFile("map_style.json");
                    SeasonalConfigRepository.getInstance().clear();
                    entity = null;
                }
                // Passing the surviving entity lets the completion handler skip a version that is
                // unchanged and already ready.
                downloadThemeConfig(context, entity, city.getCityId().longValue());
            } else if (city != null) {
                downloadThemeConfig(context, null, city.getCityId().longValue());
            }
        }
    }

    private void downloadThemeConfig(final Context context, final SeasonalConfigEntity seasonalConfig, long cityId) {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The config lands in the app's private files directory; the key has the form
        // android/themes/<app name in lower case>/<city id>/seasonal_config_live.json.
        File file = context.getFileStreamPath(CONFIG_FILE_NAME);
        final String key = "android/themes/" + context.getString(R.string.app_name).toLowerCase() + "/" + cityId + "/" + file.getName();
        logger.info("downloadFile(). downloading theme config file");
        TransferObserver observer = transferUtility.download(key, file);

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is acted on; other states are ignored here.
                if (state.equals(TransferState.COMPLETED)) {
                    try {
                        RemoteConfig remoteConfig = mapper.readValue(new FileInputStream(file), RemoteConfig.class);
                        String currentConfigVersion = seasonalConfig != null ? seasonalConfig.getVersion() : null;
                        boolean isConfigReady = seasonalConfig != null && seasonalConfig.isReady();
                        // skip reloading the same config version if it is already applied
                        if (remoteConfig.getVersion() == null || !remoteConfig.getVersion().equals(currentConfigVersion) || !isConfigReady) {
                            // An expired download removes the stored theme instead of applying it;
                            // a missing date range throws NullPointerException, which the catch
                            // below handles.
                            if ((System.currentTimeMillis() > remoteConfig.getExpirationDateRange().getEnd())) {
                                //delete if outdated
                                context.deleteFile("map_style.json");
                                SeasonalConfigRepository.getInstance().clear();
                                logger.info("downloadFile::onStateChanged(). downloaded file is outdated, deleting everything");
                            } else {
                                applyThemeConfig(context, remoteConfig, cityId);
                            }
                        }
                    } catch (IOException | NullPointerException e) {
                        // Parse failures and missing fields end the attempt with a log entry only;
                        // stored theme data is left as it was.
                        logger.errorWithThrowable("downloadFile::onStateChanged(). Download config file failed", e);
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                // A failed config transfer only logs; no counter or ready flag changes.
                logger.errorWithThrowable("downloadFile::onError(). Download config file failed", ex);
            }
        });
    }

    private void downloadMapConfig(Context context, String configFile) {
        logger.info("downloadMapConfig(). Downloading map config file");
        // The map style always goes to the same local file, map_style.json, which load and
        // applyThemeConfig also delete.
        File file = context.getFileStreamPath("map_style.json");
        // Counted before the transfer starts so onDownloadFinished knows how many finished
        // transfers to wait for.
        pendingDownloads.incrementAndGet();
        TransferObserver observer = transferUtility.download(configFile, file);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    logger.info("downloadMapConfig::onError(). Download map config file success");
                    succeededDownloads.incrementAndGet();
                    onDownloadFinished();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                logger.errorWithThrowable("downloadMapConfig::onError(). Download map config file failed", ex);
                // A failure still counts as finished, so the batch can close, but not as
                // succeeded, which leaves the config not ready.
                onDownloadFinished();
            }
        });
    }

    private void applyThemeConfig(Context context, RemoteConfig remoteConfig, long cityId) {
        // With no map style path, a style file from an earlier theme is deleted.
        if (!TextUtils.isEmpty(remoteConfig.getMapStylePath())) {
            downloadMapConfig(context, remoteConfig.getMapStylePath());
        } else {
            context.deleteFile("map_style.json");
        }

        // Replaces the stored config record with this version, its start and end dates and the
        // city; its ready flag is set later by onDownloadFinished.
        SeasonalConfigEntity newEntity = new SeasonalConfigEntity(
                remoteConfig.getVersion(),
                remoteConfig.getExpirationDateRange().getStart(),
                remoteConfig.getExpirationDateRange().getEnd(),
                cityId
        );

        SeasonalConfigRepository.getInstance().insertOrUpdate(newEntity);

        // download images
        for (MarkerType iconEnum : MarkerType.values()) {
            // A null image list counts as no match for every type; with duplicates, only the first
            // entry of a name is used.
            int idx = remoteConfig.getImages() != null ? findImageIndex(iconEnum.name(), remoteConfig.getImages()) : -1;
            if (idx > -1) {
                downloadImage(iconEnum.name(), remoteConfig.getImages().get(idx).getFilePath());
            } else {//if image not found in config for marker type, delete.
                SeasonalConfigRepository.getInstance().deleteCustomIcon(iconEnum.name());
                context.deleteFile(iconEnum.name());
            }
        }

        //colors
        for (ButtonColor colorType : ButtonColor.values()) {
            // Same matching as the images; a matched color is stored under its name with its
            // value.
            int idx = remoteConfig.getColors() != null ? findColorIndex(colorType.name(), remoteConfig.getColors()) : -1;
            if (idx > -1) {
                RemoteConfig.NamedColor color = remoteConfig.getColors().get(idx);
                SeasonalConfigRepository.getInstance().insertOrUpdate(
                        new CustomColorEntity(color.getName(), color.getValue()));
            } else {//if color not found in config for color type, reset to default.
                SeasonalConfigRepository.getInstance().deleteCustomColor(colorType.name());
            }
        }
        // With nothing to download no transfer callback will come, so the batch is closed here and
        // the config is marked ready at once.
        if (pendingDownloads.get() == 0) {
            onDownloadFinished();
        }
    }

    /**
     * Exact, case-sensitive match on the enum name; returns the first matching index, or -1 when
     * none matches.
     */
    private int findImageIndex(String imageType, List<RemoteConfig.NamedImage> namedImageList) {
        for (int i = 0; i < namedImageList.size(); i++) {
            if (namedImageList.get(i).getImageName().equals(imageType)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as findImageIndex, by color name.
     */
    private int findColorIndex(String colorType, List<RemoteConfig.NamedColor> namedColorList) {
        for (int i = 0; i < namedColorList.size(); i++) {
            if (namedColorList.get(i).getName().equals(colorType)) {
                return i;
            }
        }
        return -1;
    }


    private void downloadImage(final String imageType, final String imagePath) {
        pendingDownloads.incrementAndGet();
        // Saved as the marker type name plus .png in the app's files directory; the icon record
        // stores that file name.
        final String icName = imageType + ".png";
        logger.info("downloadImage(). name:" + imageType);
        File file = ViaRiderApplication.getInstance().getFileStreamPath(icName);
        TransferObserver observer = transferUtility.download(imagePath, file);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (TransferState.COMPLETED.equals(state)) {
                    logger.info("downloadImage::onStateChanged(). Download image success " + imageType);
                    succeededDownloads.incrementAndGet();
                    // The icon record is written only after a successful transfer, so a failed
                    // image leaves no record for that type.
                    SeasonalConfigRepository.getInstance().insertOrUpdate(new CustomIconEntity(imageType, icName));
                    onDownloadFinished();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                logger.errorWithThrowable("downloadImage::onError(). Download image failed " + imageType, ex);
                // Counts as finished but not as succeeded, so the config will not be marked ready.
                onDownloadFinished();
            }
        });
    }

    private void onDownloadFinished() {
        // With no pending downloads the check passes without counting; otherwise each call adds
        // one to completed and only the call that brings it level with pending goes on. With 3
        // transfers and one failing, calls 1 and 2 stop here and call 3 sets ready to 2 == 3,
        // which is false.
        if (pendingDownloads.get() == 0 || completedDownloads.incrementAndGet() == pendingDownloads.get()) {
            SeasonalConfigEntity entity = SeasonalConfigRepository.getInstance().getSeasonalConfig();
            if (entity != null) {

                entity.setReady(pendingDownloads.get() == 0 || succeededDownloads.get() == pendingDownloads.get());
                SeasonalConfigRepository.getInstance().insertOrUpdate(entity);
            }
            // The toast is shown only in demo mode.
            if (AppPreferences.getInstance(ViaRiderApplication.getInstance()).isDemoModeEnabled()) {
                Toast.makeText(ViaRiderApplication.getInstance(), "Theme config downloaded", Toast.LENGTH_LONG).show();
            }
        }
    }

}
