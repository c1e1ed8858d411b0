/*
 * No-op implementation of the memory-trim, low-memory and configuration callbacks. Subclass it,
 * override only the callbacks you need and register the instance as a component callback.
 */
package via.rider.util;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * ComponentCallbacks2 with empty methods, so a subclass overrides only the callbacks it needs.
 */
public class ComponentCallbacksAdapter implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
