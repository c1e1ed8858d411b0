// Stand-in for the Google web services the app calls at absolute addresses (Places autocomplete and details,
// Geocoding forward and reverse, Directions, Roads snapToRoads, Street View metadata) and for the location SDK's
// server (POST /v1/track): servers not to be had here. Answers in their JSON shapes from the small gazetteer in Geo
// and straight-line routes.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.Json.a;
import static standin.Json.geoPoint;
import static standin.Json.o;

/**
 * Answers Google Maps web-service requests from the small gazetteer in Geo rather than the live
 * services, so only those places and the service area are covered. Routes, snapped paths and
 * panoramas are straight lines or made-up values, not road or imagery data. track keeps each
 * install's last inside/outside state in insideByUser, so a later call can report entering or
 * leaving the single service-area geofence.
 */
final class GoogleServices {

    /** Last known inside/outside state of each tracked install, for geofence transitions. */
    private final Map<String, Boolean> insideByUser = new HashMap<>();

    /**
     * The live services reject a key that is invalid or not enabled for the API with
     * REQUEST_DENIED; here any non-blank key passes.
     */
    private static boolean missingKey(Map<String, String> q) {
        String key = q.get("key");
        return key == null || key.trim().isEmpty();
    }

    private static ObjectNode denied() {
        return o("status", "REQUEST_DENIED", "error_message", "The provided API key is invalid.");
    }

    private static ObjectNode viewport(double lat, double lng) {
        double[] ne = Geo.offset(lat, lng, 45, 150);
        double[] sw = Geo.offset(lat, lng, 225, 150);
        return o("northeast", geoPoint(ne[0], ne[1]), "southwest", geoPoint(sw[0], sw[1]));
    }

    private static ObjectNode component(String longName, String shortName, String... types) {
        return o("long_name", longName, "short_name", shortName, "types", a((Object[]) types));
    }

    private static ObjectNode geocodeResult(Geo.Place p) {
        List<ObjectNode> comps = new ArrayList<>();
        if (!p.streetNumber.isEmpty()) {
            comps.add(component(p.streetNumber, p.streetNumber, "street_number"));
        }
        comps.add(component(p.route, p.route, "route"));
        comps.add(component(Geo.CITY_NAME, Geo.CITY_NAME, "locality", "political"));
        comps.add(component(Geo.CITY_NAME, "SG", "country", "political"));
        comps.add(component(p.postalCode, p.postalCode, "postal_code"));
        return o("address_components", a(comps), "formatted_address", p.address(), "partial_match", false,
                "place_id", p.id,
                "geometry", o("location", geoPoint(p.lat, p.lng), "location_type", "ROOFTOP", "viewport", viewport(p.lat, p.lng)),
                "types", p.streetNumber.isEmpty() ? a("route") : a("street_address"));
    }

