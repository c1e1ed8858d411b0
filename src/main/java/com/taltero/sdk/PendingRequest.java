/*
 * Ties a callback to a one-shot timer: the constructor starts the timer, and then either cancel
 * removes it or it fires and passes this request to the location manager singleton.
 */
package com.taltero.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * A location request waiting for its fix. Unless cancelled first, the timeout hands it to
 * RadarLocationManager.handleTimeout on the main thread.
 */
class PendingRequest {

  private final RadarCallback callback;
  /**
   * Bound to the main looper, so the timeout always runs on the main thread, whatever thread built
   * the request.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable timeout = new Runnable() {
    @Override
    public void run() {
      RadarLocationManager.getInstance().handleTimeout(PendingRequest.this);
    }
  };

  PendingRequest(long timeoutMillis, RadarCallback callback) {
    this.callback = callback;
    this.handler.postDelayed(this.timeout, timeoutMillis);
  }

  RadarCallback getCallback() {
    return this.callback;
  }

  /**
   * Only removes the pending timeout; the callback is not invoked here.
   */
  void cancel() {
    this.handler.removeCallbacks(this.timeout);
  }
}
