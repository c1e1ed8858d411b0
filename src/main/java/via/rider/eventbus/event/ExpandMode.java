/*
 * Two values, EXPAND and COLLAPSE, for choosing between expanding and collapsing.
 */
package via.rider.eventbus.event;

public enum ExpandMode {
  EXPAND, COLLAPSE
}
