/*
 * Base activity that creates the app's repositories in onCreate and tracks whether the activity is
 * started. It listens for connectivity and location-provider changes between onResume and onPause.
 * Location lookups fall back from the last known device location to the saved city centre, then to
 * a remotely configured default. fetchCity refreshes the saved city from the server, but saveCity
 * leaves it unchanged while a ride is under way. Profile data is pushed to mParticle and Leanplum,
 * or saved locally, only when the user info repository reports a change. Activity launches go
 * through overrides that drop requests while the activity is stopped, unless a subclass clears
 * startAllowed.
 */
package via.rider.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.leanplum.Leanplum;
import com.mparticle.MParticle;
import com.mparticle.identity.IdentityApiRequest;
import com.mparticle.identity.MParticleUser;

import java.util.HashMap;
import java.util.Map;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.City;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.account2.ProfileUpdateRequest;
import via.rider.frontend.request.GetCity;
import via.rider.frontend.error.APIError;
import via.rider.listeners.ToggleListener;
import via.rider.listeners.ConnectionListener;
import via.rider.listeners.MapPointListener;
import via.rider.share.AppPreferences;
import via.rider.share.RemoteConfigs;
import via.rider.share.ShareHelper;
import via.rider.model.GetAccountFailure;
import via.rider.model.RideState;
import via.rider.repository.CityRepository;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FeatureToggleRepository;
import via.rider.repository.LoginEmailRepository;
import via.rider.repository.NewViaPassRepository;
import via.rider.repository.RideDetailsRepository;
import via.rider.repository.RideRepository;
import via.rider.repository.RiderConfigurationRepository;
import via.rider.repository.UserInfoRepository;
import via.rider.util.GeoUtils;
import via.rider.util.Optional;
import via.rider.util.ViaLogger;
import via.rider.util.DeviceInfo;
import via.rider.util.NetworkUtils;
import via.rider.util.AlertDialogs;
import via.rider.util.UiHelper;
import via.rider.components.MessageDialog;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;

