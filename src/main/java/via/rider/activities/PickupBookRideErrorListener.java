/*
 * Handles a failed ride booking during pickup: after the base listener runs, it disables the
 * pickup and dropoff views, hides the progress layout, and resets the pickup to the stored point.
 */
package via.rider.activities;

import com.google.android.gms.maps.model.LatLng;

import via.rider.frontend.error.APIError;

class PickupBookRideErrorListener extends MapActivity.BookRideErrorListener {

    final MapActivity mapActivity;
    final LatLng latLng;

    PickupBookRideErrorListener(MapActivity mapActivity, LatLng latLng) {
        // BookRideErrorListener is an inner class of MapActivity, so its constructor needs an
        // enclosing instance.
        mapActivity.super();
        this.mapActivity = mapActivity;
        this.latLng = latLng;
    }

    @Override
    public void onErrorResponse(APIError e) {
        super.onErrorResponse(e);
        MapActivity.LOG.debug("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 3");
        mapActivity.disableViewsWhileSettingPickupDropoff();
        mapActivity.hideProgressLayout();
        mapActivity.setPickupOrDropoff(latLng, null);
    }
}
