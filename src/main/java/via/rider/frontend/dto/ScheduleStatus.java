/*
 * Two scheduling states; no custom JSON text is attached to either.
 */
package via.rider.frontend.dto;

public enum ScheduleStatus {
    IMMEDIATE, PENDING;
}
