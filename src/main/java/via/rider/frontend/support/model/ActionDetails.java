/*
 * Holds one server-described sub action, bound from JSON by Jackson through the annotated
 * constructor and written back out through the annotated getters under the same three keys. The
 * action type string goes through ActionType.forValue, so an unknown type arrives as the e-mail
 * type rather than failing. The optional parameters are a nested SupportOptions object.
 */
package via.rider.frontend.support.model;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.support.model.action.ActionType;

/**
 * The data related to sub action which will be triggered when clicking an action item.
 */
public class ActionDetails implements Serializable {
    private ActionType mActionListType;
    private String mActionViewTitle;
    /**
     * Null parameters are left out of serialized JSON rather than written as null, and the getter
     * below carries the same rule.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("action_parameters")
    private SupportOptions mActionParameters;

    @JsonCreator
    public ActionDetails(@JsonProperty("action_list_type") ActionType actionType,
                         @JsonProperty("action_view_title") String actionViewTitle,
                         @JsonProperty("action_parameters") SupportOptions actionParameters) {
        mActionListType = actionType;
        mActionViewTitle = actionViewTitle;
        mActionParameters = actionParameters;
    }

    @JsonProperty("action_list_type")
    public ActionType getActionListType() {
        return mActionListType;
    }

    @JsonProperty("action_view_title")
    public String getActionViewTitle() {
        return mActionViewTitle;
    }

    @Nullable
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("action_parameters")
    public SupportOptions getActionParameters() {
        return mActionParameters;
    }
}
