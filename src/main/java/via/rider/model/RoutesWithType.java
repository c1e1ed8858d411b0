/*
 * Pairs a list of routes, each an ordered list of LatLng points, with a ServiceAreaController area
 * type; the list is stored and returned as given.
 */
package via.rider.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import via.rider.map.ServiceAreaController;

public class RoutesWithType {
    List<List<LatLng>> routes;
    ServiceAreaController.AreaType type;

    public RoutesWithType(List<List<LatLng>> routes, ServiceAreaController.AreaType type) {
        this.routes = routes;
        this.type = type;
    }

    public List<List<LatLng>> getRoutes() {
        return routes;
    }

    public ServiceAreaController.AreaType getType() {
        return type;
    }
}
