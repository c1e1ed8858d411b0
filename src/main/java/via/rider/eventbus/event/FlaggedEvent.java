/*
 * Carries one boolean flag that is fixed when the event is constructed.
 */
package via.rider.eventbus.event;

public class FlaggedEvent {

  private boolean flagged;

  public FlaggedEvent(boolean flagged) {
    this.flagged = flagged;
  }
}
