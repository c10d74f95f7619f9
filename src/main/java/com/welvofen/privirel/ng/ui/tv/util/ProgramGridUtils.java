package com.welvofen.privirel.ng.ui.tv.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.ng.data.TimeRange;

/**
 * Time maths of the programme guide. The guide shows time windows of a few hours that start at whole multiples
 * of the window length from midnight, in local time.
 */
public class ProgramGridUtils {

    public static ZonedDateTime getZonedDateTime(long millis) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public static ZonedDateTime getZonedDateTime(Date date) {
        return getZonedDateTime(date.getTime());
    }

    public static ZonedDateTime getStartOfDay(ZonedDateTime time) {
        return time.toLocalDate().atStartOfDay(time.getZone());
    }

    /**
     * The start of the window that holds the time: with 3 h windows, 10:40 gives 9:00.
     */
    public static ZonedDateTime alignToWindow(ZonedDateTime time, int windowHours) {
        ZonedDateTime hour = time.truncatedTo(ChronoUnit.HOURS);
        return hour.withHour(hour.getHour() - hour.getHour() % Math.max(1, windowHours));
    }

    /**
     * A time reached by adding hours to one with the given offset keeps its local hour: where a daylight-saving
     * change lies between, the change is taken back out, so 0:00 plus 3 h over the spring change gives 3:00,
     * not 4:00.
     */
    public static ZonedDateTime adjustDaylightSaving(ZonedDateTime time, ZoneOffset previousOffset, long hours) {
        int change = time.getOffset().getTotalSeconds() - previousOffset.getTotalSeconds();
        return change == 0 ? time : time.minusSeconds(change);
    }

    /**
     * The starts (epoch ms) of the windows of the time's day, from its midnight to the next one.
     */
    public static List<Long> generateTimeWindowsForADay(ZonedDateTime time, int windowHours) {
        List<Long> starts = new ArrayList<>();
        ZonedDateTime start = getStartOfDay(time);
        ZonedDateTime end = getStartOfDay(start.plusHours(36));
        int step = Math.max(1, windowHours);
        for (ZonedDateTime t = start; !t.isAfter(end); ) {
            starts.add(t.toInstant().toEpochMilli());
            ZoneOffset offset = t.getOffset();
            t = adjustDaylightSaving(t.plusHours(step), offset, step);
        }
        return starts;
    }

    /**
     * The index of the window start nearest to the time; the earlier one of two as near.
     */
    public static int findClosestWindowIndex(long time, List<Long> windowStarts) {
        int closest = 0;
        for (int i = 1; i < windowStarts.size(); i++) {
            if (Math.abs(windowStarts.get(i) - time) < Math.abs(windowStarts.get(closest) - time)) {
                closest = i;
            }
        }
        return closest;
    }

    /**
     * Moves the range so that it covers the time with half the given hours on each side: when it does not, the
     * range becomes the hours before the time up to the hours after it.
     *
     * @return whether the range moved
     */
    public static boolean moveRangeToCover(TimeRange range, long time, int hours) {
        long half = hours * 30 * 60 * 1000L;
        if (range.covers(new TimeRange(new Date(time - half), new Date(time + half)))) {
            return false;
        }
        long span = hours * 60 * 60 * 1000L;
        range.setBegin(new Date(time - span));
        range.setEnd(new Date(time + span));
        return true;
    }
}
