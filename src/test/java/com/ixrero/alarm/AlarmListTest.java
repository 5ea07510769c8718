/*
 * Drives the alarms page the way a user does, through its cards, the time picker and the delete
 * dialog. It checks both the alarms file read by Alarm.loadAlarms and what the shadow AlarmManager
 * holds. The saved list holds one more entry than the alarms added, so card 0 acts on saved entry
 * 1. A repeating alarm takes one AlarmManager entry per chosen day, and a one-time alarm takes one
 * entry.
 */
package com.ixrero.alarm;

import static com.ixrero.AppTestSupport.answerDialog;
import static com.ixrero.AppTestSupport.idle;
import static com.ixrero.AppTestSupport.launch;
import static com.ixrero.AppTestSupport.page;
import static com.ixrero.AppTestSupport.savedUser;
import static com.ixrero.AppTestSupport.toastText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrero.AppTestSupport;
import com.ixrero.voicealarm.MainActivity;
import com.ixrero.voicealarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
	/**
	 * Day labels by index; turning off 0, 2, 3, 4 and 6 leaves 1 and 5, which the first test
	 * expects to ring on Monday and Friday.
	 */
	private static final int[] DAYS = {R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6};
	private MainActivity activity;
	private View alarmsPage;
	private RecyclerView rv;

	@Before
	public void start() {
		// Saved before launch so that MainActivity opens the tabbed pages instead of the first-run
		// settings page.
		savedUser();
		activity = launch();
		alarmsPage = page(activity, AlarmSettingsFragment.class);
		rv = (RecyclerView) alarmsPage.findViewById(R.id.rv);
	}

	private View card(int i) {
		return AppTestSupport.card(rv, i);
	}

	private static void setTime(View card, int hour, int minute) {
		card.findViewById(R.id.timelabelthumblarge).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** fab_new, the time picker, day labels to turn off, the repeat box, confirm. */
	private void addAlarm(int hour, int minute, boolean repeat, int... daysOff) {
		addAlarm(alarmsPage, hour, minute, repeat, daysOff);
	}

	/**
	 * Shared with AlarmRingTest. A new card starts with every day on and repeat checked, so the
	 * listed days are clicked off, and repeat is clicked only for a one-time alarm.
	 */
	static void addAlarm(View alarmsPage, int hour, int minute, boolean repeat, int... daysOff) {
		alarmsPage.findViewById(R.id.fab_new).performClick();
		RecyclerView rv = (RecyclerView) alarmsPage.findViewById(R.id.rv);
		// fab_new appends the new card, so it is always the last one.
		View card = AppTestSupport.card(rv, rv.getAdapter().getItemCount() - 1);
		setTime(card, hour, minute);
		for (int day : daysOff)
			card.findViewById(DAYS[day]).performClick();
		if (!repeat)
			card.findViewById(R.id.repeat_alarm).performClick();
		card.findViewById(R.id.confirm).performClick();
	}

	private void addMondayFridayAndOneTime() {
		addAlarm(7, 30, true, 0, 2, 3, 4, 6);
		addAlarm(22, 5, false);
	}

	private void discard(int i, int button) {
		// Tapping the card reveals its discard and edit buttons, and discard opens the dialog that
		// the button answers.
		card(i).findViewById(R.id.card_view).performClick();
		card(i).findViewById(R.id.discard).performClick();
		answerDialog(button);
	}

	private ArrayList<Alarm> saved() {
		return Alarm.loadAlarms(activity);
	}

	private List<ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static Calendar at(ScheduledAlarm alarm) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(alarm.triggerAtTime);
		return cal;
	}

	private static void assertRingsAt(ScheduledAlarm alarm, int hour, int minute) {
		assertEquals(hour, at(alarm).get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at(alarm).get(Calendar.MINUTE));
	}

	@Test
	public void addRepeatingThenOneTimeAlarm() {
		addAlarm(7, 30, true, 0, 2, 3, 4, 6);
		ArrayList<Alarm> alarms = saved();
		assertEquals(2, alarms.size());
		assertEquals(7, (int) alarms.get(1).Hour);
		assertEquals(30, (int) alarms.get(1).Minute);
		assertArrayEquals(new boolean[]{false, true, false, false, false, true, false}, alarms.get(1).day);
		// Two chosen days give two AlarmManager entries.
		assertEquals(2, scheduled().size());
		List<Integer> weekdays = new ArrayList<>();
		for (ScheduledAlarm alarm : scheduled()) {
			assertRingsAt(alarm, 7, 30);
			weekdays.add(at(alarm).get(Calendar.DAY_OF_WEEK));
		}
		assertTrue(weekdays.contains(Calendar.MONDAY) && weekdays.contains(Calendar.FRIDAY));
		// The "s?" accepts both "1 minute" and "5 minutes".
		assertTrue(toastText(), toastText().matches("Alarm set for .*\\d+ minutes? from now\\."));

		addAlarm(22, 5, false);
		alarms = saved();
		assertEquals(3, alarms.size());
		assertFalse(alarms.get(2).repeat);
		assertEquals(3, scheduled().size());
		// 22:05 comes either later today or tomorrow, so its next ring is always within one day of
		// now.
		long inOneDay = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
		boolean oneTimeFound = false;
		for (ScheduledAlarm alarm : scheduled())
			if (at(alarm).get(Calendar.HOUR_OF_DAY) == 22 && alarm.triggerAtTime <= inOneDay)
				oneTimeFound = true;
		assertTrue(oneTimeFound);
	}

	@Test
	public void confirmWithoutTimeSavesNothingAndCancelRemovesNewCard() {
		// A fresh list shows its one empty card in edit mode.
		card(0).findViewById(R.id.confirm).performClick();
		// Confirming without a time only shows a toast: the saved list keeps the single entry a
		// fresh list has, and nothing is scheduled.
		assertEquals("Please select alarm time.", toastText());
		assertEquals(1, saved().size());
		assertTrue(scheduled().isEmpty());

		card(0).findViewById(R.id.cancel).performClick();
		idle();
		// Cancelling an unsaved card removes it, leaving no cards.
		assertEquals(0, rv.getAdapter().getItemCount());
	}

	@Test
	public void editChangesTheSameEntry() {
		addMondayFridayAndOneTime();
		card(0).findViewById(R.id.card_view).performClick();
		// Edit reopens the saved card. Confirming writes the new time into the same entry and
		// moves both day alarms to 08:15, so the total stays three.
		card(0).findViewById(R.id.edit).performClick();
		setTime(card(0), 8, 15);
		card(0).findViewById(R.id.confirm).performClick();

		ArrayList<Alarm> alarms = saved();
		assertEquals(3, alarms.size());
		assertEquals(8, (int) alarms.get(1).Hour);
		assertEquals(15, (int) alarms.get(1).Minute);
		assertEquals(22, (int) alarms.get(2).Hour);
		int at815 = 0;
		for (ScheduledAlarm alarm : scheduled())
			if (at(alarm).get(Calendar.HOUR_OF_DAY) == 8 && at(alarm).get(Calendar.MINUTE) == 15)
				at815++;
		assertEquals(2, at815);
		assertEquals(3, scheduled().size());
	}

	@Test
	public void switchOffAndOn() {
		addAlarm(7, 30, true, 0, 2, 3, 4, 6);
		// Switching off keeps the entry but cancels both day alarms, and switching on schedules
		// them again.
		card(0).findViewById(R.id.alarm_switch).performClick();
		assertFalse(saved().get(1).On);
		assertTrue(scheduled().isEmpty());
		assertEquals("This alarm will not trigger.", toastText());

		card(0).findViewById(R.id.alarm_switch).performClick();
		assertTrue(saved().get(1).On);
		assertEquals(2, scheduled().size());
		assertTrue(toastText().startsWith("Alarm set for "));
	}

	@Test
	public void switchAfterAnEarlierAlarmWasDeleted() {
		addMondayFridayAndOneTime();
		discard(0, DialogInterface.BUTTON_POSITIVE);
		// After the delete, the 22:05 alarm is card 0 and saved entry 1, so its switch must reach
		// that entry and cancel its one scheduled alarm.
		card(0).findViewById(R.id.alarm_switch).performClick();

		ArrayList<Alarm> alarms = saved();
		assertEquals(2, alarms.size());
		assertEquals(22, (int) alarms.get(1).Hour);
		assertFalse(alarms.get(1).On);
		assertTrue(scheduled().isEmpty());
		assertEquals("This alarm will not trigger.", toastText());
	}

	@Test
	public void discardAsksThenDeletes() {
		addMondayFridayAndOneTime();
		// Declining the dialog leaves both the file and AlarmManager unchanged.
		discard(0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, saved().size());
		assertEquals(3, scheduled().size());

		discard(0, DialogInterface.BUTTON_POSITIVE);
		ArrayList<Alarm> alarms = saved();
		assertEquals(2, alarms.size());
		assertEquals(22, (int) alarms.get(1).Hour);
		// The remaining alarm's position is renumbered to its new index.
		assertEquals(1, (int) alarms.get(1).position);
		assertEquals(1, scheduled().size());
		assertRingsAt(scheduled().get(0), 22, 5);
		// The looper is idled so the card removal lands before the cards are counted.
		idle();
		assertEquals(1, rv.getAdapter().getItemCount());
	}
}
