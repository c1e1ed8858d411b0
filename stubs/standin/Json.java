// Stand-in for the rider backend and the Google web services (servers not to be had here): JSON helpers of the
// stand-in server, building answers as Jackson trees and reading request fields leniently.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Map;

/**
 * Builds answers as Jackson trees through one shared ObjectMapper, leaving out null values. Reads
 * request fields leniently: a missing or JSON-null path gives null, and numbers sent as text are
 * parsed, with unparsable text giving null.
 */
final class Json {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /** An object from key/value pairs; null values are left out, as the app's classes read absent keys as null. */
    static ObjectNode o(Object... kv) {
        ObjectNode n = MAPPER.createObjectNode();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(n, (String) kv[i], kv[i + 1]);
        }
        return n;
    }

    static ArrayNode a(Collection<?> items) {
        ArrayNode arr = MAPPER.createArrayNode();
        for (Object item : items) {
            arr.add(MAPPER.valueToTree(item));
        }
        return arr;
    }

    static ArrayNode a(Object... items) {
        ArrayNode arr = MAPPER.createArrayNode();
        for (Object item : items) {
            arr.add(MAPPER.<JsonNode>valueToTree(item));
        }
        return arr;
    }

    static void put(ObjectNode n, String key, Object v) {
        if (v == null) {
            return;
        }
        if (v instanceof JsonNode) {
            n.set(key, (JsonNode) v);
        } else if (v instanceof String) {
            n.put(key, (String) v);
        } else if (v instanceof Integer) {
            n.put(key, (Integer) v);
        } else if (v instanceof Long) {
            n.put(key, (Long) v);
        } else if (v instanceof Double) {
            n.put(key, (Double) v);
        } else if (v instanceof Boolean) {
            n.put(key, (Boolean) v);
        } else if (v instanceof Collection || v instanceof Map) {
            n.set(key, MAPPER.valueToTree(v));
        } else {
            n.put(key, String.valueOf(v));
        }
    }

    static ObjectNode geoPoint(double lat, double lng) {
        return o("lat", lat, "lng", lng);
    }

    // ---- reading requests ----

    static JsonNode path(JsonNode n, String... keys) {
        JsonNode cur = n;
        for (String k : keys) {
            if (cur == null || cur.isNull() || cur.isMissingNode()) {
                return null;
            }
            cur = cur.get(k);
        }
        return cur == null || cur.isNull() || cur.isMissingNode() ? null : cur;
    }

    static String text(JsonNode n, String... keys) {
        JsonNode v = path(n, keys);
        return v == null ? null : v.asText();
    }

    static Long lng(JsonNode n, String... keys) {
        JsonNode v = path(n, keys);
        if (v == null) {
            return null;
        }
        if (v.isNumber()) {
            return v.asLong();
        }
        try {
            return Long.parseLong(v.asText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Double dbl(JsonNode n, String... keys) {
        JsonNode v = path(n, keys);
        if (v == null) {
            return null;
        }
        if (v.isNumber()) {
            return v.asDouble();
        }
        try {
            return Double.parseDouble(v.asText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Boolean bool(JsonNode n, String... keys) {
        JsonNode v = path(n, keys);
        return v == null ? null : v.asBoolean();
    }

    /**
     * An enum the app wrote either by index (its mapper writes enums by index) or by name/value; the answer is
     * the index into names, or -1.
     */
    static int enumIndex(JsonNode v, String... names) {
        if (v == null || v.isNull()) {
            return -1;
        }
        if (v.isNumber()) {
            int i = v.asInt();
            return i >= 0 && i < names.length ? i : -1;
        }
        String s = v.asText();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        try {
            int i = Integer.parseInt(s.trim());
            return i >= 0 && i < names.length ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** {"lat":..,"lng":..} into a pair, or null. */
    static double[] latLng(JsonNode n) {
        Double lat = dbl(n, "lat");
        Double lng = dbl(n, "lng");
        return lat == null || lng == null ? null : new double[]{lat, lng};
    }
}
