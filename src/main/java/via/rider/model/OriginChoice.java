package via.rider.model;

/**
 * Pairs an origin kind, pickup or destination, with whether that choice was confirmed; neither
 * value changes after construction.
 */
public class OriginChoice {
    private OriginType origin;
    private boolean confirmed;

    public OriginChoice(OriginType origin, boolean confirmed) {
        this.origin = origin;
        this.confirmed = confirmed;
    }

    public OriginType getOrigin() {
        return origin;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
