/*
 * Loads typefaces from app assets by file name and keeps each loaded one in a static map so later
 * requests for the same name reuse it; setTypeface applies the result to a text view.
 */
package via.rider.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TypefaceCache {

    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface getTypeface(Context context, String typefaceName) {
        if (typefaceCache == null) {
            typefaceCache = new HashMap<>();
        }
        // Lookup, load and insert happen under the map's lock, so concurrent callers load a given
        // name only once.
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(typefaceName);
            if (typeface != null) {
                return typeface;
            }
            typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
            if (typeface != null) {
                typefaceCache.put(typefaceName, typeface);
            } else {
                // The fallback is not cached, so the next call tries the asset again.
                typeface = Typeface.DEFAULT;
            }
            return typeface;
        }
    }

    public static void setTypeface(Context context, String typefaceName, TextView textView) {
        Typeface typeface = getTypeface(context, typefaceName);
        if (typeface != null && textView != null) {
            textView.setTypeface(typeface);
        }
    }

}
