package via.rider.eventbus.event;

import via.rider.components.state.StatefulComponent;

public class ComponentStateEvent {
  /**
   * Only the implicit no-argument constructor exists for this event.
   */
  private StatefulComponent.State state;

  public StatefulComponent.State getState() {
    return state;
  }
}
