/*
 * Geometry helpers for the rider map. They convert between Android Location, Google LatLng and the
 * app's GeoPoint and Coordinate types, and they check whether a point lies in service-area
 * polygons. findClosestSegment snaps a located position onto a route. It does this through
 * nearestPointOnSegment, which works in MercatorProjection coordinates, and bearingDifference,
 * which uses a flat-plane bearing. The other helpers handle device location settings, midpoints,
 * circle outlines and the visible map bounds. None of the helpers share mutable state.
 */
package via.rider.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.RoutePoint;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.common.listeners.LocationFix;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.place.Coordinate;
import via.rider.model.WeightedLocation;

public class GeoUtils {

  private static final ViaLogger logger = ViaLogger.forClass(GeoUtils.class);

  /**
   * Returns an empty list for a null location, otherwise a one-element list. Time is converted
   * from milliseconds to seconds, so 1500 ms becomes 1.5. The Location bearing fills two of the
   * LocationFix slots.
   */
  public static List<LocationFix> buildLocationList(Location location) {
    List<LocationFix> list = new LinkedList<>();
    if (location != null) {
      GeoPoint geoPoint = new GeoPoint(
          location.getLatitude(), location.getLongitude());
      LocationFix loc = new LocationFix(
          (double) location.getTime() / 1000, geoPoint, (double) location.getAccuracy(),
          location.getAltitude(), 0.0, (double) location.getBearing(),
          (double) location.getBearing(), (double) location.getSpeed());
      list.add(loc);
    }

    return list;
  }

  /**
   * Return true if at least one location provider is turned on
   * @param context application context
   * @return true if at least one location provider is turned on
   */
  public static boolean isLocationModeEnabled(@NonNull Context context) {
    int locationMode;
    try {
      // If the LOCATION_MODE setting cannot be read, the answer comes from the per-provider check
      // instead.
      locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
      return isLocationProviderEnabled(context);
    }

    switch (locationMode) {
      case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY :
      case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
      case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
        return true;
      default: return false;
    }
  }

