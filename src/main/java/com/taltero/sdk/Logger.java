/*
 * Writes the SDK's logcat lines under the tag RadarSDK; log reads the debug flag from RadarStorage
 * on every call, so a change to the flag takes effect at once.
 */
package com.taltero.sdk;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's logcat output: log only when the stored debug flag is on, logEvent for the tracking
 * state changes, always.
 */
class Logger {

  private static final String TAG = "RadarSDK";

  static void log(Context context, String message) {
    if (RadarStorage.isDebug(context)) {
      Log.d(TAG, message);
    }
  }

  static void logEvent(Context context, String message) {
    Log.i(TAG, message);
  }
}
