/*
 * Carries a final, boxed selected id that is set once and may be null.
 */
package via.rider.eventbus.event;

public class SelectedIdEvent {

  private final Long selectedId;

  public SelectedIdEvent(Long selectedId) {
    this.selectedId = selectedId;
  }

  public Long getSelectedId() {
    return selectedId;
  }
}
