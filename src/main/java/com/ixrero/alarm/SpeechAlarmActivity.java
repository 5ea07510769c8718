/*
 * Runs the alarm screen that wakes the device, speaks a composed alarm message and waits for the
 * user to snooze or dismiss it on a glow pad. onCreate holds a partial wake lock in Globals, turns
 * off one-shot alarms due this minute and re-registers alarms on KitKat and later. It then starts
 * LocateInternet, which may enable Wi-Fi before handing off to QuerySpeech. QuerySpeech builds the
 * text off the UI thread, shows the glow pad and starts a thread that speaks every 15 seconds.
 * Snooze and wake-up stop that thread, set Globals.transitionSpeech and open the main activity.
 */
package com.ixrero.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fima.glowpadview.GlowPadView;
import com.ixrero.city.City;
import com.ixrero.city.CityWeatherInfo;
import com.ixrero.custom_msg.CustomMsg;
import com.ixrero.voicealarm.Globals;
import com.ixrero.voicealarm.MyApplication;
import com.ixrero.voicealarm.R;
import com.ixrero.voicealarm.Sally;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

@SuppressLint({ "NewApi", "Wakelock" })
public class SpeechAlarmActivity extends Activity implements GlowPadView.OnTriggerListener {

	// Counts speech rounds starting at 1. Round 1 speaks the full message; later rounds prepend a
	// wake phrase; from round 5 on, volume goes to the stream maximum and vibrations lengthen.
	int repeat = 1;
	// Loop condition for alarmSpeechThread; snooze and wakeUp clear it from helper threads so the
	// loop ends after its current sleep.
	boolean alarmcontinue = true;
	boolean actionReceived; // Avoid handling more than one "wake up" or "snooze" request.
	private GlowPadView mGlowPadView;
	// Written by LocateInternet in the background and read by weathering in QuerySpeech; it stays
	// false when weather is disabled because requireInternet skips the check.
	boolean isOnline;

	Vibrator mVibrator;
	AudioManager mAudioManager;
	MediaPlayer mMediaPlayer;
	// Loaded by turnOffNonRepeatAlarm; every loop over it starts at index 1, so entry 0 is never
	// processed.
	ArrayList<Alarm> mAlarmList;
	
