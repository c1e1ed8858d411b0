/*
 * Carries one visible flag, set at construction, for subscribers reacting to a visibility change.
 */
package via.rider.eventbus.event;

public class VisibilityChangedEvent {

  private boolean visible;

  public VisibilityChangedEvent(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }
}
