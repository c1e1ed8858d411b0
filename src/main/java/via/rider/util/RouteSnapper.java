/*
 * Snaps an origin location onto a route given as a list of stop points. It trims the route to the
 * stops ahead of the nearest segment. snap() first calls findSnapPoint, which projects the origin
 * onto the closest segment and sets stopPoints to the route from that segment's start. snap() then
 * decides whether the snap holds and replaces the first remaining stop with the snapped or origin
 * position. It returns an Observable that emits the result once. snappedStop persists between
 * calls, so a snapper reused after a failed projection can keep its previous snap while it still
 * passes the checks.
 */
package via.rider.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import via.rider.frontend.dto.RoutePoint;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.model.WeightedLocation;

public class RouteSnapper {

    private static final ViaLogger log = ViaLogger.forClass(RouteSnapper.class);

    /**
     * An object of this class is obtained from {@see RouteSnapper} once snap() completes. It Contains all the needed
     * properties for the snapping results.
     */
    public static class SnapResult {
        private WeightedLocation point;
        private List<RoutePoint> stops;

        /**
         * point is the snapped position or null, and stops is the trimmed route whose first entry
         * may have been replaced.
         */
        SnapResult(WeightedLocation point, List<RoutePoint> stops) {
            this.point = point;
            this.stops = stops;
        }

        public List<RoutePoint> getStops() {
            return stops;
        }
    }

    private boolean shouldSnap = false;
    private final WeightedLocation origin;
    private List<RoutePoint> inputStops;
    private List<RoutePoint> stopPoints;
    private WeightedLocation snappedStop;
    private boolean strictSnap;

    public RouteSnapper(WeightedLocation origin,
                        boolean strictSnap,
                        List<RoutePoint> inputStops) {
        this.inputStops = inputStops;
        this.origin = origin;
        this.strictSnap = strictSnap;
    }

    public io.reactivex.Observable<SnapResult> snap() {

        WeightedLocation point = findSnapPoint(origin);

        if (point != null) {
            shouldSnap = shouldSnap(point);
            snappedStop = point;
        } else if (snappedStop != null) {
            // With no new projection, the previous snap is kept only while it is still near the
            // origin and, when not strict, heading-compatible.
            shouldSnap = shouldSnap(snappedStop);

            if (!shouldSnap) {
                snappedStop = null;
            }

            log.debug("mShouldSnapToRoad = " + (shouldSnap ? "Snapped!" : "not..."));
        } else {
            shouldSnap = false;
        }

        if (stopPoints != null && !stopPoints.isEmpty()) {
            if (snappedStop != null) {
                // stopPoints can be a subList view of inputStops, so this write also changes the
                // caller's input list.
                stopPoints.set(0, new RoutePoint(new GeoPoint(snappedStop.toLatLng()),
                        stopPoints.get(0).getStopPointId()));
            } else if (stopPoints.size() == 1) {
                // A single remaining stop with no snap is moved onto the origin itself.
                stopPoints.set(0, new RoutePoint(new GeoPoint(origin.toLatLng()),
                        stopPoints.get(0).getStopPointId()));
            }
        }

        // The result is computed now and only delivered on subscription; an empty or missing stop
        // list is reported as an error.
        return io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<SnapResult>) o -> {
            if (!o.isDisposed()) {
                if (stopPoints != null && stopPoints.size() > 0) {
                    o.onNext(new SnapResult(snappedStop, stopPoints));
                } else {
                    o.onError(new Throwable());
                }
            }
        });
    }

    private WeightedLocation findSnapPoint(WeightedLocation point) {
        if (inputStops == null) {
            return null;
        }

        WeightedLocation snapPoint = null;
        // With fewer than two stops there is no segment to project onto, so the whole list is kept
        // and no snap point is returned.
        if (inputStops.size() > 1) {
            LatLng[] segment = GeoUtils.findClosestSegment(point, inputStops);

            for (int i = 0; i < inputStops.size(); ++i) {
                LatLng latLng = inputStops.get(i).getGoogleLatLng();
                // The segment start is matched to a stop by exact coordinate equality, and the
                // route is trimmed to begin at that stop.
                if (segment[0].latitude == latLng.latitude && segment[0].longitude == latLng.longitude) {
                    stopPoints = inputStops.subList(i, inputStops.size());
                    if (segment[2] != null) {
                        snapPoint = new WeightedLocation(segment[2]);

                        float bearing = GeoUtils.computeBearing(segment[0], segment[1]);
                        // Bearings are normalized to 0 to 360, e.g. -90 becomes 270, to match the
                        // scale isSimilarHeading compares.
                        snapPoint.setBearing(bearing < 0 ? bearing + 360 : bearing);
                    }

                    break;
                }
            }
        } else {
            stopPoints = inputStops;
        }

        return snapPoint;
    }

    /**
     * A snap holds when the point is within the distance limit of the origin. Unless strictSnap is
     * set, the headings must also be within 75 degrees.
     */
    private boolean shouldSnap(WeightedLocation snapPoint) {
        boolean isNearEnough = isNear(snapPoint, origin);
        boolean headingHint = !strictSnap && !isSimilarHeading(snapPoint, origin);

        return isNearEnough && !headingHint;
    }

    private boolean isNear(WeightedLocation point1, WeightedLocation point2) {
        if (point1 == null) {
            return false;
        }
        LatLng latLngFrom = new LatLng(point2.toLatLng().latitude, point2.toLatLng().longitude);
        return GeoUtils.getDistance(latLngFrom, point1.toLatLng()) < 30.0;
    }

    /**
     * Compares bearings on a circle: 350 and 10 give a raw difference of 340, folded to 20, which
     * counts as similar.
     */
    private boolean isSimilarHeading(WeightedLocation point1, WeightedLocation point2) {
        double diff = Math.abs(point1.getBearing() - point2.getBearing());

        if (diff > 180.0) {
            diff = 360.0 - diff;
        }

        return diff <= 75.0;
    }
}