    /** GET /maps/api/place/autocomplete/json?input=&location=&radius=&key= */
    ObjectNode autocomplete(Map<String, String> q) {
        if (missingKey(q)) {
            return denied();
        }
        String input = q.get("input");
        if (input == null) {
            return o("status", "INVALID_REQUEST", "predictions", a());
        }
        double[] bias = Geo.parseLatLng(q.get("location"));
        List<ObjectNode> preds = new ArrayList<>();
        for (Geo.Place p : Geo.search(input, bias == null ? null : bias[0], bias == null ? null : bias[1])) {
            preds.add(o("description", p.description(), "place_id", p.id,
                    "structured_formatting", o("main_text", p.name, "secondary_text", p.address()),
                    "types", a("establishment")));
        }
        return o("status", preds.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", a(preds));
    }

    /** GET /maps/api/geocode/json?address=&key= (forward) or ?latlng=&result_type=&key= (reverse). */
    ObjectNode geocode(Map<String, String> q) {
        if (missingKey(q)) {
            return denied();
        }
        List<ObjectNode> results = new ArrayList<>();
        if (q.get("latlng") != null) {
            double[] ll = Geo.parseLatLng(q.get("latlng"));
            if (ll == null) {
                return o("status", "INVALID_REQUEST", "results", a());
            }
            String wanted = q.get("result_type");
            List<Geo.Place> byDistance = new ArrayList<>(Geo.PLACES);
            byDistance.sort((x, y) -> Double.compare(Geo.distanceMeters(ll[0], ll[1], x.lat, x.lng),
                    Geo.distanceMeters(ll[0], ll[1], y.lat, y.lng)));
            for (Geo.Place p : byDistance) {
                // Only gazetteer places within 1500 m come back, nearest first, so a point far
                // from them gives ZERO_RESULTS, unlike live reverse geocoding, which returns
                // addresses for nearly any point on land.
                if (Geo.distanceMeters(ll[0], ll[1], p.lat, p.lng) > 1500) {
                    break;
                }
                String type = p.streetNumber.isEmpty() ? "route" : "street_address";
                if (wanted == null || wanted.isEmpty() || wanted.contains(type)) {
                    results.add(geocodeResult(p));
                }
            }
        } else if (q.get("address") != null) {
            for (Geo.Place p : Geo.search(q.get("address"), null, null)) {
                results.add(geocodeResult(p));
            }
        } else if (q.get("place_id") != null) {
            Geo.Place p = Geo.placeById(q.get("place_id"));
            if (p != null) {
                results.add(geocodeResult(p));
            }
        } else {
            return o("status", "INVALID_REQUEST", "results", a());
        }
        return o("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", a(results));
    }

    /** GET /maps/api/place/details/json?placeid=&key= */
    ObjectNode placeDetails(Map<String, String> q) {
        if (missingKey(q)) {
            return denied();
        }
        String id = q.get("placeid") != null ? q.get("placeid") : q.get("place_id");
        if (id == null) {
            return o("status", "INVALID_REQUEST");
        }
        Geo.Place p = Geo.placeById(id);
        if (p == null) {
            return o("status", "NOT_FOUND");
        }
        ObjectNode result = geocodeResult(p);
        result.put("name", p.name);
        return o("status", "OK", "result", result);
    }

    private static double[] endpoint(String s) {
        if (s == null) {
            return null;
        }
        double[] ll = Geo.parseLatLng(s);
        if (ll != null) {
            return ll;
        }
        Geo.Place p = s.startsWith("place_id:") ? Geo.placeById(s.substring(9)) : null;
        if (p == null) {
            List<Geo.Place> found = Geo.search(s, null, null);
            p = found.isEmpty() ? null : found.get(0);
        }
        return p == null ? null : new double[]{p.lat, p.lng};
    }

    private static String addressNear(double[] ll) {
        Geo.Place p = Geo.nearest(ll[0], ll[1], 300);
        return p != null ? p.address() : String.format(Locale.US, "%.6f, %.6f", ll[0], ll[1]);
    }

    private static ObjectNode distanceJson(double meters) {
        String text = meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000);
        return o("text", text, "value", Math.round(meters));
    }

    private static ObjectNode durationJson(long seconds) {
        return o("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
    }

    /** GET /maps/api/directions/json?origin=&destination=&mode=&key=: one straight-line route. */
    ObjectNode directions(Map<String, String> q) {
        if (missingKey(q)) {
            return denied();
        }
        double[] from = endpoint(q.get("origin"));
        double[] to = endpoint(q.get("destination"));
        if (q.get("origin") == null || q.get("destination") == null) {
            return o("status", "INVALID_REQUEST", "routes", a());
        }
        if (from == null || to == null) {
            return o("status", "NOT_FOUND", "routes", a(), "geocoded_waypoints", a());
        }
        String mode = q.get("mode") == null ? "driving" : q.get("mode");
        double speed = "walking".equals(mode) ? 1.3 : "bicycling".equals(mode) ? 4.5 : 8.3; // metres per second
        double meters = Geo.distanceMeters(from[0], from[1], to[0], to[1]);
        long seconds = Math.round(meters / speed);
        // The live service follows roads and gives a step per manoeuvre; here there is one step
        // along the straight line, timed by a fixed speed per mode.
        String points = Geo.encodePolyline(Geo.straightLine(from[0], from[1], to[0], to[1], 50));
        double bearing = Geo.bearing(from[0], from[1], to[0], to[1]);
        String[] compass = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        String head = compass[(int) Math.round(bearing / 45) % 8];
        ObjectNode step = o("start_location", geoPoint(from[0], from[1]), "end_location", geoPoint(to[0], to[1]),
                "html_instructions", "Head <b>" + head + "</b>", "polyline", o("points", points),
                "distance", distanceJson(meters), "duration", durationJson(seconds), "travel_mode", mode.toUpperCase(Locale.ROOT));
        ObjectNode leg = o("start_location", geoPoint(from[0], from[1]), "end_location", geoPoint(to[0], to[1]),
                "start_address", addressNear(from), "end_address", addressNear(to),
                "distance", distanceJson(meters), "duration", durationJson(seconds), "steps", a(step));
        ObjectNode bounds = o("northeast", geoPoint(Math.max(from[0], to[0]), Math.max(from[1], to[1])),
                "southwest", geoPoint(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
        ObjectNode route = o("summary", "Straight line", "legs", a(leg), "overview_polyline", o("points", points),
                "bounds", bounds, "warnings", a(), "waypoint_order", a());
        return o("status", "OK", "routes", a(route));
    }

    /** GET /v1/snapToRoads?path=lat,lng|lat,lng&interpolate=&key= */
    Object[] snapToRoads(Map<String, String> q) {
        if (missingKey(q)) {
            return new Object[]{403, o("error", o("code", 403, "message", "The request is missing a valid API key.",
                    "status", "PERMISSION_DENIED"))};
        }
        String path = q.get("path");
        List<double[]> pts = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("\\|")) {
                double[] ll = Geo.parseLatLng(part);
                if (ll == null) {
                    pts = null;
                    break;
                }
                pts.add(ll);
            }
        }
        if (pts == null || pts.isEmpty() || pts.size() > 100) {
            return new Object[]{400, o("error", o("code", 400, "message", "Invalid path: " + path, "status", "INVALID_ARGUMENT"))};
        }
        boolean interpolate = "true".equalsIgnoreCase(q.get("interpolate"));
        List<ObjectNode> snapped = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            double[] p = pts.get(i);
            // Points come back where they were sent, not moved onto a road, and placeId is built
            // from rounded coordinates rather than being a real place ID.
            snapped.add(o("location", o("latitude", p[0], "longitude", p[1]), "originalIndex", i, "placeId", roadId(p)));
            if (interpolate && i + 1 < pts.size()) {
                double[] n = pts.get(i + 1);
                List<double[]> line = Geo.straightLine(p[0], p[1], n[0], n[1], 25);
                for (int k = 1; k < line.size() - 1; k++) {
                    double[] m = line.get(k);
                    snapped.add(o("location", o("latitude", m[0], "longitude", m[1]), "placeId", roadId(m)));
                }
            }
        }
        return new Object[]{200, o("snappedPoints", a(snapped))};
    }

