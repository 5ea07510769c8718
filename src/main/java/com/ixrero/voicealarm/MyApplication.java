package com.ixrero.voicealarm;

import android.app.Application;

/**
 * Holds the process's one Sally, shared by the pages and the alarm screen.
 */
public class MyApplication extends Application {
	private Sally mSally;

	public Sally getSally() {
		return mSally;
	}

	public void setSally(Sally sally) {
		mSally = sally;
	}
}
