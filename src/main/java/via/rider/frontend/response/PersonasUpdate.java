/*
 * Carries a PersonaList under "personas" and the uuid; only the class name tells it apart from
 * PersonasResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.profile.PersonaList;

public class PersonasUpdate extends BaseResponse implements Serializable
{
    /**
     * Set once by the JSON creator and never replaced.
     */
    private final PersonaList personas;
    @JsonCreator
    public PersonasUpdate(@JsonProperty("uuid") String uuid,
                           @JsonProperty("personas") PersonaList personas)
    {
        super(uuid);
        this.personas = personas;
    }

    @JsonProperty("personas")
    public PersonaList getPersonas() {return this.personas;}
}
