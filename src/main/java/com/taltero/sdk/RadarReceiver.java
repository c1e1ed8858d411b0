/*
 * Decodes the SDK broadcast and dispatches it to the subclass. An error status goes to onError; an
 * answer is parsed into events and user and passed to onEventsReceived and onLocationUpdated.
 * Intents with another action, or with neither extra, are dropped.
 */
package com.taltero.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the app's receiver of the SDK broadcast com.taltero.sdk.RECEIVED. RadarLocationManager
 * sends either an int extra "status" (a Radar.RadarStatus ordinal) for an error, or the server's
 * answer as the string extra "response" with the sent fix as the Location extra "location".
 */
public abstract class RadarReceiver extends BroadcastReceiver {

  static final String ACTION_RECEIVED = "com.taltero.sdk.RECEIVED";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !ACTION_RECEIVED.equals(intent.getAction())) {
      return;
    }

    // A status extra takes precedence over a response. The ordinal is checked against the enum's
    // range, so an unknown value is dropped instead of throwing.
    if (intent.hasExtra("status")) {
      int ordinal = intent.getIntExtra("status", -1);
      Radar.RadarStatus[] statuses = Radar.RadarStatus.values();
      if (ordinal >= 0 && ordinal < statuses.length) {
        this.onError(context, statuses[ordinal]);
      }
      return;
    }

    String response = intent.getStringExtra("response");
    if (response == null) {
      return;
    }
    Location location = intent.getParcelableExtra("location");
    try {
      JSONObject res = new JSONObject(response);
      RadarEvent[] events = RadarEvent.fromJson(res.optJSONArray("events"));
      RadarUser user = RadarUser.fromJson(res.optJSONObject("user"));
      // fromJson returns an empty array when there is no "events" array, so this check cannot fail
      // on null, and an answer without events skips the callback.
      if (events.length > 0) {
        this.onEventsReceived(context, events, user);
      }
      // onLocationUpdated needs both the location extra and a user in the answer.
      if (location != null && user != null) {
        this.onLocationUpdated(context, location, user);
      }
    } catch (JSONException e) {
      Logger.log(context, "error parsing broadcast response: " + e.getMessage());
    }
  }

  /**
   * Called when the answer to a location update carries events.
   */
  public abstract void onEventsReceived(Context context, RadarEvent[] events, RadarUser user);

  /**
   * Called for each location the server accepted. Does nothing by default.
   */
  public void onLocationUpdated(Context context, Location location, RadarUser user) {
  }

  public abstract void onError(Context context, Radar.RadarStatus status);
}
