/*
 * Static helpers that build parts of the spoken alarm and settings texts: a greeting chosen by the
 * hour, today's weekday, day and month in English, the 12- and 24-hour clock, plural and unit
 * suffixes, and a network check. Each time helper reads the clock anew through
 * Calendar.getInstance(), so two calls made across a minute or hour boundary can describe
 * different moments. The static fields are shared by the whole process, and MainActivity.onResume
 * clears transitionSpeech once it has spoken it.
 */
package com.ixrero.voicealarm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.ixrero.alarm.AlarmRVAdapter;

import java.util.Calendar;
import java.util.Locale;

public class Globals {
	public static PowerManager.WakeLock mWakeLock;
	public static boolean proVersion;
	/** Left by the alarm screen's snooze or wake-up; MainActivity speaks it. */
	public static String transitionSpeech;

	public static String greetings(Context context) {
		// Bands on the 24-hour clock: 0 to 11 is morning, 12 to 17 afternoon and 18 to 23 evening,
		// so 17:59 still gives afternoon.
		int hour = current24hour();
		if (hour < 12)
			return context.getResources().getString(R.string.globals_greetings_morning);
		else if (hour < 18)
			return context.getResources().getString(R.string.globals_greetings_afternoon);
		return context.getResources().getString(R.string.globals_greetings_evening);
	}

	public static String endings(Context context) {
		return context.getResources().getString(R.string.globals_endings);
	}

	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// With no active network the call gives null, which counts as not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static int getResId(String variableName, Class<?> c) {
		return AlarmRVAdapter.getResId(variableName, c);
	}

	public static String currentDayOfWeek() {
		// Locale.ENGLISH fixes the names, for example "Monday", whatever the device language.
		return Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
	}

	/** The day of the month as it is spoken: "1st", "2nd", "11th", "23rd". */
	public static String currentDay() {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		String suffix = "th";
		// The teens take "th" even though 11, 12 and 13 end in 1, 2 and 3, so 21 gives "21st" but
		// 12 gives "12th".
		if (day < 11 || day > 13) {
			if (day % 10 == 1)
				suffix = "st";
			else if (day % 10 == 2)
				suffix = "nd";
			else if (day % 10 == 3)
				suffix = "rd";
		}
		return day + suffix;
	}

	public static String currentMonth() {
		return Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
	}

	public static Integer currentMinute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	/** 1 to 12: midnight and noon are 12. */
	public static Integer current12hour() {
		int hour = Calendar.getInstance().get(Calendar.HOUR);
		// Calendar.HOUR runs from 0 to 11, so 0 becomes 12.
		return hour == 0 ? 12 : hour;
	}

	public static Integer current24hour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public static String plural(int count) {
		// Zero also takes "s", as in "0 minutes".
		return count == 1 ? "" : "s";
	}

	public static String todayTonight(boolean today, Context context) {
		return context.getResources().getString(today ? R.string.globals_today : R.string.globals_tonight);
	}

	/** The unit letter the weather query takes. */
	public static String getTempUnit3(int tUnitIndex) {
		return tUnitIndex == 0 ? "c" : "f";
	}

	/** The unit shown after a temperature. */
	public static String getTempUnit(int tUnitIndex) {
		return tUnitIndex == 0 ? "°C" : "°F";
	}
}
