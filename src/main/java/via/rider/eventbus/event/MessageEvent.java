/*
 * Wraps one message string, set at construction, for subscribers to read.
 */
package via.rider.eventbus.event;

public class MessageEvent {

  private String message;

  public MessageEvent(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
