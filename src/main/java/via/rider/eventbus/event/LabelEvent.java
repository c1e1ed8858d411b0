/*
 * Carries a label string and an enabled flag, both set in the constructor.
 */
package via.rider.eventbus.event;

public class LabelEvent {

  private boolean enabled = false;
  private String label;

  public LabelEvent(boolean enabled, String label) {
    this.enabled = enabled;
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
