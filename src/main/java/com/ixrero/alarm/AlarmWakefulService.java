package com.ixrero.alarm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

@SuppressLint("Wakelock")
public class AlarmWakefulService extends IntentService {
	
	public AlarmWakefulService() {
		super("AlarmWakefulService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    // The Intent is used to start the SpeechAlarmActivity.
        Log.i("SpeechAlarmWakefulReceiver", "Received service @ " + SystemClock.elapsedRealtime());
		// An implicit intent by action name, so it starts only an activity that declares this
		// action.
		Intent alarmIntent = new Intent("com.ixrero.alarm.SpeechAlarmActivity");

        // Important:  make sure to add FLAG_ACTIVITY_NEW_TASK
        // to the fired Intent. Otherwise the SpeechAlarmActivity
        // will not be started.
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(alarmIntent);
	    
	    // Wait, then release the wake lock provided by the BroadcastReceiver.
		try {
			// Keeps the wake lock held for ten seconds while the activity starts. This runs on the
			// IntentService worker thread, and an interrupt only shortens the wait.
			Thread.sleep(10000);
		} catch (InterruptedException e) {}
	    Log.i("SpeechAlarmWakefulReceiver", "Completed service @ " + SystemClock.elapsedRealtime());
	    SpeechAlarmWakefulReceiver.completeWakefulIntent(intent);
	}
}
