// Stand-in for the geography behind the rider backend and the Google web services (servers not to be had here):
// the one city, its service-area polygon, a small gazetteer of named places and bus stations, straight-line
// distances and routes, and the standard encoded-polyline format that the app decodes with PolyUtil.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Geo {

    static final long CITY_ID = 1L;
    static final String CITY_NAME = "Singapore";
    static final double CENTER_LAT = 1.3521;
    static final double CENTER_LNG = 103.8198;
    /** Corner distance of the service-area polygon from the centre. */
    static final double AREA_RADIUS_KM = 12.0;
    static final int POLYGON_ID = 11;

    private static final double EARTH_RADIUS_M = 6371008.8;

    /** A named place of the gazetteer, with the address parts Google's geocoder answers with. */
    static final class Place {
        final String id;
        final String name;
        final String streetNumber;
        final String route;
        final String postalCode;
        final double lat;
        final double lng;
        final boolean busStation;

        Place(String id, String name, String streetNumber, String route, String postalCode,
              double lat, double lng, boolean busStation) {
            this.id = id;
            this.name = name;
            this.streetNumber = streetNumber;
            this.route = route;
            this.postalCode = postalCode;
            this.lat = lat;
            this.lng = lng;
            this.busStation = busStation;
        }

        String address() {
            return (streetNumber.isEmpty() ? "" : streetNumber + " ") + route + ", " + CITY_NAME + " " + postalCode;
        }

        String description() {
            return name + ", " + address();
        }
    }

    static final List<Place> PLACES;
    static final double[][] POLYGON;

    static {
        List<Place> p = new ArrayList<>();
        p.add(new Place("sg-ion-orchard", "ION Orchard", "2", "Orchard Turn", "238801", 1.3040, 103.8318, false));
        p.add(new Place("sg-raffles-place", "Raffles Place", "", "Raffles Place", "048616", 1.2840, 103.8515, false));
        p.add(new Place("sg-marina-bay-sands", "Marina Bay Sands", "10", "Bayfront Avenue", "018956", 1.2834, 103.8607, false));
        p.add(new Place("sg-botanic-gardens", "Singapore Botanic Gardens", "1", "Cluny Road", "259569", 1.3138, 103.8159, false));
        p.add(new Place("sg-bishan-mrt", "Bishan MRT Station", "200", "Bishan Road", "579827", 1.3510, 103.8485, false));
        p.add(new Place("sg-amk-hub", "AMK Hub", "53", "Ang Mo Kio Avenue 3", "569933", 1.3691, 103.8480, false));
        p.add(new Place("sg-toa-payoh-central", "Toa Payoh Central", "500", "Lorong 6 Toa Payoh", "310500", 1.3343, 103.8500, false));
        p.add(new Place("sg-jurong-east-mrt", "Jurong East MRT Station", "10", "Jurong East Street 12", "609690", 1.3331, 103.7422, false));
        p.add(new Place("sg-woodlands-mrt", "Woodlands MRT Station", "30", "Woodlands Avenue 2", "738343", 1.4370, 103.7865, false));
        p.add(new Place("sg-novena-square", "Novena Square", "238", "Thomson Road", "307683", 1.3204, 103.8438, false));
        p.add(new Place("sg-changi-airport", "Changi Airport", "60", "Airport Boulevard", "819643", 1.3644, 103.9915, false));
        p.add(new Place("sg-tampines-mall", "Tampines Mall", "4", "Tampines Central 5", "529510", 1.3526, 103.9447, false));
        p.add(new Place("sg-bishan-bus", "Bishan Bus Interchange", "", "Bishan Street 13", "579799", 1.3506, 103.8500, true));
        p.add(new Place("sg-toa-payoh-bus", "Toa Payoh Bus Interchange", "", "Lorong 4 Toa Payoh", "319742", 1.3327, 103.8474, true));
        p.add(new Place("sg-amk-bus", "Ang Mo Kio Bus Interchange", "", "Ang Mo Kio Avenue 6", "569843", 1.3696, 103.8484, true));
        p.add(new Place("sg-jurong-east-bus", "Jurong East Bus Interchange", "", "Jurong East Street 13", "609647", 1.3337, 103.7420, true));
        PLACES = Collections.unmodifiableList(p);

        // An irregular octagon around the centre: radius AREA_RADIUS_KM, a little narrower north-south.
        double[] factors = {1.0, 0.9, 0.8, 0.9, 1.0, 0.85, 0.85, 0.85};
        POLYGON = new double[8][];
        for (int i = 0; i < 8; i++) {
            double bearing = i * 45.0;
            POLYGON[i] = offset(CENTER_LAT, CENTER_LNG, bearing, AREA_RADIUS_KM * 1000 * factors[i]);
        }
    }

    private Geo() {
    }

    /** The point at the given distance and bearing (degrees from north) from a start point. */
    static double[] offset(double lat, double lng, double bearingDeg, double meters) {
        double d = meters / EARTH_RADIUS_M;
        double b = Math.toRadians(bearingDeg);
        double la1 = Math.toRadians(lat);
        double lo1 = Math.toRadians(lng);
        double la2 = Math.asin(Math.sin(la1) * Math.cos(d) + Math.cos(la1) * Math.sin(d) * Math.cos(b));
        double lo2 = lo1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(la1), Math.cos(d) - Math.sin(la1) * Math.sin(la2));
        return new double[]{Math.toDegrees(la2), Math.toDegrees(lo2)};
    }

    /** Great-circle distance in metres. */
    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double la1 = Math.toRadians(lat1);
        double la2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(la2);
        double x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Ray casting over the service-area polygon. */
    static boolean inServiceArea(double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = POLYGON.length - 1; i < POLYGON.length; j = i++) {
            double yi = POLYGON[i][0], xi = POLYGON[i][1];
            double yj = POLYGON[j][0], xj = POLYGON[j][1];
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    static double[] boundsMin() {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
        for (double[] p : POLYGON) {
            min[0] = Math.min(min[0], p[0]);
            min[1] = Math.min(min[1], p[1]);
        }
        return min;
    }

    static double[] boundsMax() {
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : POLYGON) {
            max[0] = Math.max(max[0], p[0]);
            max[1] = Math.max(max[1], p[1]);
        }
        return max;
    }

    static Place placeById(String id) {
        for (Place p : PLACES) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    static Place nearest(double lat, double lng, double maxMeters) {
        Place best = null;
        double bestD = maxMeters;
        for (Place p : PLACES) {
            double d = distanceMeters(lat, lng, p.lat, p.lng);
            if (d <= bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Places whose name or address contains every word of the query (case-insensitive), nearest to the
     * bias point first when one is given.
     */
    static List<Place> search(String query, final Double biasLat, final Double biasLng) {
        List<Place> found = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) {
            return found;
        }
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        // Only the sixteen fixed places are searched, and a place matches only when every query
        // word is a substring of its description; Google's autocomplete is not limited to a fixed
        // list.
        for (Place p : PLACES) {
            String text = p.description().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                if (!text.contains(w)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found.add(p);
            }
        }
        if (biasLat != null && biasLng != null) {
            found.sort((a, b) -> Double.compare(distanceMeters(biasLat, biasLng, a.lat, a.lng),
                    distanceMeters(biasLat, biasLng, b.lat, b.lng)));
        }
        return found;
    }

    /** Points along the straight line, one at least every stepMeters, both ends included. */
    static List<double[]> straightLine(double lat1, double lng1, double lat2, double lng2, double stepMeters) {
        // The route ignores roads, unlike Google's Directions service, which follows the road
        // network: points are spaced evenly in plain lat/lng between the two ends. For example,
        // 2500 m with a 1000 m step gives n = 3 and four points.
        double total = distanceMeters(lat1, lng1, lat2, lng2);
        int n = Math.max(1, (int) Math.ceil(total / stepMeters));
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            pts.add(new double[]{lat1 + (lat2 - lat1) * f, lng1 + (lng2 - lng1) * f});
        }
        return pts;
    }

    /** The standard encoded-polyline algorithm (1e5 precision, zig-zag signed, 5-bit chunks + 63). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** "lat,lng" into a pair, or null when it is not two numbers. */
    static double[] parseLatLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