public abstract class RiderBaseActivity extends AppCompatActivity
    implements ConnectionListener {

  private static final ViaLogger log = ViaLogger.forClass(RiderBaseActivity.class);

  protected AppPreferences locationService;
  protected RideRepository rideRepository;
  protected CityRepository cityRepository;
  protected CredentialsRepository credentialsRepository;
  protected LoginEmailRepository loginEmailRepository;
  protected NewViaPassRepository newViaPassRepository;
  protected FeatureToggleRepository featureToggleRepository;
  protected RiderConfigurationRepository riderConfigurationRepository;
  protected RideState rideState;
  /**
   * True between onStart and onStop; startActivity and both transition helpers ignore launch
   * requests while it is false.
   */
  protected boolean started = false;
  /**
   * When a subclass sets this to false, the next direct startActivityForResult call goes through
   * even while stopped, and the flag is then reset to true.
   */
  protected boolean startAllowed = true;
  private UserInfoRepository userInfoRepository;
  protected RideDetailsRepository rideDetailsRepository;
  /**
   * Filled in lazily by getAppsFlyerId and reused once it holds a non-empty value.
   */
  private String appsFlyerId;

  /**
   * Reacts to connectivity changes by reconnecting the application's API client through
   * reconnectSession.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

          // CONNECTIVITY_ACTION is a sticky broadcast, so registering in onResume delivers the
          // last known state at once; returning here means only changes after the resume trigger a
          // reconnect.
          if (isInitialStickyBroadcast()) {
            return;
          }

          ConnectivityManager cm =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

          NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
          NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

          if (activeNetwork != null || mobileNetworkInfo != null) {
            // Check if Internet presents
            log.debug("connected to internet");
            reconnectSession();
          }
        }
      };

  @Override
  public void onApiClientConnected(Bundle bundle) {
    log.debug("GoogleApiClient: onApiClientConnected(" + bundle + ")");
  }

  /**
   * Turns provider changes into the onLocationEnabled and onLocationDisabled hooks, choosing
   * between them by the current location mode rather than by anything in the intent.
   */
  private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Keeps a null or empty action from reaching the matches call.
      if (!TextUtils.isEmpty(intent.getAction())) {
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
          if (isLocationEnabled()) {
            onLocationEnabled();
          } else {
            onLocationDisabled();
          }
        }
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Every repository is created here, so a subclass can only use these protected fields after
    // super.onCreate has returned.
    rideRepository = new RideRepository(this);
    locationService = AppPreferences.getInstance(this);
    cityRepository = new CityRepository(this);
    credentialsRepository = new CredentialsRepository(this);
    loginEmailRepository = new LoginEmailRepository(this);
    newViaPassRepository = new NewViaPassRepository(this);
    featureToggleRepository = new FeatureToggleRepository(this);
    userInfoRepository = new UserInfoRepository(this);
    rideDetailsRepository = new RideDetailsRepository(this);
    riderConfigurationRepository = new RiderConfigurationRepository(this);

    // AppsFlyer tracking starts only when remote config enables it; getAppsFlyerId checks the same
    // flag before asking for an id.
    if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
      AppsFlyerLib.getInstance().startTracking(getApplication(), getString(R.string.appsflyer_dev_key));
      AppsFlyerLib.getInstance().setCollectAndroidID(true);
      AppsFlyerLib.getInstance().setCollectIMEI(true);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    started = true;
  }

  protected boolean isLocationEnabled() {
    return GeoUtils.isLocationModeEnabled(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    started = false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Both receivers are registered on each resume and removed in onPause, so they only run while
    // the activity is resumed.
    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
  }

  @Override
  protected void onPause() {
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered; a
    // separate try for each receiver keeps one failure from leaving the other registered.
    try {
      unregisterReceiver(connectivityReceiver);
    } catch (IllegalArgumentException e) {
      log.error("receiver already unregistered");
    }

    try {
      unregisterReceiver(locationReceiver);
    } catch (IllegalArgumentException e) {
      log.error("receiver already unregistered");
    }

    super.onPause();
  }

  @Nullable
  public Long getCityId() { return getCity().getCityId(); }

  public City getCity() { return cityRepository.getCity(); }

  public void saveCity(City city) {
    // The saved city is left as it is while a ride id exists or a ride is being requested, so a
    // city fetched during a ride cannot replace the ride's city.
    if (!rideRepository.getRideId().isPresent() && rideState != RideState.REQUESTED_RIDE) {
      log.debug("Saving city id (assume ride id is not exists - user is not on the ride");
      cityRepository.saveCity(city);
    }
  }

  /**
   * Returns null after starting a logout when no session is stored, so callers have to check for
   * null.
   */
  protected AccountSession getCredentials() {
    Optional<AccountSession> credentials = credentialsRepository.getCredentials();

    if (!credentials.isPresent()) {
      UiHelper.logout(this);
      return null;
    }

    return credentials.get();
  }

  @SuppressWarnings("WeakerAccess")
  protected void requestAsyncLocation(@NonNull MapPointListener mapPointListener, long timeoutMillis) {

    // Polls the last known location every 500 ms until one appears or the timeout runs out, and
    // calls the listener once, from a tick or from onFinish. With timeoutMillis 3000 there are
    // about six polls before the fallback.
    new CountDownTimer(timeoutMillis, 500){

      @Override
      public void onTick(long millisUntilFinished) {
        log.debug("Async location: timer tick. until finished: " + millisUntilFinished);
        LatLng currentLocation = getLastLocation();
        if (currentLocation != null) {
          log.debug("Async location: location detected: " + currentLocation);
          mapPointListener.onPointSelected(currentLocation);
          // Cancelling stops further ticks and also prevents onFinish, so the listener is not
          // called a second time.
          this.cancel();
        }
      }

      @Override
      public void onFinish() {

        log.debug("Async location: timer finished");
        LatLng currentLocation = getLastLocation();
        // With no last known location at timeout, the fallback chain in getCurrentLocationOrDefault
        // supplies a point.
        if (currentLocation == null) {

          // Get or default city location
          currentLocation = GeoUtils.toLatLng(getCurrentLocationOrDefault());
        }

        mapPointListener.onPointSelected(currentLocation);
      }
    }.start();
  }

  /**
   * Returns null when the application has no last known location.
   */
  protected LatLng getLastLocation() {
    Location lastKnownLocation = ViaRiderApplication.getInstance().getLastKnownLocation();
    if (lastKnownLocation != null) {
      return new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
    }
    return null;
  }

  protected GeoPoint getLocationOrNull() {
    Location location = ViaRiderApplication.getInstance().getLastKnownLocation();

    // Both the application's flag and a non-null location are needed; if either is missing the
    // result is null.
    return ViaRiderApplication.getInstance().hasLastKnownLocation() && location != null
        ? new GeoPoint(location.getLatitude(), location.getLongitude()) : null;
  }

  /**
   * Tries the last known location first, then the saved city centre, then the remote default
   * location; the same last two steps run if anything in the try throws.
   */
  public GeoPoint getCurrentLocationOrDefault() {
    try {
      Location lastKnownLocation = ViaRiderApplication.getInstance().getLastKnownLocation();

      // Identify the last known location
      if (lastKnownLocation != null) {
        double lastLatitude = lastKnownLocation.getLatitude();
        double lastLongitude = lastKnownLocation.getLongitude();

        log.debug("CHECK_CURRENT_LOCATION, Last known location: " +
            lastLatitude + ", " + lastLongitude);

        return new GeoPoint(lastLatitude, lastLongitude);
      } else {
        // The city centre only counts as set when both coordinates are non-zero, so a centre at
        // latitude 0 and longitude 103.8 falls through to the remote default.
        if (getCity().getCityCenter().getLat() != 0 && getCity().getCityCenter().getLng() != 0)
        {
          log.debug("CHECK_CURRENT_LOCATION, Last known location: " + getCity().getCityName());
          return getCity().getCityCenter();
        } else {
          log.debug("CHECK_CURRENT_LOCATION, Last known location: NYC");
          return new GeoPoint(RemoteConfigs.LocationConfig.getDefaultLocation().getLatitude(),
              RemoteConfigs.LocationConfig.getDefaultLocation().getLongitude());
        }
      }
    } catch(Exception e) {
      if (getCity().getCityCenter().getLat() != 0 && getCity().getCityCenter().getLng() != 0)
      {
        log.debug("CHECK_CURRENT_LOCATION, Exception, " + getCity().getCityCenter());
        return getCity().getCityCenter();
      } else {
        log.debug("CHECK_CURRENT_LOCATION, Exception, NYC");
        return new GeoPoint(RemoteConfigs.LocationConfig.getDefaultLocation().getLatitude(),
            RemoteConfigs.LocationConfig.getDefaultLocation().getLongitude());
      }
    }
  }

  /**
   * Uses the device location if there is one; fetchCityForGeoPoint below uses a given point and
   * passes no toggle listener.
   */
  protected void fetchCityForLocation(ToggleListener toggleListener, @Nullable GetAccountFailure requestFailure) {
    fetchCity(getLocationOrNull(), toggleListener, requestFailure);
  }

  protected void fetchCityForGeoPoint(GeoPoint geoPoint, @Nullable GetAccountFailure requestFailure) {
    fetchCity(geoPoint, null, requestFailure);
  }

  /**
   * A listener, when given, hears true after a successful fetch and false on an error or when
   * there is no network; the fetched city still passes through saveCity's ride check.
   */
  protected void fetchCity(GeoPoint geoPoint, ToggleListener toggleListener, @Nullable GetAccountFailure requestFailure) {
    if (NetworkUtils.isNetworkConnected(this)) {

      // A null point is replaced by the device location, which may itself be null; the request is
      // sent either way.
      if(geoPoint == null) {
        geoPoint = getLocationOrNull();
      }

      new GetCity(
          geoPoint,
          getCityId(),
          getRegionInfoProvider(),
          credentialsRepository.getCredentials().orElse(null),
          response -> {
            saveCity(response.getCityInfo());
            if (toggleListener != null) {
              toggleListener.onToggle(true);
            }
          },
          error -> {
            log.error("ViaRiderActivity.getCity.onErrorResponse: " + error.getMessage());
            if (toggleListener != null) {
              toggleListener.onToggle(false);
            }
          })
          .setFailureInvestigation(requestFailure)
          .send();
    } else {
      log.error("ViaRiderActivity.getCity.onErrorResponse: no internet");
      if (toggleListener != null) {
        toggleListener.onToggle(false);
      }
    }
  }

  /**
   * Sets an anonymous Zendesk identity built from the user's full name and email.
   */
  protected void onOptionSelected(ProfileUpdateRequest user){
    Zendesk.INSTANCE.setIdentity(new AnonymousIdentity.Builder()
        .withNameIdentifier(user.getName().getFullName())
        .withEmailIdentifier(user.getContact().getEmail())
        .build());
  }

  /**
   * Does nothing unless the user is non-null, the repository reports changed info and mParticle
   * has a current user.
   */
  protected void trackMParticleUser(ProfileUpdateRequest user) {
    final Long cityId2 = getCityId();
    final String appsFlyerId = getAppsFlyerId();

    if (user != null) {
      if (userInfoRepository.isUserInfoChanged(user, cityId2, appsFlyerId)) {
        final MParticleUser mpUser = MParticle.getInstance().Identity().getCurrentUser();
        final IdentityApiRequest request;

        if (mpUser != null) {
          // The identity modify request is sent only when the stored email attribute is missing or
          // differs, so an unchanged email makes no identity call.
          if (mpUser.getUserAttributes().get("email") == null ||
                  !mpUser.getUserAttributes().get("email").equals(user.getContact().getEmail())) {
            request = IdentityApiRequest.withUser(mpUser)
                    .email(user.getContact().getEmail())
                    .customerId(mpUser.getUserIdentities().get(MParticle.IdentityType.CustomerId) + "")
                    .build();

            MParticle.getInstance().Identity().modify(request);
            mpUser.setUserAttribute("email", user.getContact().getEmail());
          }

          mpUser.setUserAttribute("first_name", user.getName().getFirstName());
          mpUser.setUserAttribute("last_name", user.getName().getLastName());
          mpUser.setUserAttribute("phone", user.getContact().getPhone());
          mpUser.setUserAttribute("city_id", cityId2);
          mpUser.setUserAttribute("appsflyer_uid", appsFlyerId);

          Location location = new Location("gps");
          // getCurrentLocationOrDefault is called twice, so latitude and longitude could come from
          // different fallbacks if the location changes between calls.
          location.setLatitude(getCurrentLocationOrDefault().getLat());
          location.setLongitude(getCurrentLocationOrDefault().getLng());
          MParticle.getInstance().setLocation(location);
          mpUser.setUserAttribute("location", location);

          // getCredentials logs the user out when credentials are missing, so this check has that
          // side effect.
          if (getCredentials() != null) {
            mpUser.setUserAttribute("rider_id", getCredentials().getId());
          }
        }
      }
    }
  }

  /**
   * Sends all the attributes in one setUserAttributes call and is gated by the same change check
   * as the mParticle tracker.
   */
  protected void trackLeanplumUser(ProfileUpdateRequest user) {
    final Long cityId2 = getCityId();
    final String appsFlyerId = getAppsFlyerId();

    if (user != null) {
      if (userInfoRepository.isUserInfoChanged(user, cityId2, appsFlyerId)) {
        final Map<String, Object> attributesMap = new HashMap<>();

        attributesMap.put("email", user.getContact().getEmail());
        attributesMap.put("first_name", user.getName().getFirstName());
        attributesMap.put("last_name", user.getName().getLastName());
        attributesMap.put("phone", user.getContact().getPhone());
        attributesMap.put("city_id".toLowerCase(), cityId2);
        attributesMap.put("appsflyer_uid", appsFlyerId);

        // Credentials are checked first, so the getCredentials call below does not trigger its
        // logout path.
        if (credentialsRepository.getCredentials().isPresent()) {
          attributesMap.put("rider_id", getCredentials().getId());
        }

        Leanplum.setUserAttributes(attributesMap);
      }
    }
  }

  /**
   * This is the only one of the three profile methods that calls saveUserInfo; the two trackers
   * only read the change check.
   */
  protected void updateUserInfo(ProfileUpdateRequest user) {
    if (user != null) {
      if (userInfoRepository.isUserInfoChanged(user, getCityId(), getAppsFlyerId())) {
        userInfoRepository.saveUserInfo(user, getCityId(), getAppsFlyerId());
      }
    }
  }

  /**
   * Asks the application to reconnect its API client; connectivityReceiver calls this when the
   * network comes back.
   */
  protected void reconnectSession() {
    ViaRiderApplication.getInstance().connectApiClient();
  }


  @Override
  public void finish() {
    // The closing transition comes from getFinishEnterAnim and getFinishExitAnim, which subclasses
    // can override.
    super.finish();
    overridePendingTransition(getFinishEnterAnim(), getFinishExitAnim());
  }

  /**
   * Finishes through super directly, so the overridden finish and its custom transition are
   * skipped.
   */
  public void finishActivity() {
    super.finish();
  }

  public void startActivityWithSlide(Intent intent) {
    startActivityWithTransition(intent, R.anim.start_activity_slide_enter, R.anim.start_activity_slide_exit);
  }

  public void startActivityForResultWithSlide(Intent intent, int requestCode) {
    startActivityForResultWithTransition(intent, requestCode, R.anim.start_activity_slide_enter, R.anim.start_activity_slide_exit);
  }

  @Override
  public void startActivity(Intent intent) {
    // A launch requested while the activity is stopped is dropped without notice.
    if(started) {
      super.startActivity(intent);
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    // Goes through when started, or once when startAllowed has been cleared; either way
    // startAllowed is set back to true, so the bypass covers a single launch.
    if(started || !startAllowed) {
      super.startActivityForResult(intent, requestCode);
      startAllowed = true;
    }
  }

  /**
   * Checks started itself so the animation is only set when a launch actually happens;
   * startActivity checks again.
   */
  protected void startActivityWithTransition(Intent intent, int enterAnim, int exitAnim) {
    if(started) {
      startActivity(intent);
      overridePendingTransition(enterAnim, exitAnim);
    }
  }

  protected void startActivityForResultWithTransition(Intent intent, int requestCode,
                                                  int enterAnim, int exitAnim) {
    // While stopped, this check drops the request before startActivityForResult is reached, so a
    // cleared startAllowed only helps a direct call.
    if(started) {
      startActivityForResult(intent, requestCode);
      overridePendingTransition(enterAnim, exitAnim);
    }
  }

  @Override
  public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
    log.debug("GoogleApiClient: onApiClientConnectionFailed(" + connectionResult + ")");
  }

  public void onLocationEnabled() {}

  public void onLocationDisabled() {}

  /**
   * Looks up the id only when the cached one is empty and AppsFlyer is enabled; with it disabled
   * this returns null, and an empty lookup is tried again on the next call.
   */
  private String getAppsFlyerId() {
    if (TextUtils.isEmpty(appsFlyerId)) {
      if (RemoteConfigs.FrameworkConfig.isAppsFlyerEnabled()) {
        appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
      }
    }

    return appsFlyerId;
  }

  protected void openSpreadTheLove(ShareHelper pendingRequest) {
    Intent spreadLoveIntent = new Intent(RiderBaseActivity.this, SpreadTheLoveActivity.class);

    // The referral code is added only when the helper's config is loaded and the code is
    // non-empty; otherwise the screen opens without the extra.
    if (pendingRequest != null && pendingRequest.isConfigLoaded()) {
      if (pendingRequest.getReferralCode() != null && !pendingRequest.getReferralCode().isEmpty()) {
        spreadLoveIntent.putExtra("PromoCodeExtra", pendingRequest.getReferralCode());
      }
    }

    startActivityWithSlide(spreadLoveIntent);
  }

  protected int getFinishExitAnim() {
    return R.anim.finish_activity_slide_exit;
  }

  protected int getFinishEnterAnim() {
    return R.anim.finish_activity_slide_enter;
  }

  public MessageDialog showErrorDialog(APIError error, DialogInterface.OnClickListener positiveClickListener) {
    // A null or empty server message is replaced by the generic server error string.
    final String message = TextUtils.isEmpty(error.getMessage()) ?
        this.getString(R.string.error_server) : error.getMessage();
    log.debug("showErrorDialog: message = " + message);

    // A null listener picks the overload without a click listener.
    if(positiveClickListener == null) {
      return AlertDialogs.showMessageDialog(this, message);
    } else{
      return AlertDialogs.showMessageDialog(this, message, positiveClickListener);
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();

    log.error("onLowMemory()");
  }

  private static Integer cachedInteger;

  public static void setCachedInteger(Integer cachedInteger) {
    RiderBaseActivity.cachedInteger = cachedInteger;
  }

  /**
   * Static, so it is shared by every instance of every subclass and outlives any single activity.
   */
  private static Bitmap cachedBitmap;

  protected static void setCachedBitmap(Bitmap cachedBitmap) {
    RiderBaseActivity.cachedBitmap = cachedBitmap;
  }

  protected static Bitmap getCachedBitmap() {
    return cachedBitmap;
  }

  protected void setLastKnownRideId(long rideId) {
    rideDetailsRepository.setLastKnownRideId(rideId);
  }

  protected Long getLastKnownRideId() {
    return rideDetailsRepository.getLastKnownRideId();
  }

  protected ClientContext getRegionInfoProvider() {
    return new DeviceInfo(getBaseContext()).getInfo();
  }

  /**
   * False when the launching intent has no such extra.
   */
  protected boolean isStartedInRide() {
    return getIntent().getBooleanExtra(EXTRA_STARTED_IN_RIDE, false);
  }

  private static final String EXTRA_STARTED_IN_RIDE = "via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE";
}
