/*
 * Holds the texts for an auto-renew screen, parsed from JSON into final fields through the
 * annotated constructor, with getters that write the same keys back out. As a Serializable it can
 * also go through Java serialization, which its all-String fields allow.
 */
package via.rider.frontend.subscription;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AutoRenewPage implements Serializable {
    /**
     * Kept apart from autoRenewHeader under its own key; the code treats the two as independent
     * values.
     */
    private final String autoRenewHeaderInternal;
    private final String autoRenewHeader;
    private final String autoRenewSubheader;
    private final String autoRenewConfirmationText;
    private final String menuName;

    /**
     * The subheader's key is autorenew_sub_header, with an underscore the field name lacks;
     * payloads must use that spelling or the value arrives null.
     */
    @JsonCreator
    public AutoRenewPage(@JsonProperty("autorenew_header_internal") String autoRenewHeaderInternal,
            @JsonProperty("autorenew_header") String autoRenewHeader,
            @JsonProperty("autorenew_sub_header") String autoRenewSubheader,
            @JsonProperty("autorenew_confirmation_text") String autoRenewConfirmationText,
            @JsonProperty("menu_name") String menuName) {
        this.autoRenewHeaderInternal = autoRenewHeaderInternal;
        this.autoRenewHeader = autoRenewHeader;
        this.autoRenewSubheader = autoRenewSubheader;
        this.autoRenewConfirmationText = autoRenewConfirmationText;
        this.menuName = menuName;
    }

    @JsonProperty("autorenew_header_internal")
    public String getAutoRenewHeaderInternal() {
        return autoRenewHeaderInternal;
    }

    @JsonProperty("autorenew_header")
    public String getAutoRenewHeader() {
        return autoRenewHeader;
    }

    @JsonProperty("autorenew_sub_header")
    public String getAutoRenewSubheader() {
        return autoRenewSubheader;
    }

    @JsonProperty("autorenew_confirmation_text")
    public String getAutoRenewConfirmationText() {
        return autoRenewConfirmationText;
    }

    @JsonProperty("menu_name")
    public String getMenuName() {
        return menuName;
    }
}
