// Stand-in for mParticle's internal AppStateManager (no analytics service here): holds the current session.
package com.mparticle.internal;

public class AppStateManager {
    private final InternalSession session = new InternalSession();

    public InternalSession getSession() {
        return session;
    }
}
