/*
 * Describes one of the user's personas as exchanged with the server in JSON: its id, email,
 * PersonaType, default payment method id and two auto flags. The constructor reads each value by
 * key, and a getter marked NON_NULL writes it back under the same key.
 */
package via.rider.frontend.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A persona of the user
 */
public class Persona implements Serializable{

    private final Long personaId;
    private final String email;
    private final PersonaType personaType;
    private Boolean autorenew;
    private Boolean autorefill;
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("default_payment_method_id")
    private Long mDefaultPaymentMethodId;

    /**
     * autorenew and autorefill may arrive as null here; their getters turn null into false.
     */
    @JsonCreator
    public Persona(@JsonProperty("id") Long personaId,
                   @JsonProperty("email") String email,
                   @JsonProperty("default_payment_method_id") Long defaultPaymentMethodId,
                   @JsonProperty("persona_type") PersonaType personaType,
                   @JsonProperty("autorenew") Boolean autorenew,
                   @JsonProperty("autorefill") Boolean autorefill) {
        this.personaId = personaId;
        this.email = email;
        this.personaType = personaType;
        this.autorenew = autorenew;
        this.autorefill = autorefill;
        mDefaultPaymentMethodId = defaultPaymentMethodId;
    }

    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("id")
    public Long getPersonaId() {
        return personaId;
    }

    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("persona_type")
    public PersonaType getPersonaType() {
        return personaType;
    }

    /**
     * Returns false when autorenew was not sent. The result is a primitive, so NON_NULL never
     * drops it and false is written too.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("autorenew")
    public boolean isAutorenew() {
        return autorenew != null ? autorenew : false;
    }

    /**
     * Same null-to-false rule as isAutorenew, applied to autorefill.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("autorefill")
    public boolean isAutorefill() {
        return autorefill != null ? autorefill : false;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL) @JsonProperty("default_payment_method_id")
    public Long getDefaultPaymentMethodId() {
        return mDefaultPaymentMethodId;
    }
}
