/*
 * Carries a ride supplier status; the no-argument constructor leaves it null, so readers must
 * handle null.
 */
package via.rider.eventbus.event;

import via.rider.frontend.dto.RideSupplier;

public class StatusEvent {

  private RideSupplier status;

  public StatusEvent() {

  }

  public StatusEvent(RideSupplier status) {
    this.status = status;
  }

  public RideSupplier getStatus() {
    return status;
  }
}
