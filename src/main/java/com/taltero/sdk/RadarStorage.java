/*
 * Persists SDK settings and tracking state as key/value pairs in one private SharedPreferences
 * file, which each static getter and setter reopens by name. Most methods return a fixed default
 * or do nothing when the Context is null. Setting a publishable key or user id that is new,
 * missing or changed clears the stored install id, so the id does not outlive the key or user it
 * was stored with. saveLastMovingLocation writes the anchor point that updateStoppedState measures
 * against, and updateStoppedState keeps the stop start time until a fix is judged moving. The
 * advertising ID is fetched on a background thread and is readable only after that fetch commits.
 */
package com.taltero.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;

import org.json.JSONObject;

/**
 * Stored values
 */
class RadarStorage {
  /*
   * PublishableKey
   */
  static void setPublishableKey(Context context, String publishableKey) {
    if (context == null) {
      return;
    }

    // a changed or missing key invalidates the stored id
    String oldPublishableKey = getPublishableKey(context);
    // The old key is read before the write below, so the order matters. The install id is cleared
    // when the new key is null, when no key was stored, or when it differs. For example, a first
    // call with "k1" on a fresh install clears it, and a repeat call with "k1" keeps it.
    if (publishableKey == null || oldPublishableKey == null ||
        !oldPublishableKey.equals(publishableKey)) {
      setInstallId(context, null);
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    // Storing null through putString removes the entry, so getPublishableKey then returns null.
    editor.putString("radar-publishableKey", publishableKey);
    // commit writes to disk before returning, unlike the apply used by the places methods further
    // down.
    editor.commit();
  }

  static String loadPublishableKey(Context context) {
    if (context == null) {
      return null;
    }

    try {
      Resources resources = context.getResources();
      // getIdentifier returns 0 when the app defines no such string resource, and getString(0)
      // then throws NotFoundException, which is caught below and turned into null.
      String publishableKey = resources.getString(
          resources.getIdentifier("radar_pk", "string", context.getPackageName())
      );
      // Loading also writes through setPublishableKey, so a resource key that differs from the
      // stored one clears the install id.
      setPublishableKey(context, publishableKey);
      return publishableKey;
    } catch (Resources.NotFoundException e) {
      return null;
    }
  }

  static String getPublishableKey(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    String publishableKey = preferences.getString(
        "radar-publishableKey", null
    );

    return publishableKey;
  }

  /*
   * InstallId
   */
  static void setInstallId(Context context, String installId) {
    if (context == null) {
      return;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    // A null installId removes the entry, which is how the key and user-id setters discard the id.
    editor.putString("radar-_id", installId);
    editor.commit();
  }

  /**
   * Null both before any id is stored and after a key or user change has cleared it.
   */
  static String getInstallId(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    String installId = preferences.getString(
        "radar-_id", null
    );

    return installId;
  }

  /*
   * Description
   */
  static void setDescription(Context context, String description) {
    if (context == null) {
      return;
    }

    // Trims, then collapses a blank value to null, so "   " stores nothing and getDescription
    // returns null.
    if (description != null) {
      description = description.trim();

      if (description.length() == 0) {
        description = null;
      }
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("radar-description", description);
    editor.commit();
  }

  static String getDescription(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    String description = preferences.getString(
        "radar-description", null
    );

    return description;
  }

  /*
   * Metadata
   */
  static String getMetadata(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    // Returned as the raw stored string; it is not parsed here.
    String metadata = preferences.getString("radar-metadata", null);

    return metadata;
  }

  /*
   * UserId
   */
  static void setUserId(Context context, String userId) {
    if (context == null) {
      return;
    }

    // Same normalisation as the description: " u1 " is stored as "u1", and an all-whitespace id
    // becomes null.
    if (userId != null) {
      userId = userId.trim();

      if (userId.length() == 0) {
        userId = null;
      }
    }

    // a changed or missing user id invalidates the stored id
    String oldUserId = getUserId(context);
    // Both sides are compared after trimming, because getUserId also trims. Switching from "u1" to
    // " u1 " keeps the install id, while setting null always clears it.
    if (userId == null || oldUserId == null ||
        !oldUserId.equals(userId)) {
      setInstallId(context, null);
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("radar-userId", userId);
    editor.commit();
  }

  static String getUserId(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    String userId = preferences.getString("radar-userId", null);
    // Trimming on read as well keeps the result in the setter's normalised form even if the stored
    // value is padded.
    if (userId != null) {
      userId = userId.trim();

      if (userId.length() == 0) {
        userId = null;
      }
    }

    return userId;
  }

  /*
   * PlacesProvider
   */
  static void setPlacesProvider(Context context, Radar.PlacesProvider provider) {
    // Every provider other than the one mapped below, including null, is stored as "none".
    String providerString = "none";

    if (provider == Radar.PlacesProvider.FACEBOOK) {
      providerString = "facebook";
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("radar-placesProvider", providerString);
    editor.commit();
  }

  static Radar.PlacesProvider getPlacesProvider(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    String providedString = preferences.getString(
        "radar-placesProvider", "none"
    );

    // Any stored string other than the one matched below, including an unknown value, reads back
    // as NONE.
    Radar.PlacesProvider provider = Radar.PlacesProvider.NONE;
    if (providedString.equals("facebook")) {
      provider = Radar.PlacesProvider.FACEBOOK;
    }

    return provider;
  }

  /*
   * TrackingPriority
   */
  static Radar.TrackingPriority getTrackingPriority(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    String priorityString = preferences.getString(
        "radar-trackingPriority",
        "responsiveness"
    );
    // Defaults to RESPONSIVENESS; only the exact string "efficiency" selects EFFICIENCY.
    Radar.TrackingPriority priority = Radar.TrackingPriority.RESPONSIVENESS;
    if (priorityString.equals("efficiency")) {
      priority = Radar.TrackingPriority.EFFICIENCY;
    }

    return priority;
  }

  /*
   * Tracking
   */
  static void setTracking(Context context, boolean tracking) {
    if (context == null) {
      return;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("radar-tracking", tracking);
    editor.commit();
  }

  static boolean isTracking(Context context) {
    if (context == null) {
      return false;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    // False by default, so tracking reads as off until setTracking(true) has been committed.
    boolean tracking = preferences.getBoolean("radar-tracking", false);

    return tracking;
  }

  /*
   * SentAt
   */
  static void setSentAt(Context context) {
    if (context == null) {
      return;
    }

    // Stores the current wall-clock time as epoch milliseconds.
    Date date = new Date();

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("radar-sentAt", date.getTime());
    editor.commit();
  }

  static Date getSentAt(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    // With nothing stored this yields new Date(0), the epoch, rather than null as getStoppedAt
    // returns.
    long sentAt = preferences.getLong("radar-sentAt", 0);

    return new Date(sentAt);
  }

  /*
   * Advertising ID
   */
  static void cacheAdvertisingId(final Context context) {
    if (context == null) {
      return;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    // The editor is created on the calling thread but filled and committed on the new thread, and
    // no other code here uses it.
    final SharedPreferences.Editor editor = preferences.edit();
    // getAdvertisingIdInfo blocks on a service call and throws if run on the main thread, so the
    // lookup runs on its own thread. This method returns at once, and the cached value appears
    // later.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          AdvertisingIdClient.Info advertisingIdInfo =
              AdvertisingIdClient.getAdvertisingIdInfo(context);
          // When the user limits ad tracking, the marker "OptedOut" is cached instead of the id,
          // and getAdvertisingId returns that string.
          if (advertisingIdInfo.isLimitAdTrackingEnabled()) {
            editor.putString("radar-ad-id", "OptedOut");
          } else {
            editor.putString(
                "radar-ad-id", advertisingIdInfo.getId()
            );
          }
          editor.commit();
        } catch (Throwable e) {
          Logger.log(context, "error getting advertising ID: " + e.getMessage());
        }
      }
    }).start();
  }

  static String getAdvertisingId(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    // Null until the background fetch in cacheAdvertisingId has committed at least once.
    String adId = preferences.getString("radar-ad-id", null);

    return adId;
  }

  static String getHost(Context context) {
    if (context == null) {
      return "https://api.location.example";
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    // The default host applies both when no context is given and when no host has been stored.
    String host = preferences.getString("radar-host", "https://api.location.example");

    return host;
  }

  static boolean isDebug(Context context) {
    if (context == null) {
      return false;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    boolean debug = preferences.getBoolean("radar-debug", false);

    return debug;
  }

  /*
   * LastMovingLocation
   */
  private static Location getLastMovingLocation(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    // Coordinates are stored as floats and widened back to double here.
    double lastMovingLocationLatitude = preferences.getFloat(
        "radar-lastMovingLocationLatitude", 0
    );
    double lastMovingLocationLongitude = preferences.getFloat(
        "radar-lastMovingLocationLongitude", 0
    );
    float lastMovingLocationAccuracy = preferences.getFloat(
        "radar-lastMovingLocationAccuracy", 0
    );
    long lastMovingLocationTimestamp = preferences.getLong(
        "radar-lastMovingLocationTimestamp", 0
    );

    // A zero in any of the four fields counts as no saved location, as on a fresh install where
    // nothing has been written.
    if (lastMovingLocationLongitude == 0 || lastMovingLocationLatitude == 0 ||
        lastMovingLocationAccuracy == 0 || lastMovingLocationTimestamp == 0) {
      return null;
    }

    // Rebuilds a Location from the stored fields so callers can use distanceTo against new fixes.
    Location location = new Location("RadarSDK");
    location.setLatitude(lastMovingLocationLatitude);
    location.setLongitude(lastMovingLocationLongitude);
    location.setAccuracy(lastMovingLocationAccuracy);
    location.setTime(lastMovingLocationTimestamp);

    return location;
  }

  static void saveLastMovingLocation(Context context, Location location) {
    if (context == null) {
      return;
    }

    Location lastMovingLocation = getLastMovingLocation(context);
    boolean shouldSet = true;
    // Writes only when no location is saved or the new fix is more than 70 m from the saved one; a
    // null location writes nothing. A fix 40 m away is ignored, so the saved point stays where
    // movement last exceeded 70 m.
    if (location != null && (lastMovingLocation == null ||
        location.distanceTo(lastMovingLocation) > 70f)) {
      shouldSet = true;
    } else {
      shouldSet = false;
    }

    if (shouldSet) {
      SharedPreferences preferences = context.getSharedPreferences(
          "RadarSDK", Context.MODE_PRIVATE
      );
      SharedPreferences.Editor editor = preferences.edit();
      // Latitude and longitude are narrowed to float, which is the type getLastMovingLocation
      // reads back.
      editor.putFloat(
          "radar-lastMovingLocationLatitude",
          (float) location.getLatitude()
      );
      editor.putFloat(
          "radar-lastMovingLocationLongitude",
          (float) location.getLongitude()
      );
      editor.putFloat(
          "radar-lastMovingLocationAccuracy",
          location.getAccuracy()
      );
      editor.putLong(
          "radar-lastMovingLocationTimestamp", location.getTime()
      );
      editor.commit();
    }
  }

  /*
   * Stopped
   */

  // checks if stopped and records when the stop began
  static boolean updateStoppedState(Context context, Location location) {
    if (context == null) {
      return false;
    }

    boolean stopped = false;
    Location lastMovingLocation = getLastMovingLocation(context);
    float distance = -1;
    float duration = -1;
    // Without both locations the state is moving, and the log shows -1.0 meters and -0.001
    // seconds.
    if (location != null && lastMovingLocation != null) {
      distance = location.distanceTo(lastMovingLocation);
      // The millisecond difference is held in a float.
      duration = location.getTime() - lastMovingLocation.getTime();
      // Stopped means within 70 m of the last moving location for at least 140 s. A fix 50 m away
      // and 150000 ms later is stopped, while 50 m and 100000 ms is still moving.
      if (distance <= 70f &&
          duration >= 140000f) {
        stopped = true;
      }
    }

    String message = (stopped ? "stopped" : "moving")
        + ", " + distance + " meters"
        + ", " + (duration / 1000f) + " seconds";
    Logger.log(context, message);
    Logger.logEvent(context, message);

    if (stopped) {
      // Only the first stopped fix records the time, so later stopped fixes keep the original stop
      // start.
      if (getStoppedAt(context) == null) {
        setStoppedAt(context, location.getTime());
      }
    } else {
      // Any moving result resets the stop start to 0, which getStoppedAt reads as null.
      clearStoppedAt(context);
    }

    return stopped;
  }

  static void clearStoppedAt(Context context) {
    if (context == null) {
      return;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("radar-stoppedAt", 0);
    editor.commit();
  }

  private static void setStoppedAt(Context context, long stoppedAt) {
    if (context == null) {
      return;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong("radar-stoppedAt", stoppedAt);
    editor.commit();
  }

  static Date getStoppedAt(Context context) {
    if (context == null) {
      return null;
    }

    SharedPreferences preferences = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    );
    long stoppedAt = preferences.getLong("radar-stoppedAt", 0);

    // Zero is the cleared marker written by clearStoppedAt, so it maps to no stop.
    if (stoppedAt == 0) {
      return null;
    }

    return new Date(stoppedAt);
  }

  /*
   * Places
   */
  static void setAtPlace(Context context, boolean atPlace) {
    if (context == null) {
      return;
    }

    // apply updates the in-memory value at once and writes to disk in the background, unlike the
    // commit used above.
    context.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("radar-atPlace", atPlace)
        .apply();
  }

  static boolean isAtPlace(Context context) {
    if (context == null) {
      return false;
    }

    return context.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE)
        .getBoolean("radar-atPlace", false);
  }

  /*
   * Places limit
   */
  static void setPlacesLimitAt(Context context, Date date) {
    if (context == null) {
      return;
    }

    // A null date stores 0, which getPlacesLimitAt turns back into null, so passing null clears
    // the limit.
    long placesLimitAt = (date == null) ? 0 : date.getTime();

    context.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE)
        .edit()
        .putLong("radar-placesLimitAt", placesLimitAt)
        .apply();
  }

  static Date getPlacesLimitAt(Context context) {
    if (context == null) {
      return null;
    }

    long placesLimitAt = context.getSharedPreferences(
        "RadarSDK", Context.MODE_PRIVATE
    ).getLong("radar-placesLimitAt", 0);

    // Zero and negative values both mean no limit is set.
    if (placesLimitAt <= 0) {
      return null;
    }

    return new Date(placesLimitAt);
  }

  /*
   * Facebook config
   */
  static String getFacebookApiVersion(Context context) {
    if (context == null) {
      // "3.0" is the fallback both for a null context and for a missing stored value.
      return "3.0";
    }

    return context.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE)
        .getString("radar-facebookApiVersion", "3.0");
  }

  static String getFacebookPlacesFields(Context context) {
    if (context == null) {
      return null;
    }

    return context.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE)
        .getString("radar-facebookPlacesFields", null);
  }

  static void setFacebookConfig(Context context, JSONObject facebook) {
    // A null config leaves both stored values unchanged.
    if (facebook == null) {
      return;
    }

    // optString with a null fallback yields null for a missing key, and putString with null then
    // removes that entry. A config without the version key therefore makes the version getter fall
    // back to "3.0".
    String apiVersion = facebook.optString("facebookApiVersion", null);
    String placesFields = facebook.optString("facebookPlacesFields", null);

    context.getSharedPreferences("RadarSDK", Context.MODE_PRIVATE)
        .edit()
        .putString("radar-facebookApiVersion", apiVersion)
        .putString("radar-facebookPlacesFields", placesFields)
        .apply();
  }
}
