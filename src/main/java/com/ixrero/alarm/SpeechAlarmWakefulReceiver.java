/*
 * Forwards any received broadcast to AlarmWakefulService through startWakefulService, which holds
 * a wake lock while the service starts, and logs the elapsed-realtime start time.
 */
package com.ixrero.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

@SuppressLint("Wakelock")
public class SpeechAlarmWakefulReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context mContext, Intent mIntent){
		Intent mService = new Intent(mContext, AlarmWakefulService.class);
		Log.i("AlarmWakefulReceiver",
				"Starting service @ " + SystemClock.elapsedRealtime());
		startWakefulService(mContext, mService);
	}

}
