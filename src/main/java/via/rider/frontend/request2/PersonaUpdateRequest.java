/*
 * Carries an updated Persona and, optionally, payment nonce details, on top of the session, city
 * and client details held by ContextualRequest. Jackson builds it through the constructor and
 * writes updated_persona and nonce_details back through the getters.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.profile.Persona;

/**
 * Class represents a persona update request
 */
public class PersonaUpdateRequest extends ContextualRequest {

    /**
     * Written under updated_persona, which is a different key from the new_persona key that
     * PersonaRequest uses for the same type.
     */
    private Persona updatedPersona;

    /**
     * NON_NULL drops nonce_details from the written JSON when no nonce was given, so an update
     * without payment data sends only the persona and the base values.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    private PaymentNonce mNonceDetails;

    @JsonCreator
    public PersonaUpdateRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                @JsonProperty("city_id") Long city_id,
                                @JsonProperty("client_details") ClientContext client_details,
                                @JsonProperty("updated_persona") Persona updatedPersona,
                                @JsonProperty("nonce_details") PaymentNonce nonceDetails) {

        super(whos_asking, city_id, client_details);
        this.updatedPersona = updatedPersona;
        this.mNonceDetails = nonceDetails;
    }

    @JsonProperty("updated_persona")
    public Persona getPersona() {
        return updatedPersona;
    }

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    public PaymentNonce getNonceDetails() {return mNonceDetails;}
}
