// Stand-in for mParticle's IdentityApiRequest (no identity service here): the identities a request carries.
package com.mparticle.identity;

import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

public class IdentityApiRequest {
    private final Map<MParticle.IdentityType, String> userIdentities;

    private IdentityApiRequest(Map<MParticle.IdentityType, String> userIdentities) {
        this.userIdentities = userIdentities;
    }

    public static Builder withEmptyUser() {
        return new Builder(null);
    }

    public static Builder withUser(MParticleUser user) {
        return new Builder(user);
    }

    public Map<MParticle.IdentityType, String> getUserIdentities() {
        return userIdentities;
    }

    public static class Builder {
        private final Map<MParticle.IdentityType, String> identities = new HashMap<>();

        private Builder(MParticleUser user) {
            if (user != null) {
                identities.putAll(user.getUserIdentities());
            }
        }

        public Builder email(String email) {
            identities.put(MParticle.IdentityType.Email, email);
            return this;
        }

        public Builder customerId(String customerId) {
            identities.put(MParticle.IdentityType.CustomerId, customerId);
            return this;
        }

        public IdentityApiRequest build() {
            return new IdentityApiRequest(new HashMap<>(identities));
        }
    }
}
