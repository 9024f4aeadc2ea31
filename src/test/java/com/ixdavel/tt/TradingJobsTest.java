package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.ixdavel.tt.ui.ActivationOrderDlg;
import com.ixdavel.tt.ui.BrokerPriceDlg;
import com.ixdavel.tt.ui.CloseAllPositionsDlg;
import com.ixdavel.tt.ui.MakeDealDlg;
import com.ixdavel.tt.ui.OcoOrderDlg;
import com.ixdavel.tt.ui.OperResultDlg;
import com.ixdavel.tt.ui.PendingOrderDlg;
import com.ixdavel.tt.ui.PositionOrdersDlg;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stub.Account;
import stub.Market;
import stub.TradingServer;

@RunWith(RobolectricTestRunner.class)
// the dialogs size their price text by measuring it, which needs real text metrics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public class TradingJobsTest {
	private TTMain app;

	private TTMain login() throws Exception {
		return app = TestApp.loggedIn();
	}

	/** What onDestroy does first: the timer and the connection stop, so nothing of this test runs in the next. */
	@After
	public void stop() {
		if (app != null)
			app.disconnect();
		TestApp.idle();
	}

	private static Account account() {
		return TestApp.server.account(TradingServer.DEMO_LOGIN);
	}

	/** The CustomDialog of that class TTMain shows now. */
	private static <T> T shown(TTMain m, Class<T> c) {
		TestApp.waitFor(() -> find(m, c) != null);
		return find(m, c);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(TTMain m, Class<T> c) {
		synchronized (m.customDialogs) {
			for (IReceiverWnd w : m.customDialogs)
				if (c.isInstance(w))
					return (T) w;
		}
		return null;
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static String price(double p) {
		return String.format(Locale.ROOT, "%.5f", p);
	}

	/** All the text of one row of a page's list, as the page draws it. */
	private static String row(ListView list, int i) {
		StringBuilder s = new StringBuilder();
		texts(list.getAdapter().getView(i, null, list), s);
		return s.toString();
	}

	/** Text without the left-to-right marks the app wraps numbers in, digit groups split by plain spaces. */
	private static String plain(CharSequence s) {
		return s.toString().replaceAll("[\u202A-\u202E]", "").replace('\u00A0', ' ');
	}

	private static void texts(View v, StringBuilder s) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			s.append(plain(((TextView) v).getText())).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(row(list, i)).append('\n');
		return s.toString();
	}

	/** TestApp.waitFor that tells what the app shows when it times out. */
	private static void until(TTMain m, java.util.function.BooleanSupplier c) {
		try {
			TestApp.waitFor(c);
		} catch (AssertionError e) {
			Dialog d = ShadowDialog.getLatestDialog();
			String shown = d instanceof AlertDialog ? "" + Shadows.shadowOf((AlertDialog) d).getMessage() : "";
			if (d instanceof OperResultDlg)
				shown = plain(((TextView) d.findViewById(R.id.edtMessage)).getText());
			throw new AssertionError("timed out; log:\n" + (m == null ? "" : log(m)) + "\nlatest dialog " + d + " " + shown);
		}
	}

	/** Waits until the page's rows hold text; fails with what they show. */
	private static void waitRows(ListView list, String text) {
		try {
			TestApp.waitFor(() -> rows(list).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(text + " not in\n" + rows(list));
		}
	}

	/** Waits until the page lists n rows; fails with what it shows. */
	private static void waitCount(ListView list, int n) {
		try {
			TestApp.waitFor(() -> list.getAdapter().getCount() == n);
		} catch (AssertionError e) {
			throw new AssertionError(n + " rows wanted, the page shows\n" + rows(list));
		}
	}

	/** The text of the operation result dialog once it shows; closes it. */
	private static String result() {
		until(null, () -> ShadowDialog.getLatestDialog() instanceof OperResultDlg && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		String s = plain(((TextView) d.findViewById(R.id.edtMessage)).getText());
		d.findViewById(R.id.btnCancel).performClick();
		TestApp.idle();
		return s;
	}

	private static String log(TTMain m) {
		return plain(((TextView) m.findViewById(R.id.logView)).getText());
	}

	/** Taps a row of a page (or the empty list with row -1) and picks the item of its menu. */
	private static void menu(TTMain m, ListView list, int row, int item) throws Exception {
		if (row >= 0)
			list.performItemClick(null, row, 0);
		else
			m.openContextMenu(list);
		TestApp.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			java.lang.reflect.Field f = a.getItem(i).getClass().getField("actionTag");
			f.setAccessible(true);
			if (f.getInt(a.getItem(i)) == item) {
				Shadows.shadowOf(d).clickOnItem(i);
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	private static void yes() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Any price in the deal dialog: deviation "any" through DeviationDlg. */
	private static void anyPrice(TTMain m, Dialog d) {
		d.findViewById(R.id.btnDeviation).performClick();
		Dialog dev = TestApp.dialog("DeviationDlg", m);
		((CheckBox) dev.findViewById(R.id.chkUseDeviation)).setChecked(true);
		dev.findViewById(R.id.chkAnyValue).performClick();
		TestApp.clickOk("DeviationDlg", m);
	}

	/** A market deal through MakeDealDlg; returns the dialog. */
	private static MakeDealDlg deal(TTMain m, String volume, boolean buy, boolean lock) {
		m.findViewById(R.id.dealButton).performClick();
		MakeDealDlg d = shown(m, MakeDealDlg.class);
		anyPrice(m, d);
		type(d, R.id.edtVolume, volume);
		((CheckBox) d.findViewById(R.id.chkLock)).setChecked(lock);
		d.findViewById(buy ? R.id.btnBuy : R.id.btnSell).performClick();
		return d;
	}

	/** A deal that goes through: waits for the dialog to close and the result to show. */
	private static String dealDone(TTMain m, String volume, boolean buy, boolean lock) {
		deal(m, volume, buy, lock);
		TestApp.waitFor(() -> find(m, MakeDealDlg.class) == null);
		return result();
	}

	@Test
	public void marketDeal() throws Exception {
		TTMain m = login();
		String res = dealDone(m, "20000", true, true);
		assertTrue(res, res.contains("buy 20 000.00"));
		assertTrue(log(m), log(m).contains("Deal completed. EURUSD, buy 20 000.00"));
		List<Account.Position> ps = account().positions();
		assertEquals(1, ps.size());
		assertEquals(20000, ps.get(0).vol1, 0);
		ListView pos = m.findViewById(R.id.positions_list);
		waitCount(pos, 1);
		assertTrue(row(pos, 0), row(pos, 0).contains("#" + ps.get(0).deal));
		assertTrue(row(pos, 0), row(pos, 0).contains("buy 20 000.00"));
		ListView sum = m.findViewById(R.id.sumpos_list);
		assertTrue(rows(sum), rows(sum).contains("+20 000.00"));
	}

	@Test
	public void refusedDealShowsTheServerError() throws Exception {
		TTMain m = login();
		MakeDealDlg d = deal(m, "1", true, true);
		String res = result();
		System.out.println("REFUSED " + res);
		assertTrue(res, res.contains("volume 1.0 outside"));
		assertTrue(d.isShowing());
		assertTrue(d.findViewById(R.id.btnBuy).isEnabled());
		assertTrue(account().positions().isEmpty());
	}

	@Test
	public void requoteAcceptedMakesTheDealAtTheNewPrice() throws Exception {
		TTMain m = login();
		BrokerPriceDlg q = requote(m);
		q.findViewById(R.id.btnAccept).performClick();
		TestApp.waitFor(() -> find(m, MakeDealDlg.class) == null);
		result();
		assertEquals(1, account().positions().size());
	}

	@Test
	public void requoteRejectedUnblocksTheDealDialog() throws Exception {
		TTMain m = login();
		BrokerPriceDlg q = requote(m);
		q.findViewById(R.id.btnCancel).performClick();
		TestApp.idle();
		MakeDealDlg d = find(m, MakeDealDlg.class);
		assertTrue(d.isShowing());
		assertTrue(d.findViewById(R.id.btnBuy).isEnabled());
		assertTrue(account().positions().isEmpty());
	}

	/** A deal without deviation while the server's price moves away: the server offers its price. */
	private static BrokerPriceDlg requote(TTMain m) {
		m.findViewById(R.id.dealButton).performClick();
		MakeDealDlg d = shown(m, MakeDealDlg.class);
		d.findViewById(R.id.btnDeviation).performClick();
		Dialog dev = TestApp.dialog("DeviationDlg", m);
		dev.findViewById(R.id.chkUseDeviation).performClick();
		TestApp.clickOk("DeviationDlg", m);
		type(d, R.id.edtVolume, "10000");
		TestApp.server.setBid(Market.EURUSD, TestApp.server.bid(Market.EURUSD) + 0.0020);
		d.findViewById(R.id.btnBuy).performClick();
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BrokerPriceDlg);
		BrokerPriceDlg q = (BrokerPriceDlg) ShadowDialog.getLatestDialog();
		String text = plain(((TextView) q.findViewById(R.id.stcDescription)).getText());
		assertTrue(text, text.contains("EURUSD"));
		return q;
	}

	private static double bid(TTMain m) {
		return m.storage.getCurrency(Market.EURUSD).bid;
	}

	/** The order chooser of orderButton, then the order dialog picked (0 pending, 1 OCO, 2 activation). */
	private static void newOrder(TTMain m, int kind) {
		m.findViewById(R.id.orderButton).performClick();
		TestApp.idle();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		TestApp.idle();
	}

	/** A pending buy limit order below the market through PendingOrderDlg. */
	private static Account.Order pending(TTMain m, double price, String volume) {
		newOrder(m, 0);
		PendingOrderDlg d = shown(m, PendingOrderDlg.class);
		type(d, R.id.edtPrice, price(price));
		type(d, R.id.edtVolume, volume);
		d.findViewById(R.id.btnOK).performClick();
		until(m, () -> find(m, PendingOrderDlg.class) == null);
		return account().activeOrders().get(account().activeOrders().size() - 1);
	}

	@Test
	public void pendingOrder() throws Exception {
		TTMain m = login();
		double p = bid(m) - 0.0050;
		Account.Order o = pending(m, p, "30000");
		assertEquals(p, o.price, 0.00001);
		assertEquals(30000, o.vol, 0);
		assertTrue(o.buy && o.limit);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		String row = row(orders, 0);
		System.out.println("PENDING " + row);
		assertTrue(row, row.contains(price(p)) && row.contains("30 000.00"));
	}

	@Test
	public void ocoOrder() throws Exception {
		TTMain m = login();
		newOrder(m, 1);
		OcoOrderDlg d = shown(m, OcoOrderDlg.class);
		double low = bid(m) - 0.0040, high = bid(m) + 0.0040;
		type(d, R.id.edtPrice1, price(low));
		type(d, R.id.edtVolume1, "10000");
		type(d, R.id.edtPrice2, price(high));
		type(d, R.id.edtVolume2, "20000");
		((Spinner) d.findViewById(R.id.cmbDirection2)).setSelection(1);
		TestApp.idle();
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, OcoOrderDlg.class) == null);
		List<Account.Order> os = account().activeOrders();
		assertEquals(2, os.size());
		assertEquals(low, os.get(0).price, 0.00001);
		assertTrue(os.get(0).buy && os.get(0).limit);
		assertEquals(high, os.get(1).price, 0.00001);
		assertTrue(!os.get(1).buy && os.get(1).limit);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		assertTrue(rows(orders), rows(orders).contains(price(low)) && rows(orders).contains(price(high)));
	}

	@Test
	public void activationOrder() throws Exception {
		TTMain m = login();
		newOrder(m, 2);
		ActivationOrderDlg d = shown(m, ActivationOrderDlg.class);
		double act = bid(m) + 0.0030, buyAt = bid(m) + 0.0010;
		type(d, R.id.edtPrice, price(act));
		type(d, R.id.edtPrice1, price(buyAt));
		type(d, R.id.edtVolume1, "10000");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, ActivationOrderDlg.class) == null);
		List<Account.Order> os = account().activeOrders();
		assertEquals(2, os.size());
		assertEquals(act, os.get(0).price, 0.00001);
		assertEquals(buyAt, os.get(1).price, 0.00001);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		assertTrue(rows(orders), rows(orders).contains(price(act)) && rows(orders).contains(price(buyAt)));
	}

	@Test
	public void editOrder() throws Exception {
		TTMain m = login();
		Account.Order o = pending(m, bid(m) - 0.0050, "30000");
		m.setCurrentTab(4);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		menu(m, orders, 0, 28);
		PendingOrderDlg d = shown(m, PendingOrderDlg.class);
		double p = bid(m) - 0.0070;
		type(d, R.id.edtPrice, price(p));
		type(d, R.id.edtVolume, "40000");
		d.findViewById(R.id.btnOK).performClick();
		until(m, () -> find(m, PendingOrderDlg.class) == null);
		assertEquals(p, o.price, 0.00001);
		assertEquals(40000, o.vol, 0);
		TestApp.waitFor(() -> row(orders, 0).contains(price(p)));
		assertTrue(row(orders, 0), row(orders, 0).contains("40 000.00"));
	}

	@Test
	public void deleteOrder() throws Exception {
		TTMain m = login();
		pending(m, bid(m) - 0.0050, "30000");
		m.setCurrentTab(4);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		menu(m, orders, 0, 29);
		yes();
		waitCount(orders, 0);
		assertTrue(account().activeOrders().isEmpty());
	}

	@Test
	public void deleteAllOrders() throws Exception {
		TTMain m = login();
		pending(m, bid(m) - 0.0050, "30000");
		pending(m, bid(m) - 0.0060, "20000");
		m.setCurrentTab(4);
		m.findViewById(R.id.closeOrdersButton).performClick();
		TestApp.idle();
		yes();
		CloseAllPositionsDlg d = shown(m, CloseAllPositionsDlg.class);
		TestApp.waitFor(() -> account().activeOrders().isEmpty());
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 0);
		String log = plain(((TextView) d.findViewById(R.id.logView)).getText());
		System.out.println("DELALL " + log);
	}

	/** Opens one position through the deal dialog and waits until the positions page shows it. */
	private static Account.Position open(TTMain m, String volume, boolean buy) {
		int n = account().positions().size();
		dealDone(m, volume, buy, true);
		ListView pos = m.findViewById(R.id.positions_list);
		waitCount(pos, n + 1);
		List<Account.Position> ps = account().positions();
		return ps.get(ps.size() - 1);
	}

	@Test
	public void closePosition() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		m.setCurrentTab(3);
		ListView pos = m.findViewById(R.id.positions_list);
		menu(m, pos, 0, 25);
		Dialog d = TestApp.dialog("ClosePositionDlg", m);
		d.findViewById(R.id.btnClose).performClick();
		String res = result();
		System.out.println("CLOSE " + res);
		assertTrue(account().positions().isEmpty());
		waitCount(pos, 0);
	}

	@Test
	public void partialCloseByAnOppositeDeal() throws Exception {
		TTMain m = login();
		Account.Position p = open(m, "30000", true);
		String res = dealDone(m, "10000", false, false);
		System.out.println("PARTIAL " + res);
		assertEquals(1, account().positions().size());
		assertEquals(20000, p.vol1, 0);
		ListView pos = m.findViewById(R.id.positions_list);
		waitRows(pos, "buy 20 000.00");
		assertEquals(rows(pos), 1, pos.getAdapter().getCount());
	}

	@Test
	public void closeAllPositions() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		open(m, "10000", false);
		m.setCurrentTab(3);
		m.findViewById(R.id.closePositionsButton).performClick();
		TestApp.idle();
		yes();
		CloseAllPositionsDlg d = shown(m, CloseAllPositionsDlg.class);
		TestApp.waitFor(() -> account().positions().isEmpty());
		ListView pos = m.findViewById(R.id.positions_list);
		waitCount(pos, 0);
		TestApp.waitFor(() -> plain(((TextView) d.findViewById(R.id.logView)).getText()).contains("Errors: 0"));
		System.out.println("CLOSEALL " + plain(((TextView) d.findViewById(R.id.logView)).getText()));
	}

	@Test
	public void positionStopLossTakeProfitAndTrailing() throws Exception {
		TTMain m = login();
		Account.Position p = open(m, "20000", true);
		m.setCurrentTab(3);
		ListView pos = m.findViewById(R.id.positions_list);
		menu(m, pos, 0, 27);
		PositionOrdersDlg d = shown(m, PositionOrdersDlg.class);
		double sl = bid(m) - 0.0050, tp = bid(m) + 0.0050;
		d.findViewById(R.id.chkStopLoss).performClick();
		type(d, R.id.edtStopLoss, price(sl));
		d.findViewById(R.id.chkTakeProfit).performClick();
		type(d, R.id.edtTakeProfit, price(tp));
		d.findViewById(R.id.chkTSDistance).performClick();
		type(d, R.id.edtTSDistance, "30");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, PositionOrdersDlg.class) == null);
		assertTrue(p.slOrder != -1 && p.tpOrder != -1);
		TestApp.waitFor(() -> row(pos, 0).contains(price(tp)));
		System.out.println("SLTP " + row(pos, 0));
		assertTrue(row(pos, 0), row(pos, 0).contains(price(sl)));
	}

	@Test
	public void unlockPositions() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		open(m, "20000", false);
		m.setCurrentTab(3);
		m.findViewById(R.id.unlockButton).performClick();
		Dialog f = TestApp.dialog("UnlockPosFilterDlg", m);
		ListView list = f.findViewById(R.id.listView);
		for (int i = 0; i < 2; i++)
			list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		TestApp.clickOk("UnlockPosFilterDlg", m);
		Dialog u = TestApp.dialog("UnlockPositionDlg", m);
		u.findViewById(R.id.btnUnlock).performClick();
		System.out.println("UNLOCK " + result());
		assertTrue(account().positions().isEmpty());
		ListView pos = m.findViewById(R.id.positions_list);
		waitCount(pos, 0);
	}

	@Test
	public void pagesShowWhatTheServerHolds() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		m.setCurrentTab(2);
		ListView sum = m.findViewById(R.id.sumpos_list);
		assertEquals(4, sum.getAdapter().getCount());
		menu(m, sum, -1, 39);
		assertEquals(1, sum.getAdapter().getCount());
		assertTrue(row(sum, 0), row(sum, 0).contains("EURUSD"));
		m.setCurrentTab(6);
		ListView margin = m.findViewById(R.id.margin_list);
		System.out.println("MARGIN " + rows(margin));
	}

	@Test
	public void closeAllPositionsOfOneInstrument() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		m.findViewById(R.id.dealButton).performClick();
		MakeDealDlg d = shown(m, MakeDealDlg.class);
		((Spinner) d.findViewById(R.id.cmbSymbol)).setSelection(1);
		TestApp.idle();
		anyPrice(m, d);
		type(d, R.id.edtVolume, "10000");
		d.findViewById(R.id.btnSell).performClick();
		TestApp.waitFor(() -> find(m, MakeDealDlg.class) == null);
		result();
		m.setCurrentTab(3);
		ListView pos = m.findViewById(R.id.positions_list);
		waitCount(pos, 2);
		int gbp = rows(pos).startsWith("GBPUSD") ? 0 : 1;
		menu(m, pos, gbp, 53);
		yes();
		CloseAllPositionsDlg c = shown(m, CloseAllPositionsDlg.class);
		TestApp.waitFor(() -> plain(((TextView) c.findViewById(R.id.logView)).getText()).contains("Errors: 0"));
		waitCount(pos, 1);
		assertTrue(rows(pos), rows(pos).startsWith("EURUSD"));
		assertEquals(Market.EURUSD, account().positions().get(0).instrument);
	}

	/** Presses a key of the dialog's custom keyboard as a finger does. */
	private static void key(Dialog d, int code) {
		android.inputmethodservice.KeyboardView kv = d.findViewById(R.id.keyboardview);
		for (android.inputmethodservice.Keyboard.Key k : kv.getKeyboard().getKeys())
			if (k.codes[0] == code) {
				float x = k.x + k.width / 2f + kv.getPaddingLeft(), y = k.y + k.height / 2f + kv.getPaddingTop();
				long t = android.os.SystemClock.uptimeMillis();
				kv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
				kv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
				TestApp.idle();
				return;
			}
		throw new AssertionError("no key " + code);
	}

	private static void keys(Dialog d, String s) {
		for (char c : s.toCharArray())
			key(d, c == 'C' ? 55006 : c == '<' ? 55005 : c);
	}

	@Test
	public void customKeyboardTypesVolumeAndPrice() throws Exception {
		TTMain m = login();
		assertFalse(m.volumeStandartKB || m.priceStandartKB);
		m.findViewById(R.id.dealButton).performClick();
		MakeDealDlg d = shown(m, MakeDealDlg.class);
		anyPrice(m, d);
		EditText volume = d.findViewById(R.id.edtVolume);
		volume.requestFocus();
		TestApp.idle();
		assertTrue(d.findViewById(R.id.keyboardview).isShown());
		// clear, four more digits to the left, then 2 and 5: 25 000.00
		keys(d, "C<<<<25");
		assertEquals("25 000.00", plain(volume.getText()));
		d.findViewById(R.id.chkStopLoss).performClick();
		EditText sl = d.findViewById(R.id.edtStopLoss);
		sl.requestFocus();
		TestApp.idle();
		// clear, to the first digit, then 1.07
		keys(d, "C<<<<<107");
		assertEquals("1.07000", plain(sl.getText()));
		d.findViewById(R.id.btnBuy).performClick();
		TestApp.waitFor(() -> find(m, MakeDealDlg.class) == null);
		result();
		Account.Position p = account().positions().get(0);
		assertEquals(25000, p.vol1, 0);
		assertEquals(1.07, account().activeOrders().get(0).price, 0.00001);
	}
}
