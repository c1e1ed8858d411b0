/*
 * Unlike ResponseCallback, it carries a Location instead of the raw JSON answer, and it is public
 * so that app code can implement it.
 */
package com.taltero.sdk;

import android.location.Location;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

/**
 * Completion of a location request. On error the location, events and user may be null.
 */
public interface RadarCallback {

  void onComplete(Radar.RadarStatus status, Location location, RadarEvent[] events, RadarUser user);
}
