/*
 * Notified with the new left, top, right and bottom edges when bounds change.
 */
package via.rider.listeners;

public interface BoundsListener
{
    void onBoundsChanged(int left, int top, int right, int bottom);
}
