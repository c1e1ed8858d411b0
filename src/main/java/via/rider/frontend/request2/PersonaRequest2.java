/*
 * Sends a persona id, possibly null, plus the session, city id and client details that go up to
 * ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class PersonaRequest2 extends ContextualRequest {

    private Long personaId;

    @JsonCreator
    public PersonaRequest2(@JsonProperty("whos_asking") AccountSession accountSession,
                              @JsonProperty("city_id") Long cityId,
                              @JsonProperty("client_details") ClientContext clientDetails,
                              @JsonProperty("persona_id") Long personaId) {
        super(accountSession, cityId, clientDetails);
        this.personaId = personaId;
    }

    /**
     * Same persona_id key as PersonaDetailsRequest, so the two serialize alike and differ only in
     * type.
     */
    @JsonProperty("persona_id")
    public Long getPersonaId() {
        return personaId;
    }

}
