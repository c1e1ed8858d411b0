package via.rider.eventbus;

import org.greenrobot.eventbus.c;

/**
 * Forwards each gateway call straight to the org.greenrobot.eventbus library and keeps no state.
 */
public class EventBusPoster implements EventBusGateway {

  @Override
  public void post(Object event) {
    c.a().a(event);
  }

  @Override
  public void register(Object subscriber) {
    c.a().b(subscriber);
  }

  @Override
  public void unregister(Object subscriber) {
    c.a().c(subscriber);
  }
}
