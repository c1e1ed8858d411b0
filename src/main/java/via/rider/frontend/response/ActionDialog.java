/*
 * Describes a dialog for the client: a title, body, text, confirmation text, an icon and a list of
 * buttons. The annotated constructor reads each from its JSON key, and each getter writes it back
 * under the same key. The uuid is handed to BaseResponse first.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import via.rider.frontend.support.model.TextMessage;
import via.rider.frontend.support.icon.CheckmarkIcon;

public class ActionDialog extends BaseResponse implements Serializable
{
    private String mTitle;
    private String mBody;
    private String mText;
    private String mConfirmationText;
    /**
     * Filled from the "icon_id" key yet typed as CheckmarkIcon, so how an id becomes an icon is up
     * to Jackson's handling of that type.
     */
    private CheckmarkIcon mSupportActionResponseIcon;
    private List<TextMessage> mButtons;

    @JsonCreator
    public ActionDialog(@JsonProperty("uuid") String uuid,
                        @JsonProperty("title") String title,
                        @JsonProperty("body") String body,
                        @JsonProperty("text") String text,
                        @JsonProperty("confirmation_text") String confirmationText,
                        @JsonProperty("icon_id") CheckmarkIcon supportActionResponseIcon,
                        @JsonProperty("buttons") List<TextMessage> buttons)
    {
        super(uuid);
        this.mTitle = title;
        this.mBody = body;
        this.mText = text;
        this.mConfirmationText = confirmationText;
        this.mSupportActionResponseIcon = supportActionResponseIcon;
        // The list is stored as passed, not copied, so getButtons hands out the same list that the
        // caller or parser supplied.
        this.mButtons = buttons;
    }

    @JsonProperty("title")
    public String getTitle() {return this.mTitle;}

    @JsonProperty("body")
    public String getBody() {return this.mBody;}

    @JsonProperty("text")
    public String getText() {return this.mText;}

    @JsonProperty("confirmation_text")
    public String getConfirmationText() { return this.mConfirmationText; }

    @JsonProperty("icon_id")
    public CheckmarkIcon getSupportActionResponseIcon() { return this.mSupportActionResponseIcon; }

    @JsonProperty("buttons")
    public List<TextMessage> getButtons() {return this.mButtons;}
}
