/*
 * Pairs a place category with a label string, both set in the constructor and returned unchanged
 * by the getters.
 */
package via.rider.eventbus.event;

import via.rider.model.PlaceCategory;

public class StopLabelEvent {

  private PlaceCategory stop;
  private String label;

  public StopLabelEvent(PlaceCategory stop, String label) {
    this.stop = stop;
    this.label = label;
  }

  public PlaceCategory getStop() {
    return stop;
  }

  public String getLabel() {
    return label;
  }
}
