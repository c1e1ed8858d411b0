/*
 * Implements the gateway by forwarding each call to the default greenrobot EventBus, so all
 * callers share one bus instance.
 */
package via.rider.eventbus;

import org.greenrobot.eventbus.EventBus;

public class EventBusPoster implements EventBusGateway {

  @Override
  public void post(Object event) {
    EventBus.getDefault().post(event);
  }

  @Override
  public void register(Object subscriber) {
    EventBus.getDefault().register(subscriber);
  }

  @Override
  public void unregister(Object subscriber) {
    EventBus.getDefault().unregister(subscriber);
  }
}
