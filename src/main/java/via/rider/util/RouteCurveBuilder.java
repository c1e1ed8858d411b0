/*
 * Builds a curved route between two points off the main thread and hands it to a listener as a
 * ServiceArea. buildCurve makes a quadratic Bézier polyline bowed to one side; buildRouteSegments
 * resamples it into evenly spaced points, groups them into zones and adds a closing heading; the
 * result is posted to the UI thread.
 */
package via.rider.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

import via.rider.listeners.PlaceListener;
import via.rider.model.ServiceArea;

public class RouteCurveBuilder {

    protected static final ViaLogger LOG = ViaLogger.forClass(RouteCurveBuilder.class);

    private static ArrayList<LatLng> buildCurve(LatLng source, LatLng endPoint, boolean isPreview) {

        double segments = 30;
        double t;
        double distance;
        double heading;
        double multiplier;
        ArrayList<LatLng> lines = new ArrayList<>();

        try {

            distance = SphericalUtil.computeDistanceBetween(source, endPoint);
            heading = SphericalUtil.computeHeading(source, endPoint);

            // Sign 0 (made -1 below) bows the curve right of travel, 1 bows it left. In preview,
            // headings of 90° or more in absolute value pick the side by comparing longitudes,
            // with a 1.4 forward factor from 140°; other negative headings bow left and the rest
            // bow right. Outside preview the bow is always right, with factor 0.8.
            int sign = 0;
            if (isPreview) {
                multiplier = 1;
                if (Math.abs(heading) >= 90 && Math.abs(heading) < 140) {
                    multiplier = 1;
                    if (source.longitude <= endPoint.longitude) {
                        sign = 0;
                    } else {
                        sign = 1;
                    }
                } else if (Math.abs(heading) >= 140) {
                    multiplier = 1.4;
                    if (source.longitude <= endPoint.longitude) {
                        sign = 0;
                    } else {
                        sign = 1;
                    }
                } else if (heading < 0) {
                    multiplier = 1;
                    sign = 1;
                }
            } else {
                multiplier = 0.8;
            }

            int multiply = sign != 0 ? 1 : -1;
            // Control point: e.g. a 1000 m route outside preview goes 400 m forward along the
            // heading, then 400 m to its right.
            LatLng middlePoint = SphericalUtil.computeOffset(SphericalUtil.computeOffset(source, multiplier * distance / 2, heading), 0.8 * distance * multiply / 2, heading - 90);
            lines.add(source);
            // Quadratic Bézier blended in raw latitude and longitude, stepping t by 1/30; t = 0
            // repeats the source already added, and endPoint is appended after the loop in case
            // accumulated rounding stops t short of 1.
            for (t = 0; t <= 1; t += 1 / segments) {
                double lng = (1 - t) * (1 - t) * source.longitude
                        + 2 * (1 - t) * t * middlePoint.longitude
                        + t * t * endPoint.longitude;
                double lat = (1 - t) * (1 - t) * source.latitude + 2 * (1 - t) * t * middlePoint.latitude
                        + t * t * endPoint.latitude;
                LatLng point = new LatLng(lat, lng);
                lines.add(point);
            }
            lines.add(endPoint);

        } catch (Exception e) {
            // On any failure the points gathered so far, possibly none, are returned.
            e.printStackTrace();
        }
        return lines;
    }

    private static ServiceArea buildRouteSegments(List<LatLng> polylineContainer, LatLng lastPoint, boolean isPreview) {
        List<LatLng> routePoints = new ArrayList<>();
        double nearest = Double.MAX_VALUE;
        double distance;
        for (int i = 0; i < polylineContainer.size() - 1; i++) {
            distance = SphericalUtil.computeDistanceBetween(polylineContainer.get(i), polylineContainer.get(i + 1));
            // Gaps of 1 m or less, such as the repeated source point, are ignored so the step
            // length comes from the shortest real gap.
            if (distance > 1 && distance < nearest) {
                nearest = distance;
            }
        }
        // Step length is half (preview) or a quarter of that gap; preview also skips the first two
        // and last two polyline points.
        double line = nearest / (isPreview ? 2 : 4);
        int start = isPreview ? 2 : 0;
        LatLng lastLine = polylineContainer.get(isPreview ? 1 : 0);
        LatLng point;
        //add first point besides start point
        if (!isPreview) {
            routePoints.add(lastLine);
        }
        for (int i = start; i < polylineContainer.size() - start; i++) {
            distance = SphericalUtil.computeDistanceBetween(lastLine, polylineContainer.get(i));
            double heading = SphericalUtil.computeHeading(lastLine, polylineContainer.get(i));
            // Whole steps toward the target: a 12 m gap with 5 m steps adds two points and moves
            // the anchor 10 m, carrying 2 m on. With no whole step the target itself is added and
            // the anchor stays put.
            int segment = Double.valueOf(distance / line).intValue();
            point = lastLine;
            for (int j = 0; j < segment; j++) {
                LatLng endPoint = SphericalUtil.computeOffset(point, line, heading);
                point = endPoint;
                routePoints.add(endPoint);
            }
            if (segment == 0) {
                routePoints.add(polylineContainer.get(i));
            }
            lastLine = point;
        }
        //add last point
        if (!isPreview) {
            routePoints.add(polylineContainer.get(polylineContainer.size() - 1));
        }
        //build routing object
        List<List<LatLng>> routeZones = new ArrayList<>();
        int offSet = isPreview ? 5 - 2 : 5;
        List<LatLng> zone;
        if (routePoints.size() > 5) {
            // Only with more than 5 points, windows start every 5 points and take offSet + 1
            // points, cut short at the last index: 13 points outside preview give 0–5, 5–10 and
            // 10–12.
            for (int zoneI = 0; zoneI < routePoints.size() - 1; zoneI += 5) {
                if ((zoneI + offSet) <= (routePoints.size() - 1)) {
                    zone = new ArrayList<>();
                    for (int zoneJ = 0; zoneJ <= offSet; zoneJ++) {
                        zone.add(routePoints.get(zoneI + zoneJ));
                    }
                } else {
                    int overflow = (zoneI + offSet) - (routePoints.size() - 1);
                    zone = new ArrayList<>();
                    for (int zoneJ = 0; zoneJ <= offSet - overflow; zoneJ++) {
                        zone.add(routePoints.get(zoneI + zoneJ));
                    }
                }
                if (!zone.isEmpty()) {
                    routeZones.add(zone);
                }
            }
        }
        LOG.debug("lines = " + routePoints.size());
        ServiceArea serviceArea = null;
        if (routePoints.size() > 0) {
            // Azimuth points from the second-to-last route point to the requested end point.
            double azimuth = SphericalUtil.computeHeading(routePoints.get(routePoints.size() - 2), lastPoint);
            serviceArea = new ServiceArea(routeZones, azimuth, routePoints.get(routePoints.size() - 1));
        }
        return serviceArea;

    }

    public static void computeCurveAsync(final LatLng source, final LatLng endPoint, final boolean isPreview, final PlaceListener listener) {
        new Thread(() -> {
            List<LatLng> polyline = buildCurve(source, endPoint, isPreview);
            if (polyline != null && !polyline.isEmpty()) {
                final ServiceArea serviceArea = computeSegments(polyline, endPoint, isPreview);
                // The listener is checked and called on the UI thread; if the curve came back
                // empty it is never called.
                UiHelper.runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onPlace(serviceArea);
                    }
                });
            }
        }).start();
    }

    private static ServiceArea computeSegments(List<LatLng> polyline, LatLng endPoint, boolean isPreview) {
        return buildRouteSegments(polyline, endPoint, isPreview);
    }
}
