/*
 * Feedback screen content: a title, a free-text title, placeholder and prompt, plus a list of
 * SelectableOption labels, all filled by Jackson from snake_case keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FeedbackForm {
    private String mFreeTextTitle;
    private String mFreeTextPlaceholder;
    private String mFreeTextPrompt;
    private String mTitle;
    /**
     * The list is stored and returned as the same reference; each option's selected flag is not
     * part of the JSON, so selection set through getLabels lives only in this in-memory form and
     * starts false after parsing.
     */
    private List<SelectableOption> mLabels;

    /**
     * The JSON key "free_text_placeholder" arrives as the argument named hint and is stored as the
     * placeholder.
     */
    @JsonCreator
    public FeedbackForm(@JsonProperty("free_text_title") String freeTextTitle,
                        @JsonProperty("free_text_placeholder") String hint,
                        @JsonProperty("free_text_prompt") String freeTextPrompt,
                        @JsonProperty("title") String title,
                        @JsonProperty("labels") List<SelectableOption> labels) {
        mFreeTextTitle = freeTextTitle;
        mFreeTextPlaceholder = hint;
        mFreeTextPrompt = freeTextPrompt;
        mTitle = title;
        mLabels = labels;
    }

    @JsonProperty("free_text_title")
    public String getFreeTextTitle() {
        return mFreeTextTitle;
    }

    @JsonProperty("free_text_placeholder")
    public String getFreeTextPlaceholder() {
        return mFreeTextPlaceholder;
    }

    @JsonProperty("free_text_prompt")
    public String getFreeTextPrompt() {
        return mFreeTextPrompt;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("labels")
    public List<SelectableOption> getLabels() {
        return mLabels;
    }
}
