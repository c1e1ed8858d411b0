/*
 * Wraps the user object of a track answer, keeping only its "_id", which reads as null when the
 * field is missing.
 */
package com.taltero.sdk.model;

import org.json.JSONObject;

/**
 * The user as the server answers it. Its "_id" is the install id the SDK keeps and sends back.
 */
public class RadarUser {

  private final String installId;

  public RadarUser(String installId) {
    this.installId = installId;
  }

  public String getInstallId() {
    return installId;
  }

  /**
   * Returns null for a missing object.
   */
  public static RadarUser fromJson(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    return new RadarUser(obj.optString("_id", null));
  }
}
