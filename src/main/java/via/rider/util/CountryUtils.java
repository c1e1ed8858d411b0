/*
 * Resolves the device's country from telephony data and maps an ISO code or a phone code onto the
 * list that CountryLoader provides. getCurrentCountry tries the SIM country first, falls back to
 * the network country, and then runs the ISO lookup. Both lookups return LocationConfig's default
 * country instead of null when nothing matches, so callers always receive a Country.
 * formatPhoneNumber stands apart from the lookups.
 */
package via.rider.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

import via.rider.config.Country;
import via.rider.share.RemoteConfigs.LocationConfig;

public final class CountryUtils {

    public static String getSimCountryCode(Context context) {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan.getSimCountryIso();
    }

    public static String getNetworkCountryCode(Context context) {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan.getNetworkCountryIso();
    }

    /**
     * Matching ignores case, so "US" and "us" select the same entry. The first match in loader
     * order wins. A null or unknown code falls through to the default country.
     */
    public static Country findCountryByIso(Context applicationContext, String countryIso) {
        List<Country> countries = CountryLoader.loadCountries(applicationContext);
        for (Country country : countries) {
            if (country.getIso().equalsIgnoreCase(countryIso)) {
                return country;
            }
        }

        return LocationConfig.getDefaultCountry();
    }

    /**
     * Works like findCountryByIso but compares phone codes. The codes must match as whole strings,
     * so an input with or without a leading plus only matches entries written the same way.
     */
    public static Country findCountryByPhoneCode(Context applicationContext, String phoneCode) {
        List<Country> countries = CountryLoader.loadCountries(applicationContext);
        for (Country country : countries) {
            if (country.getPhoneCode().equalsIgnoreCase(phoneCode)) {
                return country;
            }
        }

        return LocationConfig.getDefaultCountry();
    }

    public static Country getCurrentCountry(Context context) {
        String simCountryCode = getSimCountryCode(context);
        // TextUtils.isEmpty treats null and "" alike, so a device with no SIM still gets the
        // network country.
        String countryCode = TextUtils.isEmpty(simCountryCode)
                ? getNetworkCountryCode(context) : simCountryCode;
        return findCountryByIso(context, countryCode);
    }

    /**
     * Drops every non-digit and adds a leading plus, so "(972) 54-123" becomes "+97254123". A null
     * phone throws.
     */
    public static String formatPhoneNumber(String phone) {
        return "+" + phone.replaceAll("[^0-9]", "");
    }
}
