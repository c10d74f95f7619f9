/*
 * Classifies a date as today, yesterday, tomorrow or other relative to a reference date, and
 * formats dates with the app's locale. getRelativeDay builds calendars in the default time zone
 * with getCalendar, truncates them to midnight with resetTime, then compares them by millis.
 * getEndOfTodayAndTomorrow computes day boundaries that fall at 04:00 instead of midnight.
 */
package privirel.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Helper tools for time formatting
 */
public class TimeTools {

    public enum RelativeDay {
        Today,
        Yesterday,
        Tomorrow,
        Other
    }

    public static RelativeDay getRelativeDay(Date then) {
        return getRelativeDay(then, new Date());
    }

    public static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Changes the given calendar in place and returns it, so two instants on the same day end up
     * with equal millis.
     */
    public static Calendar resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static RelativeDay getRelativeDay(Date then, Date now) {
        Calendar c1 = resetTime(getCalendar(then));
        Calendar c2 = resetTime(getCalendar(now));
        if (c1.getTimeInMillis() == c2.getTimeInMillis())
            return RelativeDay.Today;

        // then is moved one day forward; if it now equals now's day, then was the day before. With
        // then on day 4 and now on day 5, this returns Yesterday.
        c1.add(Calendar.DATE, 1);
        if (c1.getTimeInMillis() == c2.getTimeInMillis())
            return RelativeDay.Yesterday;

        // Going back two days undoes the +1 and lands one day before then. With then on day 6 and
        // now on day 5 (6+1-2=5), this returns Tomorrow.
        c1.add(Calendar.DATE, -2);
        if (c1.getTimeInMillis() == c2.getTimeInMillis())
            return RelativeDay.Tomorrow;

        return RelativeDay.Other;
    }

    public static String formatDate(String format, Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, PrivirelApplication.getLocale());
        return simpleDateFormat.format(date);
    }

    /**
     * A null from uses the current time. At 10:30 on day D the result is {D+1 04:00, D+2 04:00}.
     * At 02:15 on day D it is {D 04:00, D+1 04:00}.
     */
    public static Date[] getEndOfTodayAndTomorrow(Date from) {
        Calendar calendar = Calendar.getInstance();
        if (from != null) {
            calendar.setTime(from);
        }
        if (calendar.get(Calendar.HOUR_OF_DAY) > 3) {   // From 4:00 AM on, the day ends at 4:00 AM next morning
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date today = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = calendar.getTime();
        return new Date[]{today, tomorrow};
    }
}
