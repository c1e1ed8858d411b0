/*
 * Immutable pairing of a button label with the CardAction it triggers, read from the JSON keys
 * "label" and "action" and written back under the same keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ActionButton implements Serializable{
    private final String label;
    private final CardAction action;

    /**
     * Either argument may be null when its key is absent; no check is made.
     */
    @JsonCreator
    public ActionButton(@JsonProperty("label") String label, @JsonProperty("action") CardAction action){
        this.label = label;
        this.action = action;
    }

    @JsonProperty("label")
    public String getLabel(){
        return label;
    }

    @JsonProperty("action")
    public CardAction getAction(){
        return action;
    }
}
