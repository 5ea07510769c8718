/*
 * Fetches a city's weather as XML from the Yahoo YQL weather service, parses it into a
 * serializable WeatherInfo and builds a spoken summary from string resources. getWeatherInfo
 * drives the path: queryYahooWeather returns the response body, convertStringToDocument turns it
 * into a DOM, parseWeather copies attributes and derives the dayTime and today flags, and
 * cityWeatherSpeechParse composes weatherSpeechText. A NullPointerException during parsing,
 * including one from a null document after a failed download or parse, switches the result to
 * fixed fallback values with errorOccured set. The constructor runs the whole fetch, so it blocks
 * on network I/O.
 */
package com.ixrero.city;

import android.content.Context;

import com.ixrero.voicealarm.Globals;
import com.ixrero.voicealarm.R;
import com.ixrero.voicealarm.Sally;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CityWeatherInfo{
	/**
	 * Set by getWeatherInfo and read later by cityWeatherSpeechParse for the city name.
	 */
	City mCity;
	Sally mSally;
	Context mContext;
	public WeatherInfo weatherInfo;
	public CityWeatherInfo(City iCity, Sally iSally, Context iContext){
		mSally = iSally;
		mContext = iContext;
		// mSally and mContext are assigned first because the URL and the speech text read them.
		weatherInfo = getWeatherInfo(iCity);
	}

	
	/**
	 * A static nested class, so it serializes without the CityWeatherInfo that created it.
	 */
	public static class WeatherInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		public String         city,region,country,lastBuildHour,lastBuildMin;
		public String         windChill,windDirection,windSpeed;					//wind
		public String         sunrise,sunset;										//astronomy
		public String         humidity;												//atmosphere
		public String         weatherSpeechText,name,description,conditionText,conditionTemp,conditionCode,conditionDate;
		/**
		 * dayTime and today are derived in parseWeather from sunrise, sunset and the last build
		 * time; errorOccured is set only by catchNullPointer.
		 */
		public boolean        dayTime,today,errorOccured;
		/**
		 * Parallel lists after a successful parse: index i of each holds one attribute of the i-th
		 * yweather:forecast element, and numberOfForecast is their length.
		 */
		public ArrayList      <String> forecastDay,forecastTempHigh,forecastTempLow,forecastConditionText,forecastConditionCode;
		public int            numberOfForecast;
	}
	
	/**
	 * Returns a WeatherInfo named after the city; on a NullPointerException the fields parsed so
	 * far stay and catchNullPointer overwrites the condition, forecast count, speech text and
	 * flags.
	 */
	public WeatherInfo getWeatherInfo(City iCity){
		mCity = iCity;
		// Spaces, '=' and quotes are already percent-encoded (%20, %3D, %27). The WOEID and the
		// unit string are appended as they are.
		// The service address is the system property yql.address when it is set.
		String mUrl = System.getProperty("yql.address", "https://query.yahooapis.com") + "/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%3D"
				+ mCity.WOEID
				+ "%20AND%20u%3D%27"
				+ Globals.getTempUnit3(mSally.tUnitIndex)
				+ "%27";
		String weatherString = queryYahooWeather(mUrl);
		Document weatherDoc = convertStringToDocument(weatherString);
		WeatherInfo mWeatherInfo = new WeatherInfo();
		mWeatherInfo.name = mCity.name;
		
		// Only NullPointerException is handled here; a NumberFormatException from time or
		// temperature parsing, or an IndexOutOfBoundsException when there is no forecast, still
		// reaches the caller.
		try{
		mWeatherInfo = parseWeather(weatherDoc,mWeatherInfo);
		mWeatherInfo = cityWeatherSpeechParse(mWeatherInfo);
		}catch(NullPointerException npe){
			npe.printStackTrace();
			mWeatherInfo = catchNullPointer(mWeatherInfo);
		}
		return mWeatherInfo;
	}
	
	/**
	 * Overwrites only the current-condition fields, numberOfForecast, speech text and flags;
	 * location, wind and forecast lists keep whatever parseWeather set before failing, or stay
	 * null.
	 */
	private WeatherInfo catchNullPointer(WeatherInfo mWeatherInfo) {
		mWeatherInfo.conditionText = "N/A";
		mWeatherInfo.conditionTemp = "N/A";
		mWeatherInfo.conditionCode = "3200";
		mWeatherInfo.conditionDate = "N/A";
		mWeatherInfo.numberOfForecast = 0;
		mWeatherInfo.weatherSpeechText = "I have encountered some problems in accessing the weather data in "+mWeatherInfo.name+". I apologize for the inconvenience. ";
		mWeatherInfo.dayTime = true;
		mWeatherInfo.errorOccured = true;
		return mWeatherInfo;
	}

	/**
	 * Each tag is read from its first matching element; a missing element or attribute gives null
	 * from item(0) or getNamedItem and so a NullPointerException.
	 */
	private WeatherInfo parseWeather(Document srcDoc, WeatherInfo mWeatherInfo){
		Node locationNode = srcDoc.getElementsByTagName("yweather:location").item(0);
		mWeatherInfo.city = locationNode.getAttributes().getNamedItem("city").getNodeValue().toString();
		mWeatherInfo.region = locationNode.getAttributes().getNamedItem("region").getNodeValue().toString();
		mWeatherInfo.country = locationNode.getAttributes().getNamedItem("country").getNodeValue().toString();
		
		Node DateNode = srcDoc.getElementsByTagName("lastBuildDate").item(0);
		String lastBuildDate = DateNode.getChildNodes().item(0).getNodeValue();
		boolean timeP = false;
		char[] DateArray = lastBuildDate.toCharArray();
		// Each ':' takes the two characters after it as minutes, one or two before it as the hour,
		// and the character four places after as the am/pm marker; the last ':' wins. In "7:45 pm"
		// the space two places before ':' gives hour "7", minutes "45" and timeP true.
		for(int i = 0; i < DateArray.length; i++){
			if(DateArray[i]==':'){
				mWeatherInfo.lastBuildMin = Character.toString(DateArray[i+1])+Character.toString(DateArray[i+2]);
				if(DateArray[i-2]==' ')mWeatherInfo.lastBuildHour = Character.toString(DateArray[i-1]);
				else mWeatherInfo.lastBuildHour = Character.toString(DateArray[i-2])+Character.toString(DateArray[i-1]);
				if(DateArray[i+4]=='p')timeP = true;
				else timeP = false;
			}
		}
		
		Node windNode = srcDoc.getElementsByTagName("yweather:wind").item(0);
		mWeatherInfo.windChill = windNode.getAttributes().getNamedItem("chill").getNodeValue().toString();
		mWeatherInfo.windDirection = windNode.getAttributes().getNamedItem("direction").getNodeValue().toString();
		mWeatherInfo.windSpeed = windNode.getAttributes().getNamedItem("speed").getNodeValue().toString();
		
		Node astronomyNode = srcDoc.getElementsByTagName("yweather:astronomy").item(0);
		mWeatherInfo.sunrise = astronomyNode.getAttributes().getNamedItem("sunrise").getNodeValue().toString();
		mWeatherInfo.sunset = astronomyNode.getAttributes().getNamedItem("sunset").getNodeValue().toString();
		
		Node atmosphereNode = srcDoc.getElementsByTagName("yweather:atmosphere").item(0);
		mWeatherInfo.humidity = atmosphereNode.getAttributes().getNamedItem("humidity").getNodeValue().toString();
		
		Node conditionNode = srcDoc.getElementsByTagName("yweather:condition").item(0);
		mWeatherInfo.conditionText = conditionNode.getAttributes().getNamedItem("text").getNodeValue().toString();
		mWeatherInfo.conditionTemp = conditionNode.getAttributes().getNamedItem("temp").getNodeValue().toString();
		mWeatherInfo.conditionCode = conditionNode.getAttributes().getNamedItem("code").getNodeValue().toString();
		mWeatherInfo.conditionDate = conditionNode.getAttributes().getNamedItem("date").getNodeValue().toString();
		
		NodeList forecastList = srcDoc.getElementsByTagName("yweather:forecast");
		mWeatherInfo.numberOfForecast = forecastList.getLength();
		mWeatherInfo.forecastDay = new ArrayList<String>();
		mWeatherInfo.forecastTempHigh = new ArrayList<String>();
		mWeatherInfo.forecastTempLow = new ArrayList<String>();
		mWeatherInfo.forecastConditionText = new ArrayList<String>();
		mWeatherInfo.forecastConditionCode = new ArrayList<String>();
		
		for(int i = 0; i < forecastList.getLength(); i++){
			Node forecastNode = forecastList.item(i);
			mWeatherInfo.forecastDay.add(forecastNode.getAttributes().getNamedItem("day").getNodeValue().toString());
			mWeatherInfo.forecastTempHigh.add(forecastNode.getAttributes().getNamedItem("high").getNodeValue().toString());
			mWeatherInfo.forecastTempLow.add(forecastNode.getAttributes().getNamedItem("low").getNodeValue().toString());
			mWeatherInfo.forecastConditionText.add(forecastNode.getAttributes().getNamedItem("text").getNodeValue().toString());
			mWeatherInfo.forecastConditionCode.add(forecastNode.getAttributes().getNamedItem("code").getNodeValue().toString());
		}
		
		char[] SunRiseArray = mWeatherInfo.sunrise.toCharArray();
		boolean SunRiseP=false;
		String sunrisemin="",sunrisehour="";
		// The hour has one digit when ':' is the second character: "6:05 am" gives hour "6",
		// minutes "05" and SunRiseP false.
		for(int i = 0; i < SunRiseArray.length; i++){
			if(SunRiseArray[i]==':'){
				sunrisemin = Character.toString(SunRiseArray[i+1])+Character.toString(SunRiseArray[i+2]);
				if(i==1)sunrisehour = Character.toString(SunRiseArray[i-1]);
				else sunrisehour = Character.toString(SunRiseArray[i-2])+Character.toString(SunRiseArray[i-1]);
				if(SunRiseArray[i+4]=='p')SunRiseP = true;
				else SunRiseP = false;
			}
		}
		
		char[] SunSetArray = mWeatherInfo.sunset.toCharArray();
		boolean SunSetP=false;
		String sunsetmin="",sunsethour="";
		// Same parse as for sunrise, applied to the sunset string.
		for(int i = 0; i < SunSetArray.length; i++){
			if(SunSetArray[i]==':'){
				sunsetmin = Character.toString(SunSetArray[i+1])+Character.toString(SunSetArray[i+2]);
				if(i==1)sunsethour = Character.toString(SunSetArray[i-1]);
				else sunsethour = Character.toString(SunSetArray[i-2])+Character.toString(SunSetArray[i-1]);
				if(SunSetArray[i+4]=='p')SunSetP = true;
				else SunSetP = false;
			}
		}
		
		// Hour and minutes are joined as a decimal, so 7:45 becomes 7.45; because minutes always
		// take two digits, comparing these numbers orders times correctly even though .45 is not
		// 45/60 of an hour.
		Double lastBuildTime = Double.parseDouble(mWeatherInfo.lastBuildHour+"."+mWeatherInfo.lastBuildMin);
		
		// Converts to 24-hour form: 7:45 pm becomes 19.45, 12:10 pm stays 12.10, and 12:30 am
		// becomes 0.30.
		if(timeP){
			if(Integer.parseInt(mWeatherInfo.lastBuildHour)!=12)
				lastBuildTime += 12.0;
		}
		else{
			if(Integer.parseInt(mWeatherInfo.lastBuildHour)==12)
				lastBuildTime -= 12.0;
		}
		
		Double SunRiseTime = Double.parseDouble(sunrisehour+"."+sunrisemin);
		
		if(SunRiseP){
			if(Integer.parseInt(sunrisehour)!=12)
				SunRiseTime += 12.0;
		}
		else{
			if(Integer.parseInt(sunrisehour)==12)
				SunRiseTime -= 12.0;
		}
		
		Double SunSetTime = Double.parseDouble(sunsethour+"."+sunsetmin);
		
		if(SunSetP){
			if(Integer.parseInt(sunsethour)!=12)
				SunSetTime += 12.0;
		}
		else{
			if(Integer.parseInt(sunsethour)==12)
				SunSetTime -= 12.0;
		}
		
		// Daytime means strictly between sunrise and sunset: with sunrise 6.05, sunset 19.30 and
		// last build 19.45, dayTime is false.
		if(lastBuildTime < SunSetTime && lastBuildTime > SunRiseTime){
			mWeatherInfo.dayTime=true;
		}else{
			mWeatherInfo.dayTime=false;
		}
		
		// today stays true up to sunset, including before sunrise; with the same numbers 19.45 is
		// past 19.30, so today is false.
		if(lastBuildTime < SunSetTime){
			mWeatherInfo.today=true;
		}else{
			mWeatherInfo.today=false;
		}
		
		return mWeatherInfo;
	}
	
	/**
	 * Returns null when the parser cannot be built or the text is not well-formed XML, which sends
	 * parseWeather into the NullPointerException fallback.
	 */
	public static Document convertStringToDocument(String src){
		Document dest = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve entities from the downloaded document
		dbFactory.setExpandEntityReferences(false);
		try{
			// Rejects any DOCTYPE; if the parser does not support this feature the exception is
			// printed and parsing goes on without it.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e){
			e.printStackTrace();
		}
		DocumentBuilder parser;
		
		try{
			parser = dbFactory.newDocumentBuilder();
			// getBytes encodes the text with the platform default charset.
			dest = parser.parse(new ByteArrayInputStream(src.getBytes()));
		} catch (ParserConfigurationException e1){
			e1.printStackTrace();
		}catch (SAXException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		return dest;
	}
	
	/**
	 * Returns the body with each line ended by a newline, or an empty string when the request
	 * throws or the response has no entity. The HTTP status is not checked, so the body of an
	 * error response is returned too.
	 */
	public static String queryYahooWeather(String mUrl){
		String qResult = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(mUrl);
		try{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null){
				InputStream inputStream = httpEntity.getContent();
				Reader in = new InputStreamReader(inputStream);
				BufferedReader bufferedreader = new BufferedReader(in);
				StringBuilder stringBuilder = new StringBuilder();
				String stringReadLine = null;
				while ((stringReadLine = bufferedreader.readLine()) != null) {
	 				stringBuilder.append(stringReadLine + "\n");
				}
				qResult = stringBuilder.toString();
			}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		return qResult;
	}
	
	/**
	 * Interleaves ten string resources with the city name, current temperature and condition, and
	 * the first forecast's condition, low and high; each value passed to Integer.parseInt must be
	 * a whole-number string.
	 */
	private WeatherInfo cityWeatherSpeechParse(WeatherInfo mWeatherinfo) {
		mWeatherinfo.weatherSpeechText = mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_1)
				+ mCity.name 
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_2)
				+ TempParse(mWeatherinfo.conditionTemp) 
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_3)
				+ Globals.plural(Integer.parseInt(mWeatherinfo.conditionTemp)) 
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_4)
				+ mWeatherinfo.conditionText 
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_5)
				+ mWeatherinfo.forecastConditionText.get(0)
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_6)
				+ Globals.todayTonight(mWeatherinfo.today,mContext)
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_7)
				+ TempParse(mWeatherinfo.forecastTempLow.get(0)) 
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_8)
				+ TempParse(mWeatherinfo.forecastTempHigh.get(0)) 
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_9)
				+ Globals.plural(Integer.parseInt(mWeatherinfo.forecastTempHigh.get(0)))
				+ mContext.getResources().getString(R.string.city_weather_info_speech_weather_speech_text_10);
		
		return mWeatherinfo;
	}
	
	/**
	 * Puts the minus resource before the absolute value: "-5" becomes that word followed by "5",
	 * while "12" stays "12"; a non-numeric string throws NumberFormatException.
	 */
	private String TempParse(String temp){
		Integer tempint = Integer.parseInt(temp);
		String TempString;
		if(tempint >= 0){
			TempString = Integer.toString(tempint);
		}else{
			TempString = mContext.getResources().getString(R.string.city_weather_info_speech_minus)+Integer.toString(-tempint);
		}
		
		return TempString;
	}
}
