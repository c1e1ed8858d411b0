/*
 * Lists map marker kinds. Each constant pairs Android resource ids for an icon, a width dimension,
 * a height dimension and a title string. The size and title getters resolve their ids through the
 * application instance on each call, so that instance must exist first.
 */
package via.rider.frontend.common.listeners;

import android.support.annotation.DrawableRes;
import android.support.annotation.Px;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

public enum MarkerType {
    BUS_STATION(R.drawable.ic_bus_station_marker,R.dimen.bus_station_icon_width,R.dimen.bus_station_icon_height,R.string.bus_station_title);

    private int iconResId;
    /**
     * Width and height hold dimension resource ids, not pixels; the getters below do the
     * conversion.
     */
    private int iconWidth;
    private int iconHeight;
    private int titleTextId;

    MarkerType(int iconResId, int iconWidth, int iconHeight, int titleTextId){
        this.iconResId = iconResId;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.titleTextId = titleTextId;
    }

    @DrawableRes
    public int getIconResId(){
        return iconResId;
    }

    @Px
    public int getIconWidth(){
        // getDimensionPixelSize converts the dimension to a whole pixel count for the current
        // display.
        return ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(iconWidth);
    }

    @Px
    public int getIconHeight(){
        return ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(iconHeight);
    }

    public String getTitleText(){
        return ViaRiderApplication.getInstance().getString(titleTextId);
    }

    /**
     * Maps an ordinal to a constant. 0 gives BUS_STATION, and -1 or 5 are out of range and fall
     * back to BUS_STATION. Because the lookup is by position, reordering the constants changes
     * which number maps to which kind.
     */
    public static MarkerType safeParseInt(int type){
        //If the designated type does not exist in the enum values, return the default type
        if (type >= 0 && type < MarkerType.values().length) {
            return MarkerType.values()[type];
        }else {
            return BUS_STATION;
        }
    }
}
