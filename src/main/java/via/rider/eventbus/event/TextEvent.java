/*
 * Wraps one text string that is fixed when the event is constructed.
 */
package via.rider.eventbus.event;

public class TextEvent {

  private String text;

  public TextEvent(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
