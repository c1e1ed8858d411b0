/*
 * Callbacks a card field uses to move focus when it fills up or empties.
 */
package via.rider.components.payment.creditcard;

public interface FieldDelegate {
    void onFieldFull(CreditEntryEditText field);
    void onFieldEmptied(CreditEntryEditText field);
}
