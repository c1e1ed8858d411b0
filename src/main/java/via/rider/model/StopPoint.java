package via.rider.model;

/**
 * Which end of a ride a stop is: pickup or drop-off.
 */
public enum StopPoint {
    PICKUP,
    DROPOFF;
}
