/*
 * Follows the map camera: each move with its position, a selected location with its zoom action,
 * and the idle state.
 */
package via.rider.listeners.api;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;

import via.rider.model.ZoomAction;

public interface CameraListener
{
    void onCameraMove(@NonNull CameraPosition position);

    void onLocationSelected(ZoomAction action);

    void onIdle();
}
