/*
 * Describes one purchasable plan parsed from JSON: an id, a price in cents, a term in days, a type
 * string, a tax flag, display texts including an option_body_new variant, a currency string, a
 * color and a header image URL. All fields are final and set once by the annotated Jackson
 * constructor. The getters follow field order and repeat each key, so serialization writes the
 * same names.
 */
package via.rider.frontend.subscription;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PlanOption implements Serializable {
    private final Integer id;
    /**
     * Price and term are Integer and may be null when their keys are absent; nothing here links
     * the term to the price or checks that either is positive.
     */
    private final Integer amountToPayInCents;
    private final Integer termDays;
    /**
     * Kept as free text and not checked against any list of plan types.
     */
    private final String type;
    /**
     * A boxed Boolean has three states: true, false, and null when includes_tax is missing. A
     * plain if on getIncludesTax() throws NullPointerException in the null case.
     */
    private final Boolean includesTax;
    private final String optionExplanation;
    private final String optionBody;
    private final String optionConfirmation;
    private final String optionBodyNew;
    private final String currency;
    private final String color;
    private final String headerImageUrl;

    /**
     * Unlike CreditOption, this type reads no option_explanation_new or amount_granted_in_cents
     * keys, so such keys in a payload are not mapped to any field here.
     */
    @JsonCreator
    public PlanOption(@JsonProperty("id") Integer id,
            @JsonProperty("amount_to_pay_in_cents") Integer amountToPayInCents,
            @JsonProperty("term_days") Integer termDays,
            @JsonProperty("type") String type,
            @JsonProperty("includes_tax") Boolean includesTax,
            @JsonProperty("option_explanation") String optionExplanation,
            @JsonProperty("option_body") String optionBody,
            @JsonProperty("option_confirmation") String optionConfirmation,
            @JsonProperty("option_body_new") String optionBodyNew,
            @JsonProperty("currency") String currency,
            @JsonProperty("color") String color,
            @JsonProperty("header_image_url") String headerImageUrl) {
        this.id = id;
        this.amountToPayInCents = amountToPayInCents;
        this.termDays = termDays;
        this.type = type;
        this.includesTax = includesTax;
        this.optionExplanation = optionExplanation;
        this.optionBody = optionBody;
        this.optionConfirmation = optionConfirmation;
        this.optionBodyNew = optionBodyNew;
        this.currency = currency;
        this.color = color;
        this.headerImageUrl = headerImageUrl;
    }

    @JsonProperty("id")
    public Integer getId() {
        return id;
    }

    @JsonProperty("amount_to_pay_in_cents")
    public Integer getAmountToPayInCents() {
        return amountToPayInCents;
    }

    @JsonProperty("term_days")
    public Integer getTermDays() {
        return termDays;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("includes_tax")
    public Boolean getIncludesTax() {
        return includesTax;
    }

    @JsonProperty("option_explanation")
    public String getOptionExplanation() {
        return optionExplanation;
    }

    @JsonProperty("option_body")
    public String getOptionBody() {
        return optionBody;
    }

    @JsonProperty("option_confirmation")
    public String getOptionConfirmation() {
        return optionConfirmation;
    }

    @JsonProperty("option_body_new")
    public String getOptionBodyNew() {
        return optionBodyNew;
    }

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }

    @JsonProperty("color")
    public String getColor() {
        return color;
    }

    @JsonProperty("header_image_url")
    public String getHeaderImageUrl() {
        return headerImageUrl;
    }
}
