/*
 * Keeps the saved city list as one serialized ArrayList in cityList.dat under the app's files
 * directory. Each method reads the whole list, changes it and writes it all back, and loadCities
 * and saveCity first create the file with a single placeholder entry when it is missing. A city's
 * position is used as its list index, so index 0 holds the placeholder. Checked I/O and
 * deserialization errors are printed, not thrown.
 */
package com.ixrero.city;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Stored as is in the list file; the fixed serialVersionUID lets earlier files read back while the
 * fields stay compatible.
 */
public class City implements Serializable{
	private static final long serialVersionUID = 1L;
	public String name,location,WOEID;
	public Integer position;
	public boolean disable;
	public boolean yourCity;
	
	/**
	 * If the read fails, the result is the list built before it: the one-entry placeholder list
	 * when the file was just written, otherwise an empty list.
	 */
	public static ArrayList<City> loadCities(Context mContext){
		ArrayList<City> CityList = new ArrayList<City>();
		
		// Placeholder entry written when the list file is created
		City nullCity = new City();
		nullCity.name = null;
		nullCity.location = null;
		nullCity.WOEID = null;
		nullCity.position = 0;
		nullCity.yourCity = false;

		String filePath =mContext.getFilesDir().getPath().toString() + "/cityList.dat";
		File Citylistdat = new File(filePath);
		if(Citylistdat.exists() == false){
			try {
				Citylistdat.createNewFile();
				FileOutputStream fos = new FileOutputStream(filePath);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				
				CityList.add(nullCity);
				
				oos.writeObject(CityList);
				oos.flush();
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		


		
		try{
			if(Citylistdat.exists() == true){
		    	try(FileInputStream fis = new FileInputStream(filePath)){
			    	ObjectInputStream ois = new ObjectInputStream(fis);
			    	CityList =  (ArrayList<City>) ois.readObject();
			    	ois.close();
		    	}
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(StreamCorruptedException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		
		return CityList;
	}
	
	/**
	 * Stores mCity at the index given by its position, after the same create-if-missing step as
	 * loadCities.
	 */
	public static void saveCity(Context mContext, City mCity){
		ArrayList<City> CityList = new ArrayList<City>();
		
		// Placeholder entry written when the list file is created
		City nullCity = new City();
		nullCity.name = null;
		nullCity.location = null;
		nullCity.WOEID = null;
		nullCity.position = 0;
		nullCity.yourCity = false;

		String filePath = mContext.getFilesDir().getPath().toString() + "/cityList.dat";
		File Citylistdat = new File(filePath);
		if(Citylistdat.exists() == false){
			try {
				Citylistdat.createNewFile();
				FileOutputStream fos = new FileOutputStream(filePath);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				
				CityList.add(nullCity);
				
				oos.writeObject(CityList);
				oos.flush();
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		
		
		try(FileInputStream fis = new FileInputStream(filePath)){
			
	    	ObjectInputStream ois;
			ois = new ObjectInputStream(fis);
			CityList =  (ArrayList<City>) ois.readObject();
			// A position equal to the size appends, a smaller one replaces: with 3 stored entries,
			// position 3 adds a fourth and position 1 overwrites the second. A larger position
			// makes add throw IndexOutOfBoundsException, which is not caught here.
			if(CityList.size()<=mCity.position){
				CityList.add(mCity.position, mCity);
			}else{
				CityList.set(mCity.position,mCity);
			}
	    	ois.close();
	    	
	    	FileOutputStream fos = new FileOutputStream(filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
	    	oos.writeObject(CityList);
	    	oos.close();
			
			
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(StreamCorruptedException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The file must already exist; otherwise FileNotFoundException is printed and nothing changes.
	 */
	public static void deleteCity(Context mContext, City mCity){
		String filePath = mContext.getFilesDir().getPath().toString() + "/cityList.dat";
		

		
		ArrayList<City> CityList = new ArrayList<City>();
		try(FileInputStream fis = new FileInputStream(filePath)){
			
	    	ObjectInputStream ois = new ObjectInputStream(fis);
			CityList =  (ArrayList<City>) ois.readObject();
			// intValue() selects remove(int index); passing the Integer would call remove(Object)
			// and search for an equal City instead.
			CityList.remove(mCity.position.intValue());
			// Shifts later positions down so they match indices again: with positions 0,1,2,3 and
			// 1 deleted, the entries that held 2 and 3 become 1 and 2.
			for(int i = mCity.position; i<CityList.size(); i++)
				CityList.get(i).position = CityList.get(i).position -1;
	    	ois.close();
	    	
	    	FileOutputStream fos = new FileOutputStream(filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
	    	oos.writeObject(CityList);
	    	oos.close();
			
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(StreamCorruptedException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		
	}
	
}
