/*
 * Describes one entry of the support action list as received from the server: an id, a title, an
 * icon and the ActionDetails to run when the entry is chosen. Jackson fills every field through
 * the constructor and reads them back through the getters, which use the same JSON keys as the
 * constructor parameters.
 */
package via.rider.frontend.support.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.support.icon.SupportListIcon;

/**
 * The data related to main action list item being shown in the main support view.
 */
public class ActionListItem implements Serializable{
    private String mActionId;
    private String mItemTitle;
    private SupportListIcon mIcon;
    private ActionDetails mAction;

    @JsonCreator
    public ActionListItem(@JsonProperty("action_id") String actionId,
                          @JsonProperty("list_item_title") String itemTitle,
                          @JsonProperty("icon_id") SupportListIcon icon,
                          @JsonProperty("action") ActionDetails action) {
        mActionId = actionId;
        mItemTitle = itemTitle;
        mIcon = icon;
        mAction = action;
    }

    @JsonProperty("action_id")
    public String getActionId() {
        return mActionId;
    }

    @JsonProperty("list_item_title")
    public String getItemTitle() {
        return mItemTitle;
    }

    @JsonProperty("icon_id")
    public SupportListIcon getIcon() {
        return mIcon;
    }

    /**
     * Written under the key "action", the key the constructor reads, although the Java getter name
     * differs.
     */
    @JsonProperty("action")
    public ActionDetails getActionInfo() {
        return mAction;
    }
}
