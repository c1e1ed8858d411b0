/*
 * Sends a new Persona for the rider together with the session, city and client details from
 * ContextualRequest. Jackson fills it from new_persona and writes the same key back, even though
 * the Java getter is named getPersona.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.profile.Persona;

public class PersonaRequest extends ContextualRequest {

    /**
     * Kept as received; nothing in this class checks it.
     */
    private Persona newPersona;

    @JsonCreator
    public PersonaRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                          @JsonProperty("new_persona") Persona newPersona,
                          @JsonProperty("city_id") Long city_id,
                          @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
        this.newPersona = newPersona;
    }

    @JsonProperty("new_persona")
    public Persona getPersona() {
        return newPersona;
    }
}
