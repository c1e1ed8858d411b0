// Stand-in for the mParticle analytics SDK (no analytics service here): keeps the options, the current user and its identities in memory; sends nothing.
package com.mparticle;

import android.content.Context;
import android.location.Location;

import com.mparticle.identity.IdentityApi;
import com.mparticle.internal.AppStateManager;
import com.mparticle.kits.LeanplumKit;

import java.util.HashMap;

public class MParticle {

    public enum EventType { Navigation, Transaction, UserPreference, Social, Other }

    public enum LogLevel { NONE, VERBOSE }

    public enum IdentityType { CustomerId, Email }

    private static volatile MParticle instance;

    private final MParticleOptions options;
    private final IdentityApi identityApi = new IdentityApi();
    private final AppStateManager appStateManager = new AppStateManager();
    private Location location;

    private MParticle(MParticleOptions options) {
        this.options = options;
    }

    /** Null until {@link #start} has run, as with the real SDK. */
    public static MParticle getInstance() {
        return instance;
    }

    /**
     * Starts the SDK: identifies the user given in the options (or an anonymous one), reports the outcome to the
     * options' identify task, and starts the integrated Leanplum kit.
     */
    public static void start(MParticleOptions options) {
        synchronized (MParticle.class) {
            if (instance != null) {
                return;
            }
            instance = new MParticle(options);
        }
        instance.identityApi.identify(options.getIdentifyRequest(), options.getIdentifyTask());
        // Only the Leanplum kit is started, and it gets an empty settings map; the real SDK starts
        // whichever kits its server configuration turns on and passes each kit its settings.
        new LeanplumKit().onKitCreate(new HashMap<String, String>(), options.getContext());
    }

    public IdentityApi Identity() {
        return identityApi;
    }

    public AppStateManager getAppStateManager() {
        return appStateManager;
    }

    /** Nothing is sent: there is no analytics service here. */
    public void logEvent(MPEvent event) {
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
