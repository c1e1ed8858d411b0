/*
 * Base for every backend call in this package: it queues a Retrofit call, delivers the parsed body
 * or an APIError to the listeners on the UI thread, and logs analytics for HTTP errors and
 * transport failures. A subclass builds its request body in the constructor and implements send()
 * by passing a new Call for that body to send(Call). The optional RetryPolicy makes a failed
 * transport attempt call send() again after a delay, so the subclass's send() must be callable
 * more than once. cancel() and isCancelled() share a flag and the current Call, and every callback
 * checks them before it acts.
 */
package via.rider.frontend.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mparticle.MParticle;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.frontend.RetryPolicy;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.NetworkErrorParser;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.ClientRequest;
import via.rider.frontend.response.BaseResponse;
import via.rider.model.GetAccountFailure;
import via.rider.util.AnalyticsEvents;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Response is the decoded reply type handed to the ResponseListener; Request is the body object
 * kept for the request's whole life and reused on retries.
 */
public abstract class ApiRequest<Response extends BaseResponse, Request extends ClientRequest> {

    private static final ViaLogger LOGGER = ViaLogger.forClass(ApiRequest.class);

    /**
     * Either listener may be null; each is checked before it is invoked, so a null listener just
     * drops that outcome.
     */
    private final ResponseListener<Response> mResponseListener;
    private final ErrorListener mErrorListener;
    private final Request mRequest;
    /**
     * Replaced on every send(Call), so after a retry it points at the newest attempt; stays null
     * until the first send.
     */
    private Call<Response> mCall;
    /**
     * Set by cancel() and read from the network callbacks, hence volatile; nothing resets it, so a
     * cancelled request stays cancelled.
     */
    private volatile boolean isRequestCanceled = false;
    @Nullable
    private RetryPolicy mRetryPolicy;
    @Nullable
    private GetAccountFailure mFailureInvestigation;

    public ApiRequest(Request request,
                      ResponseListener<Response> responseListener,
                      ErrorListener errorListener) {
        mResponseListener = responseListener;
        mErrorListener = errorListener;
        mRequest = request;
    }

    protected Request getRequestBody() {
        return mRequest;
    }

