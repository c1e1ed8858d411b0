/*
 * Holds one geocoding match: its address parts, formatted address, whether the match was partial,
 * place id, a Geometry of location and bounds, and its type tags. Jackson fills it through the
 * annotated constructor, and the getters write the same snake_case keys back.
 */
package via.rider.frontend.place;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GeocodeResult {

    /**
     * Typed as List<Object>, so each component stays whatever generic value Jackson produced,
     * usually maps for JSON objects, and callers must cast it.
     */
    private List<Object> mAddressComponents;
    private String mFormattedAddress;
    /**
     * A missing partial_match key leaves this false.
     */
    private boolean mPartialMatch;
    private String mPlaceId;
    private Geometry mGeometry;
    private List<String> mTypes;

    @JsonCreator
    public GeocodeResult(@JsonProperty("address_components") List<Object> addressComponents,
                   @JsonProperty("formatted_address") String formattedAddress,
                   @JsonProperty("partial_match") boolean partialMatch,
                   @JsonProperty("place_id") String placeId,
                   @JsonProperty("geometry") Geometry geometry,
                   @JsonProperty("types") List<String> types) {
        mAddressComponents = addressComponents;
        mFormattedAddress = formattedAddress;
        mPartialMatch = partialMatch;
        mPlaceId = placeId;
        mGeometry = geometry;
        mTypes = types;
    }

    @JsonProperty("address_components")
    public List<Object> getAddressComponents() {
        return mAddressComponents;
    }

    @JsonProperty("formatted_address")
    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    @JsonProperty("partial_match")
    public boolean isPartialMatch() {
        return mPartialMatch;
    }

    @JsonProperty("place_id")
    public String getPlaceId() {
        return mPlaceId;
    }

    @JsonProperty("geometry")
    public Geometry getGeometry() {
        return mGeometry;
    }

    @JsonProperty("types")
    public List<String> getTypes() {
        return mTypes;
    }
}
