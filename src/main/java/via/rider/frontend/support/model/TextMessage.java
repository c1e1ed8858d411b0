/*
 * Wraps a single text value bound to the JSON key text; unlike its sibling models it does not
 * implement Serializable.
 */
package via.rider.frontend.support.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TextMessage {
    private String mText;

    @JsonCreator
    public TextMessage(@JsonProperty("text") String text) {
        mText = text;
    }

    @JsonProperty("text")
    public String getText() {
        return mText;
    }
}
