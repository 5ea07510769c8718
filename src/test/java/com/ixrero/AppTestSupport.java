package com.ixrero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixrero.city.City;
import com.ixrero.voicealarm.MainActivity;
import com.ixrero.voicealarm.R;
import com.ixrero.voicealarm.Sally;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** What the tests share: starting the app as the launcher does, waiting, and what it shows and says. */
public class AppTestSupport {

	/** A user who has saved the settings page before: Mr. John Smith. */
	public static void savedUser() {
		Sally sally = new Sally();
		sally.FirstName = "John";
		sally.LastName = "Smith";
		sally.existinguser = true;
		Sally.saveSally(RuntimeEnvironment.getApplication(), sally);
	}

	/** A city saved in cityList.dat before the app starts, after those saved before it. */
	public static void savedCity(String name, String woeid) {
		City city = new City();
		city.name = name;
		city.WOEID = woeid;
		city.position = City.loadCities(RuntimeEnvironment.getApplication()).size();
		City.saveCity(RuntimeEnvironment.getApplication(), city);
	}

	public static MainActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ixrero.voicealarm");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		idle();
		return controller.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; background threads run for real. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 10 s");
			Thread.sleep(20);
		}
	}

	/** The card a list shows at that index, once the list is laid out. */
	public static View card(RecyclerView rv, int i) {
		idle();
		return rv.findViewHolderForAdapterPosition(i).itemView;
	}

	/** Presses a button of the delete dialog; its click arrives through the main looper. */
	public static void answerDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** The root view of the page of that class. */
	public static View page(MainActivity activity, Class<? extends Fragment> pageClass) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (pageClass.isInstance(f))
				return f.getView();
		throw new AssertionError("no page " + pageClass.getSimpleName());
	}

	/** The speech engine reports ready (no engine runs under Robolectric); returns what was said last. */
	public static String spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		ShadowTextToSpeech shadow = shadowOf(tts);
		if (shadow.getLastSpokenText() == null)
			shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadow.getLastSpokenText();
	}

	/** The text of the latest toast, whether made with makeText or with toast_layout. */
	public static String toastText() {
		if (ShadowToast.getLatestToast().getView() != null
				&& ShadowToast.getLatestToast().getView().findViewById(R.id.text) != null)
			return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
		return ShadowToast.getTextOfLatestToast();
	}
}
