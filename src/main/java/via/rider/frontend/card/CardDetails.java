/*
 * Wraps one payment card as two JSON sections, an encrypted part under sensitive_data and a
 * displayable part under viewable_data, built by Jackson through the constructor and read back
 * through the matching getters.
 */
package via.rider.frontend.card;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class CardDetails implements Serializable{
    /**
     * NON_NULL drops sensitive_data from written JSON when it is null, so a card can go out with
     * only its viewable section; viewable_data has no such rule and is written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("sensitive_data")
    private final EncryptedCardDetails encryptedCardDetails;
    private final ViewableCardDetails viewableCardDetails;

    @JsonCreator
    public CardDetails(
            @JsonProperty("sensitive_data") EncryptedCardDetails encryptedCardDetails,
            @JsonProperty("viewable_data") ViewableCardDetails viewableCardDetails) {
        this.encryptedCardDetails = encryptedCardDetails;
        this.viewableCardDetails = viewableCardDetails;
    }

    @JsonProperty("sensitive_data")
    public EncryptedCardDetails getEncryptedCardDetails() { return encryptedCardDetails; }

    @JsonProperty("viewable_data")
    public ViewableCardDetails getViewableCardDetails() { return viewableCardDetails; }
}
