/*
 * Forwards the PaymentEvent produced when a payment option is chosen.
 */
package via.rider.listeners;

import via.rider.frontend.payment2.PaymentEvent;

public interface OptionListener
{
    void onOptionChosen(PaymentEvent event);
}
