/*
 * Immutable pair of flags; the constructor does not make them exclusive, so both can be true, or
 * both false, at the same time.
 */
package via.rider.eventbus.event;

/**
 * Which of the pickup and dropoff markers are showing, fixed at construction.
 */
public class RideStateEvent {

  private final boolean pickupMode;
  private final boolean dropoffMode;

  public RideStateEvent(boolean pickupMode, boolean dropoffMode) {
    this.pickupMode = pickupMode;
    this.dropoffMode = dropoffMode;
  }

  public boolean isPickupMode() {
    return pickupMode;
  }

  public boolean isDropoffMode() {
    return dropoffMode;
  }
}
