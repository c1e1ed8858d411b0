/*
 * Immutable pair of ints set once in the constructor; no range check is made, so zero or negative
 * values reach subscribers unchanged.
 */
package via.rider.eventbus.event;

/**
 * Map padding wanted below the accepted-proposal view, and the extra offset above the map, both in
 * pixels as given.
 */
public class MapPaddingEvent {

  private final int bottomPadding;
  private final int topOffset;

  public MapPaddingEvent(int bottomPadding, int topOffset) {
    this.bottomPadding = bottomPadding;
    this.topOffset = topOffset;
  }

  public int getBottomPadding() {
    return bottomPadding;
  }

  public int getTopOffset() {
    return topOffset;
  }
}
