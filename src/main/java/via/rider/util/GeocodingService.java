/*
 * Turns a latitude and longitude into a street address on a background thread and hands the result
 * to a listener or an Android Handler. reverseGeocodeAsync locks the instance and calls
 * updateFromWebGeocode, which fetches the JSON through fetchResponse and writes the shared
 * formattedAddress, routeName and lastAddress fields. It then reads those fields back into an
 * Address2 for the listener. Because the fields persist between calls, a request that changes
 * nothing reports the previous request's values. throttle drops reports for a while, and
 * setDisabled makes reverseGeocodeToHandler ignore new requests.
 */
package via.rider.util;

import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.frontend.error.NoConnectivityException;
import via.rider.listeners.ItemListener;
import via.rider.model.Address2;
import via.rider.model.PlaceCategory;
import via.rider.share.RemoteConfigs;

/**
 * Reverse geocodes coordinates through the Google Geocoding web API and reports the resulting address to a listener.
 */
public class GeocodingService {
    private static final ViaLogger log = ViaLogger.forClass(GeocodingService.class);

    private final Context context;
    /**
     * Address fields shared by all requests. Only updateFromWebGeocode writes them and only
     * reverseGeocodeAsync's finally block reads them, both under the instance lock.
     */
    private String formattedAddress;
    private String routeName;
    /**
     * Set only after an OK response that has results; the fallback and error paths leave it
     * unchanged.
     */
    private String lastAddress;
    /**
     * Volatile because throttle writes it on the main thread while worker threads read it. While
     * it is true, finished requests skip their listener call.
     */
    private volatile boolean suppressed = false;
    /**
     * Checked only by reverseGeocodeToHandler; the listener entry points ignore it.
     */
    private volatile boolean disabled = false;

