// Stand-in for mParticle's TaskFailureListener.
package com.mparticle.identity;

public interface TaskFailureListener {
    void onFailure(IdentityHttpResponse result);
}
