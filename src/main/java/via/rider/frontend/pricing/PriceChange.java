/*
 * Carries one price change record parsed from JSON: a change amount, a payment-type surcharge and
 * a base price in cents, three multipliers, a type string and an id. Jackson fills it once through
 * the annotated constructor and there are no setters, so values stay as parsed. Each getter is
 * tagged with the key its constructor parameter reads, so serializing writes the same names back.
 */
package via.rider.frontend.pricing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PriceChange {
    /**
     * All fields are boxed types, so a key missing from the payload arrives as null, and unboxing
     * such a getter's result throws NullPointerException.
     */
    private Long mPriceChangeCents;
    private Float mFirstExtraPriceMultiplier;
    private Float mSecondExtraPriceMultiplier;
    private Float mThirdExtraPriceMultiplier;
    /**
     * Kept as a plain string; nothing in this class checks it against a set of allowed values.
     */
    private String mPriceChangeType;
    private Long mPaymentTypeSurchargeCents;
    private Long mBasePriceCents;
    private Long mId;

    /**
     * Jackson matches arguments by the annotated key names, so reordering these parameters changes
     * nothing for parsing, but renaming a key breaks it.
     */
    @JsonCreator
    public PriceChange(@JsonProperty("price_change_cents") Long priceChangeCents,
                       @JsonProperty("first_extra_price_multiplier") Float firstExtraPriceMultiplier,
                       @JsonProperty("second_extra_price_multiplier") Float secondExtraPriceMultiplier,
                       @JsonProperty("third_extra_price_multiplier") Float thirdExtraPriceMultiplier,
                       @JsonProperty("price_change_type") String priceChangeType,
                       @JsonProperty("payment_type_surcharge_cents") Long paymentTypeSurchargeCents,
                       @JsonProperty("base_price_cents") Long basePriceCents,
                       @JsonProperty("id") Long id) {
        mPriceChangeCents = priceChangeCents;
        mFirstExtraPriceMultiplier = firstExtraPriceMultiplier;
        mSecondExtraPriceMultiplier = secondExtraPriceMultiplier;
        mThirdExtraPriceMultiplier = thirdExtraPriceMultiplier;
        mPriceChangeType = priceChangeType;
        mPaymentTypeSurchargeCents = paymentTypeSurchargeCents;
        mBasePriceCents = basePriceCents;
        mId = id;
    }

    @JsonProperty("price_change_cents")
    public Long getPriceChangeCents() {
        return mPriceChangeCents;
    }

    @JsonProperty("first_extra_price_multiplier")
    public Float getFirstExtraPriceMultiplier() {
        return mFirstExtraPriceMultiplier;
    }

    @JsonProperty("second_extra_price_multiplier")
    public Float getSecondExtraPriceMultiplier() {
        return mSecondExtraPriceMultiplier;
    }

    @JsonProperty("third_extra_price_multiplier")
    public Float getThirdExtraPriceMultiplier() {
        return mThirdExtraPriceMultiplier;
    }

    @JsonProperty("price_change_type")
    public String getPriceChangeType() {
        return mPriceChangeType;
    }

    @JsonProperty("payment_type_surcharge_cents")
    public Long getPaymentTypeSurchargeCents() {
        return mPaymentTypeSurchargeCents;
    }

    @JsonProperty("base_price_cents")
    public Long getBasePriceCents() {
        return mBasePriceCents;
    }

    @JsonProperty("id")
    public Long getId() {
        return mId;
    }
}
