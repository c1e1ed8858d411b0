/*
 * Holds one expiration choice parsed from JSON: a term and its short form, a title, an info text,
 * a cost, a color and a header image URL. Every field is a final String set by the annotated
 * constructor, with getters that serialize under the same keys.
 */
package via.rider.frontend.subscription;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ExpirationOption implements Serializable {
    private final String expirationTerm;
    private final String title;
    private final String info;
    /**
     * Cost is a String, unlike the Integer cent amounts in CreditOption and PlanOption, so any
     * arithmetic on it needs parsing first.
     */
    private final String cost;
    private final String shortExpirationTerm;
    /**
     * Color and header image URL use the same keys as in PlanOption, so both types read the same
     * shape for these two properties.
     */
    private final String color;
    private final String headerImageUrl;

    @JsonCreator
    public ExpirationOption(@JsonProperty("expiration_term") String expirationTerm,
            @JsonProperty("title") String title,
            @JsonProperty("info") String info,
            @JsonProperty("cost") String cost,
            @JsonProperty("short_expiration_term") String shortExpirationTerm,
            @JsonProperty("color") String color,
            @JsonProperty("header_image_url") String headerImageUrl) {
        this.expirationTerm = expirationTerm;
        this.title = title;
        this.info = info;
        this.cost = cost;
        this.shortExpirationTerm = shortExpirationTerm;
        this.color = color;
        this.headerImageUrl = headerImageUrl;
    }

    @JsonProperty("expiration_term")
    public String getExpirationTerm() {
        return expirationTerm;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("info")
    public String getInfo() {
        return info;
    }

    @JsonProperty("cost")
    public String getCost() {
        return cost;
    }

    @JsonProperty("short_expiration_term")
    public String getShortExpirationTerm() {
        return shortExpirationTerm;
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
