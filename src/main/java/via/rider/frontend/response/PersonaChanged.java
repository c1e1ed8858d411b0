/*
 * Carries the current PersonaList, an Announcement and the id of the new persona. The JSON creator
 * sets each once from "personas", "announcement" and "new_persona_id", and the uuid goes to
 * BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.profile.PersonaList;
import via.rider.frontend.dto.Announcement;

public class PersonaChanged extends BaseResponse implements Serializable
{
    private final PersonaList personas;
    private final Announcement announcement;
    /**
     * Boxed, so a missing "new_persona_id" leaves null; callers must check for null before
     * unboxing to a long.
     */
    private final Long newPersonaId;
    @JsonCreator
    public PersonaChanged(@JsonProperty("uuid") String uuid,
                          @JsonProperty("personas") PersonaList personas,
                          @JsonProperty("announcement") Announcement announcement,
                          @JsonProperty("new_persona_id") Long newPersonaId)
    {
        super(uuid);
        this.personas = personas;
        this.announcement = announcement;
        this.newPersonaId = newPersonaId;
    }

    /**
     * Same "personas" key and type as in PersonasMessage, PersonasResponse and PersonasUpdate.
     */
    @JsonProperty("personas")
    public PersonaList getPersonas() {return this.personas;}

    @JsonProperty("announcement")
    public Announcement getAnnouncement() {return this.announcement;}

    @JsonProperty("new_persona_id")
    public Long getNewPersonaId() {return this.newPersonaId;}
}
