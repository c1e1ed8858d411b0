// Stand-in for mParticle's IdentityApiResult: the user an identity call ended with.
package com.mparticle.identity;

public class IdentityApiResult {
    private final MParticleUser user;

    public IdentityApiResult(MParticleUser user) {
        this.user = user;
    }

    public MParticleUser getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "IdentityApiResult{user=" + user + "}";
    }
}
