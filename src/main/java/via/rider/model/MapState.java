package via.rider.model;

/**
 * State of the map screen that outlives a single booking step. The map screen creates one with
 * the screen and keeps nothing in it yet.
 */
public class MapState {
}
