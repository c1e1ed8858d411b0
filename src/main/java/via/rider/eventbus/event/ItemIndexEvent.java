/*
 * Pairs a suggestion with an integer index, both fixed at construction, so subscribers can read
 * them together.
 */
package via.rider.eventbus.event;

import via.rider.model.Suggestion;

public class ItemIndexEvent {

  private Suggestion item;
  private int index;

  public ItemIndexEvent(Suggestion item, int index) {
    this.item = item;
    this.index = index;
  }

  public Suggestion getItem() {
    return item;
  }

  public int getIndex() {
    return index;
  }
}
