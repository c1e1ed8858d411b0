/*
 * Holds how one menu entry is presented: whether its text is styled as a link, whether it also
 * appears in the toolbar and whether a promo code is shown. It also holds two icon names and a
 * background layout name. Jackson builds it through the creator constructor and writes it back
 * under the same snake_case keys, and all fields are final.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MenuItemConfig implements Serializable {
    private final boolean isTextStyleLink;
    private final boolean showInToolbar;
    private final String menuIconName;
    private final String toolbarIconName;
    private final boolean showPromoCode;
    private final String bgLayoutName;

    /**
     * Jackson matches parameters by their annotated key rather than by position, so this order
     * (booleans first, then strings) need not follow the field order. Direct callers must still
     * follow the parameter order.
     */
    @JsonCreator
    public MenuItemConfig(@JsonProperty("text_style_link") boolean isTextStyleLink,
                          @JsonProperty("show_in_toolbar") boolean showInToolbar,
                          @JsonProperty("show_promo_code") boolean showPromoCode,
                          @JsonProperty("icon_name_menu") String menuIconName,
                          @JsonProperty("icon_name_toolbar") String toolbarIconName,
                          @JsonProperty("bg_layout_name") String bgLayoutName) {
        this.isTextStyleLink = isTextStyleLink;
        this.showInToolbar = showInToolbar;
        this.showPromoCode = showPromoCode;
        this.menuIconName = menuIconName;
        this.toolbarIconName = toolbarIconName;
        this.bgLayoutName = bgLayoutName;
    }

    @JsonProperty("text_style_link")
    public boolean isTextStyleLink() {
        return isTextStyleLink;
    }

    @JsonProperty("show_in_toolbar")
    public boolean showInToolbar() {
        return showInToolbar;
    }

    @JsonProperty("show_promo_code")
    public boolean showPromoCode() {
        return showPromoCode;
    }

    @JsonProperty("icon_name_menu")
    public String getMenuIconName() {
        return menuIconName;
    }

    @JsonProperty("icon_name_toolbar")
    public String getToolbarIconName() {
        return toolbarIconName;
    }

    @JsonProperty("bg_layout_name")
    public String getBackgroundLayoutName() {
        return bgLayoutName;
    }
}
