// Stand-in for mParticle's IdentityApi (no identity service here): the current user and its identities are kept in memory.
package com.mparticle.identity;

public class IdentityApi {
    private MParticleUser currentUser;

    public synchronized MParticleUser getCurrentUser() {
        return currentUser;
    }

    /** Identifies at start: the request's user, or an anonymous user when there is no request. */
    public BaseIdentityTask identify(IdentityApiRequest request, BaseIdentityTask task) {
        return complete(request != null ? request : IdentityApiRequest.withEmptyUser().build(), task);
    }

    /** Switches to the user the request names; the same customer id keeps the same user. */
    public BaseIdentityTask login(IdentityApiRequest request) {
        return complete(request, new BaseIdentityTask());
    }

    /** Changes the identities of the current user. */
    public BaseIdentityTask modify(IdentityApiRequest request) {
        BaseIdentityTask task = new BaseIdentityTask();
        MParticleUser user;
        synchronized (this) {
            if (currentUser == null) {
                currentUser = new MParticleUser();
            }
            currentUser.putIdentities(request.getUserIdentities());
            user = currentUser;
        }
        task.setSuccessful(new IdentityApiResult(user));
        return task;
    }

    private BaseIdentityTask complete(IdentityApiRequest request, BaseIdentityTask task) {
        if (task == null) {
            task = new BaseIdentityTask();
        }
        MParticleUser user;
        synchronized (this) {
            Object newCustomerId = request.getUserIdentities().get(com.mparticle.MParticle.IdentityType.CustomerId);
            boolean sameUser = currentUser != null && newCustomerId != null
                    && newCustomerId.equals(currentUser.getUserIdentities().get(com.mparticle.MParticle.IdentityType.CustomerId));
            if (!sameUser) {
                currentUser = new MParticleUser();
            }
            currentUser.putIdentities(request.getUserIdentities());
            user = currentUser;
        }
        // Listeners already on the task run here, on the calling thread, before the task is
        // returned; the real IdentityApi answers after a network request.
        task.setSuccessful(new IdentityApiResult(user));
        return task;
    }
}
