/*
 * Immutable pair of nullable Integers for bus subscribers, with a toString for logging.
 */
package via.rider.eventbus.event;

/**
 * A tip choice: primary is the tip percentage, secondary the amount in minor units. Either may be
 * null.
 */
public class TippingInfoEvent {

  private final Integer primary;
  private final Integer secondary;

  public TippingInfoEvent(Integer primary, Integer secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }

  public Integer getPrimary() {
    return primary;
  }

  public Integer getSecondary() {
    return secondary;
  }

  @Override
  public String toString() {
    // Nulls print as "null": primary 10 and secondary null give "TippingInfoEvent{primary=10,
    // secondary=null}".
    return "TippingInfoEvent{primary=" + primary + ", secondary=" + secondary + "}";
  }
}
