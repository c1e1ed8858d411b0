/*
 * Asks for a number of scheduled events starting from a timestamp, sent with the session, city and
 * client details. It also always declares support for subscription events.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class ScheduledEventsRequest extends ContextualRequest {
    private final boolean mSupportSubscription;
    /**
     * Stored as the double received under start_ts; this class does no unit conversion.
     */
    private double mStartTs;
    /**
     * A primitive int read from number_of_events, so an absent key reads as 0 under Jackson's
     * default handling.
     */
    private int mCount;

    @JsonCreator
    public ScheduledEventsRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                  @JsonProperty("client_details") ClientContext client_details,
                                  @JsonProperty("start_ts") double startTs,
                                  @JsonProperty("number_of_events") int count,
                                  @JsonProperty("city_id") Long city_id) {
        super(whos_asking, city_id, client_details);
        mSupportSubscription = true;
        this.mStartTs = startTs;
        this.mCount = count;
    }

    @JsonProperty("start_ts")
    public double getStartTs() {
        return mStartTs;
    }

    @JsonProperty("number_of_events")
    public int getCount() {
        return mCount;
    }


    /**
     * Returns the literal true, so the written value never depends on mSupportSubscription.
     */
    @JsonProperty("support_subscription_events")
    public boolean isSupportSubscription() {
        return true;
    }
}
