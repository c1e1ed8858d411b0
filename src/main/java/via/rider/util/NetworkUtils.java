/*
 * Checks device connectivity and whether a server accepts a TCP connection. checkServerReachable
 * first requires isNetworkConnected, then opens a socket on a new background thread. It hands the
 * outcome to the callback through UiHelper.runOnUiThread.
 */
package via.rider.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            boolean connected = false;
            // The result is true when any network reports CONNECTED. A missing service or any
            // other exception gives false.
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i].getState().equals(NetworkInfo.State.CONNECTED)) {
                    connected = true;
                }
            }
            return connected;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void checkServerReachable(@NonNull final Context context, @NonNull final String urlString,
                                            @NonNull final ReachabilityCallback callback) {

        // With no connected network the method returns at once and the callback is never called.
        if (NetworkUtils.isNetworkConnected(context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(urlString);
                        // A URL without a port uses its protocol's default, such as 443 for https.
                        // The connect attempt gives up after 2000 ms.
                        new Socket().connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), 2000);

                        UiHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(true);
                            }
                        });
                    } catch (Exception e) {
                        // Any failure counts as unreachable, including a malformed URL, a timeout
                        // or a refused connection.
                        UiHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(false);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public interface ReachabilityCallback {
        void onResult(final boolean isReachable);
    }

}
