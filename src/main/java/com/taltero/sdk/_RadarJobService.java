/*
 * Turns a scheduled job back into a location send: the fix is rebuilt from the job's persistable
 * extras and handed to the location manager with no callback.
 */
package com.taltero.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.location.Location;
import android.os.PersistableBundle;

/**
 * Runs the location job RadarLocationManager.scheduleLocationJob schedules: rebuilds the location
 * from the job extras and sends it. The request itself runs on RadarApiClient's thread, so the job
 * is done when this returns.
 */
public class _RadarJobService extends JobService {

  @Override
  public boolean onStartJob(JobParameters params) {
    PersistableBundle extras = params.getExtras();
    Location location = new Location("RadarSDK");
    location.setLatitude(extras.getDouble("latitude"));
    location.setLongitude(extras.getDouble("longitude"));
    location.setAccuracy((float) extras.getDouble("accuracy"));
    // The rebuilt fix is stamped with the time the job runs, since the extras carry no time; a
    // missing extra reads as 0 or false.
    location.setTime(System.currentTimeMillis());
    RadarLocationManager.getInstance().sendLocation(location, extras.getBoolean("foreground"),
        extras.getBoolean("stopped"), null);
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Nothing is left running when the job is stopped, so no reschedule is requested.
    return false;
  }
}
