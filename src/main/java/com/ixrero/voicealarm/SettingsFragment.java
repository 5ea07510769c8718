/*
 * Lets the user view and edit a shared Sally object's name, sex, temperature unit, language and
 * speech toggle. onCreateView fetches the Sally from the application and inflates the layout, then
 * onViewCreated binds the widgets and fills them from it. The accept button copies the widget
 * state back into the Sally. Only when both names are non-empty does it speak a confirmation,
 * store the Sally in the application and through Sally.saveSally, show a toast, and return
 * MainActivity to view 0 with paging and tabs enabled.
 */
package com.ixrero.voicealarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsFragment extends Fragment {
	RadioGroup sexRG, tUnitRG, languageRG;
	EditText firstNameET, lastNameET;
	RadioButton sirRB, madamRB, celRB, fahRB, engUSRB, engUKRB;
	CheckBox enableSpeakCB;
	/**
	 * Fetched in onCreateView; initializeView and actionaccept both read and write this same
	 * object.
	 */
	Sally mSally;

	public SettingsFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before initializeView, which reads mSally; the cast assumes the application
		// object is a MyApplication.
		mSally = ((MyApplication) getActivity().getApplication()).getSally();
		View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs only once the view from onCreateView exists, since initializeView looks up every
		// widget through getView().
		initializeView();
		
		
	}
	
	private void initializeView() {
		getView().findViewById(R.id.fab_accept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actionaccept();
			}
		});
		
		sexRG = (RadioGroup) getView().findViewById(R.id.sex);
		tUnitRG = (RadioGroup) getView().findViewById(R.id.tunit);
		languageRG = (RadioGroup) getView().findViewById(R.id.language);
		firstNameET = (EditText) getView().findViewById(R.id.firstname);
		lastNameET = (EditText) getView().findViewById(R.id.lastname);
		sirRB = (RadioButton) getView().findViewById(R.id.male);
		madamRB = (RadioButton) getView().findViewById(R.id.female);
		celRB = (RadioButton) getView().findViewById(R.id.celsius);
		fahRB = (RadioButton) getView().findViewById(R.id.fahrenheit);
		engUSRB = (RadioButton) getView().findViewById(R.id.eng_us);
		engUKRB = (RadioButton) getView().findViewById(R.id.eng_uk);
		enableSpeakCB = (CheckBox) getView().findViewById(R.id.enable_speak);
		// Null names leave the fields as the layout defines them. Any tUnitIndex or languageIndex
		// other than 0 selects the second button, so 1 picks fahrenheit or eng_uk.
		if (mSally.FirstName != null)
			firstNameET.setText(mSally.FirstName);
		if (mSally.LastName != null)
			lastNameET.setText(mSally.LastName);
		if (!mSally.isFemale)
			sirRB.setChecked(true);
		else
			madamRB.setChecked(true);
		if (mSally.tUnitIndex == 0)
			celRB.setChecked(true);
		else
			fahRB.setChecked(true);
		if (mSally.languageIndex == 0)
			engUSRB.setChecked(true);
		else
			engUKRB.setChecked(true);
		if (mSally.enableSpeak)
			enableSpeakCB.setChecked(true);
		else
			enableSpeakCB.setChecked(false);
	}

	private void actionaccept() {
		boolean userinputcomplete;
		mSally.FirstName = firstNameET.getText().toString();
		mSally.LastName = lastNameET.getText().toString();
		// With no button checked, the group returns -1, which matches neither branch, so the
		// stored value stays unchanged; the same holds for the two groups below.
		int SexCheckedID = sexRG.getCheckedRadioButtonId();
		if (sirRB.getId() == SexCheckedID)
			mSally.isFemale = false;
		else if (madamRB.getId() == SexCheckedID)
			mSally.isFemale = true;

		int TUnitCheckedID = tUnitRG.getCheckedRadioButtonId();
		if (celRB.getId() == TUnitCheckedID)
			mSally.tUnitIndex = 0;
		else if (fahRB.getId() == TUnitCheckedID)
			mSally.tUnitIndex = 1;

		int LanguageCheckedID = languageRG.getCheckedRadioButtonId();
		if (engUSRB.getId() == LanguageCheckedID)
			mSally.languageIndex = 0;
		else if (engUKRB.getId() == LanguageCheckedID)
			mSally.languageIndex = 1;
		
		if (enableSpeakCB.isChecked())
			mSally.enableSpeak = true;
		else
			mSally.enableSpeak = false;
		// The names were already copied into mSally above, so an incomplete form still changes the
		// in-memory Sally even though it is not saved.
		if (mSally.FirstName.isEmpty() || mSally.LastName.isEmpty()) {
			userinputcomplete = false;
			// For example, first name "Ann" with an empty last name speaks the failure phrase,
			// shows the failure toast and then skips the save block.
			mSally.speak(getResources().getString(R.string.settings_speech_fail_process),getActivity(), false);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) getView().findViewById(R.id.toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(getResources().getString(R.string.settings_info_fail_toast));
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		} else {
			userinputcomplete = true;
		}
		if (userinputcomplete) {
			// existinguser chooses between the update wording and the first-input wording; it is
			// set true afterwards, so every later accept uses the update phrase.
			if (mSally.existinguser) {
				mSally.speak(getResources().getString(R.string.settings_speech_update_complete) + mSally.userNaming(getActivity()) + ".", getActivity(), false);
			} else {
				mSally.speak(getResources().getString(R.string.settings_speech_input_complete) + mSally.userNaming(getActivity()) + ".", getActivity(), false);
			}
			mSally.existinguser = true;
			// The cast assumes the host activity is MainActivity, whose displayView, mViewPager
			// and mTabLayout are used below.
			MainActivity activity = (MainActivity) getActivity();
			((MyApplication) getActivity().getApplication()).setSally(mSally);
			Sally.saveSally(getActivity(), mSally);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) getView().findViewById(R.id.toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(getResources().getString(R.string.settings_info_saved_toast));
			Toast toast = new Toast(getActivity().getApplicationContext());
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
			activity.displayView(0);
			KeyboardUtil.hideKeyboard(getActivity());
			// Re-enables paging and shows the tabs once the data is saved, letting the user leave
			// the settings screen.
			activity.mViewPager.setPagingEnabled(true);
			activity.mTabLayout.setVisibility(View.VISIBLE);
		}
	}

}
