/*
 * Wraps a geofence's description, parsed from an event's JSON; a missing description reads as
 * null.
 */
package com.taltero.sdk.model;

import org.json.JSONObject;

/**
 * The geofence an event happened at.
 */
public class RadarGeofence {

  private final String description;

  public RadarGeofence(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns null for a missing object.
   */
  public static RadarGeofence fromJson(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    return new RadarGeofence(obj.optString("description", null));
  }
}
