package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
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
	private static final List<String> ALL = List.of("EURUSD", "GBPUSD", "USDJPY", "XAUUSD");

	@Test
	public void liveQuotesMove() throws Exception {
		TTMain m = loggedIn();
		m.navigationView.getMenu().performIdentifierAction(R.id.nav_chart, 0);
		m.navigationView.getMenu().performIdentifierAction(R.id.nav_quotes, 0);
		assertEquals(0, m.view_page);
		assertEquals(View.VISIBLE, m.findViewById(R.id.quotes_frame).getVisibility());
		assertEquals(ALL, rows(m));
		TextView bid = quotes(m).getChildAt(0).findViewById(3), ask = quotes(m).getChildAt(0).findViewById(4);
		String bid0 = bid.getText().toString(), ask0 = ask.getText().toString();
		TestApp.waitFor(() -> !bid.getText().toString().equals(bid0) && !ask.getText().toString().equals(ask0));
		assertEquals(TestApp.server.bid(Market.EURUSD), Double.parseDouble(bid.getText().toString()), 0.001);
	}

	@Test
	public void removesOneInstrument() throws Exception {
		TTMain m = loggedIn();
		rowMenu(m, "XAUUSD");
		choose(47);
		TestApp.waitFor(() -> rows(m).size() == 3 && !TestApp.server.subscribed("demo1").contains(Market.XAUUSD));
		assertEquals(List.of("EURUSD", "GBPUSD", "USDJPY"), rows(m));
	}

	@Test
	public void keepsInstrumentWithPositionOrOrder() throws Exception {
		TestApp.settings(TestApp.startServer().port(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
		TestApp.server.openPosition("demo1", Market.GBPUSD, 1000, true);
		TestApp.server.placeOrder("demo1", Market.USDJPY, 1000);
		TTMain m = TestApp.start();
		TestApp.clickOk("LoginDlg", m);
		TestApp.waitFor(() -> rows(m).size() == ALL.size() && m.storage.orders.size() == 1);
		// the menu offers no removal, and the command leaves the instrument subscribed
		for (String name : List.of("GBPUSD", "USDJPY")) {
			rowMenu(m, name);
			assertFalse(menuHas(47));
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
		for (String name : List.of("EURUSD", "GBPUSD", "USDJPY")) {
			rowMenu(m, name);
			choose(47);
			TestApp.waitFor(() -> !rows(m).contains(name));
		}
		rowMenu(m, "XAUUSD");
		assertFalse(menuHas(47));
		closeMenu();
		assertEquals(java.util.Set.of(Market.XAUUSD), TestApp.server.subscribed("demo1"));
	}

	private static TTMain loggedIn() throws Exception {
		TTMain m = TestApp.loggedIn();
		TestApp.waitFor(() -> rows(m).size() == ALL.size());
		return m;
	}

	private static ListView quotes(TTMain m) {
		return m.findViewById(R.id.quotes_list);
	}

	/** Instrument names in the quotes page's row order. */
	private static List<String> rows(TTMain m) {
		ListView l = quotes(m);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++)
			r.add(l.getItemAtPosition(i).toString());
		return r;
	}

	/** Taps an instrument's row: the app opens the row's context menu. */
	private static void rowMenu(TTMain m, String name) {
		int pos = rows(m).indexOf(name);
		quotes(m).performItemClick(null, pos, 0);
		TestApp.idle();
	}

	private static boolean menuHas(int id) {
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
		fail("no menu item " + id);
	}
}
