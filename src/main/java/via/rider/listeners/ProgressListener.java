/*
 * A pair of calls that show and hide a progress indicator.
 */
package via.rider.listeners;

public interface ProgressListener
{
    void showProgress();

    void hideProgress();
}