	// Shared settings and speech engine, cached on the application object.
	Sally mSally;
	QuerySpeech mQuerySpeech;
	Thread alarmSpeechThread;
	LocateInternet mLocateInternet;
	RelativeLayout relativeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.speech_alarm_activity);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Log.i("SpeechAlarmActivity", "Starting activity @ " + SystemClock.elapsedRealtime());

		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Drop any earlier wake lock before making a new one, so only one instance is ever
		// referenced from Globals.
		if (Globals.mWakeLock != null) {
			if ( Globals.mWakeLock.isHeld())
				Globals.mWakeLock.release();

			Globals.mWakeLock = null;
		}
		// Not reference counted, so one release frees it however many times acquire ran; the
		// 1800000 ms (30 minute) timeout lets it lapse if the alarm is never answered.
		Globals.mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
		Globals.mWakeLock.setReferenceCounted(false);

		if (Globals.mWakeLock != null && !Globals.mWakeLock.isHeld()) {
			Globals.mWakeLock.acquire(1800000);
		}

		// Reuse the application's instance, or load one and store it so other screens see the same
		// object.
		mSally = ((MyApplication)getApplication()).getSally();
		if(mSally == null)
		{
			mSally = Sally.loadSally(this);
			((MyApplication)getApplication()).setSally(mSally);
		}

		super.onCreate(savedInstanceState);
		Globals.proVersion = getResources().getBoolean(R.bool.proVersion);
		if(!Globals.proVersion)
			create_ad();

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mMediaPlayer = new MediaPlayer();

		// A zero volume is treated as unset and replaced by the music stream maximum; rounds below
		// 5 and the grab handlers use this value.
		if(mSally.alarmVolume == 0){
			mSally.alarmVolume=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}    

		// Must run before repeatAlarm, because it is what loads mAlarmList.
		turnOffNonRepeatAlarm();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Log.d("ALARM","repeat Alarm set!");
			repeatAlarm();
		}
		
		setUpGlowPad();
		
		// Starts the async chain: connectivity check, then QuerySpeech, then the speech loop.
		mLocateInternet = new LocateInternet();
		mLocateInternet.execute();

		// Cancel any pending snooze alarm
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Same receiver class, request code 0 and no extras as in snooze(), so this PendingIntent
		// matches and cancel removes a snooze still pending.
		Intent mIntent = new Intent(this, SpeechAlarmWakefulReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mIntent, 0);
		alarmManager.cancel(pendingIntent);
		Log.d("Alarm","Canceled snooze alarm.");
		// Also clears the snooze notification (id 1) and posts the alarm notification (id 0).
		createAlarmNotification();
	}
	
	private void create_ad(){
	}
	
	private void setUpGlowPad(){
		mGlowPadView = (GlowPadView) findViewById(R.id.glow_pad_view);
		mGlowPadView.setOnTriggerListener(this);
		mGlowPadView.setVibrateEnabled(false);
		mGlowPadView.setShowTargetsOnIdle(false);
		// Hidden until QuerySpeech finishes, so no target can be triggered before the speech is
		// ready.
		mGlowPadView.setVisibility(View.INVISIBLE);
	}	

	// Back is swallowed; the alarm only ends through a glow pad target.
	@Override
	public void onBackPressed() { }

	// Plays the file on a loop at backgroundMusicVolume minus 0.1 on both channels, e.g. 0.8 gives
	// 0.7. Any exception is printed and the alarm continues without music.
	public void startAudioPlayer(String path, MediaPlayer mp) { 
		try {
			mp.setDataSource(path);
			Log.d("backgroundMusicVolume in alarm", "" + (mSally.backgroundMusicVolume - 0.1f));
			mp.setVolume(mSally.backgroundMusicVolume - 0.1f, mSally.backgroundMusicVolume - 0.1f);
			mp.setLooping(true);
			mp.prepare(); 
			mp.start();
		} catch(Exception e) { e.printStackTrace(); }
	}

	@Override
	public void onGrabbed(View v, int handle) {
		// While the handle is held, volume drops to two thirds so speech is quieter while the user
		// aims, e.g. alarmVolume 12 gives 8; from round 5 on it uses two thirds of the stream
		// maximum.
		if(repeat<5){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSally.alarmVolume*2/3, 0);
			vibrateDevice(500);
		}
		else{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*2/3, 0);
			vibrateDevice(1000);
		}
	}

	@Override
	public void onReleased(View v, int handle) {

		// Restores the full level for the current round, mirroring onGrabbed.
		mGlowPadView.ping();
		if(repeat<5){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSally.alarmVolume, 0);
			vibrateDevice(500);
		}
		else{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			vibrateDevice(1000);
		}
	}
	

	@Override
	public void onTrigger(View v, int target) { // called once a target is triggered
		// Targets are told apart by their drawable resource id; any other target is ignored.
		final int resId = mGlowPadView.getResourceIdForTarget(target);
		switch(resId) {
		case R.drawable.ic_item_snooze:
			snooze();
			break;
		case R.drawable.ic_item_wakeup:
			wakeUp();
			break;
		default:
			break;
		}
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) { 
	}

	@Override
	public void onFinishFinalAnimation() { 
	}


	private void vibrateDevice(int duration) {
		if(!mSally.disableVibration){
			mVibrator.vibrate(duration);
		}
	}

	private void repeatAlarm(){
		for(int i =1; i<mAlarmList.size(); ++i)
			Alarm.SetAlarmManager(mAlarmList.get(i), this);
	}
	
	private void turnOffNonRepeatAlarm(){
		mAlarmList = Alarm.loadAlarms(this);
		// For each enabled one-shot alarm, build today's date with the alarm hour and minute at
		// second 0 and compare it with now. The millisecond difference is truncated toward zero
		// into minutes, so anything under 60 s either way gives 0, e.g. alarm 7:00:00 and now
		// 7:00:30 gives -30000 ms, then 0, so the alarm is switched off and saved.
		Calendar cur_cal = Calendar.getInstance();
		for(int i=1;i<mAlarmList.size();++i){			
			if(mAlarmList.get(i).repeat==false && mAlarmList.get(i).On==true){
				Integer Hour = mAlarmList.get(i).Hour;
				Integer Minute = mAlarmList.get(i).Minute;
				Calendar cal = new GregorianCalendar();
				cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
				cal.set(Calendar.HOUR_OF_DAY, Hour);
				cal.set(Calendar.MINUTE, Minute);
				cal.set(Calendar.SECOND, 0);

				Long timeDiffMillis = cal.getTimeInMillis() - cur_cal.getTimeInMillis();
				int timeDiffMin = (int) (timeDiffMillis / (1000 * 60));
				if (Math.abs(timeDiffMin) < 1) {
					mAlarmList.get(i).On = false;
					Alarm.saveAlarm(this, mAlarmList.get(i));
				}	

			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("SpeechAlarm","paused");
		super.onPause();

	}

	@SuppressLint("Wakelock")
	@Override
	protected void onDestroy(){
		// cancel(false) lets a running task finish without interruption; interrupting the speech
		// thread ends its sleep so its loop exits.
		mSally.stop_speak(this);
		mMediaPlayer.release();
		if(mLocateInternet!=null && !mLocateInternet.isCancelled())
			mLocateInternet.cancel(false);
		if(mQuerySpeech!=null && !mQuerySpeech.isCancelled())
			mQuerySpeech.cancel(false);
		if(alarmSpeechThread!=null && alarmSpeechThread.isAlive())
			alarmSpeechThread.interrupt();
		Log.d("Speech Alarm","destroyed");
		super.onDestroy();        
	}

	// Uses id 1; tapping it reopens this activity with SINGLE_TOP. It is not auto-cancelled;
	// createAlarmNotification removes it when the alarm fires again.
	public void createSnoozeNotification(){
		Intent intent = new Intent(this, SpeechAlarmActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
    	.setContentTitle("Snoozing")
    	.setContentText("Click to activate alarm.")
    	.setSmallIcon(R.drawable.ic_notification_alarms)
    	.setContentIntent(pIntent)
    	.setAutoCancel(false);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, noti.build());
	}
	
	public void createAlarmNotification(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Remove the snooze notification before posting the alarm one under id 0.
		notificationManager.cancel(1);
		Intent intent = new Intent(this, SpeechAlarmActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
    	.setContentTitle("Alarm")
    	.setContentText(Globals.greetings(this)+naming())
    	.setSmallIcon(R.drawable.ic_notification_alarms)
    	.setContentIntent(pIntent)
    	.setAutoCancel(false);
		notificationManager.notify(0, noti.build());
	}
	
	
	// Checks connectivity only when weather is wanted. If offline, Wi-Fi search is allowed and
	// Wi-Fi is off, it enables Wi-Fi and waits 20 seconds before checking again, which delays the
	// first speech by that long.
	private class LocateInternet extends AsyncTask<Void, Void, Void>{

		/*background thread*/
		@Override
		protected Void doInBackground(Void... string) {
			if(requireInternet()){
				isOnline = Globals.isInternetConnected(SpeechAlarmActivity.this);
				Log.d("Internet connection online:"," "+isOnline);
				if(!isOnline && !mSally.disableWifiSearch){
					WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
					boolean wifiStatus = wifiManager.isWifiEnabled();
					if (wifiStatus != true){
						// Turn Wi-Fi on and give it time to connect
						wifiManager.setWifiEnabled(true);
						try {
							Thread.sleep(20000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isOnline = Globals.isInternetConnected(SpeechAlarmActivity.this);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		/*UI thread*/
		@Override
		protected void onPostExecute(Void result) {
			// AsyncTask skips onPostExecute for a cancelled task, so QuerySpeech starts only if
			// this task was not cancelled in onDestroy.
			mQuerySpeech = new QuerySpeech();
			mQuerySpeech.execute();
		}

	}

	private class QuerySpeech extends AsyncTask<Void, Void, Void>{
		/**
		 * Speech parts written in doInBackground and reused on every round of the speech thread.
		 */
		String wakeupSpeech, weatherSpeech, reminderSpeech, alarmSpeech;	String timingDatingSpeech, greetingsSpeech, naming1Speech;

		@Override
		protected Void doInBackground(Void... string) {
			//Generate speech for alarm
			weatherSpeech = weathering();
			greetingsSpeech = Globals.greetings(SpeechAlarmActivity.this);
			naming1Speech = naming();
			timingDatingSpeech = timing_and_dating();
			reminderSpeech = reminding();
			// First-round order is greeting, name, time and date, weather, then reminders.
			alarmSpeech = greetingsSpeech+naming1Speech+timingDatingSpeech+weatherSpeech+reminderSpeech;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Void result) {
			// Swap the loading wheel for the glow pad now that the speech text exists.
			ProgressWheel mProgressSetterWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
			mProgressSetterWheel.setVisibility(View.INVISIBLE);
			mGlowPadView.setVisibility(View.VISIBLE);
			if(!mSally.disableBackgroundMusic){
				if(mSally.backgroundMusicPath!=null)
					startAudioPlayer(mSally.backgroundMusicPath, mMediaPlayer);
			}
			// Repeats the alarm speech every 15 seconds until snoozed or woken up
			alarmSpeechThread = new Thread(){
				@Override
				public void run(){
					// Round 1 speaks at once. Later rounds wait until Sally is not speaking, so a
					// long message is not cut off; a skipped round leaves repeat unchanged and is
					// retried after the next 15 second sleep.
					while(alarmcontinue && !isInterrupted()){
						if(repeat>1){
							if(mSally.speech==null || !mSally.speech.isSpeaking()){
								wakeupSpeech = waking(repeat);
								timingDatingSpeech = timing_and_dating();
								// Later rounds rebuild the time because minutes have passed, and
								// drop the greeting and name in favour of the wake phrase.
								alarmSpeech = timingDatingSpeech+ weatherSpeech+ reminderSpeech;
								if(repeat<5){
									mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSally.alarmVolume, 0);
									vibrateDevice(2000);
								}
								else{
									mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
									vibrateDevice(5000);
								}
								// Speech is started on the UI thread rather than from this worker
								// thread.
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										mSally.speak(wakeupSpeech+alarmSpeech,SpeechAlarmActivity.this, true);   
									}

								});

								repeat++;
							}

						}
						else{
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSally.alarmVolume, 0);
							vibrateDevice(2000);
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									mSally.speak(alarmSpeech, SpeechAlarmActivity.this, true);   
								}

							});
							repeat++;
						}
						try {
							Thread.sleep(15000);
						} catch (InterruptedException e) {
							// Restores the interrupt flag that sleep cleared, so isInterrupted()
							// ends the loop on the next check.
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				}
			};
			alarmSpeechThread.start();
		}

	}

	// Below round 5 it picks a random easy phrase, otherwise a hard one, each prefixed with the
	// user's naming; the string resource is found by name from the random index.
	private String waking(int k){
		String wakeupSpeech;
		if(k<5){
			Random mRandom = new Random();
			int easy_waking_text_num = getResources().getInteger(R.integer.speech_alarm_speech_wake_easy_num);
			int randInd = mRandom.nextInt(easy_waking_text_num);
			wakeupSpeech = mSally.userNaming(SpeechAlarmActivity.this)
					+ getResources().getString(Globals.getResId("speech_alarm_speech_wake_easy_"+randInd, R.string.class));
		}
		else{
			Random mRandom = new Random();
			int hard_waking_text_num = getResources().getInteger(R.integer.speech_alarm_speech_wake_easy_num);
			int randInd = mRandom.nextInt(hard_waking_text_num);
			wakeupSpeech = mSally.userNaming(SpeechAlarmActivity.this)
					+ getResources().getString(Globals.getResId("speech_alarm_speech_wake_hard_"+randInd, R.string.class));
		}
		return wakeupSpeech;
	}

	// Joins the content of every enabled reminder after index 0, each followed by a space; returns
	// empty when custom messages are disabled or the list has at most one entry.
	private String reminding(){
		String reminderSpeech;
		if(mSally.disableCustomMsg){ reminderSpeech = ""; }
		else{
			ArrayList<CustomMsg> mReminderAL = CustomMsg.loadReminders(this);
			if(mReminderAL.size()<=1){ reminderSpeech = ""; }
			else {
				reminderSpeech = "";
				for(int i=1; i<mReminderAL.size(); ++i){
					if(!mReminderAL.get(i).disable){
						reminderSpeech+=mReminderAL.get(i).content+" ";
					}
				}
			}
		}
		return reminderSpeech;
	}
	
	// Picks a random pair of ending strings around the user's naming and appends Globals.endings;
	// wakeUp hands it to the main activity as its transition speech.
	private String ending(){
		int ending_text_num = getResources().getInteger(R.integer.speech_alarm_speech_ending_num);
		Random mRandom = new Random();
		int randInd = mRandom.nextInt(ending_text_num);
		String end = getResources().getString(Globals.getResId("speech_alarm_speech_ending_"+randInd+"_1",R.string.class))
				+ mSally.userNaming(SpeechAlarmActivity.this)
				+ getResources().getString(Globals.getResId("speech_alarm_speech_ending_"+randInd+"_2",R.string.class))
				+ Globals.endings(SpeechAlarmActivity.this);
		return end;
	}
	
	private String snoozing(){
		// Same index-to-minutes rule as snooze(): index 0 gives 5 minutes, index 2 gives 15.
		int snoozeTime = (mSally.snoozeTimeIndex+1)*5;
		return getResources().getString(R.string.speech_alarm_speech_snoozing_0_1)
			+ mSally.userNaming(SpeechAlarmActivity.this)
			+ getResources().getString(R.string.speech_alarm_speech_snoozing_0_2)
			+ snoozeTime + getResources().getString(R.string.speech_alarm_speech_snoozing_0_minutes);
	}
	
	private String naming(){
		String name = mSally.userNaming(SpeechAlarmActivity.this)
				+ getResources().getString(R.string.speech_alarm_speech_naming_1);
		return name;
	}

	private boolean requireInternet(){
		return (!mSally.disableWeather);
	}

	// Builds a CityWeatherInfo for each enabled city after index 0 and joins their speech texts;
	// offline, it speaks a no-internet message around the naming instead; disabled gives empty.
	private String weathering(){
		String weather = "";
		if(!mSally.disableWeather){
			if(isOnline){
				ArrayList<CityWeatherInfo> cityweatherinfoal = new ArrayList<CityWeatherInfo>();
				ArrayList<City> City_List = City.loadCities(this);
				for(int i=1;i<City_List.size();++i){
					if(!City_List.get(i).disable)
						cityweatherinfoal.add(new CityWeatherInfo(City_List.get(i),mSally,this));    
				}		
				for(int i=0;i<cityweatherinfoal.size();++i){
					CityWeatherInfo.WeatherInfo weatherinfo = cityweatherinfoal.get(i).weatherInfo;
					weather += weatherinfo.weatherSpeechText;
				}
			}
			else
				weather =  getResources().getString(R.string.speech_alarm_speech_weathering_no_internet_1)
						+ naming()
						+ getResources().getString(R.string.speech_alarm_speech_weathering_no_internet_2);
		}
		return weather;
	}

	private String dating(){
		String date = getResources().getString(R.string.speech_alarm_speech_dating_1)
				+ Globals.currentDayOfWeek()
				+ getResources().getString(R.string.speech_alarm_speech_dating_2)
				+ Globals.currentDay()
				+ getResources().getString(R.string.speech_alarm_speech_dating_3)
				+ Globals.currentMonth()
				+ getResources().getString(R.string.speech_alarm_speech_dating_4);
		return date;
	}

	// On the hour, the minutes are left out, e.g. 7:00 gives the hour plus am or pm. Otherwise
	// minutes under 10 get a prefix, e.g. 7:05 speaks the prefix before 5. The date follows;
	// disabled gives empty.
	private String timing_and_dating(){
		String time_and_date = "";
		if(!mSally.disableTimeAndDate){
			Integer minute = Globals.currentMinute();
			if(minute!=0){
				time_and_date = getResources().getString(R.string.speech_alarm_speech_timing_1)
						+ Globals.current12hour()
						+ getResources().getString(R.string.speech_alarm_speech_timing_2)
						+ minute_prefix(minute)
						+ minute+ampm()
						+ getResources().getString(R.string.speech_alarm_speech_timing_3);
			}
			else{
				time_and_date = getResources().getString(R.string.speech_alarm_speech_timing_1)
						+ Globals.current12hour()
						+ ampm()
						+ getResources().getString(R.string.speech_alarm_speech_timing_4);

			}
			time_and_date += dating();
		}
		return time_and_date;
	}

	private String minute_prefix(Integer minute){
		return minute<10?getResources().getString(R.string.speech_alarm_speech_timing_minute_prefix):"";
	}

	private String ampm(){
		// Hours 0 to 11 count as am, 12 to 23 as pm.
		return Globals.current24hour()<12?
				getResources().getString(R.string.speech_alarm_speech_timing_am):
					getResources().getString(R.string.speech_alarm_speech_timing_pm);
	}

	private void snooze() {
		if(!actionReceived){ // Avoid handling more than one "wake up" or "snooze" request.
			actionReceived = true;
			// Index 1 gives (1+1)*5*60*1000 = 600000 ms, i.e. 10 minutes; the wake lock is
			// extended 300000 ms past that.
			int snoozeTime = (mSally.snoozeTimeIndex+1)*5*60*1000;
			Globals.mWakeLock.acquire(300000+snoozeTime);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND,snoozeTime);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent mIntent = new Intent(this, SpeechAlarmWakefulReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mIntent, 0);
			// Exact delivery on KitKat and later; older versions use set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			}
			else alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			mMediaPlayer.stop();
			mSally.stop_speak(this);
			// The helper thread ends the speech loop, replaces alarm notification 0 with snooze
			// notification 1 and interrupts the speech thread.
			Thread snoozeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					alarmcontinue = false;
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(0);
					createSnoozeNotification();
					if(alarmSpeechThread!=null)
						alarmSpeechThread.interrupt();
				}
			});
			snoozeThread.start();
			Intent mainActivity = new Intent("com.ixrero.voicealarm.MainActivity");
			// Set before startActivity so the main activity can speak the snooze message.
			Globals.transitionSpeech = snoozing();
			startActivity(mainActivity);
			finish();
		}
	}

	private void wakeUp() {
		if(!actionReceived){ // Avoid handling more than one "wake up" or "snooze" request.
			actionReceived = true;
			mMediaPlayer.stop();
			mSally.stop_speak(this);

			// Swap the long alarm wake lock for a 20 second one, so the device can sleep soon
			// after the main activity speaks.
			PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if ( Globals.mWakeLock!=null && Globals.mWakeLock.isHeld())
			{
				Globals.mWakeLock.release();
				Globals.mWakeLock=null;
			}
			Globals.mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
			Globals.mWakeLock.setReferenceCounted(false);
			if (Globals.mWakeLock != null && !Globals.mWakeLock.isHeld()) {
				Globals.mWakeLock.acquire(20000);
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Ends the speech loop and removes the alarm notification without posting a snooze
			// one.
			Thread wakeUpThread = new Thread(new Runnable() {
				@Override
				public void run() {
					alarmcontinue = false;
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(0);
					if(alarmSpeechThread!=null)
						alarmSpeechThread.interrupt();
				}
			});
			wakeUpThread.start();
			Intent mainActivity = new Intent("com.ixrero.voicealarm.MainActivity");
			Globals.transitionSpeech = ending();
			startActivity(mainActivity);
			finish();
		}
	}
}
