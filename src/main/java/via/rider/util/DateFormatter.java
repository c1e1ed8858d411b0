/*
 * Formats ride times and dates for display and does the calendar arithmetic for a month-based
 * scheduler. Times of day follow the device's 12/24-hour setting through createTimeFormat, and
 * day-month text follows the locale's order through getDatePattern and formatMonthDay. Range
 * strings join formatWeekdayDate with formatTimeSpan, whose layout comes from a string resource
 * cached in timePattern. Day and month arithmetic goes through Joda LocalDate and returns midnight
 * in the default time zone.
 */
package via.rider.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Weeks;
import org.joda.time.Years;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.timepicker.RideSchedule;

public class DateFormatter {

    /**
     * Cached layout for time spans. It stays null until getTimePattern first loads it, and after
     * that it is never reloaded.
     */
    private static String timePattern;

    /**
     * Returns a new formatter on every call: HH:mm on 24-hour devices, otherwise hh:mm with an
     * am/pm marker.
     */
    protected static SimpleDateFormat createTimeFormat() {
        boolean is24HoursFormat = android.text.format.DateFormat.is24HourFormat(ViaRiderApplication.getInstance());
        String pattern;
        if (is24HoursFormat) {
            pattern = "HH:mm";
        } else {
            pattern = "hh:mm a";
        }

        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static String formatTime(double seconds) {
        Calendar c = Calendar.getInstance();
        // The fraction of a second is dropped before scaling to milliseconds, so 90.9 seconds
        // becomes 90000 ms.
        c.setTimeInMillis(Double.valueOf(seconds).longValue() * 1000);
        return createTimeFormat().format(c.getTime());
    }

    public static String formatDate(double seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Double.valueOf(seconds).longValue() * 1000);
        return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(c.getTime());
    }

    public static String formatRideTime(double seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Double.valueOf(seconds).longValue() * 1000);

