/*
 * Builds and holds the Retrofit-backed ViaApi proxy that server and map requests go through.
 * Construction reads the server base URL from AppPreferences once. It also builds an OkHttp client
 * with one timeout and a chain of interceptors, a Jackson mapper and a callback thread pool, then
 * creates ViaApi from them. getInstance lazily creates the shared instance and getNewInstance
 * replaces it. Both are synchronized on the class, so the static field is never set by two threads
 * at once.
 */
package via.rider.frontend;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import via.rider.ViaRiderApplication;
import via.rider.frontend.network.LoggingInterceptor;
import via.rider.frontend.network.TimeoutInterceptor;
import via.rider.share.AppPreferences;
import via.rider.util.ViaLogger;

/**
 * our access point to the REST API communication
 */

public class ApiManager {
    
    private static final ViaLogger LOGGER = ViaLogger.forClass(ApiManager.class);
    /**
     * Created once per ApiManager, so every call made through it keeps the base URL, client and
     * mapper fixed at construction.
     */
    private final ViaApi mViaApi;
    /**
     * Shared instance set by both factories. When getNewInstance overwrites it, callers still
     * holding the previous ApiManager keep using its old ViaApi.
     */
    private static ApiManager apiManager;

    private ApiManager() {
        LOGGER.debug("APIManager() - create");
        mViaApi = getRetrofit().create(ViaApi.class);
    }

    /**
     * Always builds a new Retrofit, client, mapper and thread pool, so it rereads the server base
     * URL. A changed server URL reaches new calls only through this method.
     */
    public synchronized static ApiManager getNewInstance() {
        LOGGER.debug("APIManager - getNewInstance()");
        apiManager = new ApiManager();
        return apiManager;
    }

    /**
     * After the first call, this returns the same object until getNewInstance replaces it.
     */
    public synchronized static ApiManager getInstance() {
        if (apiManager == null) {
            apiManager = new ApiManager();
        }
        return apiManager;
    }

    public ViaApi getViaAPI() {
        return mViaApi;
    }

    private Retrofit getRetrofit() {
        LOGGER.debug("prepare retrofit");

        // Callbacks of enqueued calls run on threads of the cached pool created here, not on the
        // thread that enqueued them. Each ApiManager gets its own pool.
        return new Retrofit.Builder()
                .client(getHttpClient(RiderApiConstants.DEFAULT_TIMEOUT_IN_MILLIS))
                .baseUrl(AppPreferences.getInstance(ViaRiderApplication.getInstance()).getServerBaseUrl())
                .addConverterFactory(JacksonConverterFactory.create(getObjectMapper()))
                .callbackExecutor(Executors.newCachedThreadPool())
                .build();
    }

    /**
     * A new mapper is built for each Retrofit. Every feature in the chain is passed to either enable
     * or disable.
     */
    private static ObjectMapper getObjectMapper() {
        LOGGER.debug("prepare object mapper");
        // With WRITE_ENUMS_USING_INDEX, enum fields in request bodies are sent as ordinal numbers,
        // so reordering enum constants changes what the server receives. Responses read enums by
        // their toString names, and an unknown name becomes null instead of failing. A single
        // value where an array is expected is read as a one-element array.
        return new ObjectMapper()
                .enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
                .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(SerializationFeature.WRITE_ENUMS_USING_INDEX);
    }

    /**
     * The same timeout, in milliseconds, goes to the connect, read and write timeouts.
     */
    public OkHttpClient getHttpClient(long timeout) {
        LOGGER.debug("prepare HTTP client with timeout = " + timeout);

        // Any exception while building is rethrown unchecked. Connection-failure retry is turned
        // off below, so OkHttp never silently resends a request, including a POST such as a
        // purchase.
        try {

            //Logging interceptor, with logging turned off
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);

            // init'ing the OKHttp with updated timeout + logging interceptor
            return new OkHttpClient.Builder()
                    // Calls to maps/roads.googleapis.com go to pref_google_base_url when it is set.
                    .addInterceptor(chain -> {
                        // This interceptor is added first, so the ones after it see the rewritten
                        // URL. The preference is read on every request, so a changed Google base
                        // URL applies without rebuilding the client. Only scheme, host and port
                        // are copied, and path and query stay; a geocode call keeps its
                        // maps/api/geocode/json path. When the preference does not parse as an
                        // HTTP URL, HttpUrl.parse returns null and the request goes out unchanged.
                        okhttp3.Request request = chain.request();
                        okhttp3.HttpUrl google = okhttp3.HttpUrl.parse(AppPreferences.getInstance(ViaRiderApplication.getInstance()).getGoogleBaseUrl());
                        String host = request.url().host();
                        if (google != null && (host.equals("maps.googleapis.com") || host.equals("roads.googleapis.com"))) {
                            request = request.newBuilder().url(request.url().newBuilder().scheme(google.scheme()).host(google.host()).port(google.port()).build()).build();
                        }
                        return chain.proceed(request);
                    })
                    .addInterceptor(new TimeoutInterceptor(ViaRiderApplication.getInstance()))
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(new LoggingInterceptor())
                    .retryOnConnectionFailure(false)
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
