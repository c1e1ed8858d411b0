/*
 * Immutable set of texts and colors for a code-entry screen, read from snake_case JSON keys such
 * as "code_hint" and "icon_color" and written back under the same keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CodeEntryPrompt implements Serializable {

    private final String title;
    private final String codeHint;
    private final String noteHint;
    private final String buttonText;
    /**
     * Colors are kept as raw strings; nothing here parses or checks their format, so a bad value
     * surfaces only where it is used.
     */
    private final String backgroundColor;
    private final String iconColor;

    public CodeEntryPrompt(@JsonProperty("title") String title,
                           @JsonProperty("code_hint") String codeHint,
                           @JsonProperty("note_hint") String noteHint,
                           @JsonProperty("button_text") String buttonText,
                           @JsonProperty("background_color") String backgroundColor,
                           @JsonProperty("icon_color") String iconColor) {
        this.title = title;
        this.codeHint = codeHint;
        this.noteHint = noteHint;
        this.buttonText = buttonText;
        this.backgroundColor = backgroundColor;
        this.iconColor = iconColor;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("code_hint")
    public String getCodeHint() {
        return codeHint;
    }

    @JsonProperty("note_hint")
    public String getNoteHint() {
        return noteHint;
    }

    @JsonProperty("button_text")
    public String getButtonText() {
        return buttonText;
    }

    @JsonProperty("background_color")
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @JsonProperty("icon_color")
    public String getIconColor() {
        return iconColor;
    }

}
