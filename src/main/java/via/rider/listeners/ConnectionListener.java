package via.rider.listeners;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionListener
{
    /**
     * On success receives the connection bundle. On failure, onApiClientConnectionFailed receives the
     * result instead.
     */
    void onApiClientConnected(Bundle bundle);

    void onApiClientConnectionFailed(ConnectionResult connectionResult);
}
