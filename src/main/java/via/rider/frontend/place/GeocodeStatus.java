/*
 * Six fixed status constants, and valueOf maps a text code to one by its exact name.
 */
package via.rider.frontend.place;

public enum GeocodeStatus {
    OK,
    ZERO_RESULTS,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    INVALID_REQUEST,
    UNKNOWN_ERROR
}
