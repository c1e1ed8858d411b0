/*
 * Fixed set of ride lifecycle states, which Jackson maps by constant name by default.
 */
package via.rider.frontend.dto;

import java.io.Serializable;

public enum RideStatus implements Serializable {
    ACCEPTED, BOARDED, FINISHED, CANCELLED, PICKUP_MISSED, NO_SHOW, REASSIGN,
    SEARCHING_FOR_DRIVER, NO_AVAILABLE_DRIVER
}
