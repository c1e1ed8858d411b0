/*
 * ETA details for a stop: its location, an ETA timestamp, time to completion, several description
 * strings, an internal ETA, and the walking distance as text and in metres. An instance is built
 * once from JSON through the annotated constructor and exposed read-only through annotated
 * getters, since every field is final. Because it implements Serializable, the referenced
 * PlaceDetails must also be serializable for Java serialization to succeed.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.frontend.common.listeners.PlaceDetails;

public class StopEta implements Serializable {
    private final PlaceDetails location;
    private final Double etaTime;
    private final Double timeToCompletion;
    private final String etaDescription;
    /**
     * Written only when non-null. The other null fields of this class still appear as JSON null
     * under default inclusion.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final Long mInternalEta;
    /**
     * Kept alongside the single etaDescription string. The two are stored independently, and
     * nothing here keeps them consistent.
     */
    private final List<String> etaDescriptionList;
    private final String descriptionPrefix;
    private final String walkingDistanceDescription;
    /**
     * A primitive, so an absent walking_distance_in_meters reads as 0, which cannot be told apart
     * from a real zero distance.
     */
    private final int walkingDistanceInMeters;

    /**
     * The parameter walkToLocation is stored in the field location and maps to the location key,
     * so both names refer to the same value.
     */
    @JsonCreator
    public StopEta(@JsonProperty("location") PlaceDetails walkToLocation,
                   @JsonProperty("eta_ts") Double etaTime,
                   @JsonProperty("time_to_completion") Double timeToCompletion,
                   @JsonProperty("eta_description") String etaDescription,
                   @JsonProperty("internal_eta_ts") Long internalEta,
                   @JsonProperty("eta_description_list") List<String> etaDescriptionList,
                   @JsonProperty("description_prefix") String descriptionPrefix,
                   @JsonProperty("walking_distance_description") String walkingDistanceDescription,
                   @JsonProperty("walking_distance_in_meters") int walkingDistanceInMeters) {
        this.location = walkToLocation;
        this.etaTime = etaTime;
        this.timeToCompletion = timeToCompletion;
        this.etaDescription = etaDescription;
        this.mInternalEta = internalEta;
        this.etaDescriptionList = etaDescriptionList;
        this.descriptionPrefix = descriptionPrefix;
        this.walkingDistanceDescription = walkingDistanceDescription;
        this.walkingDistanceInMeters = walkingDistanceInMeters;
    }

    @JsonProperty("location")
    public PlaceDetails getLocation() {
        return location;
    }

    @JsonProperty("eta_ts")
    public Double getEtaTime() {
        return etaTime;
    }

    @JsonProperty("time_to_completion")
    public Double getTimeToCompletion() {
        return timeToCompletion;
    }

    @JsonProperty("eta_description")
    public String getEtaDescription() {
        return etaDescription;
    }

    @JsonProperty("internal_eta_ts")
    public Long getInternalEta() {
        return mInternalEta;
    }

    @JsonProperty("eta_description_list")
    public List<String> getEtaDescriptionList() {
        return etaDescriptionList;
    }

    @JsonProperty("description_prefix")
    public String getDescriptionPrefix() {
        return descriptionPrefix;
    }

    @JsonProperty("walking_distance_description")
    public String getWalkingDistanceDescription() {
        return walkingDistanceDescription;
    }

    @JsonProperty("walking_distance_in_meters")
    public int getWalkingDistanceInMeters() {
        return walkingDistanceInMeters;
    }

}
