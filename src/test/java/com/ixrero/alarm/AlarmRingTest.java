/*
 * Sets up a saved user, the city London, one message and two alarms made on the alarms page. It
 * then fires an alarm by hand and follows it through the receiver, AlarmWakefulService and
 * SpeechAlarmActivity. The tests check the spoken text, the notifications and what is scheduled
 * again. The snooze and wake-up tests then drag the glow pad and check what the reopened
 * MainActivity says.
 */
package com.ixrero.alarm;

import static com.ixrero.AppTestSupport.idle;
import static com.ixrero.AppTestSupport.idleUntil;
import static com.ixrero.AppTestSupport.launch;
import static com.ixrero.AppTestSupport.page;
import static com.ixrero.AppTestSupport.savedCity;
import static com.ixrero.AppTestSupport.savedUser;
import static com.ixrero.AppTestSupport.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixrero.custom_msg.CustomMsg;
import com.ixrero.voicealarm.MainActivity;
import com.ixrero.voicealarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;
import java.util.List;

import yql.YqlServer;

/** From the alarm AlarmManager holds, through the receiver, the service and the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
	private Application app;
	private AlarmManager alarmManager;
	private NotificationManager notifications;

	@Before
	public void userCityMessageAndAlarms() throws Exception {
		// A one-time alarm "for now" must still be in this minute when it rings.
		while (Calendar.getInstance().get(Calendar.SECOND) > 45)
			Thread.sleep(250);
		// Set before launch; the London weather the speech test expects, 12 degrees and Cloudy,
		// comes from the responses at this address.
		System.setProperty("yql.address", YqlServer.start());
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		savedUser();
		savedCity("London", "44418");
		CustomMsg message = new CustomMsg();
		message.title = "Gym";
		message.content = "Pack the bag";
		message.position = 1;
		CustomMsg.saveReminder(app, message);

		// On the alarms page: a repeating alarm at 06:00 every day, and a one-time alarm now.
		MainActivity main = launch();
		View alarmsPage = page(main, AlarmSettingsFragment.class);
		Calendar now = Calendar.getInstance();
		AlarmListTest.addAlarm(alarmsPage, 6, 0, true);
		// Uses the current hour and minute as a one-time alarm, which becomes saved entry 2, after
		// the 06:00 alarm in entry 1.
		AlarmListTest.addAlarm(alarmsPage, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
	}

	private List<ScheduledAlarm> scheduled() {
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	/**
	 * Sends the broadcast of an alarm AlarmManager holds (all of them reach the same receiver),
	 * after clearing AlarmManager so that what the ring sets again shows; runs the service the
	 * receiver starts, and the activity the service starts; waits until the alarm speaks.
	 */
	private SpeechAlarmActivity ring() throws Exception {
		ScheduledAlarm alarm = scheduled().get(0);
		for (ScheduledAlarm each : scheduled())
			alarmManager.cancel(each.operation);
		// The receiver runs when the looper idles and starts the service, which Robolectric only
		// records, so the test builds and starts the service itself.
		alarm.operation.send();
		idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AlarmWakefulService.class.getName(), service.getComponent().getClassName());
		// Flags 0 and start id 1, as for a first start.
		Robolectric.buildService(AlarmWakefulService.class, service).create().startCommand(0, 1);
		// The activity start does not follow at once, so the test polls for it.
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SpeechAlarmActivity.class.getName(),
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
		final SpeechAlarmActivity ringing = Robolectric.buildActivity(SpeechAlarmActivity.class, started).setup().get();
		// Speech is checked only once the pad shows and a TextToSpeech exists, since spoken()
		// reads the last instance.
		idleUntil(() -> ringing.findViewById(R.id.glow_pad_view).getVisibility() == View.VISIBLE
				&& ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		return ringing;
	}

	/** Grabs the glow pad's handle at its centre and lets go towards the left or the right. */
	private static void drag(SpeechAlarmActivity ringing, boolean left) {
		View pad = ringing.findViewById(R.id.glow_pad_view);
		// The handle is released 80% of the half-width from the centre: on a pad 500 wide, it goes
		// down at 250 and up at 50 for left or 450 for right.
		float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f, to = x + (left ? -1 : 1) * x * 0.8f;
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** The activity the alarm screen opened: MainActivity by its action; what it says. */
	private String mainActivitySays(SpeechAlarmActivity ringing) {
		Intent opened = shadowOf(ringing).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
		Robolectric.buildActivity(MainActivity.class, opened).setup();
		return spoken();
	}

	@Test
	public void ringSpeaksTheAlarmAndSetsAlarmsAgain() throws Exception {
		ring();
		String speech = spoken();
		assertTrue(speech, speech.matches("Good (morning|afternoon|evening), Mr\\. Smith\\. It is .*"));
		assertTrue(speech, speech.contains("Today is " + Calendar.getInstance().getDisplayName(
				Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.ENGLISH)));
		assertTrue(speech, speech.contains("In London, it is 12 degrees and Cloudy. Expect Showers "));
		assertTrue(speech, speech.endsWith("Pack the bag "));
		assertEquals("Alarm", shadowOf(notifications).getNotification(0).extras.getString("android.title"));

		// After the ring, the one-time alarm in entry 2 is off and the repeating one in entry 1
		// stays on.
		assertFalse(Alarm.loadAlarms(app).get(2).On);
		assertTrue(Alarm.loadAlarms(app).get(1).On);
		// Seven entries, all at 06:00: one per day for the every-day alarm.
		assertEquals(7, scheduled().size());
		for (ScheduledAlarm alarm : scheduled()) {
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		}
	}

	@Test
	public void snoozeSetsAnAlarmFiveMinutesAheadAndSaysSo() throws Exception {
		SpeechAlarmActivity ringing = ring();
		// Lets the engine report ready, so the alarm's own speech is said before the drag.
		spoken();
		long before = System.currentTimeMillis();
		drag(ringing, true);

		boolean inFiveMinutes = false;
		for (ScheduledAlarm alarm : scheduled())
			if (Math.abs(alarm.triggerAtTime - before - 5 * 60 * 1000) < 10000 && shadowOf(alarm.operation).getRequestCode() == 0)
				inFiveMinutes = true;
		assertTrue(inFiveMinutes);
		// Snoozing removes the ringing notification 0 and posts notification 1.
		idleUntil(() -> shadowOf(notifications).getNotification(1) != null && shadowOf(notifications).getNotification(0) == null);
		assertEquals("Snoozing", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
		assertTrue(ringing.isFinishing());
		// The saved user keeps the default snoozeTimeIndex 0, which the test expects to mean five
		// minutes.
		assertEquals("All right, Mr. Smith, I will wake you again in 5 minutes.", mainActivitySays(ringing));
	}

	@Test
	public void wakeUpEndsTheAlarmAndSaysTheEnding() throws Exception {
		SpeechAlarmActivity ringing = ring();
		spoken();
		drag(ringing, false);

		// Waking up removes notification 0 and posts no snoozing notification.
		idleUntil(() -> shadowOf(notifications).getNotification(0) == null);
		assertNull(shadowOf(notifications).getNotification(1));
		assertTrue(ringing.isFinishing());
		String ending = mainActivitySays(ringing);
		assertTrue(ending, ending.matches("(Good job|Well done), Mr\\. Smith, .*Have a nice day\\."));
	}
}
