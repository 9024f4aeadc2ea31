package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.ixdavel.tt.trans.Common;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stub.Account;
import stub.Market;
import stub.TradingServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
	private static final float NL = Common._TRATE_NULL_;

	private static Account account() {
		return TestApp.server.account(TradingServer.DEMO_LOGIN);
	}

	/** A market buy or sell of EURUSD through the request MakeDealDlg sends; waits for the server to apply it. */
	private static void deal(TTMain m, boolean buy) {
		int n = account().history().size();
		m.requestDeal(Market.EURUSD, 10000, (float) (buy ? TestApp.server.ask(Market.EURUSD) : TestApp.server.bid(Market.EURUSD)),
				buy, false, NL, NL, true, 0, -1, "");
		TestApp.waitFor(() -> account().history().size() > n);
	}

	/** Closes the account's first position through the request ClosePositionDlg sends. */
	private static void close(TTMain m) {
		int n = account().history().size();
		Account.Position p = account().positions().get(0);
		m.closePosition(p.instrument, p.deal, (float) TestApp.server.bid(p.instrument), (float) TestApp.server.ask(p.instrument),
				true, 0, "");
		TestApp.waitFor(() -> account().history().size() > n);
	}

	/** A buy limit of EURUSD well below the market, through the request PendingOrderDlg sends; returns it. */
	private static Account.Order pending(TTMain m) {
		int n = account().allOrders().size();
		m.requestPendingOrder(Market.EURUSD, (byte) 2, (float) (TestApp.server.bid(Market.EURUSD) - 0.01), 10000, true, true,
				false, NL, NL, -1, "");
		TestApp.waitFor(() -> account().allOrders().size() > n);
		return account().allOrders().get(n);
	}

	private static ListView list(TTMain m, int id) {
		return m.findViewById(id);
	}

	private static String title(TTMain m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	/** Waits until a history request has been answered and the page rebuilt. */
	private static void loaded(TTMain m, int listId, int titleId, int doneTitle) {
		TestApp.waitFor(() -> list(m, listId).getCount() > 0 && title(m, titleId).equals(m.loadString(doneTitle)));
	}

	/** The text of one view of every row of a history page, as the rows show it. */
	private static List<String> column(TTMain m, int listId, int viewId) {
		ListView l = list(m, listId);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			r.add(((TextView) v.findViewById(viewId)).getText().toString());
		}
		return r;
	}

	/** Deal numbers of the account history rows, without the total row the page adds last. */
	private static List<String> dealRows(TTMain m) {
		List<String> r = column(m, R.id.acchist_list, R.id.text3_1);
		assertEquals(m.loadString(R.string.IDS_TOTAL_BALANCE), column(m, R.id.acchist_list, R.id.text1_1).get(r.size() - 1));
		return r.subList(0, r.size() - 1);
	}

	private static List<String> deals(List<Account.Hist> hs) {
		List<String> r = new ArrayList<>();
		for (Account.Hist h : hs) r.add(Common.toNumberEx(h.deal));
		return r;
	}

	private static List<String> orders(List<Account.Order> os) {
		List<String> r = new ArrayList<>();
		for (Account.Order o : os) r.add(Common.toNumberEx(o.id));
		return r;
	}

	/** Ticks the named rows of a MultiSelectDlg and presses its OK. */
	private static void pick(TTMain m, String tag, String... names) {
		Dialog d = TestApp.dialog(tag, m);
		ListView l = d.findViewById(R.id.listView);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (Arrays.asList(names).contains(l.getAdapter().getItem(i).toString()))
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		TestApp.clickOk(tag, m);
	}

	/** Picks a day in the DatePickerDialog that a click on a filter's date field opens. */
	private static void pickDate(Dialog filter, int fieldId, int year, int month, int day) {
		filter.findViewById(fieldId).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(year, month, day);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Logged in with the trade result pop-ups off (their "don't show again"): the trades here only make history. */
	private static TTMain loggedIn() throws Exception {
		TTMain m = TestApp.loggedIn();
		m.show_deal_res = false;
		m.show_balance_res = false;
		return m;
	}

	private static TTMain accountHistoryShown() throws Exception {
		TTMain m = loggedIn();
		deal(m, true);
		close(m);
		m.navigationView.getMenu().performIdentifierAction(R.id.nav_acc_hist, 0);
		TestApp.clickOk("AccHistoryFilterDlg", m);
		loaded(m, R.id.acchist_list, R.id.acchist_title, R.string.IDS_ACCHISTORY_T);
		return m;
	}

	@Test
	public void accountHistoryShowsTheAccountsOperations() throws Exception {
		TTMain m = accountHistoryShown();
		// deposit, open, close and its profit/loss: the day's operations, in order
		List<Account.Hist> hs = account().history();
		assertTrue(hs.size() >= 3);
		assertEquals(deals(hs), dealRows(m));
		assertEquals(7, m.view_page);
		// the total row sums the balance operations: the account's balance
		List<String> total = column(m, R.id.acchist_list, R.id.text1_3);
		assertEquals(Common.toStringEx(account().balance()), total.get(total.size() - 1));
	}

	@Test
	public void afterDisconnectingTheNextLoginAsksForTheFilterAgain() throws Exception {
		TTMain m = accountHistoryShown();
		m.onMainMenuCommand(1);
		TestApp.waitFor(() -> !m.isConnected());
		assertEquals(0, list(m, R.id.acchist_list).getCount());
		m.onMainMenuCommand(1);
		TestApp.clickOk("LoginDlg", m);
		TestApp.clickOk("AccHistoryFilterDlg", m);
		loaded(m, R.id.acchist_list, R.id.acchist_title, R.string.IDS_ACCHISTORY_T);
		assertEquals(deals(account().history()), dealRows(m));
	}

	@Test
	public void filterAccountHistoryByTypeAndDates() throws Exception {
		TTMain m = accountHistoryShown();
		m.findViewById(R.id.filterButton).performClick();
		// "last" ticked with no count: refused with a message, the filter stays open and nothing is requested
		Dialog f0 = TestApp.dialog("AccHistoryFilterDlg", m);
		((CheckBox) f0.findViewById(R.id.chkLast)).performClick();
		((EditText) f0.findViewById(R.id.edtValue)).setText("");
		((AlertDialog) f0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(String.format(m.loadString(R.string.IDS_FIELD_IS_EMPTY), m.loadString(R.string.IDS_LAST_COUNT)),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(f0.isShowing());
		assertEquals(m.loadString(R.string.IDS_ACCHISTORY_T), title(m, R.id.acchist_title));
		((CheckBox) f0.findViewById(R.id.chkLast)).performClick();
		TestApp.dialog("AccHistoryFilterDlg", m).findViewById(R.id.typesButton).performClick();
		pick(m, "MultySelectDlg", "Open");
		assertEquals("Open", ((TextView) TestApp.dialog("AccHistoryFilterDlg", m).findViewById(R.id.types)).getText().toString());
		TestApp.clickOk("AccHistoryFilterDlg", m);
		loaded(m, R.id.acchist_list, R.id.acchist_title, R.string.IDS_ACCHISTORY_T);
		List<Account.Hist> opens = new ArrayList<>();
		for (Account.Hist h : account().history()) if (h.type == 1) opens.add(h);
		assertEquals(1, opens.size());
		assertEquals(deals(opens), dealRows(m));

		// a range of days before today: nothing happened then, the page is left with its total row only
		m.onContextItemSelected(30);
		Dialog f = TestApp.dialog("AccHistoryFilterDlg", m);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.add(Calendar.DAY_OF_MONTH, -2);
		pickDate(f, R.id.edtDateFrom, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		c.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(f, R.id.edtDateTo, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TestApp.clickOk("AccHistoryFilterDlg", m);
		loaded(m, R.id.acchist_list, R.id.acchist_title, R.string.IDS_ACCHISTORY_T);
		assertEquals(new ArrayList<String>(), dealRows(m));
	}

	@Test
	public void refreshReloadsAndStopLoadingCancelsTheRequest() throws Exception {
		TTMain m = accountHistoryShown();
		deal(m, false);
		m.findViewById(R.id.refreshButton).performClick();
		loaded(m, R.id.acchist_list, R.id.acchist_title, R.string.IDS_ACCHISTORY_T);
		assertEquals(deals(account().history()), dealRows(m));

		// the stand-in can't answer while its lock is held: stop loading meets the request still running
		List<Common.ClOperType> sent = new ArrayList<>();
		synchronized (TestApp.server) {
			m.onContextItemSelected(40);
			assertEquals(m.loadString(R.string.IDS_ACCHISTORY_L), title(m, R.id.acchist_title));
			m.onContextItemSelected(33);
			for (Connection.TRequest r : m.connection.requests.values()) sent.add(r.Type);
		}
		assertEquals(m.loadString(R.string.IDS_ACCHISTORY_E), title(m, R.id.acchist_title));
		assertTrue(sent.contains(Common.ClOperType.eBreakAccountHistory));
		assertFalse(sent.contains(Common.ClOperType.eAccountHistory));
		assertEquals(0, list(m, R.id.acchist_list).getCount());

		m.onContextItemSelected(40);
		loaded(m, R.id.acchist_list, R.id.acchist_title, R.string.IDS_ACCHISTORY_T);
		assertEquals(deals(account().history()), dealRows(m));
	}

	/** One order deleted, one executed and one still waiting, then the order history page with its default filter. */
	private static TTMain orderHistoryShown(Account.Order[] made) throws Exception {
		TTMain m = loggedIn();
		Account.Order deleted = pending(m);
		m.deleteOrder(Market.EURUSD, deleted.id, "");
		TestApp.waitFor(() -> account().activeOrders().isEmpty());
		Account.Order done = pending(m);
		TestApp.server.setBid(Market.EURUSD, done.price - 0.001);
		TestApp.waitFor(() -> account().activeOrders().isEmpty());
		made[0] = deleted;
		made[1] = done;
		made[2] = pending(m);
		m.navigationView.getMenu().performIdentifierAction(R.id.nav_ord_hist, 0);
		TestApp.clickOk("OrdHistoryFilterDlg", m);
		loaded(m, R.id.ordhist_list, R.id.ordhist_title, R.string.IDS_ORDHISTORY_T);
		return m;
	}

	@Test
	public void orderHistoryShowsTheDaysClosedOrders() throws Exception {
		Account.Order[] o = new Account.Order[3];
		TTMain m = orderHistoryShown(o);
		assertEquals(8, m.view_page);
		assertEquals(orders(Arrays.asList(o[0], o[1])), column(m, R.id.ordhist_list, R.id.order));
		assertEquals(Arrays.asList(m.loadString(R.string.IDS_DELETED_BY_USER), m.loadString(R.string.IDS_COMPLETED)),
				column(m, R.id.ordhist_list, R.id.state));
	}

	@Test
	public void filterOrderHistoryByStateAndLastN() throws Exception {
		Account.Order[] o = new Account.Order[3];
		TTMain m = orderHistoryShown(o);
		m.findViewById(R.id.filterButton).performClick();
		TestApp.dialog("OrdHistoryFilterDlg", m).findViewById(R.id.statesButton).performClick();
		pick(m, "MultySelectDlg", m.loadString(R.string.IDS_DELETED_BY_USER));
		TestApp.clickOk("OrdHistoryFilterDlg", m);
		loaded(m, R.id.ordhist_list, R.id.ordhist_title, R.string.IDS_ORDHISTORY_T);
		assertEquals(orders(Arrays.asList(o[0])), column(m, R.id.ordhist_list, R.id.order));

		// no state ticked (all), no closing range, the last one: the order still waiting
		m.onContextItemSelected(30);
		Dialog f = TestApp.dialog("OrdHistoryFilterDlg", m);
		assertEquals(m.loadString(R.string.IDS_DELETED_BY_USER), ((TextView) f.findViewById(R.id.states)).getText().toString());
		f.findViewById(R.id.statesButton).performClick();
		TestApp.dialog("MultySelectDlg", m).findViewById(R.id.btnUnselect).performClick();
		TestApp.clickOk("MultySelectDlg", m);
		assertEquals(m.loadString(R.string.IDS_ALL), ((TextView) f.findViewById(R.id.states)).getText().toString());
		((CheckBox) f.findViewById(R.id.chkClosedFrom)).performClick();
		((CheckBox) f.findViewById(R.id.chkClosedTo)).performClick();
		((CheckBox) f.findViewById(R.id.chkLast)).performClick();
		((EditText) f.findViewById(R.id.edtValue)).setText("1");
		TestApp.clickOk("OrdHistoryFilterDlg", m);
		loaded(m, R.id.ordhist_list, R.id.ordhist_title, R.string.IDS_ORDHISTORY_T);
		assertEquals(orders(Arrays.asList(o[2])), column(m, R.id.ordhist_list, R.id.order));
		assertEquals(Arrays.asList(m.loadString(R.string.IDS_WAIT)), column(m, R.id.ordhist_list, R.id.state));
	}
}
