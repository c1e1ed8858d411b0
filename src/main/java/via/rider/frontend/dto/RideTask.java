/*
 * Task entry with an id and a passenger count, read from the task_id and n_passengers keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RideTask {
    private long mId;
    private int mPassengers;

    /**
     * Both parameters are primitives, so an absent key leaves 0 rather than null.
     */
    @JsonCreator
    public RideTask(@JsonProperty("task_id") long taskId,
                    @JsonProperty("n_passengers") int passengers) {
        mId = taskId;
        mPassengers = passengers;
    }

    @JsonProperty("task_id")
    public long getId() {
        return mId;
    }

    @JsonProperty("n_passengers")
    public int getPassengers() {
        return mPassengers;
    }
}
