/*
 * Carries a single active flag, fixed at construction, for subscribers to read.
 */
package via.rider.eventbus.event;

public class ActiveChangedEvent {

  private boolean active;

  public ActiveChangedEvent(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }
}
