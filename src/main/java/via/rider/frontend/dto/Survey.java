/*
 * Survey with a title and a list of Suggestion options, read from the title and options keys. The
 * list is stored and returned by reference, not copied.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Survey {
    private String title;
    private List<Suggestion> options;

    @JsonCreator
    public Survey(@JsonProperty("title") String title,
                  @JsonProperty("options") List<Suggestion> options) {
        this.title = title;
        this.options = options;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("options")
    public List<Suggestion> getOptions() {
        return options;
    }
}
