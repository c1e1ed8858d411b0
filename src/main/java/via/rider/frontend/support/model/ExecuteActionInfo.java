/*
 * Pairs the kind of native action to run with a ContactInfo holding its parameters. Jackson reads
 * both through the constructor keys and writes them back under the same keys.
 */
package via.rider.frontend.support.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.support.model.action.ActionDetailsType;

/**
 * The data related to Execute native action after flow
 */
public class ExecuteActionInfo implements Serializable{
    private ActionDetailsType mActionDetailsType;
    private ContactInfo mExecuteActionParameters;

    @JsonCreator
    public ExecuteActionInfo(@JsonProperty("action_view_type") ActionDetailsType actionDetailsType,
                             @JsonProperty("action_parameters") ContactInfo executeActionParameters) {
        mActionDetailsType = actionDetailsType;
        mExecuteActionParameters = executeActionParameters;
    }

    @JsonProperty("action_view_type")
    public ActionDetailsType getActionDetailsType() {
        return mActionDetailsType;
    }

    @JsonProperty("action_parameters")
    public ContactInfo getExecuteActionParameters() {
        return mExecuteActionParameters;
    }
}
