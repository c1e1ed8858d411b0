/*
 * Base for objects that may listen on the application event bus. register and unregister act only
 * when an override of isEventBusEnabled returns true; otherwise both do nothing.
 */
package via.rider.presenter;

import via.rider.ViaRiderApplication;

public class EventBusSubscriber {

    protected boolean isEventBusEnabled() {
        return false;
    }

    public void register() {
        if (isEventBusEnabled()) {
            ViaRiderApplication.getInstance().getEventBus().register(this);
        }
    }

    public void unregister() {
        if (isEventBusEnabled()) {
            ViaRiderApplication.getInstance().getEventBus().unregister(this);
        }
    }
}
