/*
 * Robolectric tests that drive the custom-message list page through its views and check both the
 * RecyclerView cards and what CustomMsg.loadReminders reads back. The start method opens page 2 of
 * the activity and keeps that page and its list in fields for the helpers. The card, write and
 * shown helpers find a card by adapter position, fill in a title and content and press confirm,
 * and read one text field. The counts asserted show the stored list holding one more entry than
 * the visible cards, with the first message stored at index 1.
 */
package com.ixrero.custom_msg;

import static com.ixrero.AppTestSupport.answerDialog;
import static com.ixrero.AppTestSupport.idle;
import static com.ixrero.AppTestSupport.launch;
import static com.ixrero.AppTestSupport.page;
import static com.ixrero.AppTestSupport.savedUser;
import static com.ixrero.AppTestSupport.toastText;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrero.AppTestSupport;
import com.ixrero.voicealarm.MainActivity;
import com.ixrero.voicealarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CustomMsgListTest {
	private MainActivity activity;
	private View messagesPage;
	private RecyclerView rv;

	@Before
	public void start() {
		// Runs before launch; MainActivityTest shows that a launch with nothing saved stays on
		// page 3 with the tabs hidden.
		savedUser();
		activity = launch();
		activity.displayView(2);
		idle();
		messagesPage = page(activity, CustommsgFragment.class);
		rv = (RecyclerView) messagesPage.findViewById(R.id.rv);
	}

	private View card(int i) {
		return AppTestSupport.card(rv, i);
	}

	/**
	 * Used both for a new blank card and for a card reopened with edit, since both show the same
	 * title_et and content_et fields.
	 */
	private void write(View card, String title, String content) {
		((EditText) card.findViewById(R.id.title_et)).setText(title);
		((EditText) card.findViewById(R.id.content_et)).setText(content);
		card.findViewById(R.id.confirm).performClick();
	}

	/** The fresh list's blank card, then fab_new for the second. */
	private void addGymAndCall() {
		// A fresh list shows one blank card at position 0; the cancel test below shows it is the
		// only item.
		write(card(0), "Gym", "Pack the bag");
		messagesPage.findViewById(R.id.fab_new).performClick();
		write(card(1), "Call", "Ring mum");
	}

	private static String shown(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void addThenEditMessages() {
		addGymAndCall();
		ArrayList<CustomMsg> saved = CustomMsg.loadReminders(activity);
		// Three entries for two messages: Gym and Call are at indexes 1 and 2, each one past its
		// card position.
		assertEquals(3, saved.size());
		assertEquals("Gym", saved.get(1).title);
		assertEquals("Pack the bag", saved.get(1).content);
		assertEquals("Ring mum", saved.get(2).content);
		assertEquals("Gym", shown(card(0), R.id.remindertitle));
		assertEquals("Ring mum", shown(card(1), R.id.remindercontent));

		card(0).findViewById(R.id.card_view).performClick();
		card(0).findViewById(R.id.edit).performClick();
		write(card(0), "Gym", "Pack the shoes");
		saved = CustomMsg.loadReminders(activity);
		// Still three entries, so confirming an edit replaces the stored message in place rather
		// than adding one.
		assertEquals(3, saved.size());
		assertEquals("Pack the shoes", saved.get(1).content);
		assertEquals("Pack the shoes", shown(card(0), R.id.remindercontent));
	}

	@Test
	public void emptyContentIsRefusedAndCancelRemovesNewCard() {
		write(card(0), "Gym", "");
		assertEquals("Please input title and content.", toastText());
		// The count stays at 1 both before and after the refused confirm, so nothing was added.
		assertEquals(1, CustomMsg.loadReminders(activity).size());

		card(0).findViewById(R.id.cancel).performClick();
		idle();
		// Cancel on a card that was never confirmed removes it, which leaves the adapter empty.
		assertEquals(0, rv.getAdapter().getItemCount());
	}

	@Test
	public void discardAsksThenDeletes() {
		addGymAndCall();
		card(0).findViewById(R.id.card_view).performClick();
		card(0).findViewById(R.id.discard).performClick();
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		// Answering the dialog with the negative button keeps all three entries.
		assertEquals(3, CustomMsg.loadReminders(activity).size());

		card(0).findViewById(R.id.discard).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ArrayList<CustomMsg> saved = CustomMsg.loadReminders(activity);
		assertEquals(2, saved.size());
		assertEquals("Call", saved.get(1).title);
		// After Gym is deleted, Call moves to index 1 and its stored position is renumbered to 1,
		// while it now shows as card 0.
		assertEquals(1, (int) saved.get(1).position);
		assertEquals(1, rv.getAdapter().getItemCount());
		assertEquals("Call", shown(card(0), R.id.remindertitle));
	}
}
