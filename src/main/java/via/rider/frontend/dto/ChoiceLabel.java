/*
 * Single button text read from and written to the JSON key "label".
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ChoiceLabel {
    private String mLabel;

    /**
     * There is no setter, so the text is fixed once built.
     */
    @JsonCreator
    public ChoiceLabel(@JsonProperty("label") String label) {
        mLabel = label;
    }

    @JsonProperty("label")
    public String getLabel() {
        return mLabel;
    }
}
