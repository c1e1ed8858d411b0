/*
 * Immutable and Serializable, so it can be placed in a Bundle or Intent. Jackson fills both fields
 * through the annotated constructor, and the annotated getters write them back under the same
 * keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One wording of a proposal's drop-off ETA. The name is the variant an experiment picks it by,
 * the text is what is shown. Either is null when its key is missing.
 */
public class DoEtaText implements Serializable {

    private final String name;
    private final String text;

    @JsonCreator
    public DoEtaText(@JsonProperty("name") String name,
                     @JsonProperty("text") String text) {
        this.name = name;
        this.text = text;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("text")
    public String getText() {
        return text;
    }
}
