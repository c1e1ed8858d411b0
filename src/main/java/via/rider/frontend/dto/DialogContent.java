/*
 * Dialog text with a title, subtitle, body and a list of ChoiceLabel buttons, filled by Jackson
 * and exposed read-only.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DialogContent {
    private String mBody;
    private String mSubTitle;
    private String mTitle;
    /**
     * The list is stored as passed and returned by the same reference, so changes made through
     * getButtons reach this object.
     */
    private List<ChoiceLabel> mButtons;

    @JsonCreator
    public DialogContent(@JsonProperty("body") String body,
                         @JsonProperty("subtitle") String subtitle,
                         @JsonProperty("title") String title,
                         @JsonProperty("buttons") List<ChoiceLabel> buttons) {
        mBody = body;
        mSubTitle = subtitle;
        mTitle = title;
        mButtons = buttons;
    }

    @JsonProperty("body")
    public String getBody() {
        return mBody;
    }

    /**
     * The JSON key here is "subtitle" with no underscore, unlike the "sub_title" key in
     * DriverStatus.
     */
    @JsonProperty("subtitle")
    public String getSubTitle() {
        return mSubTitle;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("buttons")
    public List<ChoiceLabel> getButtons() {
        return mButtons;
    }
}
