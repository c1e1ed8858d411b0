/*
 * Loads a fixed list of favorite locations from the favorites.json asset and serves it from a
 * lazily created single instance. Jackson parses the JSON into BuildingLocation objects, which are
 * then sorted by their natural order. When the asset is empty or parsing fails, the list stays
 * null.
 */
package via.rider.repository;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import via.rider.ViaRiderApplication;
import via.rider.config.BuildingLocation;
import via.rider.util.FileUtils;

public class PreDefinedFavoritesRepository {
    private static final String FAVORITES_FILE_NAME = "favorites.json";
    private List<BuildingLocation> mPreDefinedFavoriteList;
    private static PreDefinedFavoritesRepository mInstance;

    private PreDefinedFavoritesRepository() {
        String json = FileUtils.readAsset(ViaRiderApplication.getInstance(),
                FAVORITES_FILE_NAME);

        if (!TextUtils.isEmpty(json)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // JSON fields that BuildingLocation does not declare are skipped instead of
                // failing the whole parse.
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                mPreDefinedFavoriteList = mapper.readValue(json, new TypeReference<List<BuildingLocation>>() {
                });
                // Sorting uses BuildingLocation's compareTo, so callers see that order rather than
                // the file's order.
                Collections.sort(mPreDefinedFavoriteList);
            } catch (IOException e) {
                // A parse failure is only printed; the list stays null and is not retried, because
                // the instance is kept.
                e.printStackTrace();
            }
        }
    }

    public static PreDefinedFavoritesRepository getInstance() {
        // The first call builds the instance and reads the asset; later calls reuse it.
        if (mInstance == null) {
            mInstance = new PreDefinedFavoritesRepository();
        }
        return mInstance;
    }

    @Nullable
    public List<BuildingLocation> getPreDefinedFavoriteList() {
        return mPreDefinedFavoriteList;
    }
}
