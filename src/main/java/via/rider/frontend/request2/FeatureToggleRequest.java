/*
 * Pairs a feature name with a boolean state, along with the session, city id and client details
 * handed to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class FeatureToggleRequest extends ContextualRequest {

    private String mFeatureToggleName;

    /**
     * Primitive boolean, so it is never null; if feature_state is absent when reading, Jackson
     * supplies false by default.
     */
    private boolean mState;

    @JsonCreator
    public FeatureToggleRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                                @JsonProperty("feature_name") String featureToggleName,
                                @JsonProperty("feature_state") boolean state,
                                @JsonProperty("city_id") Long cityId,
                                @JsonProperty("client_details") ClientContext clientDetails) {
        super(accountSession, cityId, clientDetails);
        mFeatureToggleName = featureToggleName;
        mState = state;
    }

    @JsonProperty("feature_name")
    public String getFeatureToggleName() {
        return mFeatureToggleName;
    }

    /**
     * The is-prefixed getter is named feature_state explicitly, so the JSON key does not come from
     * the method name.
     */
    @JsonProperty("feature_state")
    public boolean isState() {
        return mState;
    }
}
