/*
 * Identifies each navigation drawer entry; as an enum it is Serializable, so a value can travel in
 * a Bundle or Intent extra.
 */
package via.rider.model;

import java.io.Serializable;

public enum DrawerItem implements Serializable {
    DRAWER_EDIT_PROFILE,
    DRAWER_INBOX,
    DRAWER_VIAPASS,
    DRAWER_RIDECREDIT,
    DRAWER_BILLING,
    DRAWER_MY_NEXT_JOURNEYS,
    DRAWER_HISTORY,
    DRAWER_FAVORITES,
    DRAWER_PROMO_CODES,
    DRAWER_SHARE,
    DRAWER_RATE_US,
    DRAWER_FEEDBACK,
    DRAWER_SUPPORT_CENTER
}
