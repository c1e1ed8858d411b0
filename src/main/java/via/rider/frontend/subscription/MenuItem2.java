/*
 * Wraps a single menu name read from the menu_name key, the same key AutoRenewPage reads; the
 * value is final and serializes back under that key.
 */
package via.rider.frontend.subscription;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MenuItem2 implements Serializable {
    private final String menuName;

    @JsonCreator
    public MenuItem2( @JsonProperty("menu_name") String menuName){
        this.menuName = menuName;
    }

    @JsonProperty("menu_name")
    public String getMenuName() {
        return menuName;
    }

}
