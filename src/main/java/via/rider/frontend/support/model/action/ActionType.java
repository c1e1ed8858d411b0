/*
 * Maps the server's action list type strings to enum constants: each constant is serialized as its
 * server string through @JsonValue, and Jackson calls forValue to read one back by comparing the
 * input against each constant's string.
 */
package via.rider.frontend.support.model.action;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * Action list types as named by the server; unknown values fall back to e-mail.
 */
public enum ActionType implements Serializable {
    ActionTypeView("action_view"),
    ActionTypeHelpCenter("help_center"),
    ActionTypeEmail("native_email"),
	ActionTypeWeb("native_web");

    private String mServerActionName;

    ActionType(String serverActionName) {
        mServerActionName = serverActionName;
    }

    @JsonValue
    public String getServerActionName() {
        return mServerActionName;
    }

    private boolean isSameServerAction(String serverActionName) {
        return mServerActionName.equals(serverActionName);
    }

    @JsonCreator
    public static ActionType forValue(String value) {
        if (ActionTypeView.isSameServerAction(value)) {
            return ActionTypeView;
        }
        else if (ActionTypeHelpCenter.isSameServerAction(value)) {
            return ActionTypeHelpCenter;
        }
        else if (ActionTypeEmail.isSameServerAction(value)) {
            return ActionTypeEmail;
        }
        else if (ActionTypeWeb.isSameServerAction(value)) {
            return ActionTypeWeb;
        }
        // Any unmatched value, null included, falls back to the e-mail type; for example
        // "native_call", which ActionDetailsType accepts, becomes ActionTypeEmail here.
        return ActionTypeEmail;
    }
}
