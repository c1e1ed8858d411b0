/*
 * Callback with no arguments, run when some action takes place.
 */
package via.rider.listeners;

public interface ActionListener
{
    void onAction();
}
