// Stand-in for mParticle's BaseIdentityTask: holds an identity call's outcome and hands it to its listeners.
package com.mparticle.identity;

import java.util.ArrayList;
import java.util.List;

public class BaseIdentityTask extends MParticleTask<IdentityApiResult> {
    private final List<TaskSuccessListener> successListeners = new ArrayList<>();
    private final List<TaskFailureListener> failureListeners = new ArrayList<>();
    private IdentityApiResult result;

    @Override
    public BaseIdentityTask addSuccessListener(TaskSuccessListener listener) {
        IdentityApiResult known;
        synchronized (this) {
            successListeners.add(listener);
            known = result;
        }
        if (known != null) {
            listener.onSuccess(known);
        }
        return this;
    }

    /** Kept; identity calls are answered locally here and do not fail. */
    @Override
    public synchronized BaseIdentityTask addFailureListener(TaskFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    void setSuccessful(IdentityApiResult result) {
        List<TaskSuccessListener> listeners;
        synchronized (this) {
            this.result = result;
            listeners = new ArrayList<>(successListeners);
        }
        for (TaskSuccessListener listener : listeners) {
            listener.onSuccess(result);
        }
    }
}
