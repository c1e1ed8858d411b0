/*
 * Reports a scroll position, with a separate call for a refresh request.
 */
package via.rider.listeners;

public interface ScrollListener
{
    void onPosition(int position);

    void onRefresh();
}
