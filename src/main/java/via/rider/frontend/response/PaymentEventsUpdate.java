/*
 * Delivers a batch of payment events together with a last-event timestamp. Both are set once by
 * the Jackson constructor and exposed unchanged through the getters.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.payment2.PaymentEvent;

public class PaymentEventsUpdate extends BaseResponse {

    /**
     * Stored and returned as received, not copied.
     */
    private List<PaymentEvent> mPaymentEvents;

    /**
     * Primitive double, so if last_event_ts is absent Jackson's default passes 0.0 instead of
     * null.
     */
    private double mLastEventTs;

    @JsonCreator
    public PaymentEventsUpdate(@JsonProperty("uuid") String uuid,
                               @JsonProperty("payment_events") List<PaymentEvent> paymentEvents,
                               @JsonProperty("last_event_ts") double lastEventTs) {
        super(uuid);
        mPaymentEvents = paymentEvents;
        mLastEventTs = lastEventTs;
    }

    @JsonProperty("payment_events")
    public List<PaymentEvent> getPaymentEvents() {
        return mPaymentEvents;
    }

    @JsonProperty("last_event_ts")
    public double getLastEventTs() {
        return mLastEventTs;
    }
}
