/*
 * Response holding a list of IndexedPlace entries, read and written under the JSON key
 * snappedPoints.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.place.IndexedPlace;

public class SnappedPointsMessage extends BaseResponse {

    private List<IndexedPlace> mSnappedPoints;

    @JsonCreator
    public SnappedPointsMessage(@JsonProperty("uuid") String uuid,
                                @JsonProperty("snappedPoints") List<IndexedPlace> snappedPoints) {
        super(uuid);
        mSnappedPoints = snappedPoints;
    }

    @JsonProperty("snappedPoints")
    public List<IndexedPlace> getSnappedPoints () {
        return mSnappedPoints;
    }
}
