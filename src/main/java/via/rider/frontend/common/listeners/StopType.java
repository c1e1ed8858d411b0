/*
 * Lists two stop kinds, PICKUP and DROPOFF, with no fields or methods.
 */
package via.rider.frontend.common.listeners;

public enum StopType
{
    PICKUP,
    DROPOFF,
}
