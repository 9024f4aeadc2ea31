/*
 * Drives a logged-in TTMain through market deals, requotes, closes, SL/TP and trailing stops,
 * unlocks, the summary and margin pages and the custom keyboard, tapping as a user does. Each
 * result is checked against what the server's account then holds. Every test logs in through
 * login(), which starts a new server, so positions and orders start empty, and TradingJobsBase
 * closes TTMain after each test. Amounts are compared as the app prints them once plain() has
 * dropped direction marks and turned no-break spaces into plain ones, so 20000 reads "20 000.00".
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.ui.BrokerPriceDlg;
import com.ixdavel.tt.ui.CloseAllPositionsDlg;
import com.ixdavel.tt.ui.MakeDealDlg;
import com.ixdavel.tt.ui.PositionOrdersDlg;
import java.util.List;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stub.Account;
import stub.Market;

/** Jobs 17 and 24-28: market deals, closes, SL/TP on positions, unlocks, the position pages; the custom keyboard. */
public class TradingJobsTest extends TradingJobsBase {
	@Test
	public void marketDeal() throws Exception {
		TTMain m = login();
		// Buys 20000 with lock at any deviation; the result names the opened deal by the number
		// the server gave it.
		String res = deal(m, "20000", true, true);
		List<Account.Position> ps = account().positions();
		assertEquals(1, ps.size());
		assertEquals(20000, ps.get(0).vol1, 0);
		assertTrue(res, res.contains("#" + ps.get(0).deal + " Open, buy 20 000.00"));
		assertTrue(log(m), log(m).contains("Deal completed. EURUSD, buy 20 000.00"));
		ListView pos = m.findViewById(R.id.positions_list);
		// The page fills from the server's answers after the deal, so the test waits for its one
		// row before reading it.
		waitCount(pos, 1);
		assertTrue(rows(pos), rows(pos).contains("buy 20 000.00 #" + ps.get(0).deal));
		assertTrue(rows(m.findViewById(R.id.sumpos_list)), rows(m.findViewById(R.id.sumpos_list)).contains("+20 000.00"));
	}

	@Test
	public void refusedDealShowsTheServerError() throws Exception {
		TTMain m = login();
		// A volume of 1 is sent and the server refuses it; its error text comes back in the result
		// dialog.
		MakeDealDlg d = dealDialog(m, "1");
		d.findViewById(R.id.btnBuy).performClick();
		String res = result();
		assertTrue(res, res.contains("Deal failed") && res.contains("Invalid volume , volume 1.0 outside"));
		// After a refusal MakeDealDlg stays open with Buy enabled again, so the user can correct
		// the volume.
		assertTrue(d.isShowing());
		assertTrue(d.findViewById(R.id.btnBuy).isEnabled());
		assertTrue(account().positions().isEmpty());
	}

