/*
 * Backs a RecyclerView of city weather cards, one card per City in mCityList. Binding a card shows
 * a progress wheel. For a city with a WOEID, it then chains LocateInternetWeatherInfo, a
 * connectivity check, into QueryWeatherInfo, which fills in the image, name and temperature; a
 * city without one opens the search view instead. The search view chains LocateInternetSearch into
 * a polling thread, which starts a QueryYahooAPI task whenever the search text changes; that task
 * parses the XML reply into parallel lists and, when the user picks a result, saves the city and
 * rebinds the card. Each card keeps its tasks and thread on its view holder, and stopTasks cancels
 * them whenever the card collapses, enters editing, is removed or is detached.
 */
package com.ixrero.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrero.voicealarm.Globals;
import com.ixrero.voicealarm.KeyboardUtil;
import com.ixrero.voicealarm.MyApplication;
import com.ixrero.voicealarm.R;
import com.ixrero.voicealarm.Sally;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Indexes into mCityList are zero-based, while the position field of a City handed to
 * City.saveCity or City.deleteCity is that index plus one.
 */
public class WeatherRVAdapter extends RecyclerView.Adapter<WeatherRVAdapter.WeatherViewHolder> {

    /**
     * Taken from MyApplication in the constructor; QueryWeatherInfo passes it to CityWeatherInfo
     * and reads its tUnitIndex to pick the temperature unit.
     */
    Sally mSally;

    /**
     * Static so the static nested WeatherViewHolder can read display metrics from it; the
     * constructor sets it, so it holds the activity of the most recently built adapter.
     */
    private static FragmentActivity mActivity;
    /**
     * Public and kept as passed in: this adapter removes, adds and replaces entries in the
     * caller's list directly.
     */
    public ArrayList<City> mCityList;

    // The service address is the system property yql.address when it is set.
    final String yahooapisBase = System.getProperty("yql.address", "http://query.yahooapis.com") + "/v1/public/yql?q=select*from%20geo.places%20where%20text=";
    /**
     * Appended after the quoted search term so the reply comes back as XML for
     * convertStringToDocument.
     */
    final String yahooapisFormat = "&format=xml";

    /**
     * Holds one card's views plus its search and weather state; the task and thread fields are
     * what stopTasks cancels, so every task started for a card is stored here to stay stoppable.
     */
    public static class WeatherViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        ProgressWheel progressWheel;
        ImageView weatherImage;
        TextView cityName;
        TextView temperature;
        TextView actionEdit;
        TextView actionDiscard;
        TextView actionCollapse;
        TextView cancel;
        EditText search;
        ListView woeidlist;
        /**
         * Last text sent as a query; the polling loop starts a new query only when currentSearch
         * differs from it, so the same text is queried once.
         */
        String previousSearch;
        String currentSearch;
        /**
         * Polling thread started by LocateInternetSearch and ended by interrupt in stopTasks.
         */
        Thread mThread;
        QueryYahooAPI mQueryYahooAPI;
        LocateInternetSearch mLocateInternetSearch;
        boolean inSearchView;
        /**
         * True from the start of a QueryYahooAPI background step until its onPostExecute, so the
         * polling loop starts no second query meanwhile; stopTasks clears it.
         */
        boolean searching;
        LocateInternetWeatherInfo mLocateInternetWeatherInfo;
        QueryWeatherInfo mQueryWeatherInfo;

        WeatherViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card_view);
            progressWheel = (ProgressWheel)itemView.findViewById(R.id.progress_wheel);
            weatherImage = (ImageView)itemView.findViewById(R.id.weather_image);
            cityName = (TextView)itemView.findViewById(R.id.city_name);
            temperature = (TextView)itemView.findViewById(R.id.temperature);
            actionEdit = (TextView)itemView.findViewById(R.id.edit);
            actionDiscard = (TextView)itemView.findViewById(R.id.discard);
            actionCollapse = (TextView)itemView.findViewById(R.id.collapse);
            cancel = (TextView)itemView.findViewById(R.id.cancel);
            search = (EditText)itemView.findViewById(R.id.search);
            woeidlist = (ListView)itemView.findViewById(R.id.woeidlist);

            // Only the collapsed card's content areas start visible; the bind and the card actions
            // switch the others on.
            actionEdit.setVisibility(View.INVISIBLE);
            actionDiscard.setVisibility(View.INVISIBLE);
            actionCollapse.setVisibility(View.INVISIBLE);
            cancel.setVisibility(View.INVISIBLE);
            search.setVisibility(View.INVISIBLE);
            woeidlist.setVisibility(View.INVISIBLE);

            cv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Converts dp to pixels by density, rounded to nearest: at density 2.0, 260 *
                    // 2.0 + 0.5 = 520.5, cast to 520 px.
                    float scale = mActivity.getResources().getDisplayMetrics().density;
                    int pixels = (int) (260 * scale + 0.5f);
                    cv.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            pixels));
                    // Once expanded, the card takes no more taps until actionCollapse makes it
                    // clickable again.
                    cv.setClickable(false);
                    actionEdit.setVisibility(View.VISIBLE);
                    actionDiscard.setVisibility(View.VISIBLE);
                    actionCollapse.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onViewDetachedFromWindow(WeatherViewHolder holder){
        // Cancels the card's tasks and polling thread when it leaves the screen, so none keep
        // writing into a view that may be rebound to another city.
        stopTasks(holder);
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(WeatherViewHolder holder){
        super.onViewAttachedToWindow(holder);
        // A card reattached from the cache is not bound again, so the search or the weather fetch
        // that detaching stopped starts again here.
        if (holder.search.getVisibility() == View.VISIBLE && holder.mLocateInternetSearch.isCancelled())
            actionEdit(holder.getPosition(), holder);
        else if (holder.progressWheel.getVisibility() == View.VISIBLE && holder.mLocateInternetWeatherInfo.isCancelled())
            onBindViewHolder(holder, holder.getPosition());
    }

    /**
     * Display density read once in the constructor and used for the dp-to-pixel sizes in
     * actionCollapse and actionEdit.
     */
    private float mScale;

    /**
     * Reads the density and the Sally object once; the activity also goes into the static field
     * that the view holders use.
     */
    public WeatherRVAdapter(ArrayList<City> cityList, FragmentActivity fActivity){
        mCityList = cityList;
        mActivity = fActivity;
        mScale = mActivity.getResources().getDisplayMetrics().density;
        mSally = ((MyApplication)mActivity.getApplication()).getSally();
    }

    @Override
    public WeatherViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflated with attachToRoot false, since RecyclerView adds the item view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.city_weather_thumb, viewGroup, false);
        return new WeatherViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final WeatherViewHolder weatherViewHolder, int i) {

        // Resets a recycled card to the collapsed layout and stops any tasks left from its
        // previous city before new ones start.
        actionCollapse(weatherViewHolder);

        // Loading look: the wheel shows and the content hides until QueryWeatherInfo, or the
        // offline branch of LocateInternetWeatherInfo, shows it again.
        weatherViewHolder.progressWheel.setVisibility(View.VISIBLE);
        weatherViewHolder.weatherImage.setVisibility(View.INVISIBLE);
        weatherViewHolder.cityName.setVisibility(View.INVISIBLE);
        weatherViewHolder.temperature.setVisibility(View.INVISIBLE);

        weatherViewHolder.mLocateInternetWeatherInfo = new LocateInternetWeatherInfo();
        weatherViewHolder.mLocateInternetWeatherInfo.setViewHolder(weatherViewHolder);
        // Uses the holder's current position, not the parameter i; setPosition copies that City
        // reference out of the list now.
        weatherViewHolder.mLocateInternetWeatherInfo.setPosition(weatherViewHolder.getPosition());

        // Only a city with a WOEID has weather to fetch; one without, such as an entry with no
        // place chosen yet, goes straight into the search view.
        if (mCityList.get(weatherViewHolder.getPosition()).WOEID != null)
            weatherViewHolder.mLocateInternetWeatherInfo.execute();

        if(mCityList.get(weatherViewHolder.getPosition()).WOEID == null)
            actionEdit(weatherViewHolder.getPosition(), weatherViewHolder);

        // Listeners are set again on every bind and call getPosition at click time, so a card that
        // shifted after a removal acts on its current index.
        weatherViewHolder.actionEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                actionEdit(weatherViewHolder.getPosition(), weatherViewHolder);
            }
        });

        weatherViewHolder.actionDiscard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                discard(weatherViewHolder.getPosition(), weatherViewHolder);
            }
        });

        weatherViewHolder.cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                cancel(weatherViewHolder.getPosition(), weatherViewHolder);
            }
        });

        weatherViewHolder.actionCollapse.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                actionCollapse(weatherViewHolder);
            }
        });
    }

    /**
     * Appends a * to the search text, URL-encodes it and wraps it in %22 quotes inside the query
     * URL. It runs a blocking HTTP call, so it belongs off the UI thread, as in
     * QueryYahooAPI.doInBackground.
     */
    private ArrayList<String>[] QueryYahooAPIs(EditText search){
        String uriPlace = Uri.encode(search.getText().toString()+"*");
        String query = yahooapisBase + "%22"+uriPlace+"%22" + yahooapisFormat;
        String woeidString = QueryYahooWeather(query);
        Document woeidDoc = convertStringToDocument(woeidString);
        ArrayList<String>[] result = parseWOEID(woeidDoc);
        return result;
    }

    /**
     * Returns three parallel lists, where each kept result sits at the same index in all three: 0
     * holds the display text, 1 the WOEID, 2 the city name. A null document gives three empty
     * lists, and at most the first 10 results are read.
     */
    private ArrayList<String>[] parseWOEID(Document srcDoc){

        ArrayList<String>[] listWOEID = (ArrayList<String>[])new ArrayList<?>[3];
        listWOEID[0] = new ArrayList<String>();
        listWOEID[1] = new ArrayList<String>();
        listWOEID[2] = new ArrayList<String>();
        if (srcDoc == null)
            return listWOEID;
        NodeList nodeListDescription =
                srcDoc.getElementsByTagName("woeid");
        int num_searchresults = nodeListDescription.getLength();
        int max_searchresults = 10;

        if (num_searchresults > max_searchresults)
            num_searchresults = max_searchresults;

        if (num_searchresults > 0) {
            //get location
            for (int i = 0; i < num_searchresults; i++) {
                // Each tag list is fetched again and indexed by i, so this assumes each result
                // contributes one woeid, name, admin1, country and locality1 element, in the same
                // order.
                String woeid = srcDoc.getElementsByTagName("woeid").item(i).getTextContent();
                String city = srcDoc.getElementsByTagName("name").item(i).getTextContent();
                String region = srcDoc.getElementsByTagName("admin1").item(i).getTextContent();
                String country = srcDoc.getElementsByTagName("country").item(i).getTextContent();
                // A separator is added only before a non-empty part: name Springfield, admin1
                // Illinois and country United States give "Springfield, Illinois, United States",
                // and an empty admin1 gives "Springfield, United States".
                if (region != null && !region.isEmpty())
                    region = ", " + region;
                if (country != null && !country.isEmpty())
                    country = ", " + country;
                Node localityNode = srcDoc.getElementsByTagName("locality1").item(i);
                String location = city + region + country;
                // A result is kept only when its locality1 element has attributes; others are
                // dropped, so the lists can be shorter than num_searchresults.
                if (localityNode.hasAttributes()) {
                    listWOEID[0].add(location);
                    listWOEID[1].add(woeid);
                    listWOEID[2].add(city);
                }
            }
        }
        return listWOEID;
    }

    /**
     * Blocking GET that reads the whole body line by line and adds a newline after each line. On a
     * protocol or I/O error, or a reply without an entity, it returns the empty string. That empty
     * string fails to parse, so parseWOEID returns empty lists.
     */
    private String QueryYahooWeather(String queryString){
        String qResult = "";
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(queryString);
        try{
            HttpEntity httpEntity = httpClient.execute(httpGet).getEntity();
            if (httpEntity != null) {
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
        }catch (ClientProtocolException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return qResult;
    }

    /**
     * Turns the text into bytes with the platform default charset. Any parser setup or parse error
     * is printed and null is returned, which parseWOEID treats as no results.
     */
    private Document convertStringToDocument(String src){
        Document dest = null;

        DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();

        // refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved
        try {
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }

        DocumentBuilder parser;

        try {
            parser = dbFactory.newDocumentBuilder();
            dest = parser.parse(new ByteArrayInputStream(src.getBytes()));
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return dest;
    }

    /**
     * Cancel in the search view: a city with no name is an entry that never got a place, so it is
     * dropped from the list; a named city just collapses back to its weather.
     */
    private void cancel(final int i, WeatherViewHolder weatherViewHolder){
        KeyboardUtil.hideKeyboard(mActivity);
        if (mCityList.get(i).name == null) {
            stopTasks(weatherViewHolder);
            mCityList.remove(i);
            // Lets RecyclerView animate the removal and shift the later cards' positions.
            notifyItemRemoved(i);
        }
        else
            actionCollapse(weatherViewHolder);
    }

    /**
     * Shows a confirmation dialog; only the positive button deletes anything, while the negative
     * button leaves both the card and its list entry in place.
     */
    private void discard(final int i, final WeatherViewHolder weatherViewHolder){
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getResources().getString(R.string.city_weather_alert_delete_city_title))
                .setMessage(mActivity.getResources().getString(R.string.city_weather_alert_delete_city_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete; the card's tasks stop only now, so after "no" a
                        // card still loading its weather goes on loading.
                        stopTasks(weatherViewHolder);
                        // City.deleteCity receives a City carrying only the one-based position,
                        // getPosition() + 1; the first card is deleted as position 1.
                        City mCity = new City();
                        mCity.position = weatherViewHolder.getPosition()+1;
                        City.deleteCity(mActivity, mCity);
                        mCityList.remove(weatherViewHolder.getPosition());
                        Log.d("item position", (weatherViewHolder.getPosition() + ""));
                        notifyItemRemoved(i);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Returns the card to its collapsed weather view at 215 dp, with the keyboard hidden and every
     * task of the card stopped. Every bind starts with this, so a recycled card never keeps an
     * expanded or search layout.
     */
    private void actionCollapse(WeatherViewHolder weatherViewHolder){

        KeyboardUtil.hideKeyboard(mActivity);
        stopTasks(weatherViewHolder);

        weatherViewHolder.weatherImage.setVisibility(View.VISIBLE);
        weatherViewHolder.cityName.setVisibility(View.VISIBLE);
        weatherViewHolder.temperature.setVisibility(View.VISIBLE);
        weatherViewHolder.search.setVisibility(View.INVISIBLE);
        weatherViewHolder.woeidlist.setVisibility(View.INVISIBLE);

        weatherViewHolder.actionEdit.setVisibility(View.INVISIBLE);
        weatherViewHolder.actionDiscard.setVisibility(View.INVISIBLE);
        weatherViewHolder.actionCollapse.setVisibility(View.INVISIBLE);
        weatherViewHolder.cancel.setVisibility(View.INVISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) weatherViewHolder.actionCollapse.getLayoutParams();
        // At density 1.5, 205 * 1.5 + 0.5 = 308.0, which gives 308 px after the cast.
        int pixels1 = (int) (205 * mScale + 0.5f);
        params.topMargin = pixels1;
        weatherViewHolder.actionCollapse.setLayoutParams(params);

        int pixels = (int) (215 * mScale + 0.5f);
        weatherViewHolder.cv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                pixels));

        // Clickable again, so a tap expands the card through the listener set in the holder.
        weatherViewHolder.cv.setClickable(true);

    }

    /**
     * cancel(false) lets a task already in doInBackground run to its end, but AsyncTask then calls
     * onCancelled instead of onPostExecute, so its result never reaches the views.
     * onViewAttachedToWindow reads these cancelled flags to decide what to restart. Clearing
     * searching first lets the next search start at once.
     */
    private void stopTasks(WeatherViewHolder weatherViewHolder){
        weatherViewHolder.searching = false;
        if (weatherViewHolder.mThread != null) {
            // The polling loop leaves at its next interrupt check, or at once if it is sleeping,
            // because sleep throws on interrupt.
            if (weatherViewHolder.mThread.isAlive())
                weatherViewHolder.mThread.interrupt();
        }
        if (weatherViewHolder.mQueryYahooAPI != null) {
            if (!weatherViewHolder.mQueryYahooAPI.isCancelled())
                weatherViewHolder.mQueryYahooAPI.cancel(false);
        }
        if (weatherViewHolder.mLocateInternetSearch != null) {
            if (!weatherViewHolder.mLocateInternetSearch.isCancelled())
                weatherViewHolder.mLocateInternetSearch.cancel(false);
        }
        if (weatherViewHolder.mQueryWeatherInfo != null) {
            if (!weatherViewHolder.mQueryWeatherInfo.isCancelled())
                weatherViewHolder.mQueryWeatherInfo.cancel(false);
        }
        if (weatherViewHolder.mLocateInternetWeatherInfo != null) {
            if (!weatherViewHolder.mLocateInternetWeatherInfo.isCancelled())
                weatherViewHolder.mLocateInternetWeatherInfo.cancel(false);
        }
    }

    /**
     * Opens the search view: stops the card's tasks, starts the connectivity check that leads to
     * the polling thread, and grows the card to 265 dp with the cancel action shown. The i
     * argument is only printed.
     */
    private void actionEdit(int i, WeatherViewHolder weatherViewHolder){
        System.out.println(i);
        stopTasks(weatherViewHolder);

        weatherViewHolder.cv.setClickable(false);

        weatherViewHolder.mLocateInternetSearch = new LocateInternetSearch();
        weatherViewHolder.mLocateInternetSearch.setViewHolder(weatherViewHolder);
        // The view changes below take effect at once; the polling thread starts only later, when
        // the connectivity check finishes.
        weatherViewHolder.mLocateInternetSearch.execute();
        weatherViewHolder.inSearchView = true;

        weatherViewHolder.search.setVisibility(View.VISIBLE);
        weatherViewHolder.woeidlist.setVisibility(View.VISIBLE);
        weatherViewHolder.progressWheel.setVisibility(View.INVISIBLE);
        weatherViewHolder.weatherImage.setVisibility(View.INVISIBLE);
        weatherViewHolder.cityName.setVisibility(View.INVISIBLE);
        weatherViewHolder.temperature.setVisibility(View.INVISIBLE);

        weatherViewHolder.actionEdit.setVisibility(View.INVISIBLE);
        weatherViewHolder.actionDiscard.setVisibility(View.INVISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) weatherViewHolder.actionCollapse.getLayoutParams();
        int pixels1 = (int) (210 * mScale + 0.5f);
        params.topMargin = pixels1;
        weatherViewHolder.actionCollapse.setLayoutParams(params);

        int pixels2 = (int) (265 * mScale + 0.5f);
        weatherViewHolder.cv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                pixels2));

        weatherViewHolder.cancel.setVisibility(View.VISIBLE);
    }

    /**
     * One search round trip: the background step runs QueryYahooAPIs on the current search text,
     * and onPostExecute fills the result list and handles picking an item.
     */
    class QueryYahooAPI extends AsyncTask<Void, Void, Void> {

        ArrayList<String>[] searchList;
        WeatherViewHolder weatherViewHolder;

        public void setViewHolder(WeatherViewHolder viewHolder){
            weatherViewHolder = viewHolder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set on the worker thread; the polling thread checks it before starting another
            // query.
            weatherViewHolder.searching = true;
            searchList = QueryYahooAPIs(weatherViewHolder.search);
            return null;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onPostExecute(final Void unused) {
            // Only the display strings are listed, so a list position is also the index into
            // searchList[1] and searchList[2].
            ArrayAdapter<String> aa =
                    new ArrayAdapter<String>(
                            mActivity,
                            R.layout.list_layout,
                            searchList[0]);

            weatherViewHolder.woeidlist.setAdapter(aa);
            weatherViewHolder.woeidlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> aa, View v, int position, long id) {
                    String item = (String) aa.getAdapter().getItem(position);
                    // The card's current index: an earlier card may have been deleted meanwhile.
                    int cityPosition = weatherViewHolder.getPosition();

                    // The picked position indexes all three parallel lists in the same way.
                    City NewCity = new City();
                    NewCity.name = searchList[2].get(position);
                    NewCity.location = searchList[0].get(position);
                    NewCity.WOEID = searchList[1].get(position);
                    NewCity.position = cityPosition + 1;

                    // When the one-based position exceeds the list size, the index is at the end,
                    // so the city is appended there; otherwise it replaces the entry at that
                    // index. With 3 cities and cityPosition 3, position 4 > 3, so add(3, NewCity)
                    // runs.
                    if (mCityList.size() < NewCity.position)
                        mCityList.add(cityPosition, NewCity);
                    else
                        mCityList.set(cityPosition, NewCity);
                    // Saved before the rebind, so the stored city and the list entry match.
                    City.saveCity(mActivity, NewCity);
                    actionCollapse(weatherViewHolder);
                    // Shows the loading look right away; notifyItemChanged rebinds the card, which
                    // now finds a WOEID and fetches the weather.
                    weatherViewHolder.progressWheel.setVisibility(View.VISIBLE);
                    weatherViewHolder.weatherImage.setVisibility(View.INVISIBLE);
                    weatherViewHolder.cityName.setVisibility(View.INVISIBLE);
                    weatherViewHolder.temperature.setVisibility(View.INVISIBLE);
                    notifyItemChanged(cityPosition);
                    KeyboardUtil.hideKeyboard(mActivity);
                }
            });
            // Cleared only after the new results are in place, so the polling loop sends no other
            // query while this one runs.
            weatherViewHolder.searching = false;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mCityList.size();
    }

    /**
     * Looks up a static int field by name through reflection, such as a drawable id named by
     * QueryWeatherInfo. For a static field, getInt ignores its object argument. Any failure, such
     * as no field by that name, prints the trace and returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Checks connectivity in the background, then on the UI thread either shows a single "No
     * Internet" row or starts the card's polling thread.
     */
    class LocateInternetSearch extends AsyncTask<Void, Void, Void> {
        boolean isOnline;

        WeatherViewHolder weatherViewHolder;
        public void setViewHolder(WeatherViewHolder viewHolder){
            weatherViewHolder = viewHolder;
        }

        /**
         * Runs on the polling thread, not the UI thread: it reads the EditText and starts a
         * QueryYahooAPI only when no query is running and the text is non-empty and differs from
         * previousSearch.
         */
        private void search(EditText search){
            if (!weatherViewHolder.searching) {
                weatherViewHolder.currentSearch = search.getText().toString();
                if (!weatherViewHolder.currentSearch.equals("") && !weatherViewHolder.currentSearch.equals(weatherViewHolder.previousSearch)) {
                    Log.d("Debug", "searching3");
                    weatherViewHolder.mQueryYahooAPI = new QueryYahooAPI();
                    weatherViewHolder.mQueryYahooAPI.setViewHolder(weatherViewHolder);
                    weatherViewHolder.mQueryYahooAPI.execute();
                    // Recorded as soon as the query starts, so the same text is not queried again
                    // even if that query is cancelled.
                    weatherViewHolder.previousSearch = weatherViewHolder.currentSearch;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the worker thread; onPostExecute reads the stored result.
            isOnline = Globals.isInternetConnected(mActivity);
            return null;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onPostExecute(final Void unused) {

            if (!isOnline){
                ArrayList<String> noInternet = new ArrayList<>();
                noInternet.add("No Internet");
                ArrayAdapter<String> aa = new ArrayAdapter<>(
                        mActivity,
                        R.layout.list_layout,noInternet);

                weatherViewHolder.woeidlist.setAdapter(aa);

            }
                else {
                // poll the search field once a second until the thread is interrupted
                weatherViewHolder.mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.currentThread().isInterrupted()) {
                            search(weatherViewHolder.search);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // sleep cleared the interrupt flag when it threw, so it is set
                                // again before the loop is left.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                });
                weatherViewHolder.mThread.start();
            }

        }
    }

    /**
     * First step of the weather fetch: it checks connectivity in the background. When offline, it
     * shows the stored city name with a fixed image and an empty temperature; when online, it
     * hands the City to a new QueryWeatherInfo.
     */
    class LocateInternetWeatherInfo extends AsyncTask<Void, Void, Void> {
        // Taken when the card is bound, as deleting an earlier card shifts the later indexes.
        City city;
        boolean isOnline;
        WeatherViewHolder weatherViewHolder;
        public void setPosition(int i){
            city = mCityList.get(i);
        }

        public void setViewHolder(WeatherViewHolder viewHolder){
            weatherViewHolder = viewHolder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            isOnline=Globals.isInternetConnected(mActivity);
            return null;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onPostExecute(final Void unused) {
            if (!isOnline){
                weatherViewHolder.progressWheel.setVisibility(View.INVISIBLE);
                // Without a connection, only the saved name is known, so a fixed drawable stands
                // in for the condition image.
                weatherViewHolder.weatherImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.d3200));
                weatherViewHolder.cityName.setText(city.name);
                weatherViewHolder.temperature.setText("");
                weatherViewHolder.weatherImage.setVisibility(View.VISIBLE);
                weatherViewHolder.cityName.setVisibility(View.VISIBLE);
                weatherViewHolder.temperature.setVisibility(View.VISIBLE);
            }
            else{
                // Stored on the holder before execute, so stopTasks can cancel it on collapse,
                // edit or detach.
                weatherViewHolder.mQueryWeatherInfo = new QueryWeatherInfo();
                weatherViewHolder.mQueryWeatherInfo.setViewHolder(weatherViewHolder);
                weatherViewHolder.mQueryWeatherInfo.city = city;
                weatherViewHolder.mQueryWeatherInfo.execute();
            }
        }
    }

    /**
     * Builds a CityWeatherInfo for the city in the background and shows its result on the UI
     * thread. The city field must be set before execute, as LocateInternetWeatherInfo does.
     */
    class QueryWeatherInfo extends AsyncTask<Void, Void, Void> {
        City city;
        CityWeatherInfo.WeatherInfo weatherInfo;
        WeatherViewHolder weatherViewHolder;

        public void setViewHolder(WeatherViewHolder viewHolder){
            weatherViewHolder = viewHolder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Constructed here on the worker thread, so the work its constructor does stays off
            // the UI thread.
            CityWeatherInfo cityweatherinfo = new CityWeatherInfo(city, mSally, mActivity);
            weatherInfo = cityweatherinfo.weatherInfo;
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {

            weatherViewHolder.progressWheel.setVisibility(View.INVISIBLE);
            System.out.println(city.name);
            String weatherpicid;
            // The drawable name is d by day or n by night, followed by the condition code: code 12
            // by day gives d12, which getResId looks up in R.drawable.
            if(weatherInfo.dayTime)
                weatherpicid= "d"+weatherInfo.conditionCode;
            else
                weatherpicid= "n"+weatherInfo.conditionCode;
            weatherViewHolder.weatherImage.setImageResource(getResId(weatherpicid, R.drawable.class));
            weatherViewHolder.cityName.setText(weatherInfo.name);
            // Unit text comes from Globals for Sally's tUnitIndex and is appended straight after
            // the number.
            weatherViewHolder.temperature.setText(weatherInfo.conditionTemp + Globals.getTempUnit(mSally.tUnitIndex));

            weatherViewHolder.weatherImage.setVisibility(View.VISIBLE);
            weatherViewHolder.cityName.setVisibility(View.VISIBLE);
            weatherViewHolder.temperature.setVisibility(View.VISIBLE);
        }
    }

}
