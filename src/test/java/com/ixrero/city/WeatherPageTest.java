/*
 * Exercises the weather page against the responses served at the YqlServer address. It covers
 * searching for places, saving the tapped one, showing the temperature and condition icon,
 * refreshing in another unit, offline and unknown places, and changing and deleting cities. The
 * later tests hold AsyncTask work in a paused executor, so that deleting or scrolling cards
 * happens while their loads are still pending.
 */
package com.ixrero.city;

import static com.ixrero.AppTestSupport.answerDialog;
import static com.ixrero.AppTestSupport.idle;
import static com.ixrero.AppTestSupport.idleUntil;
import static com.ixrero.AppTestSupport.launch;
import static com.ixrero.AppTestSupport.page;
import static com.ixrero.AppTestSupport.savedCity;
import static com.ixrero.AppTestSupport.savedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrero.AppTestSupport;
import com.ixrero.voicealarm.MainActivity;
import com.ixrero.voicealarm.R;
import com.ixrero.voicealarm.Sally;
import com.ixrero.voicealarm.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import yql.YqlServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherPageTest {
	private MainActivity activity;
	private View weatherPage;
	private RecyclerView rv;

	@Before
	public void serviceAndUser() throws Exception {
		// Set before each launch, so searches and weather loads go to this address, and every
		// expected place and temperature comes from it.
		System.setProperty("yql.address", YqlServer.start());
		savedUser();
	}

	private void openWeatherPage() {
		activity = launch();
		// Moves the pager to the weather page, and idling lets the pager create it before it is
		// looked up.
		activity.displayView(1);
		idle();
		weatherPage = page(activity, WeatherFragment.class);
		rv = (RecyclerView) weatherPage.findViewById(R.id.rv);
	}

	private View card(int i) {
		return AppTestSupport.card(rv, i);
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	private static ListView results(View card) {
		return (ListView) card.findViewById(R.id.woeidlist);
	}

	/** Types into the card's search field and waits for the service's list. */
	private ListView search(final View card, String text, final int expected) throws Exception {
		((EditText) card.findViewById(R.id.search)).setText(text);
		// Searching finishes in the background, so the test polls; the adapter stays null until
		// the first results arrive.
		idleUntil(() -> results(card).getAdapter() != null && results(card).getAdapter().getCount() == expected);
		return results(card);
	}

	/** Waits until the card shows its city's weather. */
	private View shownWeather(final int i, final String name) throws Exception {
		// A card that shows the right name while its progress wheel is still visible is still
		// loading, so it does not count.
		idleUntil(() -> card(i).findViewById(R.id.city_name).getVisibility() == View.VISIBLE
				&& text(card(i), R.id.city_name).equals(name)
				&& card(i).findViewById(R.id.progress_wheel).getVisibility() != View.VISIBLE);
		return card(i);
	}

	private static int icon(View card) {
		// The shadow keeps the resource id a drawable was created from, which is how the shown
		// icon is compared.
		return shadowOf(((ImageView) card.findViewById(R.id.weather_image)).getDrawable()).getCreatedFromResId();
	}

	private static boolean conditionIcon(int resId, String code) {
		// Icons are named d or n followed by the condition code, and either variant is accepted.
		return resId == WeatherRVAdapter.getResId("d" + code, R.drawable.class)
				|| resId == WeatherRVAdapter.getResId("n" + code, R.drawable.class);
	}

	/** Background tasks wait until runTasks lets them run. */
	private static PausedExecutorService pausedTasks() {
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTask work goes to this executor and waits there until runAll.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}

	private static void runTasks(PausedExecutorService tasks) {
		// Delivering results on the main looper can queue more tasks, so rounds of runAll and idle
		// repeat until no task is queued.
		while (tasks.hasQueuedTasks()) {
			tasks.runAll();
			idle();
		}
	}

	private void addCity(String search, int expected, int pick) throws Exception {
		// The last card is the one that takes a new search, and pick serves as both the row
		// position and its id.
		ListView list = search(card(rv.getAdapter().getItemCount() - 1), search, expected);
		list.performItemClick(null, pick, pick);
	}

	@Test
	public void searchListsMatchingPlacesAndTheTappedOneIsSaved() throws Exception {
		openWeatherPage();
		ListView list = search(card(0), "L", 2);
		assertEquals("London, England, United Kingdom", list.getAdapter().getItem(0));
		assertEquals("Lisbon, Lisbon, Portugal", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);

		View card = shownWeather(0, "Lisbon");
		assertEquals("17°C", text(card, R.id.temperature));
		assertTrue(conditionIcon(icon(card), "30"));
		ArrayList<City> saved = City.loadCities(activity);
		// Two entries after one city: as with the alarms, the saved list holds one more entry than
		// the cards, and the new city is entry 1.
		assertEquals(2, saved.size());
		assertEquals("742676", saved.get(1).WOEID);
		assertEquals("Lisbon", saved.get(1).name);
	}

	@Test
	public void refreshFetchesAgainInTheUnitChosenInSettings() throws Exception {
		openWeatherPage();
		addCity("Pa", 1, 0);
		// -3°C is 26.6°F, which the later check expects to see as 27°F.
		assertEquals("-3°C", text(shownWeather(0, "Paris"), R.id.temperature));

		activity.displayView(3);
		idle();
		View settings = page(activity, SettingsFragment.class);
		settings.findViewById(R.id.fahrenheit).performClick();
		// Saving the settings switches the unit, so the refresh has to fetch again rather than
		// reuse the Celsius figure.
		settings.findViewById(R.id.fab_accept).performClick();
		activity.displayView(1);
		idle();
		weatherPage.findViewById(R.id.fab_refresh).performClick();
		idleUntil(() -> text(card(0), R.id.temperature).equals("27°F"));
	}

	@Test
	public void offlineSearchSaysNoInternetAndCardShowsNameOnly() throws Exception {
		savedCity("Tokyo", "1118370");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Globals.isInternetConnected returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
		openWeatherPage();

		View card = shownWeather(0, "Tokyo");
		assertEquals("", text(card, R.id.temperature));
		// Offline, the saved card shows its name, no temperature and the d3200 icon.
		assertEquals(R.drawable.d3200, icon(card));

		weatherPage.findViewById(R.id.fab_new).performClick();
		final View newCard = card(1);
		idleUntil(() -> results(newCard).getAdapter() != null);
		assertEquals(1, results(newCard).getAdapter().getCount());
		assertEquals("No Internet", results(newCard).getAdapter().getItem(0));

		newCard.findViewById(R.id.cancel).performClick();
		idle();
		assertEquals(1, rv.getAdapter().getItemCount());
	}

	@Test
	public void unknownPlaceShowsTheFallback() throws Exception {
		savedCity("Atlantis", "999");
		openWeatherPage();

		View card = shownWeather(0, "Atlantis");
		// The unknown id 999 gets N/A with the unit still appended.
		assertEquals("N/A°C", text(card, R.id.temperature));
		assertEquals(R.drawable.d3200, icon(card));
	}

	@Test
	public void changeThenDeleteACity() throws Exception {
		openWeatherPage();
		addCity("Lo", 1, 0);
		shownWeather(0, "London");

		card(0).findViewById(R.id.card_view).performClick();
		card(0).findViewById(R.id.edit).performClick();
		// With only one card, addCity's last card is the one being edited, so the search replaces
		// London.
		addCity("tok", 1, 0);
		assertEquals("9°C", text(shownWeather(0, "Tokyo"), R.id.temperature));
		ArrayList<City> saved = City.loadCities(activity);
		assertEquals(2, saved.size());
		assertEquals("1118370", saved.get(1).WOEID);

		card(0).findViewById(R.id.card_view).performClick();
		card(0).findViewById(R.id.discard).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, City.loadCities(activity).size());
		assertEquals(0, rv.getAdapter().getItemCount());
	}

	@Test
	public void deletingACityLeavesTheLaterCardsTheirOwnCities() throws Exception {
		savedCity("London", "44418");
		savedCity("Tokyo", "1118370");
		PausedExecutorService tasks = pausedTasks();
		openWeatherPage();
		tasks.runAll();
		idle();
		card(0).findViewById(R.id.card_view).performClick();
		card(0).findViewById(R.id.discard).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		runTasks(tasks);
		// Tokyo's card, now at index 0, must show Tokyo's 9°C and not London's result once the
		// remaining work has run.
		assertEquals("9°C", text(shownWeather(0, "Tokyo"), R.id.temperature));

		ShadowPausedAsyncTask.overrideExecutor(null); // tasks run as they come again
		weatherPage.findViewById(R.id.fab_new).performClick();
		card(0).findViewById(R.id.card_view).performClick();
		card(0).findViewById(R.id.discard).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Tokyo's card is deleted as well, so the new card becomes card 0 and Paris goes into it.
		addCity("Pa", 1, 0);
		shownWeather(0, "Paris");
		ArrayList<City> saved = City.loadCities(activity);
		assertEquals(2, saved.size());
		assertEquals("Paris", saved.get(1).name);
	}

	@Test
	public void cardsScrolledAwayAndBackStillLoadAndSearch() throws Exception {
		savedCity("London", "44418");
		savedCity("Lisbon", "742676");
		savedCity("Paris", "615702");
		savedCity("Tokyo", "1118370");
		PausedExecutorService tasks = pausedTasks();
		openWeatherPage();
		// London's card leaves the screen and comes back from the list's cache, still loading.
		rv.scrollBy(0, 2000);
		idle();
		rv.scrollBy(0, -2000);
		// The held loads run only after London's card has come back, and they must still reach it.
		runTasks(tasks);
		assertEquals("12°C", text(shownWeather(0, "London"), R.id.temperature));

		ShadowPausedAsyncTask.overrideExecutor(null);
		weatherPage.findViewById(R.id.fab_new).performClick();
		// The new card is card 4, below the four saved cities, and it is scrolled away and back
		// before its search.
		rv.scrollBy(0, 2000);
		idle();
		// The new card, searching, does the same.
		rv.scrollBy(0, -300);
		idle();
		rv.scrollBy(0, 300);
		idle();
		addCity("Lo", 1, 0);
		shownWeather(4, "London");
	}

	@Test
	public void theWeatherCanBeSerialized() throws Exception {
		City lisbon = new City();
		lisbon.name = "Lisbon";
		lisbon.WOEID = "742676";
		// The constructor fills weatherInfo before it returns, as the 17 read straight afterwards
		// shows.
		CityWeatherInfo.WeatherInfo info = new CityWeatherInfo(lisbon, new Sally(), RuntimeEnvironment.getApplication()).weatherInfo;
		assertEquals("17", info.conditionTemp);
		// writeObject throws if any field of the info cannot be serialized, so completing without
		// an exception is the check.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
	}
}
