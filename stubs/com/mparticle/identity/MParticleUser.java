// Stand-in for mParticle's MParticleUser (no identity service here): keeps the user's identities and attributes in memory.
package com.mparticle.identity;

import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

public class MParticleUser {
    private final Map<MParticle.IdentityType, String> identities = new HashMap<>();
    private final Map<String, Object> attributes = new HashMap<>();

    MParticleUser() {
    }

    synchronized void putIdentities(Map<MParticle.IdentityType, String> newIdentities) {
        identities.putAll(newIdentities);
    }

    public synchronized Map<MParticle.IdentityType, String> getUserIdentities() {
        return new HashMap<>(identities);
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return new HashMap<>(attributes);
    }

    /**
     * Always true here; the real SDK may reject an invalid attribute and return false.
     */
    public synchronized boolean setUserAttribute(String key, Object value) {
        attributes.put(key, value);
        return true;
    }

    @Override
    public synchronized String toString() {
        return "MParticleUser{identities=" + identities + "}";
    }
}
