// Stand-in for mParticle's AttributionListener (no attribution service here, so nothing calls it).
package com.mparticle;

public interface AttributionListener {
    void onResult(AttributionResult result);

    void onError(AttributionError error);
}
