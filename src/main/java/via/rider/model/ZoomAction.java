package via.rider.model;

/**
 * A requested zoom change: in, out, or none.
 */
public enum ZoomAction {
    ZOOM_IN,
    ZOOM_OUT,
    NONE
}
