/*
 * Three map actions: a change starting, a change finishing, and a marker click.
 */
package via.rider.eventbus.event;

public enum MapAction {
  CHANGE_STARTED, CHANGE_FINISHED, MARKER_CLICKED
}
