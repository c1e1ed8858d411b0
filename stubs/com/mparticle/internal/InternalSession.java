// Stand-in for mParticle's internal InternalSession: a session whose id is made here when the SDK starts.
package com.mparticle.internal;

import java.util.UUID;

public class InternalSession {
    public String mSessionID = UUID.randomUUID().toString();
}
