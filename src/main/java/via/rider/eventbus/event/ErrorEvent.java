package via.rider.eventbus.event;

import via.rider.frontend.error.APIError;

/**
 * An event used to transmit errors to whoever it may concern.
 */
public class ErrorEvent {
  /**
   * Stored exactly as given. Null is not rejected.
   */
  private APIError error;

  public ErrorEvent(APIError error) {
    this.error = error;
  }

  public APIError getError() {
    return error;
  }
}
