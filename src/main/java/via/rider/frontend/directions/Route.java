/*
 * Binds one route from a directions response: its ordered legs and a summary text, read and
 * written by Jackson under legs and summary.
 */
package via.rider.frontend.directions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Defines a single route made up of legs
 */
public class Route {

    /**
     * The list from the constructor is kept and returned as the same reference, so changes made
     * through getLegs() change this route.
     */
    private List<RouteLeg> mLegs;
    private String mSummary;

    @JsonCreator
    public Route(
            @JsonProperty("legs") List<RouteLeg> legs,
            @JsonProperty("summary") String summary) {
        this.mLegs = legs;
        this.mSummary = summary;
    }

    @JsonProperty("summary")
    public String getSummary() { return mSummary; }

    @JsonProperty("legs")
    public List<RouteLeg> getLegs() { return mLegs; }
}
