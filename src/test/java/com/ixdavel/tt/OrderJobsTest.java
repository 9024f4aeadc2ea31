/*
 * Tests for pending, OCO and activation orders in TTMain. Each test checks both the server
 * account's activeOrders and the rows of the orders list. Prices are set relative to the current
 * bid, so every order sits a known distance from the market. The dialogs are found with shown, and
 * their request counts as done once find returns null again. On an order row, menu item 28 opens
 * its editor and item 29 its deletion, which yes confirms.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import com.ixdavel.tt.ui.ActivationOrderDlg;
import com.ixdavel.tt.ui.CloseAllPositionsDlg;
import com.ixdavel.tt.ui.OcoOrderDlg;
import com.ixdavel.tt.ui.PendingOrderDlg;
import com.ixdavel.tt.ui.PositionOrdersDlg;
import java.util.List;
import org.junit.Test;
import stub.Account;
import stub.Market;

/** Jobs 18-23: pending, OCO and activation orders, editing and deleting them. */
public class OrderJobsTest extends TradingJobsBase {
	@Test
	public void pendingOrder() throws Exception {
		TTMain m = login();
		// 0.0050 below the bid makes a buy limit, as the assertions on o.buy and o.limit show.
		double p = bid(m) - 0.0050;
		Account.Order o = pending(m, p, "30000");
		assertEquals(p, o.price, 0.00001);
		assertEquals(30000, o.vol, 0);
		assertTrue(o.buy && o.limit);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		// Row texts hold the type, the formatted price and the volume with space grouping, so
		// 30000 appears as "30 000.00".
		assertTrue(rows(orders), rows(orders).contains("buy limit") && rows(orders).contains(price(p))
				&& rows(orders).contains("30 000.00"));
	}

	/** An OCO order through OcoOrderDlg: buy limit below the market, sell limit above it. */
	private static void oco(TTMain m, double low, double high) {
		// Order type 1 opens OcoOrderDlg.
		newOrder(m, 1);
		OcoOrderDlg d = shown(m, OcoOrderDlg.class);
		type(d, R.id.edtPrice1, price(low));
		type(d, R.id.edtVolume1, "10000");
		type(d, R.id.edtPrice2, price(high));
		type(d, R.id.edtVolume2, "20000");
		((Spinner) d.findViewById(R.id.cmbDirection2)).setSelection(1);
		// Running the looper lets the spinner's selection take effect before OK reads the form.
		TestApp.idle();
		d.findViewById(R.id.btnOK).performClick();
		// The dialog closes only after the request has gone through, so the server state can be
		// read next.
		TestApp.waitFor(() -> find(m, OcoOrderDlg.class) == null);
	}

	@Test
	public void ocoOrder() throws Exception {
		TTMain m = login();
		double low = bid(m) - 0.0040, high = bid(m) + 0.0040;
		oco(m, low, high);
		List<Account.Order> os = account().activeOrders();
		// The two legs come back in the form's order: the buy limit first, then the sell limit.
		assertEquals(2, os.size());
		assertEquals(low, os.get(0).price, 0.00001);
		assertTrue(os.get(0).buy && os.get(0).limit);
		assertEquals(high, os.get(1).price, 0.00001);
		assertTrue(!os.get(1).buy && os.get(1).limit);
		ListView orders = m.findViewById(R.id.orders_list);
		// Both legs appear together in a single row of the orders list.
		waitCount(orders, 1);
		assertTrue(rows(orders), rows(orders).contains("buy limit") && rows(orders).contains(price(low))
				&& rows(orders).contains("sell limit") && rows(orders).contains(price(high)));
	}

