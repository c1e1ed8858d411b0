/*
 * Declares an empty class, so an instance holds no data beyond its type.
 */
package via.rider.eventbus.event;

public class BuyViaPassEvent {
}
