/*
 * Drives device location for the SDK: it obtains fixes from Play Services, judges whether the
 * device is moving or stopped, keeps exit geofences around the last fix, and forwards locations to
 * the API client and to broadcast receivers in the same package. One-off requests enter through
 * requestLocation, which queues a callback and asks for a single high-accuracy fix; sendLocation
 * then validates the fix, applies a background rate limit, calls RadarApiClient and completes the
 * queued callbacks. Background tracking registers PendingIntent-based batched updates and
 * geofences, and handleIntent accepts intents with those actions and routes them to
 * handleLocationResult or handleGeofencingEvent. Everything runs on one shared GoogleApiClient;
 * when it is not yet connected, the pendingLocationRequest and pendingTracking flags let
 * onConnected resume the interrupted work, while the tracking flag, stopped time and last send
 * time are kept in RadarStorage.
 */
package com.taltero.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

// Manages location, geofencing, and API requests.
class RadarLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// Singleton
	private static RadarLocationManager instance;

	/**
	 * Application context taken in initialize and read by every method; before initialize it is
	 * null, which makes hasLocationPermission return false on API 23+ and makes the broadcast
	 * helpers do nothing.
	 */
	private Context context;
	/**
	 * Created only when initialize finds fine location permission missing on API 23+, and then
	 * used to post the permission poll; once set it is not replaced, so later initialize calls
	 * start no second poll.
	 */
	private Handler handler;
	/**
	 * Single Play Services connection shared by the location, geofencing and removal calls; built
	 * once in initialize, and most methods connect it lazily and return early while it is not
	 * connected.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * Reused for every single-fix request so the listener itself and handleTimeout can pass the
	 * same instance to removeLocationUpdates.
	 */
	private LocationListener locationListener;

    /**
     * Callbacks waiting for the next sent location. The synchronized wrapper guards single calls,
     * but iterating still needs a lock on the list itself, which is why every loop below
     * synchronizes on it.
     */
    private final List<PendingRequest> pendingRequests = Collections.synchronizedList(new ArrayList<PendingRequest>());

    /**
     * Set when requestSingleLocationUpdate had to start a connection; onConnected clears it and
     * requests the fix again.
     */
    private boolean pendingLocationRequest;
	/**
	 * Same replay flag for updateTracking, consumed in onConnected.
	 */
	private boolean pendingTracking;

    // Get the singleton instance.
	static synchronized RadarLocationManager getInstance() {
		// Lazily created; the synchronized method keeps two threads from creating separate
		// instances.
		if (instance == null) {
			instance = new RadarLocationManager();
		}
		return instance;
	}

    // Initialize with provided context.
	void initialize(Context inputContext, String publishableKey) {
		if (inputContext == null) {
			return;
		}

        // Only the application context is kept, so the long-lived singleton does not hold on to a
        // passed Activity or Service.
        this.context = inputContext.getApplicationContext();

		// Save publishable key, if given.
		if (publishableKey == null) {
			// A null key leaves the stored key untouched; any non-null value, even an empty one,
			// overwrites it, and requestLocation and startTracking later treat an empty key as
			// missing.
			RadarStorage.loadPublishableKey(inputContext);
		} else {
			RadarStorage.setPublishableKey(inputContext, publishableKey);
		}

		// Build Play Services client.
		if (this.googleApiClient == null) {
			// Built only once with this object as the connection and failure listener; connect is
			// not called here but lazily by the request methods.
			this.googleApiClient = new GoogleApiClient.Builder(this.context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		}

		// If we don't have location permissions, check again every second for five minutes.
		if (this.handler == null && Build.VERSION.SDK_INT >= 23) {
			// The poll runs only on API 23+, where location is a runtime permission that the user
			// can grant after initialize returns.
			int fineLocationPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
			if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
				// The no-argument Handler binds to the calling thread's Looper, so initialize must
				// run on a thread that has one, such as the main thread.
				this.handler = new Handler();
				final Date startTime = new Date();
				final Runnable permissionCheck = new Runnable() {
					// Once this turns true the runnable stops rescheduling itself, so the grant is
					// acted on a single time.
					private boolean permissionGranted = false;

					@Override
					public void run() {
						int fineLocationPermission = ContextCompat.checkSelfPermission(RadarLocationManager.this.context, Manifest.permission.ACCESS_FINE_LOCATION);
						boolean hasPermission = (fineLocationPermission == PackageManager.PERMISSION_GRANTED);
						if (hasPermission && !this.permissionGranted) {
							Logger.log(RadarLocationManager.this.context, "location permission granted");
							this.permissionGranted = true;
							// Permission just granted: request one fix right away without waiting
							// for the host app to ask, and post no further checks.
							RadarLocationManager.this.getInstance().requestSingleLocationUpdate();
						} else if (new Date().getTime() - startTime.getTime() < 300000) {
							// Reschedules one second later while less than 300000 ms have passed
							// since startTime; a check at 299.5 s posts another, one at 300.2 s
							// ends the poll, giving roughly 300 checks.
							RadarLocationManager.this.handler.postDelayed(this, 1000);
						} else {
							Logger.log(RadarLocationManager.this.context, "stopping location permissions checks");
						}
					}
				};

				Logger.log(this.context, "starting location permissions checks");
				// The first check runs one second after initialize, not immediately.
				this.handler.postDelayed(permissionCheck, 1000);
			}
		}

        RadarStorage.cacheAdvertisingId(this.context);
	}

	// Save user ID.
	void setUserId(String userId) {
		RadarStorage.setUserId(this.context, userId);
	}

	// Save user description.
	void setDescription(String description) {
		RadarStorage.setDescription(this.context, description);
	}

	// Save places provider.
	void setTrackingListener(Radar.PlacesProvider trackingListener) {
		RadarStorage.setPlacesProvider(this.context, trackingListener);
	}

    /**
     * Below API 23 permissions are granted at install, so this is true without checking; on API
     * 23+ it needs a context and granted ACCESS_FINE_LOCATION, and coarse permission alone does
     * not count.
     */
    boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < 23 || this.context != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Request a single location update and send to API.
	// - if the publishable key is missing or permission not granted, send an error
	// - otherwise, queue a pending request with a timeout and request a single location update
	void requestLocation(RadarCallback callback) {
        // Key and permission are checked before queuing, so a failed precondition reaches the
        // callback and the status broadcast once and never waits for a fix.
        String publishableKey = RadarStorage.getPublishableKey(this.context);
        if (publishableKey == null || publishableKey.length() == 0) {
			if (callback != null) {
				callback.onComplete(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY, null, null, null);
			}
			this.broadcastStatus(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY);
			return;
        }

        if (!this.hasLocationPermission()) {
            if (callback != null) {
                callback.onComplete(Radar.RadarStatus.ERROR_PERMISSIONS, null, null, null);
            }
            this.broadcastStatus(Radar.RadarStatus.ERROR_PERMISSIONS);
            return;
        }

		// The request is queued before the fix is requested so that sendLocation or handleTimeout
		// can find it; the lock makes the add wait while another thread iterates the list.
		synchronized(this.pendingRequests) {
			PendingRequest pendingRequest = new PendingRequest(10000, callback);
			this.pendingRequests.add(pendingRequest);
		}
        // Several calls made before the fix arrives each add a request, and the one sendLocation
        // that follows completes all of them together.
        this.requestSingleLocationUpdate();
	}

    // Attempt to start tracking.
	// - if the publishable key is missing or permission not granted, send an error
	// - save tracking state, update location updates, and request a single location update
	void startTracking() {
        // Unlike requestLocation there is no callback, so failures here are reported only through
        // broadcastStatus.
        String publishableKey = RadarStorage.getPublishableKey(this.context);
        if (publishableKey == null || publishableKey.length() == 0) {
			this.broadcastStatus(Radar.RadarStatus.ERROR_PUBLISHABLE_KEY);
            return;
        }

        if (!this.hasLocationPermission()) {
			this.broadcastStatus(Radar.RadarStatus.ERROR_PERMISSIONS);
			return;
		}

		// Set isTracking
		RadarStorage.setTracking(this.context, true);

		// Update tracking. This will request location updates.
        this.updateTracking();

        // The extra single fix sends a first location right away, whereas the tracking updates
        // registered above arrive at intervals of minutes.
        this.requestSingleLocationUpdate();

	}

    // Stop tracking.
    void stopTracking() {
        // Unset isTracking
        RadarStorage.setTracking(this.context, false);

        // Update tracking. Since we're no longer tracking, this will stop location updates and remove exit geofences.
        this.updateTracking();
    }

    /**
     * Reads the flag from RadarStorage, the same one that handleIntent and updateExitGeofences
     * check.
     */
    boolean isTracking() {
        return RadarStorage.isTracking(this.context);
    }

    // Request a single location update.
    private void requestSingleLocationUpdate() {
        // Without permission this returns silently; callers that need an error report, such as
        // requestLocation, check permission first.
        if (!this.hasLocationPermission()) {
			return;
		}

        // While the client is still connecting the request is deferred: the flag is set and
        // onConnected calls this method again.
        if (this.googleApiClient != null && !this.googleApiClient.isConnected()) {
            this.pendingLocationRequest = true;
            this.googleApiClient.connect();
            return;
        }

        Logger.log(this.context, "request location");

        if (this.locationListener == null) {
            this.locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    if (location == null) {
                        return;
                    }

					// The stopped state is updated from this fix before sending, so the API
					// request and the exit geofences use the same stopped flag.
					boolean stopped = RadarStorage.updateStoppedState(RadarLocationManager.this.context, location);
					RadarStorage.saveLastMovingLocation(RadarLocationManager.this.context, location);

					// Geofences are refreshed only while tracking in responsiveness mode, as
					// updateExitGeofences checks for itself.
					RadarLocationManager.this.getInstance().updateExitGeofences(location, stopped);
                    // Sent as a foreground update, so the 60-second background rate limit in
                    // sendLocation never applies here, and the null callback means the queued
                    // pending requests are completed.
                    RadarLocationManager.this.getInstance().sendLocation(location, true, stopped, null);

                    // Removing the listener after the first non-null fix turns the repeating
                    // request below into a single update; handleTimeout removes it when no fix
                    // arrives.
                    LocationServices.FusedLocationApi.removeLocationUpdates(RadarLocationManager.this.googleApiClient, RadarLocationManager.this.locationListener);
                }
            };
        }

        // High accuracy with a 5000 ms interval and 1000 ms fastest interval asks for a quick,
        // precise fix; only the first one is used.
        LocationRequest locationRequest = new LocationRequest()
            .setInterval(5000)
            .setFastestInterval(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // Callbacks are delivered on the main looper, so the listener runs on the main thread
            // whatever thread called this.
            LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, locationRequest, this.locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
			// A SecurityException, e.g. permission revoked after the check above, is reported only
			// as an ERROR_LOCATION status broadcast.
			this.broadcastStatus(Radar.RadarStatus.ERROR_LOCATION);
        }
    }

    /**
     * Hands a background location to _RadarJobService through JobScheduler on API 22+, copying
     * latitude, longitude, accuracy and the two flags into the job extras; older versions send it
     * directly.
     */
    private void scheduleLocationJob(Location location, boolean foreground, boolean stopped) {
        if (location == null) {
            return;
        }

        // PersistableBundle.putBoolean exists only from API 22, which sets this cutoff even though
        // JobScheduler itself is older.
        if (Build.VERSION.SDK_INT >= 22) {
            ComponentName serviceName = new ComponentName(this.context, _RadarJobService.class);
            PersistableBundle extras = new PersistableBundle();
            extras.putDouble("latitude", location.getLatitude());
            extras.putDouble("longitude", location.getLongitude());
            extras.putDouble("accuracy", location.getAccuracy());
            extras.putBoolean("foreground", foreground);
            extras.putBoolean("stopped", stopped);
            // With a fixed job ID, a new schedule call replaces a job still waiting under that ID,
            // so only the latest location is queued; zero latency and a zero deadline let it run
            // as soon as possible.
            JobInfo job = new JobInfo.Builder(2, serviceName)
                .setExtras(extras)
                .setMinimumLatency(0)
                .setOverrideDeadline(0)
                .build();
            JobScheduler jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(job);
        } else {
            this.sendLocation(location, foreground, stopped, null);
        }
    }

	// Sends a location update to the API, if necessary.
	// - if we got an invalid location, send an error
	// - if we sent a location recently from the background, don't send another one
	// - send the request
	// - if successful:
	//	 - send a local broadcast
	// - if error:
	// 	 - send an error
	synchronized void sendLocation(final Location location, final boolean foreground, final boolean stopped, final RadarCallback callback) {
		// cancel is called on every queued request up front, whatever the outcome; the requests
		// stay in the list so the branches below can still complete their callbacks.
		synchronized (this.pendingRequests) {
            for (PendingRequest pendingRequest : this.pendingRequests) {
                pendingRequest.cancel();
            }
        }

		// Rejects a missing fix, out-of-range coordinates, a latitude or longitude of exactly 0,
		// and non-positive accuracy; latitude 91 or accuracy 0.0 both yield ERROR_LOCATION.
		if (location == null ||
			location.getLatitude() == 0 ||
			location.getLatitude() > 90 ||
			location.getLatitude() < -90 ||
			location.getLongitude() == 0 ||
			location.getLongitude() > 180 ||
			location.getLongitude() < -180 ||
			location.getAccuracy() <= 0
			) {
			Radar.RadarStatus errorStatus = Radar.RadarStatus.ERROR_LOCATION;
			// A direct callback takes precedence: when one is given, queued requests are left in
			// the list; otherwise every queued callback gets the error and is removed.
			if (callback != null) {
				callback.onComplete(errorStatus, location, null, null);
			} else {
				synchronized (this.pendingRequests) {
					Iterator<PendingRequest> pendingRequestIterator = this.pendingRequests.iterator();
					while (pendingRequestIterator.hasNext()) {
						PendingRequest pendingRequest = pendingRequestIterator.next();
						RadarCallback pendingCallback = pendingRequest.getCallback();
						if (pendingCallback != null) {
							pendingCallback.onComplete(errorStatus, location, null, null);
						}
                        pendingRequestIterator.remove();
					}
				}
			}
			getInstance().broadcastStatus(errorStatus);
			return;
		}

		// In the background, only send if the last update was sent at least 60 seconds ago.
		boolean sendRateLimited = !foreground && !stopped;
		// Only background updates while moving are rate-limited; foreground sends and stopped
		// updates always go out.
		Date now = new Date();
		Date lastSentAt = RadarStorage.getSentAt(this.context);
		// lastSentAt minus now is zero or negative, so the test passes once at least 60000 ms have
		// elapsed: sent 30 s ago gives -30000, above -60000, and is skipped; sent 90 s ago gives
		// -90000 and is sent. A missing sentAt always sends.
		if (!sendRateLimited || lastSentAt == null || lastSentAt.getTime() - now.getTime() <= -60 * 1000) {

			// The send time is stored before the request, so a failed request still counts toward
			// the background rate limit.
			RadarStorage.setSentAt(this.context);
			Logger.log(this.context, "sending location");
            Logger.logEvent(this.context, "sending location");

			// The callback takes the pendingRequests lock itself because it may run after this
			// synchronized method has returned.
			RadarApiClient.getInstance().updateLocation(this.context, location, foreground, stopped, new ResponseCallback() {
				@Override
				public void onComplete(Radar.RadarStatus status, JSONObject res, RadarEvent[] events, RadarUser user) {
                    if (status == Radar.RadarStatus.SUCCESS) {
						Logger.log(RadarLocationManager.this.context, "sent location");
                        Logger.logEvent(RadarLocationManager.this.context, "sent location");

						// As in the error branch above, a direct callback leaves queued requests
						// queued; without one, each queued callback gets the events and user and
						// is removed.
						if (callback != null) {
							callback.onComplete(status, location, events, user);
						} else {
							synchronized (RadarLocationManager.this.pendingRequests) {
								Iterator<PendingRequest> pendingRequestIterator = RadarLocationManager.this.pendingRequests.iterator();
								while (pendingRequestIterator.hasNext()) {
									PendingRequest pendingRequest = pendingRequestIterator.next();
									RadarCallback pendingCallback = pendingRequest.getCallback();
									if (pendingCallback != null) {
										pendingCallback.onComplete(status, location, events, user);
									}
                                    pendingRequestIterator.remove();
								}
							}
						}

						// The raw JSON response and the location are broadcast to receivers in
						// this package whichever callback path ran.
						getInstance().broadcastResponse(res, location);

						if (user != null) {
                            // The install ID from the returned user is persisted through
                            // RadarStorage.
                            RadarStorage.setInstallId(RadarLocationManager.this.context, user.getInstallId());
                        }
					} else {
						Logger.log(RadarLocationManager.this.context, "error sending location: " + status);
                        Logger.logEvent(RadarLocationManager.this.context, "error sending location: " + status);

						// On failure the direct callback still receives the location, while queued
						// callbacks receive null in its place.
						if (callback != null) {
							callback.onComplete(status, location, null, null);
						} else {
							synchronized (RadarLocationManager.this.pendingRequests) {
								Iterator<PendingRequest> pendingRequestIterator = RadarLocationManager.this.pendingRequests.iterator();
								while (pendingRequestIterator.hasNext()) {
									PendingRequest pendingRequest = pendingRequestIterator.next();
									RadarCallback pendingCallback = pendingRequest.getCallback();
									if (pendingCallback != null) {
										pendingCallback.onComplete(status, null, null, null);
									}
                                    pendingRequestIterator.remove();
								}
                                RadarLocationManager.this.pendingRequests.clear();
							}
						}

						getInstance().broadcastStatus(status);
					}
				}
			});

		} else {
			// A rate-limited update is dropped with only log entries: no callback runs and no
			// status is broadcast.
			Logger.log(this.context, "background rate limit");
            Logger.logEvent(this.context, "background rate limit");
		}
	}

	// Replace exit geofences with small geofences around the current location.
	private void updateExitGeofences(Location location, boolean stopped) {
        // Each guard returns silently; a disconnected client starts connecting, but no flag
        // replays this call once connected.
        if (!this.hasLocationPermission()) {
			return;
		}

        if (this.googleApiClient == null) {
            return;
        }

		if (!this.googleApiClient.isConnected()) {
            this.googleApiClient.connect();
            return;
        }

		if (!RadarStorage.isTracking(this.context)) {
			return;
		}

		// In efficiency mode no exit geofences are registered, and tracking depends on the batched
		// location updates only.
		if (RadarStorage.getTrackingPriority(this.context) == Radar.TrackingPriority.EFFICIENCY) {
			return;
		}

        // Same coordinate checks as sendLocation, except that accuracy is not checked here.
        if (location == null ||
            location.getLatitude() == 0 ||
			location.getLatitude() > 90 ||
			location.getLatitude() < -90 ||
			location.getLongitude() == 0 ||
			location.getLongitude() > 180 ||
			location.getLongitude() < -180
		) {
            return;
        }

		// Three geofences; when moving, they also dwell after 2.5, 5 and 7.5 minutes.
        Geofence.Builder builder1 = new Geofence.Builder()
            .setRequestId("radar_exit_dwell_0")
            .setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
            .setExpirationDuration(Geofence.NEVER_EXPIRE);
		// All three share the same 100 m circle around the fix and never expire; separate request
		// IDs let each carry its own loitering delay, and registering the same IDs again replaces
		// the previous circles.
		Geofence.Builder builder2 = new Geofence.Builder()
			.setRequestId("radar_exit_dwell_1")
			.setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
			.setExpirationDuration(Geofence.NEVER_EXPIRE);
		Geofence.Builder builder3 = new Geofence.Builder()
			.setRequestId("radar_exit_dwell_2")
			.setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
			.setExpirationDuration(Geofence.NEVER_EXPIRE);

		// When stopped only exits matter; when moving, dwell transitions after 150000, 300000 and
		// 450000 ms report that the device stayed within 100 m.
		if (stopped) {
            builder1 = builder1.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
			builder2 = builder2.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
			builder3 = builder3.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        } else {
            builder1 = builder1.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(150000);
			builder2 = builder2.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(300000);
			builder3 = builder3.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(450000);
        }

        Geofence geofence1 = builder1.build();
		Geofence geofence2 = builder2.build();
		Geofence geofence3 = builder3.build();

		GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder()
                .addGeofence(geofence1)
				.addGeofence(geofence2)
				.addGeofence(geofence3);

		// The initial trigger mirrors the transition types, so when moving, a device already
		// inside the circles at registration can still report a dwell once the loitering delay
		// passes.
		if (stopped) {
			geofencingRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT);
		} else {
			geofencingRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT | GeofencingRequest.INITIAL_TRIGGER_DWELL);
		}

		GeofencingRequest geofencingRequest = geofencingRequestBuilder.build();

        Intent intent = new Intent(this.context, _RadarReceiver.class);
        intent.setAction("com.taltero.sdk._RadarReceiver.GEOFENCE_TRANSITIONED");
        // Request code 0 with the GEOFENCE_TRANSITIONED action; FLAG_UPDATE_CURRENT reuses a
        // matching existing PendingIntent, and handleIntent routes this action to
        // handleGeofencingEvent.
        PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // The result is only logged; failure neither changes tracking state nor broadcasts a
            // status.
            LocationServices.GeofencingApi.addGeofences(this.googleApiClient, geofencingRequest, geofencePendingIntent).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
						Logger.log(RadarLocationManager.this.context, "updated exit geofences");
                    } else {
						Logger.log(RadarLocationManager.this.context, "error adding exit geofences: " + status);
                    }
                }
            });
        } catch (SecurityException e) {
			Logger.log(this.context, "exception adding exit geofences: " + e.getMessage());
        }
	}

	// Remove all radar_enter and exit geofences.
	private void removeGeofences() {
        // Same guards as updateExitGeofences minus the tracking and priority checks, so removal
        // still runs after tracking has been turned off.
        if (!this.hasLocationPermission()) {
			return;
		}

        if (this.googleApiClient == null) {
            return;
        }

		if (!this.googleApiClient.isConnected()) {
            this.googleApiClient.connect();
            return;
        }

        try {
            // Removal is by request ID and covers the three exit IDs registered above plus eight
            // radar_enter IDs; the list is final so the result callback can log it.
            final List geofenceIds = new ArrayList();
            geofenceIds.add("radar_enter_0");
            geofenceIds.add("radar_enter_1");
            geofenceIds.add("radar_enter_2");
            geofenceIds.add("radar_enter_3");
            geofenceIds.add("radar_enter_4");
            geofenceIds.add("radar_enter_5");
            geofenceIds.add("radar_enter_6");
            geofenceIds.add("radar_enter_7");
			geofenceIds.add("radar_exit_dwell_0");
			geofenceIds.add("radar_exit_dwell_1");
			geofenceIds.add("radar_exit_dwell_2");

            LocationServices.GeofencingApi.removeGeofences(this.googleApiClient, geofenceIds).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (status.isSuccess()) {
						Logger.log(RadarLocationManager.this.context, "removed geofence: " + geofenceIds);
                    } else {
						Logger.log(RadarLocationManager.this.context, "error removing geofences: " + status);
                    }
                }
            });
        } catch (SecurityException e) {
			Logger.log(this.context, "exception removing geofence: " + e.getMessage());
        }
	}

    /**
     * Re-registers background updates to match persisted state: no tracking or no permission
     * removes updates and geofences, otherwise the previous registration is replaced by the
     * stopped or the moving one.
     */
    private void updateTracking() {
        if (this.googleApiClient == null) {
            return;
        }

        if (!this.googleApiClient.isConnected()) {
            // Besides single fixes, this is the only connect path with a replay flag; onConnected
            // calls this method again once connected.
            this.pendingTracking = true;
            this.googleApiClient.connect();
            return;
        }

        if (!RadarStorage.isTracking(this.context) || !this.hasLocationPermission()) {
			Logger.log(this.context, "go not tracking");

			// Unregister location updates and geofences, because we're not tracking.
            this.removeLocationUpdates();
            this.removeGeofences();
            return;
        }

		Logger.log(this.context, "go tracking");

		// Unregister the location updates before registering new ones.
		this.removeLocationUpdates();

        // A stored stoppedAt means the device was last judged stopped, which selects the hourly
        // request; otherwise the moving request is used.
        Date stoppedAt = RadarStorage.getStoppedAt(this.context);
        if (stoppedAt != null) {
            this.requestStoppedLocationUpdates();
        } else {
            this.requestMovingLocationUpdates();
        }
    }

	/**
	 * Registers batched background updates for a moving device, delivered to _RadarReceiver as
	 * LOCATIONS_RECEIVED broadcasts.
	 */
	private void requestMovingLocationUpdates() {
        if (!this.hasLocationPermission()) {
			return;
		}

        if (this.googleApiClient == null) {
            return;
        }

		// Connects and returns without a replay flag, so onConnected does not repeat this
		// registration.
		if (!this.googleApiClient.isConnected()) {
            this.googleApiClient.connect();
            return;
        }

		boolean efficiency = RadarStorage.getTrackingPriority(this.context) == Radar.TrackingPriority.EFFICIENCY;

		Logger.log(this.context, "using " + (efficiency ? "efficiency" : "responsiveness") + " mode");
        Logger.logEvent(this.context, "using " + (efficiency ? "efficiency" : "responsiveness") + " mode");

        // Efficiency asks for at most one update per 360000 ms with a 900000 ms target;
        // responsiveness uses 150000 ms for both; either way updates may be batched for up to
        // 900000 ms.
        LocationRequest locationRequest = new LocationRequest()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setFastestInterval(efficiency ? 360000 : 150000)
            .setInterval(efficiency ? 900000 : 150000)
            .setMaxWaitTime(900000);

        Intent intent = new Intent(this.context, _RadarReceiver.class);
        intent.setAction("com.taltero.sdk._RadarReceiver.LOCATIONS_RECEIVED");
        // removeLocationUpdates builds an equal intent (same component, action and request code
        // 0), which is how the system matches it to this registration; changing the action or
        // request code here would leave old registrations active.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, locationRequest, pendingIntent);
        } catch (SecurityException e) {
			Logger.log(this.context, "error requesting location updates moving");
        }
	}

	private void requestStoppedLocationUpdates() {
        if (!this.hasLocationPermission()) {
			return;
		}

        if (this.googleApiClient == null) {
            return;
        }

		if (!this.googleApiClient.isConnected()) {
            this.googleApiClient.connect();
            return;
        }

        // While stopped: fastest 900000 ms, target interval and maximum batch wait 3600000 ms, far
        // less often than while moving.
        LocationRequest locationRequest = new LocationRequest()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
			.setFastestInterval(900000)
			.setInterval(3600000)
            .setMaxWaitTime(3600000);

        Intent intent = new Intent(this.context, _RadarReceiver.class);
        intent.setAction("com.taltero.sdk._RadarReceiver.LOCATIONS_RECEIVED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, locationRequest, pendingIntent);
        } catch (SecurityException e) {
			Logger.log(this.context, "error requesting location updates stopped");
        }
	}

    /**
     * Removes only the PendingIntent-based tracking updates; the single-fix listener is removed by
     * the listener itself or by handleTimeout.
     */
    private void removeLocationUpdates() {
        if (this.googleApiClient == null) {
            return;
        }

		// As elsewhere, connecting here does not replay the removal; updateTracking reaches this
		// only after confirming the connection.
		if (!this.googleApiClient.isConnected()) {
            this.googleApiClient.connect();
            return;
        }

        Intent intent = new Intent(this.context, _RadarReceiver.class);
        intent.setAction("com.taltero.sdk._RadarReceiver.LOCATIONS_RECEIVED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, pendingIntent);
        } catch (SecurityException e) {
			Logger.log(this.context, "error removing location updates");
        }
    }

	// Send a status broadcast, from an API response.
	private void broadcastResponse(JSONObject res, Location location) {
		// Shares the RECEIVED action with broadcastStatus; receivers tell the two apart by a
		// response extra versus a status extra.
		if (this.context == null || res == null) {
			return;
		}

		String responseString = res.toString();
		Intent intent = new Intent("com.taltero.sdk.RECEIVED");
		intent.putExtra("response", responseString);
		// Location is Parcelable, so it travels in the intent as an extra.
		intent.putExtra("location", location);

        this.broadcastIntent(intent);
	}

	// Send a status broadcast, with an error status.
	private void broadcastStatus(Radar.RadarStatus status) {
		if (this.context == null) {
			return;
		}

		Intent intent = new Intent("com.taltero.sdk.RECEIVED");
		// Receivers get the status as an enum ordinal, so reordering or inserting Radar.RadarStatus
		// constants changes what each number means.
		intent.putExtra("status", status.ordinal());

        this.broadcastIntent(intent);
	}

	/**
	 * Delivers the intent only to receivers in this app's own package, each as a separate explicit
	 * broadcast.
	 */
	private void broadcastIntent(Intent intent) {
		if (this.context == null || intent == null) {
			return;
		}

		try {
			// The package manager query resolves receivers declared in manifests; receivers
			// registered at runtime are not found by it.
			List<ResolveInfo> resolveInfos = this.context.getPackageManager().queryBroadcastReceivers(intent, 0);
			for (ResolveInfo resolveInfo : resolveInfos) {
				// Copied per receiver so that setting a component does not alter the shared
				// template.
				Intent specificIntent = new Intent(intent);
				if (this.context.getPackageName().equals(resolveInfo.activityInfo.applicationInfo.packageName)) {
					String className = resolveInfo.activityInfo.name;
					String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
					// An explicit component lets the broadcast reach manifest receivers, which
					// newer Android versions no longer wake for most implicit broadcasts.
					specificIntent.setComponent(new ComponentName(packageName, className));
					Logger.log(this.context, "sending broadcast: " + className);
					this.context.sendBroadcast(specificIntent);
				}
			}
		} catch (Exception e) {
			// Any failure stops the remaining deliveries and is only logged.
			Logger.log(this.context, "error sending broadcast: " + e.getMessage());
		}
	}

	// Handle a location update.
	// - update geofence to new location and call API
	private void handleLocationResult(LocationResult result) {
		// Only the last location of a batch is used; earlier locations in the result are ignored.
		if (result == null) {
			return;
		}

		Location location = null;
		try {
			location = result.getLastLocation();
		} catch (Exception e) {
			Logger.log(this.context, "error handling location result: " + e.getMessage());
		}

		if (location == null) {
			return;
		}

		Logger.log(this.context, "updated location with accuracy: " + location.getAccuracy());
        Logger.logEvent(this.context, "updated location with accuracy: " + location.getAccuracy());

		// stoppedAt is read before updateStoppedState so the old state can be compared with the
		// new one, giving four cases: moving to stopped, still moving, stopped to moving, still
		// stopped.
		Date stoppedAt = RadarStorage.getStoppedAt(this.context);
		boolean stopped = RadarStorage.updateStoppedState(this.context, location);
		RadarStorage.saveLastMovingLocation(this.context, location);

		if (stoppedAt == null) {
			// We were moving.
			if (stopped) {
				// We're now stopped.
				this.removeLocationUpdates();
				this.requestStoppedLocationUpdates();
				Logger.log(this.context, "stopped, requested location updates stopped");
                Logger.logEvent(this.context, "stopped, requested location updates stopped");
			}
			// While previously moving, geofences are refreshed and the fix is sent as a background
			// update, whether or not the device has just stopped.
			this.updateExitGeofences(location, stopped);
			// Sent with foreground false: a moving fix within 60 s of the last send is dropped by
			// the rate limit, while a just-stopped fix always goes out.
			this.scheduleLocationJob(location, false, stopped);
		} else {
			// We were stopped.
			if (!stopped) {
				// We're now moving.
				this.removeLocationUpdates();
				// Leaving the stopped state only switches back to moving updates; this fix itself
				// is neither sent nor used for geofences.
				this.requestMovingLocationUpdates();
				Logger.log(this.context, "was stopped, restarted location updates moving");
                Logger.logEvent(this.context, "was stopped, restarted location updates moving");
			} else {
				Logger.log(this.context, "already stopped");
                Logger.logEvent(this.context, "already stopped");
			}
		}
	}

	// Handle geofence transitions.
	private void handleGeofencingEvent(GeofencingEvent event) {
        // A missing event, location or geofence list ends handling silently.
        if (event == null) {
            return;
        }

		Location location = null;
		try {
			location = event.getTriggeringLocation();
		} catch (Exception e) {
			Logger.log(this.context, "error handling geofencing event: " + e.getMessage());
		}

		if (location == null) {
			return;
		}

		List<Geofence> geofences = null;
		try {
			geofences = event.getTriggeringGeofences();
		} catch (Exception e) {
			Logger.log(this.context, "error handling geofencing event: " + e.getMessage());
		}

		if (geofences == null) {
			return;
		}

		// IDs are joined only for the log, e.g. "radar_exit_dwell_0, radar_exit_dwell_1".
		StringBuilder geofenceIds = new StringBuilder();
		for (int i = 0; i < geofences.size(); i++) {
			geofenceIds.append(geofences.get(i).getRequestId());
			if (i < geofences.size() - 1) {
				geofenceIds.append(", ");
			}
		}
		String geofenceIdsString = geofenceIds.toString();

		// Exit, enter and dwell each run the same moving/stopped handling as handleLocationResult,
		// using the triggering location; any other transition value is ignored.
		if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {

			Logger.log(this.context, "exited geofences " + geofenceIdsString + " with accuracy: " + location.getAccuracy());
            Logger.logEvent(this.context, "exited geofences " + geofenceIdsString + " with accuracy: " + location.getAccuracy());

			Date stoppedAt = RadarStorage.getStoppedAt(this.context);
			boolean stopped = RadarStorage.updateStoppedState(this.context, location);
			RadarStorage.saveLastMovingLocation(this.context, location);

			if (stoppedAt == null) {
				// We were moving.
				if (stopped) {
					// We're now stopped.
					this.removeLocationUpdates();
					this.requestStoppedLocationUpdates();
					Logger.log(this.context, "stopped, requested location updates stopped");
                    Logger.logEvent(this.context, "stopped, requested location updates stopped");
				}
				this.updateExitGeofences(location, stopped);
				this.scheduleLocationJob(location, false, stopped);
			} else {
				// We were stopped.
				if (!stopped) {
					// We're now moving.
					this.removeLocationUpdates();
					this.requestMovingLocationUpdates();
					Logger.log(this.context, "was stopped, restarted location updates moving");
                    Logger.logEvent(this.context, "was stopped, restarted location updates moving");
				} else {
					Logger.log(this.context, "already stopped");
                    Logger.logEvent(this.context, "already stopped");
				}
			}
		} else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {

			Logger.log(this.context, "entered geofences " + geofenceIdsString + " with accuracy: " + location.getAccuracy());
            Logger.logEvent(this.context, "entered geofences " + geofenceIdsString + " with accuracy: " + location.getAccuracy());

			Date stoppedAt = RadarStorage.getStoppedAt(this.context);
			boolean stopped = RadarStorage.updateStoppedState(this.context, location);
			RadarStorage.saveLastMovingLocation(this.context, location);

			if (stoppedAt == null) {
				// We were moving.
				if (stopped) {
					// We're now stopped.
					this.removeLocationUpdates();
					this.requestStoppedLocationUpdates();
					Logger.log(this.context, "stopped, requested location updates stopped");
                    Logger.logEvent(this.context, "stopped, requested location updates stopped");
				}
				this.updateExitGeofences(location, stopped);
				this.scheduleLocationJob(location, false, stopped);
			} else {
				// We were stopped.
				if (!stopped) {
					// We're now moving.
					this.removeLocationUpdates();
					this.requestMovingLocationUpdates();
					Logger.log(this.context, "was stopped, restarted location updates moving");
                    Logger.logEvent(this.context, "was stopped, restarted location updates moving");
				} else {
					Logger.log(this.context, "already stopped");
                    Logger.logEvent(this.context, "already stopped");
				}
			}
		} else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_DWELL) {

			Logger.log(this.context, "dwelled in geofences " + geofenceIdsString + " with accuracy: " + location.getAccuracy());
            Logger.logEvent(this.context, "dwelled in geofences " + geofenceIdsString + " with accuracy: " + location.getAccuracy());

			Date stoppedAt = RadarStorage.getStoppedAt(this.context);
			boolean stopped = RadarStorage.updateStoppedState(this.context, location);
			RadarStorage.saveLastMovingLocation(this.context, location);

			if (stoppedAt == null) {
				// We were moving.
				if (stopped) {
					// We're now stopped.
					this.removeLocationUpdates();
					this.requestStoppedLocationUpdates();
					Logger.log(this.context, "stopped, requested location updates stopped");
                    Logger.logEvent(this.context, "stopped, requested location updates stopped");
				}
				this.updateExitGeofences(location, stopped);
				this.scheduleLocationJob(location, false, stopped);
			} else {
				// We were stopped.
				if (!stopped) {
					// We're now moving.
					this.removeLocationUpdates();
					this.requestMovingLocationUpdates();
					Logger.log(this.context, "was stopped, restarted location updates moving");
                    Logger.logEvent(this.context, "was stopped, restarted location updates moving");
				} else {
					Logger.log(this.context, "already stopped");
                    Logger.logEvent(this.context, "already stopped");
				}
			}
		}
	}

    /**
     * Gives up on one request: the single-fix listener is removed so a late fix is not delivered,
     * and the callback gets ERROR_LOCATION with no location, while other queued requests stay
     * queued.
     */
    void handleTimeout(PendingRequest pendingRequest) {
        Logger.log(this.context, "timeout");

		if (this.locationListener != null && this.googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this.locationListener);
		}

		pendingRequest.cancel();

		RadarCallback callback = pendingRequest.getCallback();
		if (callback != null) {
			callback.onComplete(Radar.RadarStatus.ERROR_LOCATION, null, null, null);
		}

		// Removed under the list lock, so this cannot interleave with the draining loops in
		// sendLocation.
		synchronized(this.pendingRequests) {
			this.pendingRequests.remove(pendingRequest);
		}

		this.broadcastStatus(Radar.RadarStatus.ERROR_LOCATION);
    }

	// Handle Play Services connection.
	@Override
	public void onConnected(Bundle connectionHint) {
		Logger.log(this.context, "Play Services connected");

        // Each flag is cleared before its method runs, because that method sets it again if the
        // connection has dropped in between.
        if (this.pendingLocationRequest) {
            this.pendingLocationRequest = false;
            this.requestSingleLocationUpdate();
        }

        if (this.pendingTracking) {
            this.pendingTracking = false;
            this.updateTracking();
        }
	}

	// Handle Play Services connection failure.
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		// The pending flags are kept, so a later successful connect still replays the deferred
		// work.
		Logger.log(this.context, "Play Services connection failed");
		this.broadcastStatus(Radar.RadarStatus.ERROR_LOCATION);
	}

	// Handle Play Services connection suspension.
	@Override
	public void onConnectionSuspended(int cause) {
		Logger.log(this.context, "Play Services connection suspended");
		this.broadcastStatus(Radar.RadarStatus.ERROR_LOCATION);
	}

    void handleIntent(Intent intent) {
        // Every intent, boot included, is ignored unless tracking is on.
        if (intent == null || !RadarStorage.isTracking(this.context)) {
			return;
		}

		if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Clearing stoppedAt makes updateTracking register moving updates after a reboot.
			RadarStorage.clearStoppedAt(this.context);
			this.updateTracking();
		} else if ("com.taltero.sdk._RadarReceiver.LOCATIONS_RECEIVED".equals(intent.getAction())) {
            try {
                // extractResult returns null when the intent holds no location result, and
                // handleLocationResult returns early on null.
                LocationResult locationResult = LocationResult.extractResult(intent);
                this.handleLocationResult(locationResult);
            } catch (Exception e) {
				Logger.log(this.context, "error extracting location result: " + e.getMessage());
            }
		} else if ("com.taltero.sdk._RadarReceiver.GEOFENCE_TRANSITIONED".equals(intent.getAction())) {
            // The event is passed on as is; handleGeofencingEvent ignores a null event.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            this.handleGeofencingEvent(event);
		}
	}
}
