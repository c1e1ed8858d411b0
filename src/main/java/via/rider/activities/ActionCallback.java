package via.rider.activities;

/**
 * Told when an action (such as a camera move on the map, or closing a notice) has finished.
 */
public interface ActionCallback {

    void onComplete();
}
