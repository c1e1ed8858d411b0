/*
 * Formats a Google Static Maps request URL using the API key from string resources.
 */
package via.rider.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Locale;

import singapore.lta.R;

/**
 * Map helpers that need no map view.
 */
public class MapUtils {

    private static final String STATIC_MAP_URL =
            "https://maps.googleapis.com/maps/api/staticmap?center=%1$f,%2$f&zoom=16&size=640x320&scale=2&markers=%1$f,%2$f&key=%3$s";

    /**
     * The Google Static Maps image URL of a map centred on the point, with a marker on it.
     */
    @NonNull
    public static String getStaticMapUrl(@NonNull Context context, double latitude, double longitude) {
        // Locale.US keeps the decimal separator a dot in every locale. %f gives six decimals, so
        // 1.3 becomes 1.300000, and the same point fills both the center and the marker.
        return String.format(Locale.US, STATIC_MAP_URL, latitude, longitude,
                context.getString(R.string.string_google_maps_api_key));
    }
}
