package via.rider.model;

/**
 * Tells apart the car's current position from its drop-off point.
 */
public enum CarLocationType {
    CURRENT_CAR_LOCATION,
    CAR_DROPOFF
}
