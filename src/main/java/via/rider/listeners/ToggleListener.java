/*
 * Notified with the new enabled or disabled state when something is toggled.
 */
package via.rider.listeners;

public interface ToggleListener
{
    void onToggle(boolean enabled);
}
