/*
 * Builds a directions request URL from a base string resource, then a path resource formatted with
 * the origin and destination latitude and longitude, then the API key as a key parameter.
 */
package via.rider.util;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

public class DirectionsUrls {
    public static String buildDirectionsUrl(double fromLat, double fromLng, double toLat, double toLng, String apiKey) {
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(ViaRiderApplication.getInstance().getString(R.string.directions_api_url_base));
        urlBuilder.append(ViaRiderApplication.getInstance().getString(R.string.directions_api_url_path,
                formatCoordinate(fromLat),
                formatCoordinate(fromLng),
                formatCoordinate(toLat),
                formatCoordinate(toLng)
        ));
        urlBuilder.append("&key=").append(apiKey);

        return urlBuilder.toString();
    }

    private static String formatCoordinate(double cord) {
        // Uses the Double.toString form, so 1.3521 stays "1.3521"; any comma is turned into a dot.
        return String.valueOf(cord).replaceAll(",", ".");
    }
}
