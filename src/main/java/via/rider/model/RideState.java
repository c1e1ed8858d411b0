/*
 * The ride states: none, requested, accepted, and searching for a driver.
 */
package via.rider.model;

public enum RideState {
    NONE,
    REQUESTED_RIDE,
    ACCEPTED_RIDE,
    SEARCHING_FOR_DRIVER
}
