/*
 * Holds the user's personas together with the id of the active one and whether another may be
 * added, each read from JSON by key.
 */
package via.rider.frontend.profile;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class PersonaList implements Serializable{

    private List<Persona> personas;
    private Long activePersonaId;
    private Boolean canAddNewPersona;

    public PersonaList(@JsonProperty("personas") List<Persona> personas,
                       @JsonProperty("active_persona_id") Long activePersonaId,
                       @JsonProperty("can_add_new_persona") Boolean canAddNewPersona) {
        this.personas = personas;
        this.activePersonaId = activePersonaId;
        this.canAddNewPersona = canAddNewPersona;
    }

    @JsonProperty("personas")
    public List<Persona> getPersonas() {
        return personas;
    }

    @JsonProperty("active_persona_id")
    public Long getActivePersonaId() {
        return activePersonaId;
    }

    @JsonProperty("can_add_new_persona")
    public boolean canAddNewPersona() {
        // A missing or null can_add_new_persona reads as false, so this returns true only when the
        // server sent true.
        return canAddNewPersona != null ? canAddNewPersona : false;
    }
}
