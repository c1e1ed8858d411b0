// Stand-in for mParticle's Leanplum kit: when mParticle starts, it starts Leanplum, as the kit integration does.
package com.mparticle.kits;

import android.content.Context;

import com.leanplum.Leanplum;

import java.util.Map;

public class LeanplumKit {
    /** Set by the app before mParticle starts; Firebase push is not used by this stand-in either way. */
    public static boolean disableFirebase;

    public void onKitCreate(Map<String, String> settings, Context context) {
        // Settings are ignored; the real kit reads Leanplum's keys from them.
        Leanplum.setApplicationContext(context);
        Leanplum.start(context);
    }
}
