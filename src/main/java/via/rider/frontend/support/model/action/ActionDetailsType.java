/*
 * Maps the server's action detail type strings to enum constants in both directions: @JsonValue
 * writes each constant as its server string, and forValue, which Jackson uses on input, compares
 * the incoming string against each constant in turn.
 */
package via.rider.frontend.support.model.action;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

/**
 * Action details types as named by the server.
 */
public enum ActionDetailsType implements Serializable {
    ActionDetailsCall("native_call"),
    ActionDetailsEmail("native_email"),
    ActionDetailsServer("server_action"),
    ActionDetailsWeb("native_web");

    private String mServerActionType;

    ActionDetailsType(String serverActionType) {
        mServerActionType = serverActionType;
    }

    @JsonValue
    public String getServerActionType() {
        return mServerActionType;
    }

    private boolean isSameServerAction(String serverActionType) {
        return mServerActionType.equals(serverActionType);
    }

    @JsonCreator
    public static ActionDetailsType forValue(String value) {
        if (ActionDetailsCall.isSameServerAction(value)) {
            return ActionDetailsCall;
        }
        else if (ActionDetailsEmail.isSameServerAction(value)) {
            return ActionDetailsEmail;
        }
        else if (ActionDetailsServer.isSameServerAction(value)) {
            return ActionDetailsServer;
        }
        else if (ActionDetailsWeb.isSameServerAction(value)) {
            return ActionDetailsWeb;
        }
        // No match, including a null input since equals(null) is false, yields null instead of an
        // exception; for example "native_sms" returns null.
        return null;
    }
}
