/*
 * Asks the road-snapping service to move a single coordinate onto the nearest road and reports the
 * first snapped point. A missing listener throws, a missing origin is reported as an error without
 * a request, and any reply lacking a first snapped point is also reported as an error.
 */
package via.rider.util;

import com.google.android.gms.maps.model.LatLng;

import via.rider.frontend.error.APIError;
import via.rider.frontend.request.GetSnapToRoad;
import via.rider.frontend.response.SnappedPointsMessage;

public final class SnapToRoadHelper {

    private static final ViaLogger log = ViaLogger.forClass(SnapToRoadHelper.class);

    public interface SnapToRoadListener {
        void onSnapped(LatLng snapPoint);

        void onError(Exception error);
    }

    /**
     * Sends the request immediately and returns it, or returns null when origin is null. The
     * listener is called on either the success or the error path, never both.
     */
    public static GetSnapToRoad snapToRoad(LatLng origin, String key, SnapToRoadListener listener) {

        if (listener == null) {
            log.error("ISnapToRoadListener must be declared");
            // A null listener is a programming error and throws, since no other channel could
            // report the outcome.
            throw new IllegalStateException("ISnapToRoadListener must be declared");
        }

        if (origin == null) {
            log.error("Origin point must be declared");
            listener.onError(new APIError("Origin point must be declared"));
            return null;
        }

        GetSnapToRoad getSnapToRoad = new GetSnapToRoad(origin,
                                                        true,
                                                        key,
                                                        (SnappedPointsMessage response) -> {
                                                            log.debug("GoogleSnapToRoadResponse: " + response);
                                                            // A response counts as valid only when its first
                                                            // snapped point exists; only that first point is
                                                            // used, and later points are ignored.
                                                            if (response == null ||
                                                                    response.getSnappedPoints() == null ||
                                                                    response.getSnappedPoints().isEmpty() ||
                                                                    response.getSnappedPoints().get(0) == null) {
                                                                listener.onError(new APIError("response doesn't have all required fields"));
                                                            } else {
                                                                listener.onSnapped(GeoUtils.toLatLng(response.getSnappedPoints().get(0).getLocation()));
                                                            }
                                                        },
                                                        error -> {
                                                            log.debug("GoogleSnapToRoadResponse: onErrorResponse: " + error);
                                                            listener.onError(error);
                                                        });

        getSnapToRoad.send();

        return getSnapToRoad;
    }
}
