/*
 * Maps eight compass points to headings spaced 45 degrees apart. It lets callers check a string
 * before passing it to valueOf.
 */
package via.rider.model;

import android.text.TextUtils;

/**
 * Compass directions a street view camera can face, each with its heading in degrees clockwise
 * from north.
 */
public enum BearingCorner {
    NORTH(0),
    NORTH_EAST(45),
    EAST(90),
    SOUTH_EAST(135),
    SOUTH(180),
    SOUTH_WEST(225),
    WEST(270),
    NORTH_WEST(315);

    private final double heading;

    BearingCorner(double heading) {
        this.heading = heading;
    }

    public double getHeading() {
        return heading;
    }

    /**
     * True when name is exactly the name of a constant, so valueOf(name) will not throw.
     */
    public static boolean isValid(String name) {
        // Null or empty names return false before the loop runs. Matching is case sensitive, so
        // "north" is rejected while "NORTH" is accepted.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (BearingCorner corner : values()) {
            if (corner.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
