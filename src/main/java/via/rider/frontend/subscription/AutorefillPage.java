/*
 * Holds the texts for an autorefill screen: a page-level header and subheader, plus a separate
 * header, subheader and confirmation text for the autorefill section itself. Jackson fills the
 * final fields through the annotated constructor, and the getters write the same keys back out.
 */
package via.rider.frontend.subscription;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AutorefillPage implements Serializable {
    /**
     * The page_ keys and autorefill_ keys are separate JSON properties, so a payload must supply
     * both pairs; one is never copied into the other.
     */
    private final String pageHeader;
    private final String pageSubHeader;
    private final String autorefillHeader;
    private final String autorefillSubHeader;
    private final String autorefillConfirmationText;

    /**
     * Missing keys leave their fields null by default; no defaults are applied here.
     */
    @JsonCreator
    public AutorefillPage(@JsonProperty("page_header") String pageHeader,
        @JsonProperty("page_sub_header") String pageSubHeader,
        @JsonProperty("autorefill_header") String autorefillHeader,
        @JsonProperty("autorefill_sub_header") String autorefillSubHeader,
        @JsonProperty("autorefill_confirmation_text") String autorefillConfirmationText) {
        this.pageHeader = pageHeader;
        this.pageSubHeader = pageSubHeader;
        this.autorefillHeader = autorefillHeader;
        this.autorefillSubHeader = autorefillSubHeader;
        this.autorefillConfirmationText = autorefillConfirmationText;
    }

    @JsonProperty("page_header")
    public String getPageHeader() {
        return pageHeader;
    }

    @JsonProperty("page_sub_header")
    public String getPageSubHeader() {
        return pageSubHeader;
    }

    @JsonProperty("autorefill_header")
    public String getAutorefillHeader() {
        return autorefillHeader;
    }

    @JsonProperty("autorefill_sub_header")
    public String getAutorefillSubHeader() {
        return autorefillSubHeader;
    }

    @JsonProperty("autorefill_confirmation_text")
    public String getAutorefillConfirmationText() {
        return autorefillConfirmationText;
    }
}
