// Stand-in for mParticle's TaskSuccessListener.
package com.mparticle.identity;

public interface TaskSuccessListener {
    void onSuccess(IdentityApiResult result);
}
