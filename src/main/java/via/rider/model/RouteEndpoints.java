/*
 * Bundles a route's start and end PlaceDetails with their address strings, all fixed at
 * construction. Serializing it writes the PlaceDetails too, so those objects must be serializable
 * or writing throws NotSerializableException.
 */
package via.rider.model;

import java.io.Serializable;

import via.rider.frontend.common.listeners.PlaceDetails;

public class RouteEndpoints implements Serializable {
    private PlaceDetails start;
    private PlaceDetails end;
    private String startAddress;
    private String endAddress;

    public RouteEndpoints(PlaceDetails start, PlaceDetails end, String startAddress, String endAddress) {
        this.start = start;
        this.end = end;
        this.startAddress = startAddress;
        this.endAddress = endAddress;
    }

    public PlaceDetails getStart() {
        return start;
    }

    public PlaceDetails getEnd() {
        return end;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }
}
