/*
 * Adds one boolean query to whatever TokenListener declares.
 */
package via.rider.listeners.api;

/**
 * A {@link TokenListener} for the ride's state that can also tell whether the rider has not
 * boarded yet.
 */
public interface RideStateListener extends TokenListener {

    boolean isNotBoarded();
}
