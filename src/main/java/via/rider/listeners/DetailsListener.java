/*
 * Receives a CardAction once the details have been loaded.
 */
package via.rider.listeners;

import via.rider.frontend.dto.CardAction;

public interface DetailsListener {
    void onDetailsLoaded(CardAction name);
}
