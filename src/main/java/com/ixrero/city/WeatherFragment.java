/*
 * Shows the saved cities in a RecyclerView through WeatherRVAdapter. The list is loaded from the
 * city file in onCreateView and handed to the adapter in onViewCreated. The floating buttons add a
 * blank city row or redraw the existing rows.
 */
package com.ixrero.city;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrero.voicealarm.R;

import java.util.ArrayList;

public class WeatherFragment extends Fragment{

	WeatherRVAdapter mAdapter;
	ArrayList<City> CityList;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState){
		initializeFragment();
		View rootView = inflater.inflate(R.layout.weather_fragment, container, false);
		return rootView;
	}

	private void initializeFragment() {
		CityList = City.loadCities(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initializeView();
	}

	private void initializeView(){
		getView().findViewById(R.id.fab_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionNew();
			}
		});
		getView().findViewById(R.id.fab_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rebinds existing rows; the city file is not read again.
				if(mAdapter!=null){
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		RecyclerView rv = (RecyclerView)getView().findViewById(R.id.rv);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		rv.setLayoutManager(llm);

		// Index 0 is the stored placeholder. When it is the only entry it is kept with WOEID
		// cleared; otherwise it is dropped, so the adapter sees only saved cities.
		if(CityList.size()==1){
			CityList.get(0).WOEID = null;
			mAdapter = new WeatherRVAdapter(CityList,getActivity());
		}else {
			CityList.remove(0);
			mAdapter = new WeatherRVAdapter(CityList,getActivity());
		}

		rv.setAdapter(mAdapter);
	}

	private void actionNew(){
		System.out.println(CityList.size());
		// Adds a blank row only when the list is empty or its last entry has a name, so at most
		// one unnamed city waits at the end.
		if(CityList.size()==0 ||
				CityList.get(CityList.size()-1).name!=null
			)
		{
			City newCity = new City();
			newCity.name = null;
			CityList.add(newCity);
			mAdapter.mCityList = CityList;
			Log.d("Insert position",""+(CityList.size()-1));
			mAdapter.notifyItemInserted(CityList.size()-1);
		}
	}
}
