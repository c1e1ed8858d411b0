package via.rider.frontend.recurring;

import com.fasterxml.jackson.annotation.JsonValue;

// Constant names are the JSON values, so they must match the server's codes.
public enum RecurringSeriesType {
    /**
     * OT is the value RecurringRide and SeriesOption treat as one-time.
     */
    OT,
    D,
    W;

    @JsonValue
    public String getValue() {
        return name();
    }


}
