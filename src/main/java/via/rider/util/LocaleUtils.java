/*
 * Builds an Accept-Language value from the locale in the app's resource configuration, not the
 * process default. It falls back to the default only when the configuration holds no locale.
 */
package via.rider.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Locale helpers for requests.
 */
public class LocaleUtils {

    /**
     * The value of an Accept-Language header for the app's current locale, e.g. "en-US", or just
     * the language ("he") when the locale has no country.
     */
    @NonNull
    public static String getAcceptLanguage(@NonNull Context context) {
        // API 24 introduced a locale list, whose first entry is the primary locale; older versions
        // expose a single locale field.
        Locale locale = Build.VERSION.SDK_INT >= 24
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String country = locale.getCountry();
        return country == null || country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }
}