    /**
     * Must be set before send() so the first attempt is counted; returns the raw type so calls can
     * be chained.
     */
    public ApiRequest setRetryPolicy(@Nullable RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public ApiRequest setFailureInvestigation(@Nullable GetAccountFailure failureInvestigation) {
        mFailureInvestigation = failureInvestigation;
        return this;
    }

    protected void send(Call<Response> call) {
        mCall = call;
        // Captured per attempt and reported as request_sent_ts, so each retry reports its own
        // start time.
        final long sentTs = System.currentTimeMillis();

        LOGGER.trace("NetworkRequest: Send request: " + call.request().toString());
        // The try count rises once for every attempt, the first one included, before the call is
        // queued.
        if (mRetryPolicy != null) {
            mRetryPolicy.increaseTry();
        }
        call.enqueue(new Callback<Response>() {

            @Override
            public void onResponse(@NonNull Call<Response> call1, @NonNull retrofit2.Response<Response> response) {
                LOGGER.debug("NetworkRequest: response received. Request #" + hashCode() + "; isCancelled() = " + isCancelled());
                // A reply that arrives after cancel() is dropped silently: neither listener fires
                // and no analytics event is sent.
                if (!isCancelled()) {
                    if (response.isSuccessful()) {
                        UiHelper.runOnUiThread(() -> {
                            if (mResponseListener != null) {
                                mResponseListener.onResponse(response.body());
                            }
                        });
                    } else {
                        // The error body is parsed here, off the UI thread, so the posted lambda
                        // only passes on a finished APIError.
                        final APIError apiError = NetworkErrorParser.parseNetworkError(response);
                        UiHelper.runOnUiThread(() -> {
                            if (mErrorListener != null) {
                                mErrorListener.onErrorResponse(apiError);
                            }
                        });
                        // Empty message and frontend-error values are replaced with the literals
                        // NULL and Other so the analytics fields are never empty.
                        sendErrorEvent(call.request().url().host(),
                                TextUtils.isEmpty(apiError.getMessage()) ? "NULL" : apiError.getMessage(),
                                true,
                                response.code(),
                                TextUtils.isEmpty(apiError.getFrontendError()) ? "Other" : apiError.getFrontendError(),
                                sentTs,
                                apiError.getUUID());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Response> call1, @NonNull Throwable t) {

                LOGGER.errorWithThrowable("NetworkRequest: " + call1.request().url() + " failed. Request #" + hashCode() + "; isCancelled() = " + isCancelled(), t);
                // Transport failures of a cancelled request are only logged, never reported or
                // retried.
                if (!isCancelled()) {
                    if (mFailureInvestigation != null) {
                        LOGGER.error(mFailureInvestigation.toString());
                    }
                    // A transport failure has no HTTP status, so it is reported as a client-side
                    // error with code 0; a SocketTimeoutException is labelled Timeout and anything
                    // else Other.
                    sendErrorEvent(call.request().url().host(),
                            "NULL",
                            false,
                            0,
                            t instanceof SocketTimeoutException ? "Timeout" : "Other",
                            sentTs,
                            "");

                    // While the policy allows retries the error listener is not called; it fires
                    // only once shouldRetry() returns false.
                    if (mRetryPolicy != null && mRetryPolicy.shouldRetry()) {
                        UiHelper.runOnMainThreadDelayed(() -> {
                            // The old call is cancelled before send() swaps mCall for a new Call,
                            // so later isCancelled() checks look at the new attempt.
                            if (mCall != null) {
                                mCall.cancel();
                            }
                            send();
                        }, mRetryPolicy.getDelay());
                    } else if (mErrorListener != null) {
                        // The listener gets a generic server-error string resource, with the
                        // original Throwable attached to the APIError.
                        UiHelper.runOnUiThread(() ->
                                mErrorListener.onErrorResponse(
                                        new APIError(ViaRiderApplication.getInstance().getString(R.string.error_server), t)));
                    }
                }
            }
        });

        // Only GetAccount requests that carry failure context log a get_account_sent event, and it
        // is logged once per attempt, right after queuing.
        if (this instanceof GetAccount && mFailureInvestigation != null) {
            LOGGER.debug("NetworkRequest: reporting getAccount request to MParticle. place_in_code=" + mFailureInvestigation.getClassName() + "."
                    + mFailureInvestigation.getCaller() + " has_connectivity=" + mFailureInvestigation.isConnected());
            AnalyticsEvents.logEvent("get_account_sent", MParticle.EventType.Other, new HashMap<String, String>() {
                {
                    put("has_connectivity", String.valueOf(mFailureInvestigation.isConnected()));
                    put("place_in_code", mFailureInvestigation.getClassName() + "." + mFailureInvestigation.getCaller());
                }
            });
        }
    }

    /**
     * <p>Reports a request error or timeout to mParticle.</p>
     *
     * @param host      Destination of request
     * @param message   Error message
     * @param isServer  If the error originates on the server side
     * @param httpCode  HTTP status code
     * @param reason    Failure reason
     * @param timestamp Timestamp when the request was sent
     * @param uuid      Error UUID, reported only when not empty
     */
    private void sendErrorEvent(final String host,
                                final String message,
                                final boolean isServer,
                                final int httpCode,
                                final String reason,
                                final long timestamp,
                                final String uuid) {
        AnalyticsEvents.logEvent("response_error_or_timeout", MParticle.EventType.Other, new HashMap<String, String>() {
            {
                put("api_call", host);
                put("error_message", message);
                put("error_origin_is_server", (isServer ? "True" : "False"));
                put("http_status_code", String.valueOf(httpCode));
                put("fail_reason", reason);
                put("request_sent_ts", String.valueOf(timestamp));
                // The UUID key is added only when a non-empty UUID exists; transport failures pass
                // an empty string, so their events never carry it.
                if (!TextUtils.isEmpty(uuid)) {
                    put("UUID", uuid);
                }
                if (mFailureInvestigation != null) {
                    put("has_connectivity", String.valueOf(mFailureInvestigation.isConnected()));
                    put("place_in_code", mFailureInvestigation.getClassName() + "." + mFailureInvestigation.getCaller());
                }
                // Without a retry policy the retry_count key is still put, with a null value.
                put("retry_count", (mRetryPolicy == null ? null : String.valueOf(mRetryPolicy.getTryCount())));
            }
        });
    }

    public abstract void send();

    /**
     * If this runs before send(), mCall is null and only the flag is set; a later send still
     * queues the call, but its callbacks see the flag and drop the result.
     */
    public void cancel() {
        LOGGER.debug("NetworkRequest: cancel request #" + hashCode());
        isRequestCanceled = true;
        if (mCall != null) {
            mCall.cancel();
        }
    }

    /**
     * True when either the flag is set or the current Call was cancelled, including the internal
     * cancel done just before a retry replaces mCall.
     */
    public boolean isCancelled() {
        return (mCall != null && mCall.isCanceled()) || isRequestCanceled;
    }

    /**
     * False before the first send(Call), since mCall is still null.
     */
    public boolean isExecuted() {
        return (mCall != null && mCall.isExecuted());
    }
}
