/*
 * Flattens the encoded polylines of every step in the first leg of the first route into one list
 * of LatLng points, in step order.
 */
package via.rider.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import via.rider.frontend.directions.RouteStep;
import via.rider.frontend.response.RoutesStatusMessage;

public class RoutePointsDecoder {
    public static List<LatLng> decodeRoutePoints(@NonNull RoutesStatusMessage statusMessage) {
        List<LatLng> results = new ArrayList<>();
        // A null or empty level anywhere along routes, legs or steps gives an empty list rather
        // than an exception.
        if (statusMessage.getRoutes() != null
                && !statusMessage.getRoutes().isEmpty()
                && statusMessage.getRoutes().get(0) != null
                && statusMessage.getRoutes().get(0).getLegs() != null
                && !statusMessage.getRoutes().get(0).getLegs().isEmpty()
                && statusMessage.getRoutes().get(0).getLegs().get(0) != null
                && statusMessage.getRoutes().get(0).getLegs().get(0).getSteps() != null
                && !statusMessage.getRoutes().get(0).getLegs().get(0).getSteps().isEmpty()) {
            for (RouteStep routeStep : statusMessage.getRoutes().get(0).getLegs().get(0).getSteps()) {
                // Steps with no polyline or with empty points are skipped, and the points of the
                // remaining steps are appended in order.
                if (routeStep != null && routeStep.getEncodedPolyline() != null) {
                    if (!TextUtils.isEmpty(routeStep.getEncodedPolyline().getPoints())) {
                        results.addAll(PolyUtil.decode(routeStep.getEncodedPolyline().getPoints()));
                    }
                }
            }
        }
        return results;
    }
}
