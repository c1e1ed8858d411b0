/*
 * Innermost level of the route tree: one step with its start and end GeoPoints, an instruction
 * text under html_instructions and the step's path as an EncodedPolyline under polyline.
 */
package via.rider.frontend.directions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.common.listeners.GeoPoint;

/**
 * Contains a single step in the array of steps in a route
 */
public class RouteStep {

    private GeoPoint mStartLoc, mEndLoc;
    /**
     * Instruction text is kept as received, markup included; anything showing it must render or
     * strip the HTML itself.
     */
    private String mHtmlInstruction;

    /**
     * Kept in encoded form; this class does no decoding into points.
     */
    private EncodedPolyline mEncodedPolyline;

    @JsonCreator
    public RouteStep(
            @JsonProperty("start_location") GeoPoint startLoc,
            @JsonProperty("end_location") GeoPoint endLoc,
            @JsonProperty("html_instructions") String htmlInstruction,
            @JsonProperty("polyline")EncodedPolyline polyline) {
        this.mStartLoc = startLoc;
        this.mEndLoc = endLoc;
        this.mHtmlInstruction = htmlInstruction;
        this.mEncodedPolyline = polyline;
    }

    @JsonProperty("html_instructions")
    public String getHtmlInstruction() { return mHtmlInstruction; }

    @JsonProperty("start_location")
    public GeoPoint getStartLoc() { return mStartLoc; }

    @JsonProperty("end_location")
    public GeoPoint getEndLoc() { return mEndLoc; }

    @JsonProperty("polyline")
    public EncodedPolyline getEncodedPolyline() { return mEncodedPolyline; }
}