	@Test
	public void activationOrder() throws Exception {
		TTMain m = login();
		// Order type 2 opens ActivationOrderDlg.
		newOrder(m, 2);
		ActivationOrderDlg d = shown(m, ActivationOrderDlg.class);
		double act = bid(m) + 0.0030, buyAt = bid(m) + 0.0010;
		type(d, R.id.edtPrice, price(act));
		type(d, R.id.edtPrice1, price(buyAt));
		type(d, R.id.edtVolume1, "10000");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, ActivationOrderDlg.class) == null);
		List<Account.Order> os = account().activeOrders();
		// The activation price is stored as the first order and the order it releases as the
		// second.
		assertEquals(2, os.size());
		assertEquals(act, os.get(0).price, 0.00001);
		assertEquals(buyAt, os.get(1).price, 0.00001);
		assertEquals(10000, os.get(1).vol, 0);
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
		// Item 28 on row 0 opens the order in PendingOrderDlg for editing.
		menu(m, orders, 0, 28);
		PendingOrderDlg d = shown(m, PendingOrderDlg.class);
		double p = bid(m) - 0.0070;
		type(d, R.id.edtPrice, price(p));
		type(d, R.id.edtVolume, "40000");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, PendingOrderDlg.class) == null);
		// The edited order is read again from the server account.
		o = account().activeOrders().get(0);
		assertEquals(p, o.price, 0.00001);
		assertEquals(40000, o.vol, 0);
		// waitRows waits for the new price to appear, because the list refreshes after the server
		// replies.
		waitRows(orders, price(p));
		assertTrue(rows(orders), rows(orders).contains("40 000.00"));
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
		// The button asks for confirmation first. After yes, CloseAllPositionsDlg logs the
		// deletions and a summary.
		m.findViewById(R.id.closeOrdersButton).performClick();
		TestApp.idle();
		yes();
		CloseAllPositionsDlg d = shown(m, CloseAllPositionsDlg.class);
		// The test waits for the summary's error count before reading how many orders were
		// deleted.
		TestApp.waitFor(() -> text(d, R.id.logView).contains("Errors: 0"));
		assertTrue(text(d, R.id.logView), text(d, R.id.logView).contains("Deleted: 2"));
		assertTrue(account().activeOrders().isEmpty());
		waitCount(m.findViewById(R.id.orders_list), 0);
	}

	@Test
	public void refusedOrderShowsTheServerError() throws Exception {
		TTMain m = login();
		newOrder(m, 0);
		PendingOrderDlg d = shown(m, PendingOrderDlg.class);
		type(d, R.id.edtPrice, price(bid(m) - 0.0050));
		// A volume of 1 is outside the server's allowed range, so the request is refused.
		type(d, R.id.edtVolume, "1");
		d.findViewById(R.id.btnOK).performClick();
		String res = result();
		assertTrue(res, res.contains("Invalid volume") && res.contains("volume 1.0 outside"));
		// On refusal the dialog stays open with its input, and the server records no order.
		assertTrue(d.isShowing());
		assertTrue(account().activeOrders().isEmpty());
	}

	@Test
	public void reachedOrderOpensAPosition() throws Exception {
		TTMain m = login();
		Account.Order o = pending(m, bid(m) - 0.0050, "30000");
		// Moving the bid 0.0010 below the buy limit's price reaches the order, so the server turns
		// it into a position.
		TestApp.server.setBid(Market.EURUSD, o.price - 0.0010);
		ListView pos = m.findViewById(R.id.positions_list), orders = m.findViewById(R.id.orders_list);
		waitCount(pos, 1);
		assertTrue(rows(pos), rows(pos).contains("buy 30 000.00"));
		waitCount(orders, 0);
		// The log line names the order's id.
		assertTrue(log(m), log(m).contains("Order " + o.id + " executed"));
		assertTrue(account().activeOrders().isEmpty());
		assertEquals(30000, account().positions().get(0).vol1, 0);
	}

	@Test
	public void ocoOrderEditedAndDeleted() throws Exception {
		TTMain m = login();
		oco(m, bid(m) - 0.0040, bid(m) + 0.0040);
		m.setCurrentTab(4);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		menu(m, orders, 0, 28);
		OcoOrderDlg d = shown(m, OcoOrderDlg.class);
		double high = bid(m) + 0.0060;
		type(d, R.id.edtPrice2, price(high));
		type(d, R.id.edtVolume2, "30000");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, OcoOrderDlg.class) == null);
		// The awaited text is the second leg's price followed by its new volume, so the edit to
		// that leg is what is checked.
		waitRows(orders, price(high) + ", Vol: 30 000.00");
		// Index 1 is the sell leg, the one edited above.
		Account.Order o = account().activeOrders().get(1);
		assertEquals(high, o.price, 0.00001);
		assertEquals(30000, o.vol, 0);
		// one request deletes both legs
		menu(m, orders, 0, 29);
		yes();
		waitCount(orders, 0);
		assertTrue(account().activeOrders().isEmpty());
	}

	@Test
	public void activationOrderEdited() throws Exception {
		TTMain m = login();
		newOrder(m, 2);
		ActivationOrderDlg d = shown(m, ActivationOrderDlg.class);
		type(d, R.id.edtPrice, price(bid(m) + 0.0030));
		type(d, R.id.edtPrice1, price(bid(m) + 0.0010));
		type(d, R.id.edtVolume1, "10000");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, ActivationOrderDlg.class) == null);
		m.setCurrentTab(4);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		menu(m, orders, 0, 28);
		ActivationOrderDlg e = shown(m, ActivationOrderDlg.class);
		double act = bid(m) + 0.0040;
		// The editor changes the activation price, which is order 0, and the released order's
		// volume, which is order 1.
		type(e, R.id.edtPrice, price(act));
		type(e, R.id.edtVolume1, "20000");
		e.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, ActivationOrderDlg.class) == null);
		waitRows(orders, "Price: " + price(act));
		assertTrue(rows(orders), rows(orders).contains("Vol: 20 000.00"));
		List<Account.Order> os = account().activeOrders();
		assertEquals(act, os.get(0).price, 0.00001);
		assertEquals(20000, os.get(1).vol, 0);
	}

	/** A position's stop loss on the orders page: edited there through PositionOrdersDlg, then deleted. */
	@Test
	public void positionOrderEditedAndDeletedOnTheOrdersPage() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		// Tab 3 is the positions page, where item 27 on a position opens PositionOrdersDlg.
		m.setCurrentTab(3);
		menu(m, m.findViewById(R.id.positions_list), 0, 27);
		PositionOrdersDlg d = shown(m, PositionOrdersDlg.class);
		// The check box enables the stop-loss field before a price is typed into it.
		d.findViewById(R.id.chkStopLoss).performClick();
		type(d, R.id.edtStopLoss, price(bid(m) - 0.0050));
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, PositionOrdersDlg.class) == null);
		m.setCurrentTab(4);
		ListView orders = m.findViewById(R.id.orders_list);
		waitCount(orders, 1);
		Account.Position p = account().positions().get(0);
		// The stop loss is listed as an order row that names its position's deal.
		assertTrue(rows(orders), rows(orders).contains("Position #" + p.deal));
		menu(m, orders, 0, 28);
		PositionOrdersDlg e = shown(m, PositionOrdersDlg.class);
		double sl = bid(m) - 0.0060;
		type(e, R.id.edtStopLoss, price(sl));
		e.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, PositionOrdersDlg.class) == null);
		waitRows(orders, "S/L: " + price(sl));
		menu(m, orders, 0, 29);
		yes();
		waitCount(orders, 0);
		assertTrue(account().activeOrders().isEmpty());
		// After deletion the position keeps no stop-loss order, shown by slOrder being -1.
		assertEquals(-1, account().positions().get(0).slOrder);
	}
}
