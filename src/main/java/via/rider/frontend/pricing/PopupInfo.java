/*
 * Holds a popup's header, show method and message as parsed from JSON, read-only after
 * construction.
 */
package via.rider.frontend.pricing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PopupInfo {
    private String mPopupHeader;
    private String mShowMethod;
    private String mPopupMessage;

    /**
     * Jackson calls this with values matched by key name; a key absent from the payload leaves its
     * field null by default, and the getters reuse the same keys when serializing.
     */
    @JsonCreator
    public PopupInfo(@JsonProperty("popup_header") String popupHeader, @JsonProperty("show_method") String showMethod,
                     @JsonProperty("popup_message") String popupMessage) {
        mPopupHeader = popupHeader;
        mShowMethod = showMethod;
        mPopupMessage = popupMessage;
    }

    @JsonProperty("popup_header")
    public String getPopupHeader() {
        return mPopupHeader;
    }

    @JsonProperty("show_method")
    public String getShowMethod() {
        return mShowMethod;
    }

    @JsonProperty("popup_message")
    public String getPopupMessage() {
        return mPopupMessage;
    }
}
