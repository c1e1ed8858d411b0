/*
 * Root of a JSON configuration tree that Jackson builds through the annotated constructor. The
 * features and templates keys become nested FeaturesConfig and TemplatesConfig objects, and those
 * hold the per-screen settings. Each getter carries the same key as its constructor parameter, so
 * writing the object back out gives the same JSON shape.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

import via.rider.model.DrawerItem;

public class AppConfig implements Serializable {

    /**
     * The getter hands back this list itself rather than a copy, so a caller that edits it changes
     * what every later reader sees. An absent key leaves the field null.
     */
    private final ArrayList<DrawerItem> menuItemsToHide;
    private final FeaturesConfig features;
    private final String instagramUsername;
    private final TemplatesConfig templates;

    /**
     * Jackson matches parameters by JSON key, not by position. A key missing from the input
     * arrives as null.
     */
    @JsonCreator
    public AppConfig(@JsonProperty("menu_items_to_hide") ArrayList<DrawerItem> menuItemsToHide,
                     @JsonProperty("features") FeaturesConfig features,
                     @JsonProperty("instagram_username") String username,
                     @JsonProperty("templates") TemplatesConfig templates) {
        this.menuItemsToHide = menuItemsToHide;
        this.features = features;
        this.instagramUsername = username;
        this.templates = templates;
    }

    @JsonProperty("menu_items_to_hide")
    public ArrayList<DrawerItem> getMenuItemsToHide() {
        return menuItemsToHide;
    }

    @JsonProperty("features")
    public FeaturesConfig getFeatures() {
        return features;
    }

    @JsonProperty("instagram_username")
    public String getInstagramUsername(){
        return instagramUsername;
    }

    @JsonProperty("templates")
    public TemplatesConfig getTemplates() {
        return templates;
    }
}
