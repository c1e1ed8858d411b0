/*
 * Single callback through which the picker reports each schedule change, null included.
 */
package via.rider.components.timepicker;

/**
 * Told when the picked schedule changes. The schedule is null while nothing valid is picked
 * (for example while the time wheel is being touched).
 */
public interface ScheduleListener {

    void onScheduleChanged(RideSchedule rideSchedule);
}
