/*
 * Callback with no arguments, invoked once some work has completed.
 */
package via.rider.listeners;

public interface CompleteListener
{
    void onComplete();
}
