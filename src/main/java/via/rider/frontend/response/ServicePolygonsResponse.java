/*
 * Delivers service-area data as three separate lists of ServiceArea, under polygons,
 * merged_polygons and polygons_list, plus one global DestinationRules object. Jackson fills all
 * four through the annotated constructor, which passes uuid to BaseResponse, and the getters
 * return the stored references under the same keys.
 */
package via.rider.frontend.response;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.common.listeners.DestinationRules;
import via.rider.frontend.common.listeners.ServiceArea;

public class ServicePolygonsResponse extends BaseResponse {

    /**
     * The three lists share an element type but are read from different keys and stored
     * separately; nothing here merges or compares them.
     */
    private List<ServiceArea> mServicePolygons;

    private List<ServiceArea> mMergedPolygons;

    private List<ServiceArea> mPolygonList;

    private DestinationRules mPolygonGlobalSettings;

    @JsonCreator
    public ServicePolygonsResponse(@JsonProperty("uuid") String uuid,
                                   @JsonProperty("polygons") List<ServiceArea> servicePolygons,
                                   @JsonProperty("merged_polygons") List<ServiceArea> mergedPolygons,
                                   @JsonProperty("polygons_list") List<ServiceArea> polygonList,
                                   @JsonProperty("polygon_global_settings") DestinationRules polygonGlobalSettings) {
        super(uuid);
        mServicePolygons = servicePolygons;
        mMergedPolygons = mergedPolygons;
        mPolygonList = polygonList;
        mPolygonGlobalSettings = polygonGlobalSettings;
    }

    @JsonProperty("polygons")
    public List<ServiceArea> getServicePolygons() {
        return mServicePolygons;
    }

    @JsonProperty("merged_polygons")
    public List<ServiceArea> getMergedPolygons() {
        return mMergedPolygons;
    }

    @JsonProperty("polygons_list")
    public List<ServiceArea> getPolygonList() {
        return mPolygonList;
    }

    @JsonProperty("polygon_global_settings")
    @Nullable
    public DestinationRules getPolygonGlobalSettings() {
        return mPolygonGlobalSettings;
    }
}
