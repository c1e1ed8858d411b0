/*
 * Declares a single generic callback, typed by the expected response body.
 */
package via.rider.listeners.api;

/**
 * Receives the parsed body of a successful API response (ApiRequest calls it on the UI thread).
 */
public interface ResponseListener<T>
{
    void onResponse(T response);
}
