/*
 * Reads raw resources and app assets into strings, looking raw resources up by name.
 */
package via.rider.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class FileUtils {

    public static String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token. An empty stream gives an empty string. Scanner decodes with the platform
        // default charset.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static InputStream openRawResource(Context context, String name) {
        final int id = context.getResources().getIdentifier(name, "raw", context.getApplicationContext().getPackageName());
        // getIdentifier yields 0 for an unknown name, and that case is returned as null.
        if (id == 0) {
            return null;
        }
        return context.getResources().openRawResource(id);
    }

    /**
     * Returns null when context is null or when reading fails. Otherwise the bytes read are
     * decoded as UTF-8.
     */
    public static String readAsset(Context context, String fileName) {
        String json = null;
        try {
            if (context != null) {
                InputStream is = context.getAssets().open(fileName);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer, "UTF-8");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }
}
