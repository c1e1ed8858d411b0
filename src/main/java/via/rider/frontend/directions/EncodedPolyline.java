/*
 * An immutable holder that Jackson builds through the annotated constructor; the string is kept as
 * received and is not decoded into coordinates here.
 */
package via.rider.frontend.directions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A step's path in the Directions API's encoded polyline format; points is null when the key is
 * missing.
 */
public class EncodedPolyline {

    private final String points;

    @JsonCreator
    public EncodedPolyline(@JsonProperty("points") String points) {
        this.points = points;
    }

    @JsonProperty("points")
    public String getPoints() {
        return points;
    }
}
