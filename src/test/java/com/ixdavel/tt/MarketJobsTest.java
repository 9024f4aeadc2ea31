/*
 * Robolectric tests that drive TTMain against a trading server started for each test. newServer
 * saves that server's port and the demo credentials through TestApp.settings, and login starts the
 * activity, confirms LoginDlg and waits until the quotes list holds every instrument of ALL. The
 * helpers read lists through their adapters. They work the app's context menus, which appear as
 * AlertDialogs, by item id, and they run the main looper before each assertion so posted work has
 * finished. Most tests check both the screen and the server's subscribed set for the demo account.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.ixdavel.tt.trans.TranTTQuote;
import com.ixdavel.tt.ui.InstrumentPropertyDlg;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.Market;
import stub.TradingServer;

@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {
	/**
	 * The four instruments in the quotes list's default row order after login. login waits for
	 * this many rows, and several tests compare rows against it.
	 */
	private static final List<String> ALL = List.of("EURUSD", "GBPUSD", "USDJPY", "XAUUSD");

	@Test
	public void liveQuotesMove() throws Exception {
		TTMain m = loggedIn();
		// Switching to the chart page and back checks that the quotes menu item returns to page 0
		// and shows the quotes frame again.
		m.navigationView.getMenu().performIdentifierAction(R.id.nav_chart, 0);
		m.navigationView.getMenu().performIdentifierAction(R.id.nav_quotes, 0);
		assertEquals(0, m.view_page);
		assertEquals(View.VISIBLE, m.findViewById(R.id.quotes_frame).getVisibility());
		assertEquals(ALL, rows(m));
		// The first row is EURUSD. Its child views with ids 3 and 4 are read as the bid and ask
		// texts.
		TextView bid = quotes(m).getChildAt(0).findViewById(3), ask = quotes(m).getChildAt(0).findViewById(4);
		String bid0 = bid.getText().toString(), ask0 = ask.getText().toString();
		// Both texts must differ from their first values, so at least one new quote has reached
		// the row by now.
		TestApp.waitFor(() -> !bid.getText().toString().equals(bid0) && !ask.getText().toString().equals(ask0));
		// The shown bid must parse as a number within 0.001 of the server's current EURUSD bid.
		assertEquals(TestApp.server.bid(Market.EURUSD), Double.parseDouble(bid.getText().toString()), 0.001);
	}

	@Test
	public void aNewDayStartsTheHighAndLowOfEachInstrument() throws Exception {
		TTMain m = loggedIn();
		// Disconnecting first keeps live quotes from rewriting the fields this test sets by hand.
		m.connection.disconnect();
		// logged in yesterday, with yesterday's last quotes and ranges
		m.trade_time.Shift(-86400);
		for (Storage.TCurrency c : m.storage.currencies.values()) {
			c.tm.Shift(-86400);
			// Bid plus or minus 1 stands clear of any real bid, so a range carried over into the
			// new day would fail the assertions below.
			c.todayHigh = c.bid + 1;
			c.todayLow = c.bid - 1;
		}
		for (Storage.TCurrency c : m.storage.currencies.values()) {
			TranTTQuote q = new TranTTQuote();
			q.CurID = c.id;
			q.Bid = c.bid;
			q.Ask = c.ask;
			// The quote takes the instrument's own time, moved back a day above, then shifted
			// forward by 86400, so it falls on the next day.
			q.tmQuote.put(c.tm.get());
			q.tmQuote.Shift(86400);
			c.set(q);
			// After set, high and low both equal the quote's bid, so a new day restarts the range
			// instead of widening yesterday's bid±1.
			assertEquals(c.bid, c.todayHigh, 0);
			assertEquals(c.bid, c.todayLow, 0);
		}
	}

	@Test
	public void removesOneInstrument() throws Exception {
		TTMain m = loggedIn();
		rowMenu(m, "XAUUSD");
		choose(47);
		// The wait covers both sides: the row leaves the list and the server drops XAUUSD from
		// demo1's subscriptions.
		TestApp.waitFor(() -> rows(m).size() == 3 && !TestApp.server.subscribed("demo1").contains(Market.XAUUSD));
		assertEquals(List.of("EURUSD", "GBPUSD", "USDJPY"), rows(m));
	}

	@Test
	public void keepsInstrumentWithPositionOrOrder() throws Exception {
		newServer();
		// The position and order exist before login, so the app receives them with its initial
		// account state.
		TestApp.server.openPosition("demo1", Market.GBPUSD, 1000, true);
		TestApp.server.placeOrder("demo1", Market.USDJPY, 1000);
		TTMain m = login();
		// The wait ensures the order has reached storage before the menus are checked, because the
		// menu depends on it.
		TestApp.waitFor(() -> m.storage.orders.size() == 1);
		// the menu offers no removal, and the command leaves the instrument subscribed
		for (String name : List.of("GBPUSD", "USDJPY")) {
			rowMenu(m, name);
			assertFalse(menuHas(47));
			// The command is sent straight to the handler even though the menu leaves it out. The
			// subscription count below shows that the handler also keeps the instrument.
			m.onContextItemSelected(47);
			closeMenu();
		}
		rowMenu(m, "XAUUSD");
		assertTrue(menuHas(47));
		closeMenu();
		assertEquals(ALL, rows(m));
		assertEquals(4, TestApp.server.subscribed("demo1").size());
	}

	@Test
	public void keepsLastInstrument() throws Exception {
		TTMain m = loggedIn();
		// Each removal is awaited before the next row menu opens, because rowMenu looks the row up
		// by its current index.
		for (String name : List.of("EURUSD", "GBPUSD", "USDJPY")) {
			rowMenu(m, name);
			choose(47);
			TestApp.waitFor(() -> !rows(m).contains(name));
		}
		rowMenu(m, "XAUUSD");
		// With one instrument left, its menu no longer offers item 47.
		assertFalse(menuHas(47));
		closeMenu();
		assertEquals(java.util.Set.of(Market.XAUUSD), TestApp.server.subscribed("demo1"));
	}

	@Test
	public void addsInstrumentFromCatalogue() throws Exception {
		TTMain m = loggedIn();
		rowMenu(m, "XAUUSD");
		// XAUUSD is removed first so the catalogue has something to add back.
		choose(47);
		TestApp.waitFor(() -> !rows(m).contains("XAUUSD"));
		m.findViewById(R.id.currencyButton).performClick();
		Dialog d = TestApp.dialog("CurrenciesBrowserDlg", m);
		ListView tree = d.findViewById(R.id.treeCurr);
		// The catalogue tree fills after a delay, so the looper runs 700 ms ahead before the
		// groups are read.
		later(700);
		assertEquals(List.of("Forex", "Metals"), texts(tree));
		// Tapping a group's text opens it and lists its instruments. btnUp then returns to the
		// groups.
		row(tree, 0).findViewById(R.id.text1).performClick();
		assertEquals(List.of("EURUSD", "GBPUSD", "USDJPY"), texts(tree));
		d.findViewById(R.id.btnUp).performClick();
		assertEquals(List.of("Forex", "Metals"), texts(tree));
		((TextView) d.findViewById(R.id.edtFilter)).setText("gold");
		later(700);
		// With the filter "gold", the tree lists a group path row followed by the matching
		// instrument, so row 1 is XAUUSD.
		assertEquals(List.of(" / Metals", "XAUUSD"), texts(tree));
		((android.widget.CheckBox) row(tree, 1).findViewById(R.id.check)).setChecked(true);
		d.findViewById(R.id.btnAdd).performClick();
		TestApp.waitFor(() -> rows(m).contains("XAUUSD") && TestApp.server.subscribed("demo1").contains(Market.XAUUSD));
		// The re-added instrument goes back at the end, which restores the original order.
		assertEquals(ALL, rows(m));
	}

	@Test
	public void sortsQuotesByColumn() throws Exception {
		TTMain m = loggedIn();
		m.findViewById(R.id.sortButton).performClick();
		sortBy(0);
		// On the first sort by column 0 the list is already in that order, so ALL is unchanged.
		assertEquals(ALL, rows(m));
		rowMenu(m, null);
		choose(38);
		sortBy(0);
		// After item 38 of the long-press menu, the same column sort returns the rows in reverse.
		assertEquals(List.of("XAUUSD", "USDJPY", "GBPUSD", "EURUSD"), rows(m));
	}

	@Test
	public void sortsPositionsByColumn() throws Exception {
		newServer();
		TestApp.server.openPosition("demo1", Market.GBPUSD, 1000, true);
		TestApp.server.openPosition("demo1", Market.EURUSD, 1000, false);
		TTMain m = login();
		m.navigationView.getMenu().performIdentifierAction(R.id.nav_positions, 0);
		ListView list = m.findViewById(R.id.positions_list);
		TestApp.waitFor(() -> list.getCount() == 2);
		// Before any sort, positions appear in the order they were opened.
		assertEquals(List.of("GBPUSD", "EURUSD"), items(list));
		m.findViewById(R.id.sortButton).performClick();
		sortBy(2);
		assertEquals(List.of("EURUSD", "GBPUSD"), items(list));
	}

	@Test
	public void editsUsedInstruments() throws Exception {
		TTMain m = loggedIn();
		m.findViewById(R.id.inuseButton).performClick();
		Dialog d = TestApp.dialog("CurrenciesInUsedDlg", m);
		ListView list = d.findViewById(R.id.currList);
		assertEquals(ALL, texts(list));
		// Row 0 dragged onto row 2 moves EURUSD to index 2, shifting the next two up: [E,G,U,X]
		// becomes [G,U,E,X].
		drag(list, 0, 2);
		assertEquals(List.of("GBPUSD", "USDJPY", "EURUSD", "XAUUSD"), texts(list));
		((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.check)).setChecked(true);
		d.findViewById(R.id.btnRemove).performClick();
		TestApp.waitFor(() -> !TestApp.server.subscribed("demo1").contains(Market.USDJPY) && texts(list).size() == 3);
		assertEquals(List.of("GBPUSD", "EURUSD", "XAUUSD"), texts(list));
		d.dismiss();
		TestApp.idle();
		assertEquals(List.of("GBPUSD", "EURUSD", "XAUUSD"), rows(m));
		// the next start subscribes the same list in the same order
		TTMain again = TestApp.start();
		TestApp.clickOk("LoginDlg", again);
		TestApp.waitFor(() -> again.quotesSubscribed && rows(again).size() == 3);
		assertEquals(List.of("GBPUSD", "EURUSD", "XAUUSD"), rows(again));
		assertEquals(3, again.getSubscribedCount());
	}

	@Test
	public void showsInstrumentProperties() throws Exception {
		TTMain m = loggedIn();
		rowMenu(m, "USDJPY");
		// Item 49 opens InstrumentPropertyDlg for the tapped instrument.
		choose(49);
		List<String> values = properties(m, "USDJPY");
		assertTrue(values.toString(), values.containsAll(List.of("Instrument=USDJPY, US Dollar vs Japanese Yen",
				"Quote asset=JPY, Japanese Yen", "Digits=3", "Contract size=100000 USD")));
		// closing the dialog lets the next request go out: the chart page's button for its instrument
		propertyDialog(m).dismiss();
		TestApp.idle();
		// Tab 1 holds the chart, whose button requests the properties of the chart's current
		// instrument.
		m.setCurrentTab(1);
		m.findViewById(R.id.instrPropButton).performClick();
		properties(m, m.storage.getCurrencyName(m.chartView.getCurrency()));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "sw600dp", shadows = GuardedTabHost.class)
	public void collapsesQuotesPanel() throws Exception {
		TTMain m = loggedIn();
		View panel = m.findViewById(R.id.quotes_view);
		assertEquals(View.VISIBLE, panel.getVisibility());
		m.findViewById(R.id.slideLeftButton).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.quotes_title).getVisibility());
		m.findViewById(R.id.slideLeftButton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.quotes_title).getVisibility());
		// the panel's own sort button
		for (int i = 0; i < 2; i++) {
			// Sorting column 0 twice ends in reverse order, so the second pick of the same column
			// flips the direction.
			m.findViewById(R.id.sortQButton).performClick();
			sortBy(0);
		}
		assertEquals(List.of("XAUUSD", "USDJPY", "GBPUSD", "EURUSD"), rows(m));
	}

	private static TTMain loggedIn() throws Exception {
		newServer();
		return login();
	}

	private static void newServer() throws Exception {
		// The new server's port and the demo login and password are saved, so the next
		// TestApp.start logs in to that server.
		TestApp.settings(TestApp.startServer().port(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
	}

	/** TTMain logged in to the current stand-in, with the quotes of all its instruments listed. */
	private static TTMain login() {
		TTMain m = TestApp.start();
		TestApp.clickOk("LoginDlg", m);
		// Waiting for all four rows ensures the initial subscription is complete before a test
		// acts.
		TestApp.waitFor(() -> rows(m).size() == ALL.size());
		return m;
	}

	private static ListView quotes(TTMain m) {
		return m.findViewById(R.id.quotes_list);
	}

	/** Instrument names in the quotes page's row order. */
	private static List<String> rows(TTMain m) {
		return items(quotes(m));
	}

	private static List<String> items(ListView l) {
		List<String> r = new ArrayList<>();
		// Items come from the adapter rather than from laid-out views, so rows scrolled off screen
		// still count.
		for (int i = 0; i < l.getCount(); i++)
			r.add(l.getItemAtPosition(i).toString());
		return r;
	}

	/** The instrument property dialog's title and its rows as name=value. */
	private static List<String> properties(TTMain m, String title) {
		// The title check waits for the dialog that belongs to the requested instrument, not just
		// any property dialog.
		TestApp.waitFor(() -> propertyDialog(m) != null
				&& Shadows.shadowOf(propertyDialog(m)).getTitle().toString().contains(title));
		ExpandableListAdapter a = ((ExpandableListView) propertyDialog(m).findViewById(R.id.edtList)).getExpandableListAdapter();
		List<String> r = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				r.add(a.getChild(g, c) + "=" + ((InstrumentPropertyDlg.ListAdapter.ListItem) a.getChild(g, c)).toValue());
		return r;
	}

	private static AlertDialog propertyDialog(TTMain m) {
		InstrumentPropertyDlg f = (InstrumentPropertyDlg) m.getSupportFragmentManager().findFragmentByTag("InstrumentPropertyDlg");
		// Returns null unless the fragment's dialog exists and is showing, so callers can poll it
		// with waitFor.
		return f != null && f.getDialog() != null && f.getDialog().isShowing() ? (AlertDialog) f.getDialog() : null;
	}

	/** Runs what the main looper has due within ms (the dialogs' filters rebuild after a pause). */
	private static void later(int ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static View row(ListView l, int pos) {
		// The view is built fresh from the adapter with no recycled view, so any position can be
		// read without layout.
		return l.getAdapter().getView(pos, null, l);
	}

	private static List<String> texts(ListView l) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			r.add(((TextView) row(l, i).findViewById(R.id.text1)).getText().toString());
		return r;
	}

	/** Drags a row by its handle (the row's last quarter) onto another row. */
	private static void drag(ListView l, int from, int to) {
		// Two pixels in from the right edge falls inside the handle, and top+2 falls inside each
		// row. getChildAt needs the rows laid out on screen.
		int x = l.getWidth() - 2;
		int y0 = l.getChildAt(from).getTop() + 2, y1 = l.getChildAt(to).getTop() + 2;
		// Down, move and up are sent at times 0, 10 and 20 ms, and the looper then runs so the
		// list applies the reorder.
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y0, 0));
		l.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y1, 0));
		l.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y1, 0));
		TestApp.idle();
	}

	private static void sortBy(int column) {
		// The sort chooser is the newest alert dialog, opened by the sort button just before.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(column);
		TestApp.idle();
	}

	/** Taps an instrument's row, or long-presses the list (name null): the app opens its context menu. */
	private static void rowMenu(TTMain m, String name) {
		if (name == null)
			m.quotesView.openContextMenu();
		else
			quotes(m).performItemClick(null, rows(m).indexOf(name), 0);
		TestApp.idle();
	}

	private static boolean menuHas(int id) {
		// Items are matched by id, so items the app leaves out do not shift the lookup.
		ListAdapter a = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemId(i) == id)
				return true;
		return false;
	}

	private static void closeMenu() {
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		TestApp.idle();
	}

	private static void choose(int id) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItemId(i) == id) {
				Shadows.shadowOf(d).clickOnItem(i);
				TestApp.idle();
				return;
			}
		// Reached only when no item has the id. The test fails instead of clicking the wrong item.
		fail("no menu item " + id);
	}
}
