/*
 * Carries a single long delay value fixed when the event is created.
 */
package via.rider.eventbus.event;

public class DelayEvent {

  private long delay;

  public DelayEvent(long delay) {
    this.delay = delay;
  }
}
