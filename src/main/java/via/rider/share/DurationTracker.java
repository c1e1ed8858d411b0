/*
 * Measures elapsed time for named events: saveStartTime stamps the current wall-clock milliseconds
 * under a name, and later calls read the seconds since that stamp, with the formatted form capped
 * at 150 seconds. One shared instance holds all stamps, and saving a name again replaces its
 * earlier start.
 */
package via.rider.share;

import java.util.ArrayList;
import java.util.HashMap;

import via.rider.util.ViaLogger;

public class DurationTracker {
    private static final ViaLogger logger = ViaLogger.forClass(DurationTracker.class);
    private static final Double maxDuration = 150.0;
    private static DurationTracker instance;
    private HashMap<String, Long> startTimes = new HashMap<String, Long>();
    private ArrayList<String> eventNames = new ArrayList<String>();

    private DurationTracker() {
    }

    public static DurationTracker getInstance() {
        if (instance == null) {
            instance = new DurationTracker();
        }
        return instance;
    }

    public void saveStartTime(String name) {
        logger.debug("saveDurationStartTime(): eventName=" + name + " System.currentTimeMillis()=" + System.currentTimeMillis());
        startTimes.put(name, System.currentTimeMillis());
    }

    /**
     * Returns null when no start was saved for the name; otherwise (now - start) / 1000, so a
     * start 2500 ms ago gives 2.5. The start is kept, so repeated reads keep growing.
     */
    public Double getDurationSeconds(String eventName) {

        Long start = startTimes.get(eventName);
        Long end = System.currentTimeMillis();
        Double duration = null;
        if (start != null && end != null) {
            duration = (end - (double) start) / 1000;
        }
        return duration;

    }

    /**
     * Durations under maxDuration are printed as they are; 150 seconds or more, and a missing
     * start, both give "150.0".
     */
    public String getFormattedDuration(String eventName) {

        Double duration = getDurationSeconds(eventName);
        String durationString = null;
        if (duration != null && (maxDuration == null || (maxDuration != null && duration < maxDuration))) {
            durationString = String.valueOf(duration);
        } else {
            if (maxDuration != null) {
                durationString = maxDuration.toString();
            }
        }
        return durationString;

    }

}
