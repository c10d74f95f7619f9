/*
 * Caches the bounds of the current local day. isToday compares against these bounds, so callers
 * must call updateToday after midnight.
 */
package com.welvofen.privirel.ng.model;

import android.text.format.Time;

public class TodayChecker {

    private long todayStart;
    private long todayEnd;

    public TodayChecker() {
        updateToday();
    }

    public void updateToday() {
        Time now = new Time();
        now.setToNow();
        Time startOfDay = new Time();
        startOfDay.set(0, 0, 0, now.monthDay, now.month, now.year);
        todayStart = startOfDay.toMillis(true);
        Time endOfDay = new Time();
        endOfDay.set(59, 59, 23, now.monthDay, now.month, now.year);
        // The end bound is 23:59:59.000, so a time such as 23:59:59.500 falls outside it and
        // isToday returns false.
        todayEnd = endOfDay.toMillis(true);
    }

    public boolean isToday(long time) {
        return ((time >= todayStart) && (time <= todayEnd));
    }
}
