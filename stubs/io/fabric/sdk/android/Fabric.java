// Stand-in for Fabric (no crash-reporting service here): keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = Collections.unmodifiableList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        synchronized (Fabric.class) {
            if (singleton == null) {
                Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                // The kits are only stored and never started; the real Fabric.with initializes
                // each kit it is given.
                singleton = new Fabric(app, Arrays.asList(kits));
            }
            return singleton;
        }
    }
}
