/*
 * Delivers a list of Android Address results, which may be null.
 */
package via.rider.listeners;

import android.location.Address;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public interface AddressListener
{
    void onAddresses(@Nullable ArrayList<Address> addresses);
}
