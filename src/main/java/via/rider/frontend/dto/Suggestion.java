/*
 * Immutable; Jackson builds it from the "text" key through the annotated constructor, and the
 * getter writes it back under that key.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One answer offered in a Survey; the chosen text is what goes back to the server.
 */
public class Suggestion {

    private final String text;

    @JsonCreator
    public Suggestion(@JsonProperty("text") String text) {
        this.text = text;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }
}
