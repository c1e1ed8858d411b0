/*
 * Carries a ride id as a boxed Long, so the id may be null.
 */
package via.rider.eventbus.event;

public class RideEvent {

  private Long rideId;

  public RideEvent(Long rideId) {
    this.rideId = rideId;
  }

  public Long getRideId() {
    return rideId;
  }
}
