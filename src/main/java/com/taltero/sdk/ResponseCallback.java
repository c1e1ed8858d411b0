/*
 * Package-private, so only SDK code implements it; RadarApiClient.complete calls it once per
 * updateLocation call and skips it when it is null.
 */
package com.taltero.sdk;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import org.json.JSONObject;

/**
 * Completion of a call to the SDK's server: the status, the whole answer, and the events and user
 * parsed from it. Called on the main thread.
 */
interface ResponseCallback {

  void onComplete(Radar.RadarStatus status, JSONObject res, RadarEvent[] events, RadarUser user);
}
