/*
 * Declares a single callback with no arguments, so no route data is passed through it.
 */
package via.rider.listeners;

/**
 * Told when the route drawn for the current ride has changed.
 */
public interface RouteListener {

    void onRouteUpdated();
}
