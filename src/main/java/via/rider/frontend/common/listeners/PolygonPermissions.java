/*
 * Holds three integer id lists: allowed destination polygons, excluded destination polygons and
 * excluded origin polygons. Jackson reads them through the annotated constructor and writes them
 * back through getters carrying the same keys.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * This DTO class holds the allowed and excluded polygon lists for a given polygon.
 */
public class PolygonPermissions {
    private final List<Integer> mAllowedPolygonIds;
    private final List<Integer> mExcludedPolygonIds;
    private final List<Integer> mExcludedOriginPolygonIds;

    /**
     * The lists are stored as passed. An absent key leaves its list null rather than empty, so
     * callers must check for null before iterating.
     */
    @JsonCreator
    public PolygonPermissions (
            @JsonProperty("allowed_dest_polygon_ids") List<Integer> mAllowedPolygonIds,
            @JsonProperty("excluded_dest_polygon_ids") List<Integer> mExcludedPolygonIds,
            @JsonProperty("excluded_origin_polygon_ids") List<Integer> mExcludedOriginPolygonIds

    ){
        this.mAllowedPolygonIds = mAllowedPolygonIds;
        this.mExcludedPolygonIds = mExcludedPolygonIds;
        this.mExcludedOriginPolygonIds = mExcludedOriginPolygonIds;
    }

    @JsonProperty("allowed_dest_polygon_ids")
    public List<Integer> getAllowedPolygonIds() {
        // Each getter returns the stored list itself, so any change a caller makes to it is
        // visible through this object.
        return mAllowedPolygonIds;
    }

    @JsonProperty("excluded_dest_polygon_ids")
    public List<Integer> getExcludedPolygonIds() {
        return mExcludedPolygonIds;
    }

    @JsonProperty("excluded_origin_polygon_ids")
    public List<Integer> getExcludedOriginPolygonIds() {
        return mExcludedOriginPolygonIds;
    }
}
