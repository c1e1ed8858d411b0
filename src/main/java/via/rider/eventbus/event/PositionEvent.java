/*
 * Carries one final integer position set at construction.
 */
package via.rider.eventbus.event;

public class PositionEvent {

  private final int position;

  public PositionEvent(int position) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
