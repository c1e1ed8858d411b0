/*
 * Enumerates four booking states, NONE through BOOKED, with no attached data.
 */
package via.rider.eventbus.event;

public enum BookingStatus {

  NONE, PU_DO, PROPOSAL, BOOKED
}
