/*
 * Builds and sends the track request and turns its outcome into a RadarStatus. updateLocation
 * checks the publishable key and builds the JSON body on the caller's thread, then runs the HTTP
 * exchange on a new thread. Every outcome, including the early failures, goes through complete,
 * which parses events and user and posts the callback to the main looper. The client keeps no
 * per-request state, so one lazily created instance serves all calls.
 */
package com.taltero.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the SDK's server at the host RadarStorage keeps (preference "radar-host").
 * POST {host}/v1/track with the location and the stored user fields as JSON, the publishable key
 * as Authorization; the answer's "events" and "user" go to the callback on the main thread.
 */
class RadarApiClient {

  private static final int TIMEOUT_MS = 10000;

  /**
   * Created on first use by getInstance, which is synchronized so that two threads cannot create
   * two instances.
   */
  private static RadarApiClient instance;

  /**
   * Used only to deliver callbacks, so callers hear back on the main thread even when the failure
   * happened before any thread was started.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  static synchronized RadarApiClient getInstance() {
    if (instance == null) {
      instance = new RadarApiClient();
    }
    return instance;
  }

  void updateLocation(final Context context, final Location location, final boolean foreground,
      final boolean stopped, final ResponseCallback callback) {
    final String publishableKey = RadarStorage.getPublishableKey(context);
    // A missing or empty key fails at once with ERROR_PUBLISHABLE_KEY, without building a body or
    // touching the network.
    if (publishableKey == null || publishableKey.length() == 0) {
      this.complete(callback, Radar.RadarStatus.ERROR_PUBLISHABLE_KEY, null);
      return;
    }

    final JSONObject body;
    try {
      // Throws when the stored metadata is not valid JSON object text, or when a coordinate or the
      // accuracy is NaN or infinite, which JSONObject rejects; both cases are reported as
      // ERROR_UNKNOWN.
      body = this.trackBody(context, location, foreground, stopped);
    } catch (JSONException e) {
      Logger.log(context, "error building track request: " + e.getMessage());
      this.complete(callback, Radar.RadarStatus.ERROR_UNKNOWN, null);
      return;
    }
    final String url = RadarStorage.getHost(context) + "/v1/track";

    // Network I/O must stay off the main thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setRequestMethod("POST");
          connection.setConnectTimeout(TIMEOUT_MS);
          connection.setReadTimeout(TIMEOUT_MS);
          connection.setDoOutput(true);
          connection.setRequestProperty("Authorization", publishableKey);
          connection.setRequestProperty("Content-Type", "application/json");
          // Encoded as UTF-8 rather than in the platform's default charset.
          byte[] bytes = body.toString().getBytes("UTF-8");
          OutputStream out = connection.getOutputStream();
          try {
            out.write(bytes);
          } finally {
            // Closing the output stream finishes the request body before the response code is
            // read.
            out.close();
          }

          int code = connection.getResponseCode();
          // Any non-2xx code is mapped by statusForCode, and the body is not read.
          if (code < 200 || code >= 300) {
            Logger.log(context, "track request failed with HTTP " + code);
            RadarApiClient.this.complete(callback, statusForCode(code), null);
            return;
          }
          String text = readAll(connection.getInputStream());
          JSONObject res = new JSONObject(text);
          RadarApiClient.this.complete(callback, Radar.RadarStatus.SUCCESS, res);
        } catch (IOException e) {
          Logger.log(context, "track request failed: " + e.getMessage());
          RadarApiClient.this.complete(callback, Radar.RadarStatus.ERROR_NETWORK, null);
        } catch (JSONException e) {
          Logger.log(context, "unreadable track answer: " + e.getMessage());
          RadarApiClient.this.complete(callback, Radar.RadarStatus.ERROR_SERVER, null);
        } finally {
          // Releases the connection whichever branch ran.
          if (connection != null) {
            connection.disconnect();
          }
        }
      }
    }).start();
  }

  private JSONObject trackBody(Context context, Location location, boolean foreground,
      boolean stopped) throws JSONException {
    // putOpt skips null values, so fields with nothing stored are left out of the body rather than
    // sent as JSON null.
    JSONObject body = new JSONObject();
    body.putOpt("installId", RadarStorage.getInstallId(context));
    body.putOpt("userId", RadarStorage.getUserId(context));
    body.putOpt("description", RadarStorage.getDescription(context));
    String metadata = RadarStorage.getMetadata(context);
    if (metadata != null) {
      // Metadata is stored as text and sent as a nested object, not as a string.
      body.put("metadata", new JSONObject(metadata));
    }
    body.putOpt("adId", RadarStorage.getAdvertisingId(context));
    // Anything other than FACEBOOK, including null, is sent as "none".
    body.put("placesProvider",
        RadarStorage.getPlacesProvider(context) == Radar.PlacesProvider.FACEBOOK ? "facebook" : "none");
    body.put("deviceType", "Android");
    body.put("deviceMake", Build.MANUFACTURER);
    body.put("deviceModel", Build.MODEL);
    body.put("deviceOS", Build.VERSION.RELEASE);
    body.put("latitude", location.getLatitude());
    body.put("longitude", location.getLongitude());
    body.put("accuracy", location.getAccuracy());
    body.put("foreground", foreground);
    body.put("stopped", stopped);
    return body;
  }

  /**
   * The specific codes are checked before the ranges, so 403 gives ERROR_PUBLISHABLE_KEY and 429
   * gives ERROR_RATE_LIMIT rather than ERROR_BAD_REQUEST. For example, 404 gives
   * ERROR_BAD_REQUEST, 503 gives ERROR_SERVER, and a 1xx or 3xx code gives ERROR_UNKNOWN.
   */
  private static Radar.RadarStatus statusForCode(int code) {
    if (code == 401) {
      return Radar.RadarStatus.ERROR_UNAUTHORIZED;
    } else if (code == 403) {
      return Radar.RadarStatus.ERROR_PUBLISHABLE_KEY;
    } else if (code == 429) {
      return Radar.RadarStatus.ERROR_RATE_LIMIT;
    } else if (code >= 500 && code < 600) {
      return Radar.RadarStatus.ERROR_SERVER;
    } else if (code >= 400 && code < 500) {
      return Radar.RadarStatus.ERROR_BAD_REQUEST;
    }
    return Radar.RadarStatus.ERROR_UNKNOWN;
  }

  /**
   * Collects the raw bytes in 4 KB chunks and decodes them only once, at the end, as UTF-8, so a
   * multi-byte character split across two chunks still decodes correctly; the stream is closed
   * even if reading fails.
   */
  private static String readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) != -1) {
        buffer.write(chunk, 0, n);
      }
      return buffer.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  /**
   * Parses events and user from a successful answer and calls back on the main thread.
   */
  private void complete(final ResponseCallback callback, final Radar.RadarStatus status,
      final JSONObject res) {
    // Without a callback, nothing is parsed or posted.
    if (callback == null) {
      return;
    }
    // Parsing runs on the calling thread, which is the request thread for network outcomes. events
    // is an empty array when the answer has no "events" array, and both events and user are null
    // when there is no answer.
    final RadarEvent[] events = res == null ? null : RadarEvent.fromJson(res.optJSONArray("events"));
    final RadarUser user = res == null ? null : RadarUser.fromJson(res.optJSONObject("user"));
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        callback.onComplete(status, res, events, user);
      }
    });
  }
}
