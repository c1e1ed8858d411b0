/*
 * Notified with the new flag state whenever a flag changes.
 */
package via.rider.listeners;

public interface FlagListener
{
    void onFlagChanged(boolean isFlagged);
}
