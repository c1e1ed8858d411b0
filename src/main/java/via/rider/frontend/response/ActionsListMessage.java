/*
 * Wraps a list of ActionListItem entries carried under the JSON key actions_list, next to the uuid
 * handed to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.support.model.ActionListItem;

public class ActionsListMessage extends BaseResponse {

    private List<ActionListItem> mActions;

    public ActionsListMessage(@JsonProperty("uuid") String uuid,
                              @JsonProperty("actions_list")List<ActionListItem> actions) {
        super(uuid);
        this.mActions = actions;
    }

    @JsonProperty("actions_list")
    public List<ActionListItem> getActions() {
        return mActions;
    }
}
