/*
 * Carries a rider's auto-renew setting together with the session, city and client details kept by
 * ContextualRequest. Jackson reads it through the annotated constructor and writes it back through
 * the getter.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class AutoRenewRequest extends ContextualRequest {
    /**
     * Boxed Boolean, so a request without auto_renew keeps null instead of false.
     */
    private Boolean autoRenew;

    @JsonCreator
    public AutoRenewRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                            @JsonProperty("client_details") ClientContext client_details,
                            @JsonProperty("auto_renew") Boolean autoRenew,
                            @JsonProperty("city_id") Long city_id) {
        super(whos_asking, city_id, client_details);
        this.autoRenew = autoRenew;
    }

    @JsonProperty("auto_renew")
    public Boolean isAutoRenew() {
        return autoRenew;
    }
}
