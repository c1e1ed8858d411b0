/*
 * Delivers the ServiceArea for a place, which may be null.
 */
package via.rider.listeners;

import android.support.annotation.Nullable;

import via.rider.model.ServiceArea;

public interface PlaceListener
{
    void onPlace(@Nullable ServiceArea service);
}
