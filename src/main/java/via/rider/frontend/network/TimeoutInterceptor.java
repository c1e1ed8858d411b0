/*
 * Lets a single request override the client's connect, read and write timeouts by carrying a
 * "timeout" header in milliseconds, with one value applied to all three. Requests without the
 * header keep the chain's current timeouts. The header is stripped before the request goes out,
 * and Accept-Language is set from the held context.
 */
package via.rider.frontend.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

import via.rider.util.LocaleUtils;

/**
 * This interceptor can override the request timeouts
 * Usage: add header "timeout": "20000"
 * The "timeout" header is removed from the final request and the "Accept-Language" header is set.
 */
public class TimeoutInterceptor implements Interceptor {

    @NonNull
    private Context mContext;

    public TimeoutInterceptor(@NonNull Context context){
        mContext = context;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // The timeouts are read from the original request before its header is removed; for
        // example "timeout: 20000" gives 20-second connect, read and write limits.
        return chain
                .withConnectTimeout(getConnectTimeout(chain), TimeUnit.MILLISECONDS)
                .withReadTimeout(getReadTimeout(chain), TimeUnit.MILLISECONDS)
                .withWriteTimeout(getWriteTimeout(chain), TimeUnit.MILLISECONDS)
                .proceed(chain.request().newBuilder().removeHeader("timeout").header("Accept-Language",LocaleUtils.getAcceptLanguage(mContext)).build());
    }

    private int getConnectTimeout(@NonNull Interceptor.Chain chain) {
        return getTimeout(chain, chain.connectTimeoutMillis());
    }

    private int getReadTimeout(@NonNull Interceptor.Chain chain) {
        return getTimeout(chain, chain.readTimeoutMillis());
    }

    private int getWriteTimeout(@NonNull Interceptor.Chain chain) {
        return getTimeout(chain, chain.writeTimeoutMillis());
    }

    private int getTimeout(@NonNull Chain chain, int originalValue) {
        String timeout = chain.request().header("timeout");
        if (!TextUtils.isEmpty(timeout)) {
            // A non-numeric value throws NumberFormatException out of intercept.
            return Integer.valueOf(timeout);
        }
        return originalValue;
    }

}
