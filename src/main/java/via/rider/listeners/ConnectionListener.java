package via.rider.listeners;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionListener
{
    /**
     * On success receives the connection bundle. On failure, onConnectionFailed2 receives the
     * result instead.
     */
    void onConnected2(Bundle bundle);

    void onConnectionFailed2(ConnectionResult connectionResult);
}
