/*
 * Bundles map display settings from JSON: four icon name strings, plus two booleans that switch
 * street-name order and a drop-off selection popup. The Jackson creator constructor maps each
 * snake_case key to a final field. Each annotated getter writes its field back under the same key,
 * so serializing and then parsing gives the same set of values.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MapIconConfig implements Serializable {
    private final String iconNameSetPickupBG;
    private final String iconNameSetDropoffBG;
    private final String iconNameOOZ;
    private final String iconNameReassigning;
    private final boolean showStreetNameBeforeNumber;
    /**
     * The field's spelling differs from the JSON key show_dropoff_manual_selection_popup. Only the
     * annotations tie the two together, so renaming the field does not change parsing.
     */
    private final boolean showDropffManualSelectionPopup;

    @JsonCreator
    public MapIconConfig(@JsonProperty("icon_name_set_pu") String iconNameSetPickupBG,
                         @JsonProperty("icon_name_set_do") String iconNameSetDropoffBG,
                         @JsonProperty("icon_name_ooz") String iconNameOOZ,
                         @JsonProperty("icon_name_reassigning") String iconNameReassigning,
                         @JsonProperty("show_street_name_before_number") boolean showStreetNameBeforeNumber,
                         @JsonProperty("show_dropoff_manual_selection_popup") boolean showDropffManualSelectionPopup) {
        this.iconNameSetPickupBG = iconNameSetPickupBG;
        this.iconNameSetDropoffBG = iconNameSetDropoffBG;
        this.iconNameOOZ = iconNameOOZ;
        this.iconNameReassigning = iconNameReassigning;
        this.showStreetNameBeforeNumber = showStreetNameBeforeNumber;
        this.showDropffManualSelectionPopup = showDropffManualSelectionPopup;
    }

    /**
     * The getter name drops the BG suffix of its field but returns the same value.
     */
    @JsonProperty("icon_name_set_pu")
    public String getIconNameSetPickup() {
        return iconNameSetPickupBG;
    }

    @JsonProperty("icon_name_set_do")
    public String getIconNameSetDropoff() {
        return iconNameSetDropoffBG;
    }

    @JsonProperty("icon_name_ooz")
    public String getIconNameOOZ() {
        return iconNameOOZ;
    }

    @JsonProperty("icon_name_reassigning")
    public String getIconNameReassigning() {
        return iconNameReassigning;
    }

    @JsonProperty("show_street_name_before_number")
    public boolean shouldShowStreetNameBeforeNumber() {
        return showStreetNameBeforeNumber;
    }

    @JsonProperty("show_dropoff_manual_selection_popup")
    public boolean shouldShowDropoffManualSelectionPopup() {
        return showDropffManualSelectionPopup;
    }
}
