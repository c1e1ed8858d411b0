/*
 * Wraps one count set by the constructor; no bound is checked, so zero or negative counts are
 * kept.
 */
package via.rider.eventbus.event;

/**
 * Holds the number of rides booked in a recurring series, fixed at construction.
 */
public class RecurringRidesBookedEvent {

  private int ridesNumber;

  public RecurringRidesBookedEvent(int ridesNumber) {
    this.ridesNumber = ridesNumber;
  }
}
