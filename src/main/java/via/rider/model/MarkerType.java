package via.rider.model;

/**
 * Kinds of map marker: a location pin or a car.
 */
public enum MarkerType {
    LOCATION,
    CAR
}
