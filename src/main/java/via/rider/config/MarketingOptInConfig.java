/*
 * Describes a marketing consent checkbox: whether it is shown, its initial checked state and
 * whether it works as an opt-out. All three values are read from JSON and written back under the
 * same keys. Only the show flag is a primitive, so the other two may be null.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MarketingOptInConfig implements Serializable {
    private final boolean shouldShowMarketingOptIn;
    /**
     * Boxed so that a missing or null JSON value stays null instead of becoming false. Callers
     * must check for null before unboxing this value or mIsOptOutCheckbox.
     */
    private final Boolean defaultStateMarketingOptIn;
    private final Boolean mIsOptOutCheckbox;

    @JsonCreator
    public MarketingOptInConfig(@JsonProperty("should_show_marketing_checkbox") boolean shouldShowMarketingOptIn,
                                @JsonProperty("is_marketing_checkbox_checked") Boolean defaultStateMarketingOptIn,
                                @JsonProperty("is_marketing_checkbox_opt_out") Boolean isOptOutCheckbox) {
        this.shouldShowMarketingOptIn = shouldShowMarketingOptIn;
        this.defaultStateMarketingOptIn = defaultStateMarketingOptIn;
        mIsOptOutCheckbox = isOptOutCheckbox;
    }

    @JsonProperty("should_show_marketing_checkbox")
    public boolean shouldShowMarketingOptIn() {
        return shouldShowMarketingOptIn;
    }

    @JsonProperty("is_marketing_checkbox_checked")
    public Boolean defaultStateMarketingOptIn() {
        return defaultStateMarketingOptIn;
    }

    @JsonProperty("is_marketing_checkbox_opt_out")
    public Boolean isMarketingOptOut() {
        return mIsOptOutCheckbox;
    }
}
