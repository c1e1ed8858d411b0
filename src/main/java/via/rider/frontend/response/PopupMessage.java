/*
 * Response describing a popup: a show method string, a header and a message, each under its own
 * JSON key. All three fields are final and set once by the annotated constructor, and the getters
 * expose them unchanged for serialization.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PopupMessage extends BaseResponse {
    /**
     * Kept as a free string; this class does not restrict it to any set of values.
     */
    private final String showMethod;
    private final String popupHeader;
    private final String popupMessage;

    @JsonCreator
    public PopupMessage(@JsonProperty("uuid") String uuid,
            @JsonProperty("show_method")         String showMethod,
            @JsonProperty("popup_header")        String popupHeader,
            @JsonProperty("popup_message")       String popupMessage
    ){
        super(uuid);
        this.showMethod = showMethod;
        this.popupHeader = popupHeader;
        this.popupMessage = popupMessage;
    }

    @JsonProperty(value = "show_method")
    public String getShowMethod() { return showMethod; }

    @JsonProperty(value = "popup_header")
    public String getPopupHeader() {
        return this.popupHeader;
    }

    @JsonProperty(value = "popup_message")
    public String getPopupMessage() {
        return this.popupMessage;
    }
}
