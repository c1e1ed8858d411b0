/*
 * Ride supplier kinds, each bound to an Android string resource id that getTextId returns for
 * display text.
 */
package via.rider.frontend.dto;

import java.io.Serializable;

import singapore.lta.R;

public enum RideSupplier implements Serializable {
    VIA(R.string.ride_supplier_via), FLEX(R.string.ride_supplier_flex), SHARED_TAXI(R.string.ride_supplier_st),
    VIA_EXPRESS(R.string.ride_supplier_via_express), VIA_PRIVATE(R.string.ride_supplier_via_private),
    WAV(R.string.ride_supplier_wav), PUBLIC_TRANSPORT(R.string.ride_supplier_public_transport);

    /**
     * Set once per constant by the constructor. It holds an R.string id, not the text itself.
     */
    int mTextId;

    RideSupplier(int textId) {
        this.mTextId = textId;
    }

    public int getTextId() {
        return mTextId;
    }

}
