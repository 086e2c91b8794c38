package common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * Whether the time of day of now lies in [start, end). A start later than the end is a window
     * that passes midnight, e.g. 22:00 to 07:00.
     */
    public static boolean isBetween(Date start, Date end, Date now) {
        int from = minuteOfDay(start);
        int to = minuteOfDay(end);
        int at = minuteOfDay(now);
        if (from <= to) {
            return from <= at && at < to;
        }
        return at >= from || at < to;
    }

    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static int minuteOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