	/** A deal without deviation while the server's price moves away: the server offers its price. */
	private static BrokerPriceDlg requote(TTMain m) {
		m.findViewById(R.id.dealButton).performClick();
		MakeDealDlg d = shown(m, MakeDealDlg.class);
		deviation(m, d, false);
		type(d, R.id.edtVolume, "10000");
		// Raising the server's bid by 0.0020 after the dialog took its price leaves the client's
		// price behind; with no deviation allowed, the server answers with its own price in
		// BrokerPriceDlg.
		TestApp.server.setBid(Market.EURUSD, TestApp.server.bid(Market.EURUSD) + 0.0020);
		d.findViewById(R.id.btnBuy).performClick();
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BrokerPriceDlg);
		BrokerPriceDlg q = (BrokerPriceDlg) ShadowDialog.getLatestDialog();
		assertTrue(text(q, R.id.stcDescription), text(q, R.id.stcDescription).contains("EURUSD"));
		return q;
	}

	@Test
	public void requoteAcceptedMakesTheDealAtTheOfferedPrice() throws Exception {
		TTMain m = login();
		BrokerPriceDlg q = requote(m);
		// btnAccept1 shows the offered price with five decimals, the same form price() gives, so
		// it compares as text with the opened position's price.
		String offered = text(q, R.id.btnAccept1);
		q.findViewById(R.id.btnAccept).performClick();
		TestApp.waitFor(() -> find(m, MakeDealDlg.class) == null);
		result();
		assertEquals(1, account().positions().size());
		assertEquals(offered, price(account().positions().get(0).openPrice));
	}

	@Test
	public void requoteRejectedUnblocksTheDealDialog() throws Exception {
		TTMain m = login();
		requote(m).findViewById(R.id.btnCancel).performClick();
		TestApp.idle();
		// Rejecting the offer closes only BrokerPriceDlg; MakeDealDlg stays open with Buy enabled,
		// and no position is opened.
		MakeDealDlg d = find(m, MakeDealDlg.class);
		assertTrue(d.isShowing());
		assertTrue(d.findViewById(R.id.btnBuy).isEnabled());
		assertTrue(account().positions().isEmpty());
	}

	@Test
	public void closePosition() throws Exception {
		TTMain m = login();
		Account.Position p = open(m, "20000", true);
		m.setCurrentTab(3);
		ListView pos = m.findViewById(R.id.positions_list);
		// Tapping row 0 and the menu item whose actionTag is 25 opens ClosePositionDlg for the
		// only position.
		menu(m, pos, 0, 25);
		Dialog d = TestApp.dialog("ClosePositionDlg", m);
		assertTrue(text(d, R.id.stcDescription), text(d, R.id.stcDescription).contains("" + p.deal));
		// The balance before the close lets the test work out what the server booked for it.
		double before = account().balance();
		d.findViewById(R.id.btnClose).performClick();
		String res = result();
		assertTrue(res, res.contains("Close, sell 20 000.00"));
		// the close's profit or loss, as the server booked it, is listed as a balance operation
		double booked = account().balance() - before;
		// The test adds the plus sign itself for a gain, as the result dialog shows it, and strips
		// the formatted amount with plain() like the dialog text.
		assertTrue(res, res.contains("Profit/Loss, " + plain(booked > 0 ? "+" + Common.toString(booked) : Common.toString(booked)) + " USD"));
		assertTrue(account().positions().isEmpty());
		waitCount(pos, 0);
	}

	@Test
	public void closePositionRequote() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		m.setCurrentTab(3);
		menu(m, m.findViewById(R.id.positions_list), 0, 25);
		Dialog d = TestApp.dialog("ClosePositionDlg", m);
		// With no deviation and the bid lowered by 0.0020, the sell price of the close moves away,
		// so the server requotes; accepting it completes the close.
		deviation(m, d, false);
		TestApp.server.setBid(Market.EURUSD, TestApp.server.bid(Market.EURUSD) - 0.0020);
		d.findViewById(R.id.btnClose).performClick();
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BrokerPriceDlg);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
		assertTrue(result().contains("Close, sell 20 000.00"));
		assertTrue(account().positions().isEmpty());
	}

	/** The client closes part of a position with a deal the other way without lock; the server nets them. */
	@Test
	public void partialCloseByAnOppositeDeal() throws Exception {
		TTMain m = login();
		Account.Position p = open(m, "30000", true);
		String res = deal(m, "10000", false, false);
		// 30000 bought, then 10000 sold without lock: the server closes 10000 of the open position
		// and keeps 30000 − 10000 = 20000 under the same deal number.
		assertTrue(res, res.contains("Close, sell 10 000.00") && res.contains("#" + p.deal + " Open, buy 20 000.00"));
		assertEquals(1, account().positions().size());
		assertEquals(20000, account().positions().get(0).vol1, 0);
		ListView pos = m.findViewById(R.id.positions_list);
		waitRows(pos, "buy 20 000.00 #" + p.deal);
		// One row means the opposite deal opened no position of its own.
		assertEquals(rows(pos), 1, pos.getAdapter().getCount());
	}

	@Test
	public void closeAllPositions() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		// Both positions are locked, so the buy and the sell stay two positions.
		open(m, "10000", false);
		m.setCurrentTab(3);
		double before = account().balance();
		// The button first asks for confirmation; yes() answers it, and CloseAllPositionsDlg then
		// closes the positions and writes its log.
		m.findViewById(R.id.closePositionsButton).performClick();
		TestApp.idle();
		yes();
		CloseAllPositionsDlg d = shown(m, CloseAllPositionsDlg.class);
		// The log holds an error count once the run is done; "Errors: 0" means every close went
		// through.
		TestApp.waitFor(() -> text(d, R.id.logView).contains("Errors: 0"));
		assertTrue(account().positions().isEmpty());
		// the total adds up each close's booked profit or loss, rounded to cents
		String log = text(d, R.id.logView);
		// lastIndexOf takes the last Sum line; +5 skips "Sum: ", so a log ending "Sum: -3.40 USD"
		// gives "-3.40".
		String total = log.substring(log.lastIndexOf("Sum: ") + 5, log.lastIndexOf(" USD"));
		// The delta 0.011 allows for the cent rounding of the printed total against the unrounded
		// balance change.
		assertEquals(log, account().balance() - before, Common.toDouble(total), 0.011);
		waitCount(m.findViewById(R.id.positions_list), 0);
	}

	@Test
	public void closeAllPositionsOfOneInstrument() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		// The dialog's symbol list is switched to entry 1 before selling, so the account holds
		// positions of two instruments, the second listed as GBPUSD.
		MakeDealDlg d = dealDialog(m, "10000");
		((Spinner) d.findViewById(R.id.cmbSymbol)).setSelection(1);
		TestApp.idle();
		d.findViewById(R.id.btnSell).performClick();
		result();
		m.setCurrentTab(3);
		ListView pos = m.findViewById(R.id.positions_list);
		waitCount(pos, 2);
		// rows() begins with the first row's text, so the GBPUSD row is 0 when listed first and 1
		// otherwise; actionTag 53 and yes close that instrument's positions, leaving the EURUSD
		// one.
		menu(m, pos, rows(pos).startsWith("GBPUSD") ? 0 : 1, 53);
		yes();
		CloseAllPositionsDlg c = shown(m, CloseAllPositionsDlg.class);
		TestApp.waitFor(() -> text(c, R.id.logView).contains("Errors: 0"));
		waitCount(pos, 1);
		assertTrue(rows(pos), rows(pos).startsWith("EURUSD"));
		assertEquals(1, account().positions().size());
		assertEquals(Market.EURUSD, account().positions().get(0).instrument);
	}

	@Test
	public void positionStopLossTakeProfitAndTrailing() throws Exception {
		TTMain m = login();
		open(m, "20000", true);
		m.setCurrentTab(3);
		ListView pos = m.findViewById(R.id.positions_list);
		menu(m, pos, 0, 27);
		PositionOrdersDlg d = shown(m, PositionOrdersDlg.class);
		// Stop loss and take profit lie 0.0050 either side of the current bid, the valid sides for
		// a buy.
		double sl = bid(m) - 0.0050, tp = bid(m) + 0.0050;
		// Clicking the check box turns the stop loss field on.
		d.findViewById(R.id.chkStopLoss).performClick();
		// a buy position's stop loss above the bid is refused before anything is sent
		type(d, R.id.edtStopLoss, price(bid(m) + 0.0050));
		d.findViewById(R.id.btnOK).performClick();
		TestApp.idle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_INPUT_ERROR) + " - " + m.getString(R.string.IDS_ORDER_INPUT_ERROR_STOP_LO),
				Shadows.shadowOf(refused).getMessage().toString());
		refused.dismiss();
		// slOrder -1 on the server shows that the refused input placed no stop loss order.
		assertEquals(-1, account().positions().get(0).slOrder);
		type(d, R.id.edtStopLoss, price(sl));
		d.findViewById(R.id.chkTakeProfit).performClick();
		type(d, R.id.edtTakeProfit, price(tp));
		d.findViewById(R.id.chkTSDistance).performClick();
		type(d, R.id.edtTSDistance, "30");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, PositionOrdersDlg.class) == null);
		// the trailing stop may already have moved the stop loss up with the price
		waitRows(pos, "  |  T/P: " + price(tp) + "  |  T/S: 30 (active)");
		Account.Position p = account().positions().get(0);
		// Both the stop loss and the take profit orders now exist on the server.
		assertTrue(p.slOrder != -1 && p.tpOrder != -1);
	}

	@Test
	public void unlockPositions() throws Exception {
		TTMain m = login();
		// Each open uses lock, so the equal buy and sell stay as a pair that the unlock can join.
		open(m, "20000", true);
		open(m, "20000", false);
		m.setCurrentTab(3);
		m.findViewById(R.id.unlockButton).performClick();
		Dialog f = TestApp.dialog("UnlockPosFilterDlg", m);
		ListView list = f.findViewById(R.id.listView);
		// Clicking both rows selects the two positions in UnlockPosFilterDlg before its OK.
		for (int i = 0; i < 2; i++)
			list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		TestApp.clickOk("UnlockPosFilterDlg", m);
		TestApp.dialog("UnlockPositionDlg", m).findViewById(R.id.btnUnlock).performClick();
		String res = result();
		// The unlock closes both positions, one leg each way, leaving none.
		assertTrue(res, res.contains("Unlock, sell 20 000.00") && res.contains("Unlock, buy 20 000.00"));
		assertTrue(account().positions().isEmpty());
		waitCount(m.findViewById(R.id.positions_list), 0);
	}

	@Test
	public void pagesShowWhatTheServerHolds() throws Exception {
		TTMain m = login();
		Account.Position p = open(m, "20000", true);
		m.setCurrentTab(2);
		ListView sum = m.findViewById(R.id.sumpos_list);
		// Before the filter the summary page lists 4 rows, though only EURUSD has a position.
		assertEquals(4, sum.getAdapter().getCount());
		// "opened only": just the instruments with positions
		menu(m, sum, -1, 39);
		assertEquals(rows(sum), 1, sum.getAdapter().getCount());
		assertTrue(rows(sum), rows(sum).startsWith("EURUSD") && rows(sum).contains("+20 000.00"));
		m.setCurrentTab(6);
		String margin = rows(m.findViewById(R.id.margin_list));
		assertTrue(margin, margin.contains("Balance 10 000.00") && margin.contains("Leverage 1 : 100"));
		// 20 000 EUR at 1:100
		java.util.regex.Matcher need = java.util.regex.Pattern.compile("\nMargin ([0-9 .]+)").matcher(margin);
		assertTrue(margin, need.find());
		// Margin is volume × open price ÷ leverage: at an open price of 1.10000, 20000 × 1.1 / 100
		// = 220.00; the regex reads the row that begins with Margin, its digit-group spaces
		// removed, within 0.5.
		assertEquals(20000 * p.openPrice / 100, Double.parseDouble(need.group(1).replace(" ", "")), 0.5);
	}

	/** Presses a key of the dialog's custom keyboard as a finger does. */
	private static void key(Dialog d, int code) {
		KeyboardView kv = d.findViewById(R.id.keyboardview);
		for (Keyboard.Key k : kv.getKeyboard().getKeys())
			if (k.codes[0] == code) {
				// Key coordinates lie inside the keyboard's padding, so the padding is added, and
				// the touch lands on the key's centre.
				float x = k.x + k.width / 2f + kv.getPaddingLeft(), y = k.y + k.height / 2f + kv.getPaddingTop();
				long t = SystemClock.uptimeMillis();
				// A down and an up at the same point, the up 50 ms later, make one tap.
				kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				TestApp.idle();
				return;
			}
		throw new AssertionError("no key " + code);
	}

	/** Digits, C (clear) and < (one digit to the left). */
	private static void keys(Dialog d, String s) {
		// Any other character is sent as its own char code, so a digit presses the key whose code
		// is that digit's character.
		for (char c : s.toCharArray())
			key(d, c == 'C' ? 55006 : c == '<' ? 55005 : c);
	}

	@Test
	public void customKeyboardTypesVolumeAndPrice() throws Exception {
		TTMain m = login();
		// Both flags false means the dialogs use the app's own keyboard, not the system one.
		assertFalse(m.volumeStandartKB || m.priceStandartKB);
		MakeDealDlg d = dealDialog(m, "100000");
		EditText volume = d.findViewById(R.id.edtVolume);
		volume.requestFocus();
		TestApp.idle();
		// Focusing the volume field shows the custom keyboard inside the dialog.
		assertTrue(d.findViewById(R.id.keyboardview).isShown());
		// clear, four more digits to the left, then 2 and 5
		keys(d, "C<<<<25");
		assertEquals("25 000.00", plain(volume.getText()));
		d.findViewById(R.id.chkStopLoss).performClick();
		EditText sl = d.findViewById(R.id.edtStopLoss);
		sl.requestFocus();
		TestApp.idle();
		// clear, to the first digit, then 1.07
		keys(d, "C<<<<<107");
		assertEquals("1.07000", plain(sl.getText()));
		// Buying with the stop loss on opens the position of 25000 and places its stop order at
		// 1.07, which the server's active orders then show.
		d.findViewById(R.id.btnBuy).performClick();
		TestApp.waitFor(() -> find(m, MakeDealDlg.class) == null);
		result();
		assertEquals(25000, account().positions().get(0).vol1, 0);
		assertEquals(1.07, account().activeOrders().get(0).price, 0.00001);
	}
}
