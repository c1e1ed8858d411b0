/*
 * Carries one enabled flag, set at construction and read through isEnabled.
 */
package via.rider.eventbus.event;

public class EnabledEvent {

  private boolean enabled;

  public EnabledEvent(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
