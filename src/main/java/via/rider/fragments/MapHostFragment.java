/*
 * Puts the Google map view from SupportMapFragment inside a MapGestureLayout so gestures can be
 * intercepted, and hides the map from accessibility services. Once the wrapper exists, a host
 * activity that implements MapReadyListener is told. The public setters act on the wrapper and do
 * nothing before onCreateView has run.
 */
package via.rider.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

import via.rider.components.MapGestureLayout;
import via.rider.listeners.TouchListener;

public class MapHostFragment extends SupportMapFragment {
    MapGestureLayout mapContainer;

    public interface MapReadyListener {
        void onMapContainerReady();
    }

    public static MapHostFragment newInstance() {
        return new MapHostFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mapView = super.onCreateView(inflater, container, savedInstanceState);

        mapView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // the map is wrapped so that gestures on it can be intercepted
        mapContainer = new MapGestureLayout(getActivity());

        mapContainer.addView(mapView);

        // Gestures start switched off, and the wrapper is returned in place of the plain map view.
        mapContainer.setGesturesEnabled(false);

        // The host is notified only after the wrapper is built, so calls it makes back into the
        // setters below reach a non-null container.
        if(getActivity() != null && getActivity() instanceof MapReadyListener)
            ((MapReadyListener) getActivity()).onMapContainerReady();

        return mapContainer;
    }

    public void disableGestures(boolean isUserRiding) {
        if (mapContainer != null)
            mapContainer.setGesturesEnabled(false);
    }

    public void setMapEnabled(boolean enabled) {
        if (mapContainer != null) {
            mapContainer.setEnabled(enabled);
        }
    }

    public void setMapInteractionListener(TouchListener listener) {
        if (mapContainer != null) {
            mapContainer.setMapInteractionListener(listener);
        }
    }
}
