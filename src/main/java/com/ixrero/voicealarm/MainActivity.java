/*
 * Hosts the four tabbed pages (alarms, weather, messages, settings) in a pager and makes sure the
 * process's shared Sally is loaded before any page uses it. A user without a saved profile is held
 * on the settings page, with swiping and tabs off. On each resume it speaks any waiting transition
 * text and then clears it.
 */
package com.ixrero.voicealarm;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.ixrero.alarm.AlarmSettingsFragment;
import com.ixrero.city.WeatherFragment;
import com.ixrero.custom_msg.CustommsgFragment;

public class MainActivity extends FragmentActivity {
	public PagingViewPager mViewPager;
	public TabLayout mTabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication app = (MyApplication) getApplication();
		// Loaded only when absent, so a re-created activity keeps the same in-memory Sally and its
		// speech engine.
		if (app.getSally() == null)
			app.setSally(Sally.loadSally(this));
		setContentView(R.layout.activity_main);
		mViewPager = (PagingViewPager) findViewById(R.id.pager);
		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		final int[] titles = {R.string.tab_alarms, R.string.tab_weather, R.string.tab_messages, R.string.tab_settings};
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Positions follow the titles array, and position 3 or any other value gives the
				// settings page.
				switch (position) {
				case 0:
					return new AlarmSettingsFragment();
				case 1:
					return new WeatherFragment();
				case 2:
					return new CustommsgFragment();
				default:
					return new SettingsFragment();
				}
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(titles[position]);
			}
		});
		mTabLayout.setupWithViewPager(mViewPager);
		// A first run shows the settings page alone; SettingsFragment turns paging and the tabs on
		// after the first save.
		if (!app.getSally().existinguser) {
			displayView(3);
			mViewPager.setPagingEnabled(false);
			mTabLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Globals.transitionSpeech != null) {
			((MyApplication) getApplication()).getSally().speak(Globals.transitionSpeech, this, true);
			// Cleared so that a later resume does not say the text again.
			Globals.transitionSpeech = null;
		}
	}

	public void displayView(int position) {
		mViewPager.setCurrentItem(position);
	}
}
