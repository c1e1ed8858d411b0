/*
 * Generic callback that delivers a single value of type T, which may be null.
 */
package via.rider.listeners;

import android.support.annotation.Nullable;

public interface ValueListener<T>
{
    void onValue(@Nullable T value);
}
