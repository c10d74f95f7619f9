/*
 * A mutable pair of begin and end dates. It can push either edge outward by whole hours and test
 * whether another range is covered or overlapped, with both tests including their boundaries.
 * Equality and hashing use both dates. The methods other than equals, hashCode and toString assume
 * begin and end are non-null.
 */
package privirel.ng.data;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

public class TimeRange {

    private Date begin;
    private Date end;

    public TimeRange(Date begin, Date end) {
        this.begin = begin;
        this.end = end;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void expandRangeForwards(int hoursToExpand) {
        // The hours are added in a GMT calendar, where each hour is 3,600,000 ms, so the shift is
        // an exact number of milliseconds. A negative argument moves the end earlier.
        Calendar endCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        endCal.setTime(end);
        endCal.add(Calendar.HOUR_OF_DAY, hoursToExpand);
        end = endCal.getTime();
    }

    public void expandRangeBackwards(int hoursToExpand) {
        Calendar beginCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        beginCal.setTime(begin);
        beginCal.add(Calendar.HOUR_OF_DAY, -hoursToExpand);
        begin = beginCal.getTime();
    }

    /**
     * The range grows by twice the argument: 10:00–12:00 with 3 becomes 07:00–15:00.
     */
    public void expandRangeBackwardsAndForwards(int hoursToExpand) {
        expandRangeBackwards(hoursToExpand);
        expandRangeForwards(hoursToExpand);
    }

    public boolean covers(TimeRange otherRange) {
        // A null other range gives false. Equal edges count, so 10:00–12:00 covers itself and
        // 10:30–11:00 but not 09:00–11:00.
        return otherRange != null
                && (begin.equals(otherRange.begin) || begin.before(otherRange.begin))
                && (end.equals(otherRange.end) || end.after(otherRange.end));
    }

    public boolean overlaps(TimeRange otherRange) {
        return otherRange != null && overlaps(otherRange.getBegin(), otherRange.getEnd());
    }

    public boolean overlaps(Date otherBegin, Date otherEnd) {
        // Ranges that only touch still overlap, so 10:00–12:00 overlaps 12:00–14:00.
        return (begin.equals(otherEnd) || begin.before(otherEnd))
                && (end.equals(otherBegin) || end.after(otherBegin));
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("time range begin: ").append(begin)
                .append(" end: ").append(end)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        // Only an exact TimeRange matches. The null-aware checks below treat two null dates as
        // equal.
        if (o.getClass() != TimeRange.class) return false;
        TimeRange otherTimeRange = (TimeRange) o;
        boolean dateEqual = (otherTimeRange.begin == null && begin == null)
                || (otherTimeRange.begin != null && otherTimeRange.begin.equals(begin));
        if (!dateEqual) {
            return false;
        }
        dateEqual = (otherTimeRange.end == null && end == null)
                || (otherTimeRange.end != null && otherTimeRange.end.equals(end));
        return dateEqual;
    }

    @Override
    public int hashCode() {
        return Objects.hash(begin, end);
    }
}
