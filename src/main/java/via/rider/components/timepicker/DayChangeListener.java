/*
 * Callbacks the time wheel makes on the day wheel: step one day forward or back, or stop
 * scrolling.
 */
package via.rider.components.timepicker;

/**
 * Lets the time wheel drive the day wheel: when scrolling the time slots crosses into another
 * day the day wheel moves one item, and touching the time wheel stops the day wheel.
 */
public interface DayChangeListener {

    void moveNext();

    void movePrevious();

    void onScrollFinished();
}
