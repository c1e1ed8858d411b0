/*
 * Carries a rider's choice to turn automatic refill on or off, alongside the session, city and
 * client details that ContextualRequest holds. Jackson builds it through the annotated constructor
 * and writes the flag back under do_auto_refill.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class AutoRefillRequest extends ContextualRequest {
    /**
     * Boxed, so a request without a do_auto_refill key keeps null rather than false.
     */
    private Boolean doAutoRefill;

    @JsonCreator
    public AutoRefillRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                             @JsonProperty("city_id") Long city_id,
                             @JsonProperty("do_auto_refill") Boolean doAutoRefill,
                             @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
        this.doAutoRefill = doAutoRefill;
    }

    @JsonProperty("do_auto_refill")
    public Boolean isDoAutoRefill() {
        return doAutoRefill;
    }
}
