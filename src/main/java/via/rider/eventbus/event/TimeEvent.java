/*
 * Carries one long time value that is fixed when the event is constructed.
 */
package via.rider.eventbus.event;

public class TimeEvent {

  private long time;

  public TimeEvent(long time) {
    this.time = time;
  }

  public long getTime() {
    return time;
  }
}
