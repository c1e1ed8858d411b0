/*
 * Tracks a round of named actions and tells observers once all of them are done. startActions
 * resets the map with every name pending; each markActionDone call sets one name done and rescans
 * the map. When no entry is pending, the observers are notified once and then removed, so a new
 * round needs observers added again.
 */
package via.rider.share;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import via.rider.util.ViaLogger;

public class BookingFlow extends Observable {

    private ViaLogger log = ViaLogger.forClass(BookingFlow.class);
    private Map<String, Boolean> actionStates = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private boolean finished = false;

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
    }

    @Override
    public void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
    }

    public void startActions(List<String> actions) {
        log.debug("addActionStarted(): " + actions);
        synchronized (actionStates) {
            actionStates.clear();
            for (String action : actions)
                actionStates.put(action, false);
        }
    }

    /**
     * A name not passed to startActions is added as done, and the scan runs again on every call.
     */
    public void markActionDone(String actionName) {
        if (actionStates != null)
            actionStates.put(actionName, true);
        notifyIfFinished();
    }

    public boolean isActionDone(String actionName) {
        return actionStates != null &&
                actionStates.containsKey(actionName) &&
                actionStates.get(actionName);
    }

    // Notifies and then drops all observers once every started action is done.
    private void notifyIfFinished() {
        boolean fin = true;
        synchronized (actionStates) {
            // The lock on the map is needed because iterating a synchronized map's entries is not
            // atomic on its own.
            for (Map.Entry pairs : actionStates.entrySet()) {
                if (!(boolean) pairs.getValue()) {
                    fin = false;
                    log.debug("notifyIfFinished() not finished yet - " + pairs.getKey() + actionStates.toString());
                }
            }
        }

        if (fin) {
            log.debug("BOOK_FLOW, notifyIfFinished() finished");
            finished = true;

            setChanged();
            notifyObservers();
            deleteObservers();
        }
    }
}
