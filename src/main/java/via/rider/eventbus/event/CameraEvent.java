/*
 * Carries a map camera position, a pickup animation action and whether the camera move is
 * animated.
 */
package via.rider.eventbus.event;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraEvent {
  private CameraPosition cameraPosition;
  private PickupAnimationAction action;
  private boolean animated = false;

  public CameraEvent(CameraPosition cameraPosition, PickupAnimationAction action, boolean animated) {
    this.cameraPosition = cameraPosition;
    this.action = action;
    this.animated = animated;
  }

  /**
   * Sets only the action, leaving the position null and animated false, so subscribers must check
   * the position before moving the camera.
   */
  public CameraEvent(PickupAnimationAction action) {
    this.action = action;
  }

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public boolean isAnimated() {
    return animated;
  }

  public PickupAnimationAction getAction() {
    return action;
  }

  public enum PickupAnimationAction {
    SET_PICKUP_ANIMATION_FINISHED, SET_PICKUP_ANIMATION_CANCELLED, RESET_PICKUP_ANIMATION_FINISHED
  }
}
