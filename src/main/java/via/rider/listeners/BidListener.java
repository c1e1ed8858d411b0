/*
 * Receives selection, addition and removal of payment methods, plus done and clear events.
 */
package via.rider.listeners;

import via.rider.frontend.payment3.PaymentMethod;

public interface BidListener
{
    void selectItem(PaymentMethod option);
    void addItem(PaymentMethod option);
    void removeItem(PaymentMethod option);
    void onDone();
    void clear();
}
