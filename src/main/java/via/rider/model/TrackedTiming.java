/*
 * Holds a start time and an optional deadline, both in milliseconds, plus an active flag;
 * deadlineMillis stays -1 until setDeadlineMillis is called, and active starts false.
 */
package via.rider.model;

import java.io.Serializable;

public class TrackedTiming implements Serializable {

    private boolean active;
    private long deadlineMillis = -1;
    private long startMillis;

    public TrackedTiming(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDeadlineMillis(long deadlineMillis) {
        this.deadlineMillis = deadlineMillis;
    }

    public long getDeadlineMillis() {
        return deadlineMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public boolean isActive() {
        return active;
    }
}
