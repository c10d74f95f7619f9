/*
 * Turns dates into display strings for the UI. Most patterns come from string resources with the
 * app locale; they are built on first use and kept per instance. Two fixed-pattern formats are
 * static and shared by all callers. Weekday, today and tomorrow labels also come from resources.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;

import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import privirel.model.TimeTools;

public class DateFormatter {
	private final Context context;

	public DateFormatter(Context context) {
		this.context = context;
	}

	/**
	 * Returns midnight of the same day in the default time zone; for example 14:35:10.250 becomes
	 * 00:00:00.000.
	 */
	public static Date dateTimeToBareDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Clear hour, minute, second and millisecond
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * Each cached format reads its pattern once, so later resource or locale changes reach only a
	 * new DateFormatter.
	 */
	private SimpleDateFormat simpleHourFormat;
	private static SimpleDateFormat simpleEventApiDateYearFormat;
	private SimpleDateFormat simpleDateAndTimeFormat;
	private SimpleDateFormat simpleDateFormat;
	private SimpleDateFormat recordingDateFormat;
	private SimpleDateFormat recordingTodayDateFormat;
	private static SimpleDateFormat playerAnalyticsDateFormat;

	public SimpleDateFormat getSimpleHourFormat() {
		if (simpleHourFormat == null)
			simpleHourFormat = new SimpleDateFormat(context.getString(R.string.date_format_time), PrivirelApplication.getLocale());
		return simpleHourFormat;
	}

	public String formatTime(Date date) {
		return getSimpleHourFormat().format(date);
	}

	/**
	 * Year-month-day in a fixed time zone, so the result does not follow the device zone. No
	 * locale is passed, so the default locale applies.
	 */
	public static String formatToEventApiDate(Date date) {
		if (simpleEventApiDateYearFormat == null) {
			simpleEventApiDateYearFormat = new SimpleDateFormat("yyyy-MM-dd");
			simpleEventApiDateYearFormat.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
		}
		return simpleEventApiDateYearFormat.format(date);
	}

	/**
	 * Uses the default zone and locale. Day and month have no leading zeros; hours and minutes use
	 * two digits in 24-hour time.
	 */
	public static String formatPlayerAnalyticsTime(Date time) {
		if (playerAnalyticsDateFormat == null) {
			playerAnalyticsDateFormat = new SimpleDateFormat("d.M.yyyy HH:mm");
		}
		return playerAnalyticsDateFormat.format(time);
	}

	public String formatToDateAndTime(Date date) {
		if (simpleDateAndTimeFormat == null) {
			simpleDateAndTimeFormat = new SimpleDateFormat(
					context.getString(R.string.nfp_timer_earlier_time),
					PrivirelApplication.getLocale());
		}
		return simpleDateAndTimeFormat.format(date);
	}

	public SimpleDateFormat getSimpleDateFormat() {
		if (simpleDateFormat == null) {
			simpleDateFormat = new SimpleDateFormat(
					context.getString(R.string.datepicker_date_format),
					PrivirelApplication.getLocale());
		}
		return simpleDateFormat;
	}

	/**
	 * isToday receives epoch milliseconds and chooses between the today pattern and the dated
	 * pattern, each cached on first use.
	 */
	public String formatRecordingTime(Date date, TodayChecker todayChecker) {
		if (todayChecker.isToday(date.getTime())) {
			if (recordingTodayDateFormat == null) {
				recordingTodayDateFormat = new SimpleDateFormat(
						context.getString(R.string.timer_item_today_time),
						PrivirelApplication.getLocale());
			}
			return recordingTodayDateFormat.format(date);
		} else {
			if (recordingDateFormat == null) {
				recordingDateFormat = new SimpleDateFormat(
						context.getString(R.string.recording_item_date_time),
						PrivirelApplication.getLocale());
			}
			return recordingDateFormat.format(date);
		}
	}

	public String formatDate(Date date) {
		return getSimpleDateFormat().format(date);
	}

	public String getDayNameWithDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String day;
		// Calendar numbers days from 1 for Sunday to 7 for Saturday; the default branch gives an
		// empty name and so a leading space.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case 1:
			day = context.getString(R.string.datepicker_sunday);
			break;
		case 2:
			day = context.getString(R.string.datepicker_monday);
			break;
		case 3:
			day = context.getString(R.string.datepicker_tuesday);
			break;
		case 4:
			day = context.getString(R.string.datepicker_wednesday);
			break;
		case 5:
			day = context.getString(R.string.datepicker_thursday);
			break;
		case 6:
			day = context.getString(R.string.datepicker_friday);
			break;
		case 7:
			day = context.getString(R.string.datepicker_saturday);
			break;
		default:
			day = "";
		}

		return day + " " + getSimpleDateFormat().format(date);
	}

	/**
	 * Today and tomorrow get their label plus the date; any other day falls back to the weekday
	 * name.
	 */
	public String getDayNameWithDateAndTodayTomorrowSpecialHandling(Date date) {
		TimeTools.RelativeDay relativeDay = TimeTools.getRelativeDay(date);
		if (TimeTools.RelativeDay.Today.equals(relativeDay) || TimeTools.RelativeDay.Tomorrow.equals(relativeDay)) {
			String fullDayName;
			if (TimeTools.RelativeDay.Today.equals(relativeDay)) {
				fullDayName = context.getString(R.string.epg_today);
			} else {
				fullDayName = context.getString(R.string.epg_tomorrow);
			}

			return fullDayName + " " + formatDate(date);
		}
		return getDayNameWithDate(date);
	}

}
