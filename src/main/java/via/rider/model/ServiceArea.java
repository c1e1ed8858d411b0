/*
 * Describes a service area by its polygons, each a list of LatLng vertices, plus a center point
 * and a radius; all are set once in the constructor and then only read.
 */
package via.rider.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class ServiceArea {
    private List<List<LatLng>> polygons;
    private double radius;
    private LatLng center;

    public ServiceArea(List<List<LatLng>> polygons, double radius, LatLng center) {
        this.polygons = polygons;
        this.radius = radius;
        this.center = center;
    }

    public List<List<LatLng>> getPolygons() {
        return polygons;
    }

    public double getRadius() {
        return radius;
    }

    public LatLng getCenter() {
        return center;
    }
}
