/*
 * Describes one purchasable credit option parsed from JSON: an id, the amount charged and the
 * amount granted in cents, a currency string, and display texts in both a plain and a _new form.
 * Fields are final and set only by the annotated Jackson constructor. Each getter repeats its key,
 * so serializing yields the same property names even though the getters are declared in a
 * different order than the fields.
 */
package via.rider.frontend.subscription;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CreditOption implements Serializable {
    private final Integer id;
    /**
     * Both amounts are Integer cents stored independently; nothing here checks that granted is at
     * least paid, and a value above 2,147,483,647 cents cannot be parsed into this type.
     */
    private final Integer amountToPayInCents;
    private final Integer amountGrantedInCents;
    private final String optionExplanation;
    /**
     * Each text comes in a plain and a _new variant under separate keys; both are kept, and
     * neither falls back to the other when null.
     */
    private final String optionExplanationNew;
    private final String optionBody;
    private final String optionBodyNew;
    private final String optionConfirmation;
    private final String currency;

    @JsonCreator
    public CreditOption(@JsonProperty("id") Integer id,
            @JsonProperty("amount_to_pay_in_cents") Integer amountToPayInCents,
            @JsonProperty("amount_granted_in_cents") Integer amountGrantedInCents,
            @JsonProperty("option_explanation") String optionExplanation,
            @JsonProperty("option_explanation_new") String optionExplanationNew,
            @JsonProperty("option_body") String optionBody,
            @JsonProperty("option_body_new") String optionBodyNew,
            @JsonProperty("option_confirmation") String optionConfirmation,
            @JsonProperty("currency") String currency) {
        this.id = id;
        this.amountToPayInCents = amountToPayInCents;
        this.amountGrantedInCents = amountGrantedInCents;
        this.optionExplanation = optionExplanation;
        this.optionExplanationNew = optionExplanationNew;
        this.optionBody = optionBody;
        this.optionBodyNew = optionBodyNew;
        this.optionConfirmation = optionConfirmation;
        this.currency = currency;
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("amount_to_pay_in_cents")
    public Integer getAmountToPayInCents() {
        return amountToPayInCents;
    }

    @JsonProperty("option_explanation")
    public String getOptionExplanation() {
        return optionExplanation;
    }

    @JsonProperty("option_body")
    public String getOptionBody() {
        return optionBody;
    }

    @JsonProperty("option_body_new")
    public String getOptionBodyNew() {
        return optionBodyNew;
    }

    @JsonProperty("option_confirmation")
    public String getOptionConfirmation() {
        return optionConfirmation;
    }

    @JsonProperty("amount_granted_in_cents")
    public Integer getAmountGrantedInCents() {
        return amountGrantedInCents;
    }

    @JsonProperty("option_explanation_new")
    public String getOptionExplanationNew() {
        return optionExplanationNew;
    }

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }
}
