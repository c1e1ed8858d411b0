/*
 * Status values a directions response can report; Jackson matches them by exact constant name.
 */
package via.rider.frontend.directions;

public enum DirectionsStatus {
    OK,
    NOT_FOUND,
    ZERO_RESULTS,
    MAX_WAYPOINTS_EXCEEDED,
    INVALID_REQUEST,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    UNKNOWN_ERROR,
    MAX_ROUTE_LENGTH_EXCEEDED
}