  /**
   * Return true if both GPS and network providers are turned on
   * @param context application context
   * @return true if both providers are turned on
   */
  public static boolean isLocationProviderEnabled(@NonNull Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled, network_enabled;
    gps_enabled = false;
    network_enabled = false;

    // Each provider is queried in its own try block, so a failure on one provider leaves only that
    // flag false while the other is still checked.
    try {
      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {
      logger.error("checkLocationServicesEnabled(), exception");
    }

    try {
      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ex) {
      logger.error("checkLocationServicesEnabled(), exception");
    }

    return gps_enabled && network_enabled;
  }

  public static LatLng toLatLng(@Nullable GeoPoint geoPoint) {
    return geoPoint != null ? new LatLng(geoPoint.getLat(), geoPoint.getLng()) : null;
  }

  public static LatLng toLatLng(@Nullable Coordinate coordinate) {
    return coordinate != null ? new LatLng(coordinate.getLatitude(), coordinate.getLongitude()) : null;
  }

  public static LatLng toLatLng(@Nullable PlaceDetails placeDetails) {
    return placeDetails != null ? toLatLng(placeDetails.getLatlng()) : null;
  }

  /**
   * A null LatLng yields null even though the parameter is annotated NonNull.
   */
  public static GeoPoint toGeoPoint(@NonNull LatLng latLng) {
    return latLng != null ? new GeoPoint(latLng.latitude, latLng.longitude) : null;
  }

  /**
   * An empty or null area collection counts as "inside everywhere" and returns true. Otherwise the
   * point must fall in at least one polygon, with geodesic set to false.
   */
  public static boolean isInAnyArea(Collection<ServiceArea> areas, LatLng latLng) {
    if (!CollectionUtils.isNullOrEmpty(areas)) {
      for (ServiceArea area : areas) {
        if (PolyUtil.containsLocation(latLng, area.getGoogleTypLatLngList(), false)) {
          return true;
        }
      }
    } else {
      return true;
    }
    return false;
  }

  public static List<LatLng> toLatLngList(List<GeoPoint> geoPoints) {
    List<LatLng> latLngList = new ArrayList<>();
    if (geoPoints != null && !geoPoints.isEmpty()) {
      for (GeoPoint gp : geoPoints) {
        latLngList.add(GeoUtils.toLatLng(gp));
      }
    }

    return latLngList;
  }

  /**
   * Unlike isInAnyArea, an empty collection returns false. Only areas whose supplier is among the
   * given suppliers are tested. Each of those areas uses its Google polygon, or a polygon built
   * from its GeoPoint list when that is null or empty.
   */
  public static boolean isInSupplierArea(LatLng latLng, Collection<ServiceArea> areas, RideSupplier ...suppliers) {
    if (areas != null && !areas.isEmpty()) {
      Set<RideSupplier> rsSet = new HashSet<>(Arrays.asList(suppliers));
      for (ServiceArea area : areas) {
        if (rsSet.contains(area.getRideSupplier())) {
          if (PolyUtil.containsLocation(latLng,
              area.getGoogleTypLatLngList() != null && !area.getGoogleTypLatLngList().isEmpty()
                  ? area.getGoogleTypLatLngList() : GeoUtils.toLatLngList(area.getLatLngList()), false)) {
            return true;
          }
        }
      }
    } else {
      return false;
    }
    return false;
  }

  public static boolean isInSupplierArea(GeoPoint geoPoint, Collection<ServiceArea> areas, RideSupplier ...suppliers) {
    return isInSupplierArea(GeoUtils.toLatLng(geoPoint), areas, suppliers);
  }

  /**
   * Returns the great-circle distance in metres. If either point is null, it logs the problem and
   * returns 0.
   */
  public static float getDistance(LatLng startPoint, LatLng endPoint) {
    if (startPoint != null && endPoint != null) {
      float[] distance = {0};
      Location.distanceBetween(startPoint.latitude, startPoint.longitude,
          endPoint.latitude, endPoint.longitude, distance);
      return Math.abs(distance[0]);
    } else {
      logger.error("Some of point is null : startPoint = " + startPoint + " endPoint = " + endPoint);
      return 0;
    }
  }

  /**
   * Returns {snapStart, snapEnd, closest}. Each segment i to i+1 is scored as its bearing
   * difference in degrees plus the metres from the location to its nearest point, and the lowest
   * score wins. The scan stops at the first point with a non-zero stop id. If no segment was
   * scored by then, both ends are set to that point and closest stays null. With fewer than two
   * route points, all three entries are null.
   */
  public static LatLng[] findClosestSegment(WeightedLocation location, List<RoutePoint> routePoints) {
    LatLng snapEnd;
    LatLng snapStart;
    if (location == null) {
      return null;
    }
    LatLng loc = new LatLng(location.toLatLng().latitude, location.toLatLng().longitude);
    double distance = Double.MAX_VALUE;
    LatLng closest = null;
    snapStart = null;
    snapEnd = null;
    for (int i = 0; i < routePoints.size(); i++) {
      // The last point has no successor to form a segment with, so the loop ends there.
      if (i+1 >= routePoints.size()) {
        break;
      }
      if (routePoints.get(i).getStopPointId() == 0) {
        LatLng x1 = routePoints.get(i).getGoogleLatLng();
        LatLng x2= routePoints.get(i + 1).getGoogleLatLng();

        LatLng current = nearestPointOnSegment(x1, x2, loc);
        double currDiff = bearingDifference(x1, x2, location.getBearing()) + GeoUtils.getDistance(loc, current);
        if (currDiff < distance) {
          distance = currDiff;
          closest = current;
          snapStart = x1;
          snapEnd = x2;
        }
      } else {
        if (snapStart == null) {
          snapStart = routePoints.get(i).getGoogleLatLng();
          snapEnd = snapStart;
        }
        break;
      }
    }

    return new LatLng[] {snapStart, snapEnd, closest};
  }

  /**
   * Projects p onto the line through s1 and s2 in Mercator space. The ratio dotProduct/len_sq is
   * the fraction along the segment. For example, S1=(0,0), S2=(10,0) and P=(4,3) give 40/100=0.4,
   * which yields (4,0). Fractions outside (0,1) return the nearer endpoint. This branch also
   * covers s1 equal to s2, where len_sq is 0 and no division happens.
   */
  private static LatLng nearestPointOnSegment(LatLng s1, LatLng s2, LatLng p) {
    double[] S1 = MercatorProjection.toMercator(s1);
    double[] S2 = MercatorProjection.toMercator(s2);
    double[] P = MercatorProjection.toMercator(p);

    // S1 = StartPoint
    // S2 = EndPoint
    // p = Point to transform
    double Px = P[0] - S1[0];
    double Py = P[1] - S1[1];
    double Vx = S2[0] - S1[0];
    double Vy = S2[1] - S1[1];
    double len_sq = (Vx * Vx + Vy * Vy);
    double dotProduct = Px*Vx + Py*Vy;
    double results[];
    if (dotProduct > 0 && dotProduct < len_sq) {
      results = new double[]{S1[0] + (Vx*dotProduct/len_sq),
          S1[1] + (Vy*dotProduct/len_sq)};
    } else {
      if (getDistance(s1, p) <= getDistance(s2, p)) {
        return s1;
      }
      return s2;
    }
    return MercatorProjection.fromMercator(results[0], results[1]);
  }

  /**
   * Takes the shorter way around the circle. A segment bearing of 350 against a heading of 10
   * gives min(340, 20) = 20.
   */
  private static double bearingDifference(LatLng x1, LatLng x2, double bearing) {
    double bs = bearing(x1, x2);
    return Math.min(Math.abs(bs - bearing), 360 - Math.abs(bs - bearing));
  }

  /**
   * Return the bearing between two points in the interval [0.0, 360.0)
   */
  private static double bearing(LatLng p1, LatLng p2) {
    double lat1 = p1.latitude;
    double lng1 = p1.longitude;
    double lat2 = p2.latitude;
    double lng2 = p2.longitude;
    double diffLong = lng2 - lng1;
    double ay = lat2 - lat1;
    double bearing = Math.toDegrees(Math.atan2(diffLong, ay));

    if (bearing < 0) {
      bearing += 360;
    }
    return bearing;
  }

  /**
   * Location.bearingTo gives the initial great-circle bearing, which lies in (-180, 180], unlike
   * the [0, 360) range of bearing().
   */
  public static float computeBearing(LatLng point1, LatLng point2) {
      Location loc1 = new Location((String) null);
      Location loc2 = new Location((String) null);
      loc1.setLatitude(point1.latitude);
      loc1.setLongitude(point1.longitude);
      loc2.setLatitude(point2.latitude);
      loc2.setLongitude(point2.longitude);
      return loc1.bearingTo(loc2);
  }

  /**
   * Spherical midpoint formula using the destination's latitude components (bx, by). The result
   * follows the great circle between the two points rather than averaging their coordinates.
   */
  public static LatLng getMidpoint(@NonNull LatLng source, @NonNull LatLng destination) {

    double lat1 = source.latitude;
    double lat2 = destination.latitude;
    double lon1 = source.longitude;
    double dLon = Math.toRadians(destination.longitude - source.longitude);

    //convert to radians
    double lat1Rads = Math.toRadians(lat1);
    double lat2Rads = Math.toRadians(lat2);
    double lon1Rads = Math.toRadians(lon1);


    double bx = Math.cos(lat2Rads) * Math.cos(dLon);
    double by = Math.cos(lat2Rads) * Math.sin(dLon);

    double lat3Rads = Math.atan2(Math.sin(lat1Rads) + Math.sin(lat2Rads), Math.sqrt((Math.cos(lat1Rads) + bx) * (Math.cos(lat1Rads) + bx) + by * by));
    double lon3Rads = lon1Rads + Math.atan2(by, Math.cos(lat1Rads) + bx);

    return new LatLng(Math.toDegrees(lat3Rads), Math.toDegrees(lon3Rads));
  }

  /**
   * Steps 0.3 rad from 0 up to 2π, which gives about 21 points, and the last point does not close
   * the ring. Angle 0 places a point due east of the centre. Longitude offsets are divided by
   * cos(lat) so the shape stays round on the map. Radius is in metres, measured on a 6371 km
   * sphere.
   */
  public static ArrayList<LatLng> makeCircle(LatLng center, double radius) {
    ArrayList<LatLng> circlePoints = new ArrayList<>();
    double lat = center.latitude * Math.PI / 180;
    double lng = center.longitude * Math.PI / 180;
    double R = 6371000;
    double d = 0.3; // angle step

    for (double angle = 0; angle <= Math.PI * 2; angle += d) {
      double angularRadius = radius / R;

      double p2Lat = Math.sin(angle) * angularRadius + lat;

      double p2Lon = angularRadius * Math.cos(angle) / Math.cos(lat) + lng;

      circlePoints.add(new LatLng(p2Lat * 180 / Math.PI, p2Lon * 180 / Math.PI));
    }
    return circlePoints;
  }

  public static LatLngBounds getVisibleBounds(Activity activity, GoogleMap map) {
      View decorView = activity.getWindow().getDecorView();
      Rect rect = new Rect();
      decorView.getWindowVisibleDisplayFrame(rect);
      // The top-right screen corner is taken at y=0 and the bottom-left at the visible frame's
      // bottom edge. This maps the window's visible area to map coordinates.
      Point newNE = new Point(rect.right,0);
      Point newSW = new Point(0,rect.bottom);

      try {
          LatLng upRight = map.getProjection().fromScreenLocation(newNE);
          LatLng downLeft = map.getProjection().fromScreenLocation(newSW);
          return new LatLngBounds(downLeft, upRight);
      }
      catch (IllegalArgumentException e) {
          //dummy bounds
          Crashlytics.logException(e);
          // If the projection yields an invalid box, the exception is reported and bounds
          // containing only (0,0) are returned.
          return LatLngBounds.builder().include(new LatLng(0d, 0d)).build();
      }
  }
}
