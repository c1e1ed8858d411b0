/*
 * Carries one ServiceAction, GET_SERVICE_BOUND or SERVICE_AREA_LOADED, fixed when the event is
 * built.
 */
package via.rider.eventbus.event;

public class StateChangeEvent {
  private ServiceAction state;

  public StateChangeEvent(ServiceAction action) {
    this.state = action;
  }

  public ServiceAction getState() {
    return state;
  }

  public enum ServiceAction {
    GET_SERVICE_BOUND, SERVICE_AREA_LOADED
  }
}
