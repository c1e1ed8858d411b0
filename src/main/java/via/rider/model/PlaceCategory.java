package via.rider.model;

/**
 * Category of a place: pickup point, drop-off point or favorite.
 */
public enum PlaceCategory {
    PICKUP,
    DROPOFF,
    FAVORITE
}
