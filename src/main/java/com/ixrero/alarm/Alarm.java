/*
 * Stores the alarm list as one serialized ArrayList in alarmList.dat, in the app's files
 * directory, and schedules or cancels each alarm's system alarms. loadAlarms, saveAlarm and
 * deleteAlarm each read the whole list, change it in memory and write the whole list back, so each
 * element's position field has to match its index in the stored list. When the file is missing,
 * loadAlarms and saveAlarm first seed it with a placeholder alarm whose hour and minute are null.
 * SetAlarmManager and DeleteAlarmManager address one alarm through the broadcast request codes
 * alarmID to alarmID+7, all aimed at SpeechAlarmWakefulReceiver.
 */
package com.ixrero.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressLint("NewApi")
public class Alarm implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Null hour and minute mark an alarm whose time has not been chosen, as in the seeded
	 * placeholder.
	 */
	public Integer Hour;
	public Integer Minute;
	public boolean On;
	/**
	 * Seven flags; index i is scheduled as Calendar.DAY_OF_WEEK i+1, so index 0 is Sunday.
	 */
	public boolean[] day;
	/**
	 * Index of this alarm in the stored list; saveAlarm and deleteAlarm use it to find the slot.
	 */
	public Integer position;
	/**
	 * Base request code: alarmID+0..6 are the weekly day alarms and alarmID+7 is the one-shot
	 * alarm.
	 */
	public Integer alarmID;
	public boolean repeat;

	
	public static ArrayList<Alarm> loadAlarms(Context context) {
		ArrayList<Alarm> AlarmList = new ArrayList<Alarm>();
		String filePath = context.getFilesDir().getPath().toString()
				+ "/alarmList.dat";
		File Alarmlistdat = new File(filePath);
		// First run: write a list holding only the placeholder so the read below always finds a
		// file.
		if (!Alarmlistdat.exists()) {
			try {
				Alarm NullAlarm = new Alarm();
				NullAlarm.Hour = null;
				NullAlarm.Minute = null;
				NullAlarm.On = true;
				NullAlarm.day = new boolean[]{true,true,true,true,true,true,true};
				NullAlarm.position = 0;
				NullAlarm.alarmID = 0;
				NullAlarm.repeat = true;
				Alarmlistdat.createNewFile();
				FileOutputStream fos = new FileOutputStream(filePath);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				AlarmList.add(NullAlarm);
				oos.writeObject(AlarmList);
				oos.flush();
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If reading fails, the returned list is the seeded one when the file was just created,
		// otherwise empty.
		try {
			if (Alarmlistdat.exists()) {
				try(FileInputStream fis = new FileInputStream(filePath)){
					ObjectInputStream ois = new ObjectInputStream(fis);
					AlarmList = (ArrayList<Alarm>) ois.readObject();
					ois.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return AlarmList;
	}
	
	public static void saveAlarm(Context context, Alarm mAlarm) {
		ArrayList<Alarm> AlarmList = new ArrayList<Alarm>();
		String filePath = context.getFilesDir().getPath().toString()
				+ "/alarmList.dat";
		File Alarmlistdat = new File(filePath);
		if (!Alarmlistdat.exists()) {
			try {
				Alarm NullAlarm = new Alarm();
				NullAlarm.Hour = null;
				NullAlarm.Minute = null;
				NullAlarm.On = true;
				NullAlarm.day = new boolean[]{true,true,true,true,true,true,true};
				NullAlarm.position = 0;
				NullAlarm.alarmID = 11;
				NullAlarm.repeat = true;
				Alarmlistdat.createNewFile();
				FileOutputStream fos = new FileOutputStream(filePath);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				AlarmList.add(NullAlarm);
				oos.writeObject(AlarmList);
				oos.flush();
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try(FileInputStream fis = new FileInputStream(filePath)){
			ObjectInputStream ois = new ObjectInputStream(fis);
			AlarmList = (ArrayList<Alarm>) ois.readObject();
			// A position equal to the size appends; it must not exceed the size, or add throws
			// IndexOutOfBoundsException, which is not caught here.
			if (AlarmList.size() <= mAlarm.position) {
				AlarmList.add(mAlarm.position, mAlarm);
			} else {
				AlarmList.set(mAlarm.position, mAlarm);
			}
			ois.close();
			FileOutputStream fos = new FileOutputStream(filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(AlarmList);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void deleteAlarm(Context context, Alarm mAlarm) {
		String filePath = context.getFilesDir().getPath().toString()
				+ "/alarmList.dat";
		ArrayList<Alarm> AlarmList = new ArrayList<Alarm>();
		try(FileInputStream fis = new FileInputStream(filePath)){
			ObjectInputStream ois = new ObjectInputStream(fis);
			AlarmList = (ArrayList<Alarm>) ois.readObject();
			// intValue selects remove(int index); passing the Integer would call remove(Object)
			// and look for an equal element instead.
			AlarmList.remove(mAlarm.position.intValue());
			// Each later element moved down one slot, so its stored position is decremented to
			// keep position equal to index.
			for (int i = mAlarm.position; i < AlarmList.size(); i++) {
				Alarm mAlarm1 = AlarmList.get(i);
				mAlarm1.position = mAlarm1.position - 1;
			}
			ois.close();
			FileOutputStream fos = new FileOutputStream(filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(AlarmList);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("Wakelock")
	public static Long SetAlarmManager(Alarm mAlarm, Context mContext) {
		// Stays Long.MAX_VALUE when nothing gets scheduled, for example when the alarm is off.
		Long NextAlarmMillis = Long.MAX_VALUE;
		Integer Hour = mAlarm.Hour, Minute = mAlarm.Minute, alarmID = mAlarm.alarmID;
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent I = new Intent(mContext, SpeechAlarmWakefulReceiver.class);
		// Each enabled weekday gets its own request code, so turning one day off cancels only that
		// day's alarm.
		for (int i=0; i<7; i++) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					mContext.getApplicationContext(), alarmID + i, I, 0);
			if (mAlarm.On && mAlarm.repeat && mAlarm.day[i]) {
				Calendar cur_cal = Calendar.getInstance();
				Calendar cal = new GregorianCalendar();
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
				// Moves the date to weekday i+1 within the calendar's current week, which may lie
				// in the past.
				cal.set(Calendar.DAY_OF_WEEK, i+1);
				cal.set(Calendar.HOUR_OF_DAY, Hour);
				cal.set(Calendar.MINUTE, Minute);
				cal.set(Calendar.SECOND, 0);
				// Example: 07:00 on Wednesday while it is Wednesday 08:00 is already past, so
				// adding 7 days gives next Wednesday.
				if (cal.compareTo(cur_cal)<=0) {
					cal.add(Calendar.DATE, 7);
				}
				Long AlarmMillis = cal.getTimeInMillis() - cur_cal.getTimeInMillis();
				if (AlarmMillis < NextAlarmMillis) {
					NextAlarmMillis = AlarmMillis;
				}
				// From KitKat, setExact fires once; before it, setRepeating repeats every 7 days.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);	
				} else {
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
							AlarmManager.INTERVAL_DAY * 7, pendingIntent);
				}
			} else {
				alarmManager.cancel(pendingIntent);
			}
		}
		// Repeating alarms use only the day slots, so the one-shot slot alarmID+7 is cancelled.
		if (mAlarm.repeat) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), alarmID + 7, I, 0);
			alarmManager.cancel(pendingIntent);
		} else if (mAlarm.On) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), alarmID + 7, I, 0);
			Calendar cur_cal = Calendar.getInstance();
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			cal.set(Calendar.HOUR_OF_DAY, Hour);
			cal.set(Calendar.MINUTE, Minute);
			cal.set(Calendar.SECOND, 0);
			// Example: 06:30 set at 22:00 is already past today, so it fires tomorrow at 06:30.
			if (cal.compareTo(cur_cal)<=0) {
				cal.add(Calendar.DATE, 1);
			}
			NextAlarmMillis = cal.getTimeInMillis() - cur_cal.getTimeInMillis();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			}
		} else {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), alarmID + 7, I, 0);
			alarmManager.cancel(pendingIntent);
		}
		return NextAlarmMillis;
	}
	
	public static void DeleteAlarmManager(Alarm mAlarm, Context mContext) {
		Integer alarmID = mAlarm.alarmID; 
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent mIntent = new Intent(mContext, SpeechAlarmWakefulReceiver.class);
		// Eight codes: the seven day slots plus the one-shot slot.
		for (int i=0; i<8; i++) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), alarmID + i, mIntent, 0);
			alarmManager.cancel(pendingIntent);
		}
	}
}
