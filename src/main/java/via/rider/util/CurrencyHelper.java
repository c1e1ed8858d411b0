/*
 * Maps currency symbols to codes and formats cents as a decimal string, using only a fixed symbol
 * table.
 */
package via.rider.util;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines helper methods for managing the currency format,
 * currency symbols, etc.
 */
public final class CurrencyHelper {

    @NonNull
    private static final Map<String, String> currencySymbols = new HashMap<String, String>() {{
        put("$", "USD");
        put("€", "EUR");
        put("£", "GBP");
    }};

    @NonNull
    public static String getCurrencyCode(@NonNull String symbol) {
        // Unknown symbols fall back to USD.
        return currencySymbols.containsKey(symbol) ? currencySymbols.get(symbol) : "USD";
    }

    @NonNull
    public static String formatAmount(int cents) {
        // Float division, so 1250 becomes "12.5" and 100 becomes "1.0", with no padding to two
        // decimals.
        final float parsedAmount = cents / 100.0F;
        return String.valueOf(parsedAmount);
    }
}
