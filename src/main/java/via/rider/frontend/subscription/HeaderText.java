/*
 * Holds a header, title and subtitle read from JSON into final fields through the annotated
 * constructor, and serializes them back under the same keys.
 */
package via.rider.frontend.subscription;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class HeaderText implements Serializable {
    private final String header;
    private final String title;
    private final String subtitle;

    /**
     * A key absent from the payload leaves its field null by default, so callers must allow for
     * null getters.
     */
    @JsonCreator
    public HeaderText(@JsonProperty("header") String header,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle) {
        this.header = header;
        this.title = title;
        this.subtitle = subtitle;
    }

    @JsonProperty("header")
    public String getHeader() {
        return header;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return subtitle;
    }
}