    public static String formatAddress(Address address) {
        String addressStr = address.getAddressLine(0);
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            addressStr += ", " + address.getAddressLine(i);
        }
        if (address.getCountryName() != null && !address.getCountryName().isEmpty()) {
            addressStr += ", " + address.getCountryName();
        }
        return addressStr;
    }

    public static String getThoroughfare(Address address) {
        return address.getThoroughfare();
    }

    public GeocodingService(Context context) {
        this.context = context;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Same as reverseGeocodeAsync with delivery on the UI thread; unlike reverseGeocodeToHandler
     * it does not check the disabled flag.
     */
    public void reverseGeocode(Double newLat, Double newLng, PlaceCategory placeCategory, ItemListener itemListener) {
        reverseGeocodeAsync(newLat, newLng, placeCategory, itemListener, true);
    }

    /**
     * Each call starts its own thread. Requests run one at a time, so each reports the address
     * fields as it left them.
     */
    public void reverseGeocodeAsync(final Double newLat, final Double newLng, final PlaceCategory placeCategory, final ItemListener listener,
                                    final boolean isAsToUiThread) {
        Thread doRequest = new Thread() {
            public void run() {
                // The lock covers both the request and the report, so a second thread cannot
                // overwrite the fields between the update and the Address2 snapshot.
                synchronized (GeocodingService.this) {
                try {
                    // With no network the fields are not touched, and the finally block still
                    // reports whatever the previous request left.
                    if (isNetworkAvailable()) {
                        updateFromWebGeocode(newLat, newLng, placeCategory);
                        // An empty address after the update is logged as analytics error code 1;
                        // the report in the finally block still goes out.
                        if (TextUtils.isEmpty(formattedAddress)) {
                            AnalyticsEvents.logErrorEvent("GoogleGeocodingAPIFailure", GeocodingService.class.getName(), "1", "No data");
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Analytics error code 3 carries the exception message, or the coordinates
                    // when there is no message.
                    if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                        AnalyticsEvents.logErrorEvent("GoogleGeocodingAPIFailure", GeocodingService.class.getName(), "3", e.getMessage());
                    } else {
                        AnalyticsEvents.logErrorEvent("GoogleGeocodingAPIFailure", GeocodingService.class.getName(), "3", "Illegal arguments are passed: " + String.valueOf(newLat) + " " + String.valueOf(newLng));
                    }
                    log.error(String.format("Illegal arguments %s , %s passed to address service: ", newLat, newLng) + e);
                } finally {
                    // Runs after success and failure alike, so the listener is called once per
                    // request unless throttle has set suppressed.
                    if (listener != null && !suppressed) {
                        if (isAsToUiThread) {
                            // The Address2 is built here on the worker thread while the lock is
                            // held, so the UI runnable sees these values even if a later request
                            // changes the fields first.
                            final Address2 address = new Address2(formattedAddress, routeName, lastAddress);
                            UiHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onItemSelected(address);
                                }
                            });
                        } else {
                            // Without UI delivery the listener runs on this worker thread, still
                            // inside the lock, so a slow listener delays every queued request.
                            listener.onItemSelected(new Address2(formattedAddress, routeName, lastAddress));
                        }
                        suppressed = false;
                    }
                }
                }
            }
        };
        doRequest.start();
    }

    /**
     * Returns at once when disabled, so the handler gets no message for this call. Otherwise the
     * listener runs on the worker thread and sends a Message: what 0 when there is no full
     * address, what 1 with a Bundle holding the full, short and proposal forms.
     */
    public void reverseGeocodeToHandler(Double newLat, Double newLng, PlaceCategory placeCategory, final Handler handler) {
        if (disabled) {
            return;
        }
        reverseGeocodeAsync(newLat, newLng, placeCategory, new ItemListener() {
            @Override
            public void onItemSelected(Address2 address) {
                Message message = Message.obtain();
                message.setTarget(handler);
                if (address == null || TextUtils.isEmpty(address.getFullAddress())) {
                    message.what = 0;
                } else {
                    message.what = 1;
                    Bundle data = new Bundle();
                    data.putString("address", address.getFullAddress());
                    data.putString("address_short", address.getShortAddress());
                    data.putString("address_for_proposal", address.getProposalAddress());
                    message.setData(data);
                }
                message.sendToTarget();
            }
        }, false);
    }

    /**
     * Requests the address of the coordinates and stores it in the address fields.
     * On a non-OK status the default text of the place category is stored instead.
     *
     * @param newLat
     * @param newLng
     */
    private void updateFromWebGeocode(Double newLat, Double newLng, PlaceCategory placeCategory) {
        try {
            // result_type limits matches to street addresses and routes; the pipe is URL-encoded
            // because it goes into the query string.
            final String LOCATION_TYPE = URLEncoder.encode("street_address|route", "UTF-8");
            final String GOOGLE_API_KEY = context.getResources().getString(R.string.string_google_roads_key);
            // The Doubles are concatenated directly, so 1.3 and 103.8 become "1.3,103.8"; a null
            // coordinate prints as "null".
            final String latitudeLongitude = newLat + "," + newLng;
            final String GOOGLE_MAPS_API_URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s&result_type=%s&key=%s";
            String url = String.format(GOOGLE_MAPS_API_URL, latitudeLongitude, LOCATION_TYPE, GOOGLE_API_KEY);
            // When pref_google_base_url is set, its scheme, host and port replace Google's.
            String googleBase = via.rider.share.AppPreferences.getInstance(context).getGoogleBaseUrl();
            if (!TextUtils.isEmpty(googleBase)) {
                java.net.URI google = java.net.URI.create(googleBase);
                url = url.replace("https://maps.googleapis.com", google.getScheme() + "://" + google.getRawAuthority());
            }
            // the API key is masked in the log
            log.debug("GEOCODER_CHECK, updateAddressesFromGeocodeWebApi url=" + String.format(GOOGLE_MAPS_API_URL, latitudeLongitude, LOCATION_TYPE, "***"));

            // A response that is not JSON, or one without a status, throws and lands in the catch
            // block below.
            JSONObject results = new JSONObject(fetchResponse(url));
            String status = results.getString("status");
            if (status == null) {
                return;
            } else if (status.equals("OK")) {
                JSONArray resultsArray = results.getJSONArray("results");
                // An OK status with an empty results array changes nothing, so the previous fields
                // are reported again.
                if (resultsArray.length() > 0) {
                    // Only the first result is used.
                    JSONObject result = resultsArray.getJSONObject(0);
                    JSONArray addressComponents = result.getJSONArray("address_components");
                    String streetName = "";
                    String streetNumber = "";
                    String city = "";
                    String state = "";
                    int addressCompLength = addressComponents.length();
                    // Each component is checked against every one of its types; when two
                    // components share a type, the later one wins.
                    for (int i = 0; i < addressCompLength; i++) {
                        JSONObject component = addressComponents.getJSONObject(i);
                        JSONArray types = component.getJSONArray("types");
                        int typesLength = types.length();
                        for (int j = 0; j < typesLength; j++) {
                            String tempType = types.getString(j);
                            if (tempType.equals("street_number")) {
                                streetNumber = component.getString("long_name");
                            } else if (tempType.equals("route")) {
                                streetName = component.getString("long_name");
                                component.getString("short_name");
                            } else if (tempType.equals("locality")) {
                                city = component.getString("long_name");
                            } else if (tempType.equals("administrative_area_level_1")) {
                                state = component.getString("long_name");
                            }
                        }
                    }

                    // With number "12", street "Main St", no locality and state "Region", this
                    // branch gives "Main St 12, Region" and the other gives "12 Main St, Region".
                    // The state is used only when the locality is empty.
                    if (RemoteConfigs.PickupDropoffIcons.showStreetNameBeforeNumber()) {
                        formattedAddress = streetName +
                                (TextUtils.isEmpty(streetNumber) ? "" : " " + streetNumber) +
                                ", " +
                                (TextUtils.isEmpty(city) ? state : city);
                    } else {
                        formattedAddress = (TextUtils.isEmpty(streetNumber) ? "" : streetNumber + " ") + streetName +
                                ", " +
                                (TextUtils.isEmpty(city) ? state : city);
                    }

                    // routeName holds only the street name, which is empty when no route component
                    // came back.
                    routeName = streetName;
                    lastAddress = formattedAddress;
                }
            } else {
                // Statuses other than these three are not logged, but they still fall through to
                // the category defaults.
                if (status.equals("OVER_QUERY_LIMIT")) {
                    log.error("Query quota exceeded error in google predictions web api");
                } else if (status.equals("REQUEST_DENIED")) {
                    log.error("Request denied in google predictions web api");
                } else if (status.equals("ZERO_RESULTS")) {
                    log.error("Zero results from google predictions web api for type address");
                }

                // A null category, or one without a case here, leaves all three fields as they
                // were.
                if (placeCategory != null) {
                    switch (placeCategory) {
                        case PICKUP:
                            formattedAddress = context.getString(R.string.pickup_default_address);
                            routeName = context.getString(R.string.pickup_default_address);
                            break;
                        case DROPOFF:
                            formattedAddress = context.getString(R.string.dropoff_marker_location);
                            routeName = context.getString(R.string.dropoff_marker_location);
                            break;
                        case FAVORITE:
                            formattedAddress = context.getString(R.string.favorites_marker_location);
                            routeName = context.getString(R.string.favorites_marker_location);
                            break;
                    }
                }

            }
        } catch (Exception e) {
            // Parse and network errors are logged and swallowed. The address is cleared, so the
            // calling thread's finally block reports no address rather than the previous one.
            formattedAddress = null;
            routeName = null;
            // lastAddress is not cleared here, so the next report still carries the last
            // successful value in that slot.
            log.error("Illegal response from google maps API: " + e.getMessage());
            if (!TextUtils.isEmpty(e.getMessage())) {
                AnalyticsEvents.logErrorEvent("GoogleWebGeocodingAPIFailure", GeocodingService.class.getName(), "2", e.getMessage());
            } else {
                AnalyticsEvents.logErrorEvent("GoogleWebGeocodingAPIFailure", GeocodingService.class.getName(), "2", "Illegal response from API");
            }
        }
    }

    /**
     * Reads the whole body as UTF-8 with a new client for each call, whatever the HTTP status, so
     * an error page reaches the JSON parser as it is. With no connectivity it throws
     * NoConnectivityException. Request failures are logged to analytics as code 1 and rethrown,
     * and the caller then logs them again as code 2.
     */
    private String fetchResponse(String url) throws Exception {

        if (!isNetworkAvailable()) {
            log.warn("No network available");
            throw new NoConnectivityException();
        }

        HttpGet getRequest = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        String responseAsString = "";
        try {
            HttpResponse httpResponse = client.execute(getRequest);
            responseAsString = TextHelper.readToString(httpResponse.getEntity().getContent());
        } catch (Exception e) {
            log.error("Can't perform request to google maps API");
            if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                AnalyticsEvents.logErrorEvent("GoogleWebGeocodingAPIFailure", GeocodingService.class.getName(), "1", e.getMessage());
            } else {
                AnalyticsEvents.logErrorEvent("GoogleWebGeocodingAPIFailure", GeocodingService.class.getName(), "1", "Can't perform request to API");
            }
            throw e;
        }
        return responseAsString;
    }

    /**
     * False when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Drops every report that finishes within AppConstants.defaultTimeoutMillis of this call; the
     * dropped requests still update the fields. Calling it again posts another reset, and
     * whichever timer fires first clears the flag.
     */
    public void throttle() {
        suppressed = true;
        UiHelper.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                suppressed = false;
            }
        }, AppConstants.defaultTimeoutMillis);
    }
}