    private static String roadId(double[] p) {
        return String.format(Locale.US, "road-%.3f-%.3f", p[0], p[1]);
    }

    /** GET /maps/api/streetview/metadata?location=&key= */
    ObjectNode streetViewMetadata(Map<String, String> q) {
        if (missingKey(q)) {
            return denied();
        }
        double[] ll = endpoint(q.get("location"));
        if (ll == null) {
            return o("status", "INVALID_REQUEST");
        }
        // Any point inside the service area gets OK with a made-up pano_id and a fixed date, where
        // the live call reports a panorama only where imagery exists.
        if (!Geo.inServiceArea(ll[0], ll[1])) {
            return o("status", "ZERO_RESULTS");
        }
        return o("status", "OK", "location", geoPoint(ll[0], ll[1]),
                "pano_id", String.format(Locale.US, "pano-%.4f-%.4f", ll[0], ll[1]), "date", "2023-06",
                "copyright", "© Stand-in imagery");
    }

    /** POST /v1/track: geofence events for the service area, computed from the reported point. */
    synchronized Object[] track(JsonNode body, String authorization) {
        if (authorization == null || authorization.trim().isEmpty()) {
            return new Object[]{401, o("meta", o("code", 401, "message", "Unauthorized"))};
        }
        Double lat = Json.dbl(body, "latitude");
        Double lng = Json.dbl(body, "longitude");
        if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) {
            return new Object[]{400, o("meta", o("code", 400, "message", "Invalid location"))};
        }
        String installId = Json.text(body, "installId");
        String userId = Json.text(body, "userId");
        // The SDK keeps the user's "_id" and sends it back as installId, so an anonymous device is known by that id.
        String key = userId != null ? "user-" + Integer.toHexString(("u:" + userId).hashCode())
                : installId != null ? installId : "user-" + java.util.UUID.randomUUID();
        boolean inside = Geo.inServiceArea(lat, lng);
        Boolean before = insideByUser.put(key, inside);
        List<ObjectNode> events = new ArrayList<>();
        ObjectNode geofence = o("_id", "geofence-" + Geo.POLYGON_ID, "tag", "service-area", "externalId", String.valueOf(Geo.POLYGON_ID),
                "description", Geo.CITY_NAME + " service area");
        if (inside && !Boolean.TRUE.equals(before)) {
            events.add(o("type", "user.entered_geofence", "geofence", geofence));
        } else if (!inside && Boolean.TRUE.equals(before)) {
            events.add(o("type", "user.exited_geofence", "geofence", geofence.deepCopy()));
        }
        ObjectNode user = o("_id", key, "userId", userId, "installId", installId,
                "description", Json.text(body, "description"),
                "location", o("type", "Point", "coordinates", a(lng, lat)),
                "locationAccuracy", Json.dbl(body, "accuracy"),
                "foreground", Json.bool(body, "foreground"), "stopped", Json.bool(body, "stopped"),
                "geofences", inside ? a(geofence.deepCopy()) : a());
        return new Object[]{200, o("meta", o("code", 200), "events", a(events), "user", user)};
    }
}
