/*
 * Builds the sorted country list used for dialing codes from the raw JSON resource
 * countries_dialing_code. loadCountries reads the whole resource through FileUtils. parseCountries
 * then walks each top-level key, and parseCountry turns one entry into a Country with its flag
 * image id. A failure to parse the top-level object yields null, while a malformed entry is only
 * logged and left out of the list.
 */
package via.rider.util;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import via.rider.config.Country;

public final class CountryLoader {

    /**
     * Flag images are looked up in mipmap under the lowercased name, e.g. key SG gives sg_flag.
     * getIdentifier yields 0 when no such image exists.
     */
    private static int getFlagResourceId(Context ctx, String flagName) {
        return ctx.getResources().getIdentifier(flagName.toLowerCase(Locale.ENGLISH), "mipmap", ctx.getPackageName());
    }

    public static List<Country> loadCountries(Context context) {
        InputStream resource = FileUtils.openRawResource(context, "countries_dialing_code");
        JSONObject obj;
        try {
            obj = new JSONObject(FileUtils.readStream(resource));
            return parseCountries(context, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static List<Country> parseCountries(Context context, JSONObject obj) {
        List<Country> countries = new ArrayList<>();
        Iterator<String> keys = obj.keys();
        String countryCode;
        while (keys.hasNext()) {
            countryCode = keys.next();
            try {
                countries.add(parseCountry(context, obj, countryCode));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The order comes from Country's own comparison, since the key order of a JSONObject is
        // not fixed.
        Collections.sort(countries);
        return countries;
    }

    /**
     * Each key is the country code, and its object must hold the string fields name and code, or
     * JSONException drops the entry.
     */
    private static Country parseCountry(Context context, JSONObject obj, String countryCode) throws JSONException {
        JSONObject propertiesJson = obj.getJSONObject(countryCode);
        return new Country(propertiesJson.getString("name"),
                countryCode,
                propertiesJson.getString("code"),
                getFlagResourceId(context, countryCode + "_flag"));
    }
}
