// Stand-in for mParticle's MParticleTask: an identity call's outcome, handed to listeners also when they are added after it is known.
package com.mparticle.identity;

public abstract class MParticleTask<T> {
    public abstract MParticleTask<T> addSuccessListener(TaskSuccessListener listener);

    public abstract MParticleTask<T> addFailureListener(TaskFailureListener listener);
}
