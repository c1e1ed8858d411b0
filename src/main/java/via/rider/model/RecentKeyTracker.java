/*
 * Keeps the last record time of each key in a map. Recording a key again restarts its window, and
 * clear forgets every key, so none counts as recent afterwards.
 */
package via.rider.model;

import java.util.HashMap;
import java.util.Map;

public class RecentKeyTracker {

    private Map<String, Long> timestamps = new HashMap<>();

    public void record(String key) {
        timestamps.put(key, System.currentTimeMillis());
    }

    public boolean isRecent(String key) {
        // recent means recorded less than ten minutes ago
        return timestamps.containsKey(key) && ((System.currentTimeMillis() - timestamps.get(key)) < 600000L);
    }

    public void clear() {
        timestamps.clear();
    }
}
