/*
 * Callback with no arguments, signalled once something is ready.
 */
package via.rider.listeners.api;

public interface ReadyListener
{
    void onReady();
}
