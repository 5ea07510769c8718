/*
 * Shows the stored alarms in a RecyclerView and lets the user append a blank alarm with the
 * floating add button. onCreateView loads the list through Alarm.loadAlarms before the view
 * exists, and onViewCreated then binds that list to an AlarmRVAdapter. actionNew appends to the
 * same list object the adapter holds and then notifies the adapter.
 */
package com.ixrero.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrero.voicealarm.MyApplication;
import com.ixrero.voicealarm.R;
import com.ixrero.voicealarm.Sally;

import java.util.ArrayList;

public class AlarmSettingsFragment extends Fragment {
	ArrayList<Alarm> alarmList;
	Sally mSally;
	AlarmRVAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		alarmList = Alarm.loadAlarms(getActivity());
		View rootView = initializeFragment(inflater, container);
		return rootView;
	}
	
	private View initializeFragment(LayoutInflater inflater,
			ViewGroup container) {
		mSally = ((MyApplication) getActivity().getApplication()).getSally();
		View rootView = inflater.inflate(
				R.layout.alarm_settings_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d("Alarm settings fragment","View created");
		initializeView();
	}
	
	private void initializeView() {
		//Setup fab "add" button
		getView().findViewById(R.id.fab_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionNew();
			}
		});
		RecyclerView rv = (RecyclerView) getView().findViewById(R.id.rv);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		rv.setLayoutManager(llm);
		// Index 0 of the stored list is the placeholder; it is dropped unless it is the only
		// entry. Example: placeholder plus two alarms gives size 3, and the adapter shows 2.
		if (alarmList.size() == 1) {
			mAdapter = new AlarmRVAdapter(alarmList, getActivity());
		} else {
			alarmList.remove(0);
			mAdapter = new AlarmRVAdapter(alarmList, getActivity());
		}
		rv.setAdapter(mAdapter);
	}
	
	private void actionNew() {
		// A new blank alarm is added only when the last alarm already has an hour, so at most one
		// unset alarm is at the end of the list.
		if (alarmList.size() == 0 || alarmList.get(alarmList.size() - 1).Hour != null) {
			Alarm newAlarm = new Alarm();
			newAlarm.Hour = null;
			newAlarm.Minute = null;
			newAlarm.On = true;
			newAlarm.day = new boolean[]{true,true,true,true,true,true,true};
			newAlarm.alarmID = 0;
			newAlarm.repeat = true;
			alarmList.add(newAlarm);
			mAdapter.mAlarmList = alarmList;
			// Only the appended last row is announced to the adapter, so it does not rebind the
			// whole list.
			mAdapter.notifyItemInserted(alarmList.size() - 1);
		}
	}
}
