/*
 * Exposes the SDK as static calls that each forward to the RadarLocationManager singleton and add
 * no checks of their own. The status, places provider and tracking priority enums are declared
 * here and used across the SDK.
 */
package com.taltero.sdk;

import android.content.Context;

/**
 * The SDK's entry point. All state lives in RadarLocationManager and RadarStorage; initialize must
 * run first, since the other calls use the context it keeps.
 */
public final class Radar {

  /**
   * Outcome of a request. Broadcasts carry it as its ordinal, so constants are only ever appended.
   */
  public enum RadarStatus {
    SUCCESS,
    ERROR_PUBLISHABLE_KEY,
    ERROR_PERMISSIONS,
    ERROR_LOCATION,
    ERROR_NETWORK,
    ERROR_BAD_REQUEST,
    ERROR_UNAUTHORIZED,
    ERROR_RATE_LIMIT,
    ERROR_SERVER,
    ERROR_UNKNOWN
  }

  /**
   * Stored as "none" or "facebook" by RadarStorage.
   */
  public enum PlacesProvider {
    NONE, FACEBOOK
  }

  /**
   * Stored as "responsiveness" or "efficiency" by RadarStorage.
   */
  public enum TrackingPriority {
    RESPONSIVENESS, EFFICIENCY
  }

  /**
   * Not instantiable; every member is static.
   */
  private Radar() {
  }

  /**
   * Keeps the application context and stores the publishable key read from the string resource
   * radar_pk.
   */
  public static void initialize(Context context) {
    RadarLocationManager.getInstance().initialize(context, null);
  }

  /**
   * These setters only forward the value to the manager; the values sent with each track request
   * are the ones trackBody reads back from RadarStorage.
   */
  public static void setUserId(String userId) {
    RadarLocationManager.getInstance().setUserId(userId);
  }

  public static void setDescription(String description) {
    RadarLocationManager.getInstance().setDescription(description);
  }

  public static void setPlacesProvider(PlacesProvider provider) {
    RadarLocationManager.getInstance().setTrackingListener(provider);
  }

  /**
   * Gets one location fix, sends it to the server and reports the result to the callback.
   */
  public static void trackOnce(RadarCallback callback) {
    RadarLocationManager.getInstance().requestLocation(callback);
  }

  public static void stopTracking() {
    RadarLocationManager.getInstance().stopTracking();
  }

  public static boolean isTracking() {
    return RadarLocationManager.getInstance().isTracking();
  }
}
