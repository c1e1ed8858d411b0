/*
 * Wraps a card number entered as text: whitespace is removed on construction, the brand is
 * detected once from the digits, and getFormattedValue regroups those digits for display with
 * four-space separators chosen by brand.
 */
package via.rider.card;

import java.util.ArrayList;

import via.rider.components.payment.creditcard.CardField;

public class CardNumber implements CardField {
    private final String number;
    private com.braintreepayments.cardform.utils.CardType cardType;

    public CardNumber(String number) {
        // Whitespace is removed before anything else, so every getter, the length checks and the
        // brand detection all see digits only.
        this.number = stripSpaces(number);
        this.cardType = com.braintreepayments.cardform.utils.CardType.forCardNumber(this.number);
    }

    public String getNumber() {
        return number;
    }

    public String getLastFour() {
        if (number.length() < 4) {
            return "";
        }
        return number.substring(number.length() - 4);
    }

    public String getRawNumber() {
        return this.number;
    }

    public com.braintreepayments.cardform.utils.CardType getCardType() {
        return cardType;
    }

    @Override
    public boolean isValid() {
        return stripSpaces(number).length() > 4;
    }

    private String stripSpaces(String number) {
        return number.replaceAll("\\s", "");
    }

    @Override
    public String getFormattedValue() {
        String numberWithoutSpaces = stripSpaces(number);
        int length = numberWithoutSpaces.length();

        // Four or fewer digits need no separator, and substring(0, 4) below relies on this guard.
        if (length <= 4) {
            return numberWithoutSpaces;
        }

        final String spaces = "    ";
        ArrayList<String> parts = new ArrayList<>();
        final int[] blocks = {0, 0, 0};

        // Visa, Mastercard and Discover group as 4-4-4-4 and Amex as 4-6-5 with an empty fourth
        // separator; any other brand is returned ungrouped.
        switch (this.cardType) {
            case VISA:
            case MASTERCARD:
            case DISCOVER: {
                parts.add(spaces);
                blocks[0] = 4;
                parts.add(spaces);
                blocks[1] = 4;
                parts.add(spaces);
                blocks[2] = 4;
                break;
            }
            case AMEX: {
                parts.add(spaces);
                blocks[0] = 6;
                parts.add(spaces);
                blocks[1] = 5;
                parts.add("");
                blocks[2] = 0;
                break;
            }
            default: {
                return this.number;
            }
        }

        // Each block ends at its full size or at the end of the number, whichever comes first
        final String firstPart = numberWithoutSpaces.substring(0, 4);
        // Example for a Visa prefix of ten digits: secondEnd = min(8, 10) = 8, thirdEnd = min(12,
        // 10) = 10 and the fourth part is substring(10, 10), empty, giving blocks of 4, 4 and 2
        // digits.
        final int secondEnd = blocks[0] + 4 > length ? length : 4 + blocks[0];
        final String secondPart = numberWithoutSpaces.substring(4, secondEnd);
        final int thirdEnd = blocks[1] + secondEnd > length ? length : blocks[1] + secondEnd;
        final String thirdPart = numberWithoutSpaces.substring(secondEnd, thirdEnd);
        final String fourthPart = numberWithoutSpaces.substring(
                thirdEnd
                , blocks[2] + thirdEnd <= length ? blocks[2] + thirdEnd : length
        );

        // trim drops the separators left dangling after empty trailing blocks.
        return (firstPart + parts.get(0) + secondPart + parts.get(1) + thirdPart + parts.get(2) + fourthPart).trim();
    }

    @Override
    public boolean isComplete() {
        return cardType.getMaxCardLength() == number.length();
    }

    public int getMaxFormattedLength() {
        // Room for the longest number of this brand plus four characters for each separator
        // position the library reports.
        return getCardType().getMaxCardLength() + getCardType().getSpaceIndices().length * "    ".length();
    }

    @Override
    public String toString() {
        return number;
    }
}
