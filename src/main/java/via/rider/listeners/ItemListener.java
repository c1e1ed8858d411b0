/*
 * Reports the Address2 location that was selected.
 */
package via.rider.listeners;

import via.rider.model.Address2;

public interface ItemListener
{
    void onItemSelected(Address2 location);
}
