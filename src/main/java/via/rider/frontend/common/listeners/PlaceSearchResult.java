/*
 * Records the outcome of a place search: the chosen point, the term typed, the geocoded address,
 * and whether the point was picked by hand. All four values are final and are set once by
 * Jackson's creator.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PlaceSearchResult implements Serializable {
    private final GeoPoint latlng;
    private final String searchTerm;
    private final String geocodedAddress;
    /**
     * A primitive boolean, so a JSON object without "is_manually_selected" yields false.
     */
    private final boolean isManuallySelected;

    @JsonCreator
    public PlaceSearchResult (
            @JsonProperty("latlng") GeoPoint latlng,
            @JsonProperty("search_term") String searchTerm,
            @JsonProperty("geocoded_addr") String geocodedAddress,
            @JsonProperty("is_manually_selected") boolean isManuallySelected
    ){
        this.latlng = latlng;
        this.searchTerm = searchTerm;
        this.geocodedAddress = geocodedAddress;
        this.isManuallySelected = isManuallySelected;
    }

    @JsonProperty("latlng")
    public GeoPoint getLatLng() {
        return latlng;
    }

    @JsonProperty("search_term")
    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * The JSON key is the short "geocoded_addr", not the field name.
     */
    @JsonProperty("geocoded_addr")
    public String getGeocodedAddress() {
        return geocodedAddress;
    }

    /**
     * Without the annotation, Jackson would name this "is" getter's property "manuallySelected".
     * The annotation keeps it as "is_manually_selected", matching the constructor.
     */
    @JsonProperty("is_manually_selected")
    public boolean isManuallySelected() {
        return isManuallySelected;
    }
}
