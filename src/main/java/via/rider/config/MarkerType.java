/*
 * A catalogue of map marker images in which each constant pairs a drawable id with width and
 * height dimension resources. Pixel sizes are looked up on every call through the application
 * singleton's Resources, so they follow the current display density and need the application
 * instance to exist. Several constants share a dimension pair, so editing one dimen resource
 * resizes every marker that uses it.
 */
package via.rider.config;

import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

public enum MarkerType {
    DESTINATION_PIN(R.drawable.marker_destination, R.dimen.destination_marker_width, R.dimen.destination_marker_height),
    ORIGIN_PIN(R.drawable.marker_origin, R.dimen.destination_marker_width, R.dimen.destination_marker_height),
    MARKER_DISABLED(R.drawable.marker_disabled, R.dimen.destination_marker_width, R.dimen.destination_marker_height),
    PICKUP_MARKER(R.drawable.pickup_marker, R.dimen.marker_width, R.dimen.marker_height),
    DROPOFF_MARKER(R.drawable.dropoff_marker, R.dimen.marker_width, R.dimen.marker_height),
    VIA_EXPRESS_MARKER(R.drawable.via_express_marker, R.dimen.express_marker_width, R.dimen.express_marker_height),
    VIA_EXPRESS_DROPOFF_MARKER(R.drawable.via_express_dropoff_marker, R.dimen.express_marker_width, R.dimen.express_marker_height),
    SHARED_TAXI_MARKER(R.drawable.shared_taxi_marker, R.dimen.marker_width, R.dimen.marker_height),
    /**
     * MARKER_ORIGIN_TAXI uses the destination pin size, as do DESTINATION_PIN, ORIGIN_PIN and
     * MARKER_DISABLED.
     */
    MARKER_ORIGIN_TAXI(R.drawable.marker_origin_taxi, R.dimen.destination_marker_width, R.dimen.destination_marker_height),
    VAN_MARKER(R.drawable.van_marker, R.dimen.van_marker_width, R.dimen.van_marker_height),
    /**
     * TAXI_VAN_MARKER takes the van dimensions but the taxi_marker drawable.
     */
    TAXI_VAN_MARKER(R.drawable.taxi_marker, R.dimen.van_marker_width, R.dimen.van_marker_height),
    APP_LOGO(R.drawable.ic_logo, R.dimen.dimenLogoWidth, R.dimen.dimenLogoHeight),
    PUBLIC_TRANSPORT_MARKER(R.drawable.public_transport_marker, R.dimen.public_transport_marker_width, R.dimen.public_transport_marker_height);


    @DrawableRes
    private int defaultRes;

    @DimenRes
    private int widthRes;

    @DimenRes
    private int heightRes;

    MarkerType(@DrawableRes int res, @DimenRes int widthRes, @DimenRes int heightRes){
        this.defaultRes = res;
        this.widthRes = widthRes;
        this.heightRes = heightRes;
    }

    public int getDefaultRes() {
        return defaultRes;
    }

    /**
     * getDimensionPixelSize converts the dimen to whole pixels. For example, a 24dp dimen on a
     * density-2.0 screen yields 48.
     */
    public int getWidthInPixels(){
        return ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(widthRes);
    }

    public int getHeightInPixels(){
        return ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(heightRes);
    }
}
