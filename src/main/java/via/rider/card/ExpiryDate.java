/*
 * Parses and normalises a card expiry typed as MM/yy: the constructor splits a complete entry into
 * month and year, while getFormattedValue corrects partial input as it is typed, padding the
 * month, inserting the slash and dropping digits that would give an impossible month or a year
 * already past. Validity and completeness both rely on that formatted text reaching five
 * characters.
 */
package via.rider.card;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import via.rider.components.payment.creditcard.CardField;
import via.rider.util.DateFormatter;

public class ExpiryDate implements CardField {
    private static final Pattern EXPIRY_PATTERN = Pattern.compile("(0[1-9]|1[0-2])/(\\d{2})");

    private final String month;
    private final String year;
    private final String text;
    private boolean noSeparator = false;

    public ExpiryDate(String text) {
        this.text = text;

        Matcher matcher = EXPIRY_PATTERN.matcher(text);
        if (!matcher.matches()) {
            // Any text not already in full MM/yy form leaves both fields as "00".
            month = "00";
            year = "00";
        }
        else {
            month = matcher.group(1);
            year = matcher.group(2);
        }
    }

    public ExpiryDate(String text, boolean noSeparator) {
        this(text);
        this.noSeparator = noSeparator;
    }

    public String getMonth() {
        return month;
    }

    public String getYear() {
        return year;
    }

    @Override
    public boolean isValid() {
        // Only a full five-character entry that survives the past-date checks is longer than four.
        return !TextUtils.isEmpty(this.text) && this.getFormattedValue().length() > 4;
    }

    @Override
    public boolean isComplete() {
        return !TextUtils.isEmpty(this.text) && this.getFormattedValue().length() > 4;
    }

    @Override
    public String getFormattedValue() {
        String result = text;
        try {
            // Cases are chosen by the raw text length; each returns the longest acceptable prefix.
            switch (result.length()) {
                case 1: {
                    // 0 or 1 may still begin a two-digit month, so it is kept; 2 to 9 becomes,
                    // e.g., "05/".
                    if (Integer.parseInt(result) < 2) {
                        return result;
                    }
                    return "0" + result + "/";
                }
                case 2: {
                    int month = Integer.parseInt(result);
                    if (month <= 12 && month >= 1) {
                        return result + (noSeparator ? "" : "/");
                    } else {
                        // e.g. "13" falls back to "1".
                        return result.substring(0, 1);
                    }
                }
                case 3: {
                    // "12/" comes back as "12", while "123" is rewritten to "12/3" and checked as
                    // four characters.
                    if (result.substring(2, 3).equalsIgnoreCase("/")) {
                        return result.substring(0, 2);
                    } else {
                        result = result.substring(0, 2) + "/" + result.substring(2, 3);
                    }
                }
                // Intentional fall-through
                case 4: {
                    // Drop the first year digit if its decade is already behind the current one
                    int yearTensDigit = Integer.parseInt(result.substring(3, 4));
                    // Third digit of the four-digit current year, its decade within the century.
                    int currentYearTensDigit = Integer.parseInt(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2, 3));
                    if (yearTensDigit < currentYearTensDigit) {
                        return result.substring(0, 3);
                    }
                    return result;
                }
                case 5: {
                    SimpleDateFormat expDateFormat = new SimpleDateFormat("MM/yy");
                    expDateFormat.setLenient(false);

                    Date expDate = expDateFormat.parse(result);
                    Date currentDate = new Date();
                    // Strict parsing rejects months like 13; a date before the current month loses
                    // its last digit.
                    if (expDate.before(currentDate) && !DateFormatter.isSameMonth(expDate, currentDate)) {
                        return result.substring(0, 4);
                    }
                    return result;
                }
                default: {
                    // Over-long text is cut to five characters; empty text is returned as is.
                    if (result.length() > 5) {
                        return result.substring(0,5);
                    }
                    return result;
                }
            }
        }
        catch (ParseException | NumberFormatException e) {
            // Non-numeric characters or an unparsable date make the whole value empty, which fails
            // both checks.
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
