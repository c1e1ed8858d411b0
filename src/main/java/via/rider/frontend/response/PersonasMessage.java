/*
 * Like PersonasResponse, but adds a "message" string next to the PersonaList. Both are final and
 * set once through the JSON creator after the uuid goes to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.profile.PersonaList;

public class PersonasMessage extends BaseResponse implements Serializable
{
    private final PersonaList personas;
    /**
     * Null when the "message" key is absent; no inclusion rule drops it from output.
     */
    private final String message;
    @JsonCreator
    public PersonasMessage(@JsonProperty("uuid") String uuid,
                           @JsonProperty("personas") PersonaList personas,
                           @JsonProperty("message") String message)
    {
        super(uuid);
        this.personas = personas;
        this.message = message;
    }

    @JsonProperty("personas")
    public PersonaList getPersonas() {return this.personas;}

    @JsonProperty("message")
    public String getMessage() {return this.message;}
}
