// Stand-in for mParticle's AttributionResult (no attribution service here): holds what a kit sets.
package com.mparticle;

import org.json.JSONObject;

public class AttributionResult {
    private int serviceProviderId;
    private JSONObject parameters;
    private String link;

    public AttributionResult setServiceProviderId(int serviceProviderId) {
        this.serviceProviderId = serviceProviderId;
        return this;
    }

    public AttributionResult setParameters(JSONObject parameters) {
        this.parameters = parameters;
        return this;
    }

    public AttributionResult setLink(String link) {
        this.link = link;
        return this;
    }

    public int getServiceProviderId() {
        return serviceProviderId;
    }

    public JSONObject getParameters() {
        return parameters;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return "AttributionResult{serviceProviderId=" + serviceProviderId + ", link=" + link + ", parameters=" + parameters + "}";
    }
}
