/*
 * Holds one server event as a type and an optional geofence, and builds it from the JSON of the
 * track answer.
 */
package com.taltero.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event the server generated for a location update, e.g. entering a geofence.
 */
public class RadarEvent {

  public enum RadarEventType {
    UNKNOWN, USER_ENTERED_GEOFENCE, USER_EXITED_GEOFENCE
  }

  private final RadarEventType type;
  private final RadarGeofence geofence;

  public RadarEvent(RadarEventType type, RadarGeofence geofence) {
    this.type = type;
    this.geofence = geofence;
  }

  public RadarEventType getType() {
    return type;
  }

  /**
   * Null for an event that is not about a geofence.
   */
  public RadarGeofence getGeofence() {
    return geofence;
  }

  /**
   * Reads "type" ("user.entered_geofence", "user.exited_geofence"; anything else is UNKNOWN) and
   * "geofence".
   */
  public static RadarEvent fromJson(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    // A missing type reads as the empty string, so it maps to UNKNOWN like any unrecognised type.
    String typeString = obj.optString("type", "");
    RadarEventType type = RadarEventType.UNKNOWN;
    if ("user.entered_geofence".equals(typeString)) {
      type = RadarEventType.USER_ENTERED_GEOFENCE;
    } else if ("user.exited_geofence".equals(typeString)) {
      type = RadarEventType.USER_EXITED_GEOFENCE;
    }
    return new RadarEvent(type, RadarGeofence.fromJson(obj.optJSONObject("geofence")));
  }

  /**
   * A missing array gives an empty one; entries that are not objects are skipped.
   */
  public static RadarEvent[] fromJson(JSONArray arr) {
    // optJSONObject yields null for entries that are not objects, and the single-object fromJson
    // turns that into a null that is skipped. For example, [{"type":"user.exited_geofence"}, 5]
    // gives one USER_EXITED_GEOFENCE event with no geofence.
    if (arr == null) {
      return new RadarEvent[0];
    }
    java.util.List<RadarEvent> events = new java.util.ArrayList<>();
    for (int i = 0; i < arr.length(); i++) {
      RadarEvent event = fromJson(arr.optJSONObject(i));
      if (event != null) {
        events.add(event);
      }
    }
    return events.toArray(new RadarEvent[0]);
  }
}
