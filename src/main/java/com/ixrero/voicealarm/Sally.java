package com.ixrero.voicealarm;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * The user's settings and the voice. Stored as one object in sally.dat in the app's files
 * directory; the TextToSpeech is not stored.
 */
public class Sally implements Serializable {
	private static final long serialVersionUID = 1L;

	public String FirstName, LastName;
	public boolean isFemale, existinguser, enableSpeak = true;
	public boolean disableWeather, disableCustomMsg, disableTimeAndDate, disableVibration,
			disableWifiSearch, disableBackgroundMusic;
	public int tUnitIndex, languageIndex, snoozeTimeIndex, alarmVolume;
	public float backgroundMusicVolume;
	public String backgroundMusicPath;
	public transient TextToSpeech speech;
	/** Text asked for before the engine was ready; spoken once it is. */
	private transient String pendingSpeech;
	private transient boolean speechReady;

	public static Sally loadSally(Context context) {
		String filePath = context.getFilesDir().getPath() + "/sally.dat";
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(filePath));
			Sally sally = (Sally) ois.readObject();
			ois.close();
			return sally;
		} catch (IOException e) {
			// No saved user yet: a first run.
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new Sally();
	}

	public static void saveSally(Context context, Sally sally) {
		String filePath = context.getFilesDir().getPath() + "/sally.dat";
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filePath));
			oos.writeObject(sally);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Speech from the settings page (alarm false) is spoken only while enableSpeak is on; alarm
	 * speech always.
	 */
	public void speak(String text, Context context, boolean alarm) {
		if (!alarm && !enableSpeak)
			return;
		if (speech == null) {
			pendingSpeech = text;
			speech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						speechReady = true;
						if (pendingSpeech != null)
							say(pendingSpeech);
						pendingSpeech = null;
					}
				}
			});
		} else if (!speechReady) {
			pendingSpeech = text;
		} else {
			say(text);
		}
	}

	private void say(String text) {
		speech.setLanguage(languageIndex == 0 ? Locale.US : Locale.UK);
		speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sally");
	}

	public void stop_speak(Context context) {
		pendingSpeech = null;
		if (speech != null)
			speech.stop();
	}

	/** How the voice addresses the user, for example "Mr. Smith". */
	public String userNaming(Context context) {
		return context.getResources().getString(isFemale ? R.string.sally_naming_female : R.string.sally_naming_male)
				+ LastName;
	}
}
