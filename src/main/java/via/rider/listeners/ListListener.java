/*
 * Generic callback that delivers a loaded list of items of type T, which may be null.
 */
package via.rider.listeners;

import android.support.annotation.Nullable;

import java.util.List;

import via.rider.frontend.payment3.PaymentMethodOption;

public interface ListListener<T>
{
    void onItemsLoaded(@Nullable List<T> options);
}
