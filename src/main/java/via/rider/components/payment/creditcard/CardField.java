/*
 * Validity, completeness and formatted text that CreditCardView reads from a parsed card value.
 */
package via.rider.components.payment.creditcard;

public interface CardField {
    boolean isValid();
    boolean isComplete();
    String getFormattedValue();
}