        boolean is24HoursFormat = android.text.format.DateFormat.is24HourFormat(ViaRiderApplication.getInstance());
        SimpleDateFormat sdf;
        if (is24HoursFormat) {
            sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault());
        }
        // The localized ride_on text comes first, followed by a single space and then the date and
        // time.
        return ViaRiderApplication.getInstance().getString(R.string.ride_on) + " " + sdf.format(c.getTime());
    }

    /**
     * Integer division truncates toward zero, so a gap of 119999 ms gives 1, and a t2 earlier than
     * t1 gives a negative count.
     */
    public static long minutesBetween(long t1, long t2) {
        return (t2 - t1) / (60 * 1000);
    }

    public static String formatTimeRange(Context context, RideSchedule rideFromTime, boolean bracket) {
        return formatDateTimeRange(context, rideFromTime.getStartTime(), rideFromTime.getEndTime(), bracket);
    }

    public static String formatDateTimeRange(Context context, Date from, Date to, boolean bracket) {
        // With bracket set, the day and the span are joined by the localized between word;
        // otherwise a comma joins them.
        return formatWeekdayDate(from) + (bracket ? " " + context.getString(R.string.between) + " " : ", ") + formatTimeSpan(from, to);
    }

    public static String formatWeekdayDate(@NonNull Date date) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(date) + ", " + formatMonthDay(date);
    }

    public static String formatMonthDay(@NonNull Date date) {
        StringBuilder sb = new StringBuilder();
        String pattern = getDatePattern();
        // The day number goes before the month abbreviation when the locale pattern has d before
        // M. A dd MMM locale therefore yields 3rd followed by the month, and a MMM dd locale gives
        // the reverse.
        if (pattern.indexOf("d") < pattern.indexOf("M")) {
            sb.append(withOrdinalSuffix(date.getDate()));
            sb.append(" ");
            sb.append(new SimpleDateFormat("MMM", Locale.getDefault()).format(date));
        } else {
            sb.append(new SimpleDateFormat("MMM", Locale.getDefault()).format(date));
            sb.append(" ");
            sb.append(withOrdinalSuffix(date.getDate()));
        }
        return sb.toString();
    }

    public static String formatTimeSpan(@NonNull Date start, @NonNull Date end) {
        // The cached pattern receives the start time and then the end time as its two format
        // arguments.
        return String.format(getTimePattern(), createTimeFormat().format(start), createTimeFormat().format(end));
    }

    public static String getTimePattern() {
        if (timePattern == null) {
            timePattern = ViaRiderApplication.getInstance().getResources().getString(R.string.scheduler_time_format);
        }
        return timePattern;
    }

    public static int getFirstDayOffset(@NonNull Date date) {
        // Works on a copy so that the caller's Date keeps its own day.
        Date firstDate = (Date) date.clone();
        firstDate.setDate(1);
        // Joda numbers weekdays 1 for Monday through 7 for Sunday. The result is therefore 0 when
        // the month starts on a Monday and 6 when it starts on a Sunday.
        return org.joda.time.LocalDate.fromDateFields(firstDate).getDayOfWeek() - 1;
    }

    public static int getDaysInMonth(@NonNull Date date) {
        Calendar mycal = Calendar.getInstance();
        mycal.set(date.getYear(), date.getMonth(), 1);
        return mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static Date addDays(@NonNull Date date, int days) {
        // The time of day is discarded, and the result is the start of the shifted day in the
        // default zone.
        return org.joda.time.LocalDate.fromDateFields(date).plusDays(days).toDateTimeAtStartOfDay().toDate();
    }

    public static Date addMonths(@NonNull Date date, int months) {
        // Joda clamps month shifts to the last valid day, so a 31st moved into a 30-day month
        // lands on the 30th. The same holds for subtractMonths.
        return org.joda.time.LocalDate.fromDateFields(date).plusMonths(months).toDateTimeAtStartOfDay().toDate();
    }

    public static Date subtractMonths(@NonNull Date date, int months) {
        return org.joda.time.LocalDate.fromDateFields(date).minusMonths(months).toDateTimeAtStartOfDay().toDate();
    }

    public static Date subtractDays(@NonNull Date date, int days) {
        return org.joda.time.LocalDate.fromDateFields(date).minusDays(days).toDateTimeAtStartOfDay().toDate();
    }

    public static boolean isSameDay(Date date1, Date date) {
        // Compares year, month and day as seen in the default time zone. A null on either side
        // gives false.
        return date1 != null && date != null &&
                date1.getYear() == date.getYear() && date1.getMonth() == date.getMonth() && date1.getDate() == date.getDate();
    }

    public static boolean isSameMonth(Date date1, Date date) {
        return date1 != null && date != null && date1.getYear() == date.getYear() && date1.getMonth() == date.getMonth();
    }

    private static String withOrdinalSuffix(int day) {
        // Values outside 1 to 31 come back as bare numbers with no suffix.
        if (day <= 0 || day >= 32) return String.valueOf(day);
        // 11, 12 and 13 take th even though they end in 1, 2 or 3. After that the last digit
        // decides, so 21 gives 21st and 23 gives 23rd.
        if (day >= 11 && day <= 13) {
            return day + "th";
        }
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }

    public static String getDatePattern() {
        return android.text.format.DateFormat.getBestDateTimePattern(java.util.Locale.getDefault(), "dd MMM");
    }

    public static String formatRelativeTime(Context context, long time) {
        DateTime now = new DateTime(System.currentTimeMillis());
        DateTime then = new DateTime(time);
        // Units are tried from years down to minutes, and each count runs from now to then. Only
        // future times get a positive count, so a past time, or one less than a minute away, falls
        // through to the platform's relative span string. A 10-day gap, for example, reports 1
        // week.
        int years = Years.yearsBetween(now, then).getYears();
        if (years > 0) {
            return context.getResources().getQuantityString(R.plurals.numberOfYears, years, years);
        }
        int months = org.joda.time.Months.monthsBetween(now, then).getMonths();
        if (months > 0) {
            return context.getResources().getQuantityString(R.plurals.numberOfMonths, months, months);
        }
        int weeks = Weeks.weeksBetween(now, then).getWeeks();
        if (weeks > 0) {
            return context.getResources().getQuantityString(R.plurals.numberOfWeeks, weeks, weeks);
        }
        int days = org.joda.time.Days.daysBetween(now, then).getDays();
        if (days > 0) {
            // The day count is redone on calendar dates. With now at 20:00 and then at 08:00 two
            // days later, the elapsed count is 1, but the count shown is 2.
            int todayDays = org.joda.time.Days.daysBetween(new DateTime(System.currentTimeMillis()).toLocalDate(), then.toLocalDate()).getDays();
            return context.getResources().getQuantityString(R.plurals.numberOfDays, todayDays, todayDays);
        }
        int hours = org.joda.time.Hours.hoursBetween(now, then).getHours();
        if (hours > 0) {
            return context.getResources().getQuantityString(R.plurals.numberOfHours, hours, hours);
        }
        int minutes = org.joda.time.Minutes.minutesBetween(now, then).getMinutes();
        if (minutes > 0) {
            return context.getResources().getQuantityString(R.plurals.numberOfMinutes, minutes, minutes);
        }
        // A minimum resolution of MINUTE_IN_MILLIS means the platform text never counts seconds.
        CharSequence seconds = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, 0);
        return seconds.toString();
    }

    public static String getWeekdayName(@NonNull Date date) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }

    public static String formatFullDate(@NonNull Date date) {
        // The locale's day-month pattern sits between the full weekday name and the four-digit
        // year.
        return new SimpleDateFormat("EEEE, " + getDatePattern() + ", yyyy", Locale.getDefault()).format(date);
    }

    public static List<Date> getDatesInRange(@NonNull Date from, @NonNull Date to) {
        List<Date> ret = new ArrayList<>();
        // Yields one date per month from the month of from to the month of to, both included. Each
        // date is at the start of from's day of month, or of the clamped last day. If to falls in
        // an earlier month than from, the list is empty. The month count is recomputed on each
        // pass.
        for (int i = 0; i <= countMonthsBetween(from, to); i++) {
            ret.add(addMonths(from, i));
        }
        return ret;
    }

    public static int countMonthsBetween(@NonNull Date from, @NonNull Date to) {
        Calendar fromDate = new GregorianCalendar();
        fromDate.setTime(from);
        Calendar toDate = new GregorianCalendar();
        toDate.setTime(to);
        // Only the year and month count here. A from in November and a to in February of the next
        // year give 12 + (1 - 10) = 3, whatever the days are.
        return (toDate.get(Calendar.YEAR) - fromDate.get(Calendar.YEAR)) * 12 +
                (toDate.get(Calendar.MONTH) - fromDate.get(Calendar.MONTH));
    }
}
