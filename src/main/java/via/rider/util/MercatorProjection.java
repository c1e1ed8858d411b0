/*
 * Converts between WGS84 latitude/longitude and spherical Mercator metres with a single radius of
 * 6378137. GeoUtils uses it to do flat vector math on short route segments. Inputs and outputs are
 * clamped to ±90 latitude and wrapped to ±180 longitude.
 */
package via.rider.util;

import com.google.android.gms.maps.model.LatLng;

public class MercatorProjection {

    private static double equatorialRadius = 6378137.0;
    private static double polarRadius = 6378137.0;


    public static double[] toMercator(LatLng latLng) {
        double lat = clampLatitude(latLng.latitude);
        double lon = normalizeLongitude(latLng.longitude);

        double latRad = Math.toRadians(lat);
        double lonRad = Math.toRadians(lon);

        // x is simply radius times longitude in radians, so 180° maps to about 20037508 m.
        double z = polarRadius * lonRad;
        // y = R·ln(tan(π/4 + lat/2)). At lat -90 this is ln(0), which is negative infinity, and at
        // +90 it is a very large finite value.
        double y = equatorialRadius * Math.log(Math.tan((latRad + (Math.PI / 2)) / 2));
        return new double[]{
                z,
                y
        };
    }

    public static LatLng fromMercator(double x, double y) {
        // Inverse of the y formula. It yields radians, which are converted to degrees below.
        double latRad = 2 * Math.atan(Math.exp(y / equatorialRadius)) - (Math.PI/2);
        double lonRad = x / polarRadius;

        double lat = Math.toDegrees(latRad);
        double lon = Math.toDegrees(lonRad);

        lat = clampLatitude(lat);
        lon = normalizeLongitude(lon);
        return new LatLng(lat, lon);
    }

    /**
     * Values already within [-180, 180] pass through unchanged. Otherwise 190 becomes (370 % 360)
     * - 180 = -170, and -190 becomes 180 + (-10 % 360) = 170.
     */
    private static double normalizeLongitude(double lon) {
        double result = lon;
        if (result < -180.0 || result > 180.0) {
            result = ((result + 180.0) % 360.0);
            if (result < 0) {
                result = 180.0 + result;
            } else {
                result = -180.0 + result;
            }
        }
        return result;
    }

    private static double clampLatitude(double lat) {
        double result = lat;
        result = result > 90.0 ? 90.0 : result;
        result = result < -90.0 ? -90.0 : result;
        return result;
    }
}
