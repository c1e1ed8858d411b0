/*
 * Posting, registering and unregistering for an event bus, behind one interface.
 */
package via.rider.eventbus;

public interface EventBusGateway {

  void post(Object event);

  void register(Object subscriber);

  void unregister(Object subscriber);
}
