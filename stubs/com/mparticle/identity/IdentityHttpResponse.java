// Stand-in for mParticle's IdentityHttpResponse: the failure an identity call reports (none are made here).
package com.mparticle.identity;

import java.util.List;

public class IdentityHttpResponse {
    private final int httpCode;
    private final long mpId;
    private final List<String> errors;

    public IdentityHttpResponse(int httpCode, long mpId, List<String> errors) {
        this.httpCode = httpCode;
        this.mpId = mpId;
        this.errors = errors;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public long getMpId() {
        return mpId;
    }

    /**
     * Strings here; the real class lists Error objects holding code and message.
     */
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "IdentityHttpResponse{httpCode=" + httpCode + ", mpId=" + mpId + ", errors=" + errors + "}";
    }
}
