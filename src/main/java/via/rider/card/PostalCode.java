/*
 * Holds a trimmed postal code, shown unchanged; it counts as valid at three to five characters and
 * complete only at exactly five.
 */
package via.rider.card;

import android.text.TextUtils;

import via.rider.components.payment.creditcard.CardField;

public class PostalCode implements CardField {
    private String text;

    public PostalCode(String text) {
        // Trimmed once here so surrounding whitespace never counts toward length.
        this.text = text.trim();
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(this.text) && text.length() >= 3 && text.length() <= 5;
    }

    @Override
    public String getFormattedValue() {
        return text;
    }

    @Override
    public boolean isComplete() {
        return !TextUtils.isEmpty(this.text) && text.length() == 5;
    }

    @Override
    public String toString() {
        return text;
    }
}
