/*
 * Robolectric tests for MainActivity's first-run and settings flow. Each test launches the
 * activity, fills the settings page through fillAndSave, and checks the pager, the tab bar, the
 * spoken text and toast, and the Sally record read back with Sally.loadSally. The swipes helper
 * reports whether the pager accepts a touch, which is how the tests tell the locked settings-only
 * screen from the four-tab one. The first test relies on a second launch reading what the earlier
 * save stored.
 */
package com.ixrero.voicealarm;

import static com.ixrero.AppTestSupport.launch;
import static com.ixrero.AppTestSupport.page;
import static com.ixrero.AppTestSupport.spoken;
import static com.ixrero.AppTestSupport.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Sends a single ACTION_DOWN at (100, 100) straight to the pager and returns whether it
	 * handled the event; false means the pager ignores touches.
	 */
	private static boolean swipes(MainActivity activity) {
		long now = SystemClock.uptimeMillis();
		return activity.mViewPager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	/**
	 * Selects female, Fahrenheit and UK English before pressing accept; the saved record shows
	 * these as isFemale true, tUnitIndex 1 and languageIndex 1.
	 */
	private static void fillAndSave(MainActivity activity, String first, String last) {
		View settings = page(activity, SettingsFragment.class);
		((EditText) settings.findViewById(R.id.firstname)).setText(first);
		((EditText) settings.findViewById(R.id.lastname)).setText(last);
		settings.findViewById(R.id.female).performClick();
		settings.findViewById(R.id.fahrenheit).performClick();
		settings.findViewById(R.id.eng_uk).performClick();
		settings.findViewById(R.id.fab_accept).performClick();
	}

	@Test
	public void firstRunShowsSettingsAloneThenSavedUserGetsFourPages() {
		MainActivity activity = launch();
		// With nothing saved, the activity opens on page 3 with the tab bar gone and swiping
		// refused.
		assertEquals(3, activity.mViewPager.getCurrentItem());
		assertEquals(View.GONE, activity.mTabLayout.getVisibility());
		assertFalse(swipes(activity));

		fillAndSave(activity, "Jane", "Smith");
		MainActivity again = launch();
		assertEquals(0, again.mViewPager.getCurrentItem());
		assertEquals(View.VISIBLE, again.mTabLayout.getVisibility());
		assertEquals(4, again.mTabLayout.getTabCount());
		assertTrue(swipes(again));
	}

	@Test
	public void saveStoresSallySpeaksAddressAndOpensAlarms() {
		MainActivity activity = launch();
		fillAndSave(activity, "Jane", "Smith");

		// The title Ms. comes from the female choice, and it is followed by the last name.
		assertEquals("Nice to meet you, Ms. Smith.", spoken());
		assertEquals("Settings saved.", toastText());
		assertEquals(0, activity.mViewPager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.mTabLayout.getVisibility());
		assertTrue(swipes(activity));
		Sally saved = Sally.loadSally(RuntimeEnvironment.getApplication());
		assertEquals("Jane", saved.FirstName);
		assertEquals("Smith", saved.LastName);
		assertTrue(saved.isFemale && saved.existinguser && saved.enableSpeak);
		assertEquals(1, saved.tUnitIndex);
		assertEquals(1, saved.languageIndex);

		// Choosing eng_uk sets the text-to-speech language to Locale.UK.
		assertEquals(Locale.UK, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());

		// A second save is an update, and the voice says so; with the speak box off, it is silent.
		View settings = page(activity, SettingsFragment.class);
		settings.findViewById(R.id.fab_accept).performClick();
		assertEquals("Your settings are updated, Ms. Smith.", spoken());
		// Clears the last spoken text so the null checked below proves the third save said
		// nothing.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
		settings.findViewById(R.id.enable_speak).performClick();
		settings.findViewById(R.id.fab_accept).performClick();
		assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertFalse(Sally.loadSally(activity).enableSpeak);
	}

	@Test
	public void emptyNameIsRefusedAndNothingIsSaved() {
		MainActivity activity = launch();
		// An empty last name is enough to refuse the save, even though the first name is filled
		// in.
		fillAndSave(activity, "Jane", "");

		assertEquals("Please tell me your first and last name.", spoken());
		assertEquals("Please input your first and last name.", toastText());
		// The pager stays on the settings page, page 3, instead of moving to page 0.
		assertEquals(3, activity.mViewPager.getCurrentItem());
		assertFalse(new File(activity.getFilesDir(), "sally.dat").exists());
		// With no sally.dat file, loadSally still returns a record, and its FirstName is null.
		assertNull(Sally.loadSally(activity).FirstName);
	}
}
