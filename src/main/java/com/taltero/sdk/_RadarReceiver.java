/*
 * Forwards every intent it receives, unchecked and even if null, to the location manager
 * singleton; the receiver keeps no state and checks no action itself.
 */
package com.taltero.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The SDK's own receiver: boot, batched location updates and geofence transitions, all handed to
 * RadarLocationManager.handleIntent (which ignores them while tracking is off).
 */
public class _RadarReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    RadarLocationManager.getInstance().handleIntent(intent);
  }
}
