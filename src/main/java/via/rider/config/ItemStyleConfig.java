/*
 * Holds the style settings of a list item: two icon names and an integer alignment rule, read from
 * JSON through the creator constructor and written back under the same keys by the getters.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ItemStyleConfig implements Serializable {
    private final String iconNameItemBg;
    private final String iconNameBg;
    /**
     * Kept as the raw integer from JSON, and no range is checked here.
     */
    private final int itemBgAlignRule;

    @JsonCreator
    public ItemStyleConfig(@JsonProperty("icon_name_item_bg") String iconNameItemBg,
                           @JsonProperty("icon_name_bg") String iconNameBg,
                           @JsonProperty("item_bg_align_rule") int itemBgAlignRule) {
        this.iconNameItemBg = iconNameItemBg;
        this.iconNameBg = iconNameBg;
        this.itemBgAlignRule = itemBgAlignRule;
    }

    @JsonProperty("icon_name_item_bg")
    public String getIconNameItemBg() {
        return iconNameItemBg;
    }

    @JsonProperty("icon_name_bg")
    public String getIconNameBg() {
        return iconNameBg;
    }

    @JsonProperty("item_bg_align_rule")
    public int getItemBgAlignRule() {
        return itemBgAlignRule;
    }
}
