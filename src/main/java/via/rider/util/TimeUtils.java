/*
 * Truncates seconds to whole minutes toward zero, e.g. 119 gives 1.
 */
package via.rider.util;

public class TimeUtils {

    public static int toMinutes(double seconds) {
        return (int) (seconds / 60);
    }

}
