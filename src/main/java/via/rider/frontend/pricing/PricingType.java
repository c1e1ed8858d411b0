/*
 * Names pricing types by a display text and a short code, and resolves a string back to a
 * constant.
 */
package via.rider.frontend.pricing;

public enum PricingType {
    DEFAULT("Default", "D"),
    NIGHT("Night", "N"),
    PROMO("Promo", "PR"),
    PEAK("Peak", "PK"),
    NA("", "");

    private final String text;
    private final String textVariant;

    PricingType(String text, String textVariant) {
        this.text = text;
        this.textVariant = textVariant;
    }

    /**
     * Tries DEFAULT, NIGHT, PROMO and PEAK in order, so "pk" gives PEAK, while null or unmatched
     * input gives NA. Being an instance method, it needs some constant to call it on.
     */
    public PricingType getPricingType(String textVal) {
        if (PricingType.DEFAULT.equals(textVal)) {
            return DEFAULT;
        } else if (PricingType.NIGHT.equals(textVal)) {
            return NIGHT;
        } else if (PricingType.PROMO.equals(textVal)) {
            return PROMO;
        } else if (PricingType.PEAK.equals(textVal)) {
            return PEAK;
        } else {
            return NA;
        }
    }

    /**
     * A String overload, not an override of Object.equals; it compares case-insensitively against
     * both texts.
     */
    private boolean equals(String textVal) {
        return textVal != null &&
                (textVal.equalsIgnoreCase(text) ||
                        textVal.equalsIgnoreCase(textVariant));
    }

    public String getText() {
        return text;
    }

    public String getTextVariant() {
        return textVariant;
    }
}
