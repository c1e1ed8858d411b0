/*
 * Robolectric shadows that make Google Play services look installed and working. Three
 * availability checks answer SUCCESS, GoogleApiClient.Builder.build returns the in-process Client,
 * and the fused location and geofencing calls answer at once with success. The connection
 * callbacks a builder gathers move into its Client, whose connect posts onConnected to the main
 * looper, so nothing is heard until a test runs that looper. Locations come from here(), made
 * afresh on each call, and only a listener-based request for updates gets a fix, exactly one,
 * posted to the given looper.
 */
package via.rider;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Google Play services on the Robolectric device, which has none: without them the app's GoogleApiClient never
 * connects, and the launcher (like the map) waits for that connection before it loads anything. These shadows make
 * the services present: availability checks answer SUCCESS, a GoogleApiClient connects (its callbacks hear so),
 * and the fused location provider answers with the device's position (Orchard Road, Singapore, inside the stand-in
 * server's service area), delivering one fix to each request for updates. Geofences are accepted.
 * Registered for every test in robolectric.properties ({@code shadows=}).
 */
public final class PlayServices {

    /** The device's position. */
    public static final double LAT = 1.3048;
    public static final double LNG = 103.8318;

    private PlayServices() {
    }

    /**
     * A new Location on each call, stamped with the current wall-clock time and an accuracy of 10
     * m, so a fix is never older than the call that made it.
     */
    public static Location here() {
        Location l = new Location("fused");
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        l.setAccuracy(10f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * immediatePendingResult is already complete, so awaiting it or setting a callback answers at
     * once with RESULT_SUCCESS.
     */
    private static PendingResult<Status> ok() {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /**
     * The same SUCCESS answers are given by three classes, so a check gets them whichever class it
     * goes through, and whatever minVersion it asks for.
     */
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public static class ShadowUtilLight {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowAvailabilityLight {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** A GoogleApiClient's connection to the services: it connects, telling its callbacks on the main looper. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowClientBuilder {
        /**
         * The Builder being shadowed; it is returned so chained builder calls keep working.
         */
        @RealObject
        private GoogleApiClient.Builder real;
        /**
         * One shadow per Builder, so each builder gathers its own callbacks; builder methods not
         * shadowed here, such as addApi, run as usual, and their settings are not passed on to
         * Client.
         */
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks c) {
            callbacks.add(c);
            return real;
        }

        @Implementation
        protected GoogleApiClient build() {
            // Client copies the list, so callbacks added to the builder after build do not reach
            // this client.
            return new Client(callbacks);
        }
    }

    static final class Client extends GoogleApiClient {
        /**
         * Kept in registration order, which is the order onConnected is called in.
         */
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // A second connect while connected posts nothing, so each callback hears onConnected
            // once per connection; after disconnect, a new connect posts again.
            if (connected) {
                return;
            }
            connected = true;
            // The caller returns from connect first, and the callbacks run only when the main
            // looper is next run.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A copy is walked so a callback may unregister itself; connected is checked
                // before each callback, so a disconnect made by an earlier one stops the rest.
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    if (connected) {
                        c.onConnected(null);
                    }
                }
            });
        }

        @Override
        public ConnectionResult blockingConnect() {
            // SUCCESS is returned at once, while onConnected still waits for the main looper.
            connect();
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            // A pending onConnected post then skips every callback.
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return ok();
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Never true: connect sets connected at once, before any callback hears of it.
            return false;
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // Every API counts as connected, as the builder's API choices are not recorded.
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            // CANCELED is the answer only while disconnected.
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.CANCELED);
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) {
            return callbacks.contains(c);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.remove(c);
        }

        /**
         * Failure listeners are not kept, as connecting never fails here.
         */
        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener l) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }

    /** LocationServices.FusedLocationApi. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocationApi {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            // Never null, so code waiting for a first location goes on at once.
            return here();
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               LocationListener listener) {
            // Without a looper given, the fix is posted to the main looper.
            return requestLocationUpdates(client, request, listener, Looper.getMainLooper());
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               LocationListener listener, Looper looper) {
            // One fix per request, posted for the looper's next run; the request's interval is
            // ignored and no later fixes follow.
            new Handler(looper).post(() -> listener.onLocationChanged(here()));
            return ok();
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               LocationCallback callback, Looper looper) {
            // Requests with a LocationCallback or a PendingIntent are accepted but never receive a
            // location.
            return ok();
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               PendingIntent intent) {
            return ok();
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // Nothing was registered, so removal only reports success.
            return ok();
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
            return ok();
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
            return ok();
        }
    }

    /** LocationServices.GeofencingApi. */
    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class ShadowGeofencingApi {
        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent intent) {
            // Geofences are neither stored nor triggered; every call here only reports success.
            return ok();
        }

        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            return ok();
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
            return ok();
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
            return ok();
        }
    }
}
