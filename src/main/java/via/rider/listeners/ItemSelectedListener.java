/*
 * Reports the drawer item that was chosen.
 */
package via.rider.listeners;

import via.rider.model.DrawerItem;

public interface ItemSelectedListener
{
    void onItemChosen(DrawerItem item);
}
