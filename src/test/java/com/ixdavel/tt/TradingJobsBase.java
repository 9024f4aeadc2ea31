package com.ixdavel.tt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.ixdavel.tt.ui.MakeDealDlg;
import com.ixdavel.tt.ui.OperResultDlg;
import com.ixdavel.tt.ui.PendingOrderDlg;
import java.util.List;
import java.util.Locale;
import org.junit.After;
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

/** The steps the trading job tests share: TTMain logged in to the stand-in, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
// the trade dialogs size their price text by measuring it, which needs real text metrics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogs.class)
public abstract class TradingJobsBase {
	protected TTMain login() throws Exception {
		return TestApp.loggedIn();
	}

	/** Each test closes its TTMain, so nothing of this test runs in the next. */
	@After
	public void stop() {
		TestApp.close();
	}

	static Account account() {
		return TestApp.server.account(TradingServer.DEMO_LOGIN);
	}

	static double bid(TTMain m) {
		return m.storage.getCurrency(Market.EURUSD).bid;
	}

	/** The CustomDialog of that class TTMain shows, once it shows. */
	static <T> T shown(TTMain m, Class<T> c) {
		TestApp.waitFor(() -> find(m, c) != null);
		return find(m, c);
	}

	@SuppressWarnings("unchecked")
	static <T> T find(TTMain m, Class<T> c) {
		synchronized (m.customDialogs) {
			for (IReceiverWnd w : m.customDialogs)
				if (c.isInstance(w))
					return (T) w;
		}
		return null;
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static String price(double p) {
		return String.format(Locale.ROOT, "%.5f", p);
	}

	/** Text without the left-to-right marks the app wraps numbers in, digit groups split by plain spaces. */
	static String plain(CharSequence s) {
		return s.toString().replaceAll("[\u202A-\u202E]", "").replace('\u00A0', ' ');
	}

	static String text(Dialog d, int id) {
		return plain(((TextView) d.findViewById(id)).getText());
	}

	static String log(TTMain m) {
		return plain(((TextView) m.findViewById(R.id.logView)).getText());
	}

	/** All the text of one row of a page's list, as the page draws it. */
	static String row(ListView list, int i) {
		StringBuilder s = new StringBuilder();
		texts(list.getAdapter().getView(i, null, list), s);
		return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			s.append(plain(((TextView) v).getText())).append(' ');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(row(list, i)).append('\n');
		return s.toString();
	}

	/** Waits until the page's rows hold text; fails with what they show. */
	static void waitRows(ListView list, String text) {
		try {
			TestApp.waitFor(() -> rows(list).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(text + " not in\n" + rows(list));
		}
	}

	/** Waits until the page lists n rows; fails with what it shows. */
	static void waitCount(ListView list, int n) {
		try {
			TestApp.waitFor(() -> list.getAdapter().getCount() == n);
		} catch (AssertionError e) {
			throw new AssertionError(n + " rows wanted, the page shows\n" + rows(list));
		}
	}

	/** The text of the operation result dialog once it shows; closes it. */
	static String result() {
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OperResultDlg && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		String s = text(d, R.id.edtMessage);
		d.findViewById(R.id.btnCancel).performClick();
		TestApp.idle();
		return s;
	}

	/** Taps a row of a page (row -1: the list itself) and picks the item of the menu it opens. */
	static void menu(TTMain m, ListView list, int row, int item) throws Exception {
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

	/** Yes in the question TTMain asks. */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	/** Deviation "any" or "none" through the dialog's DeviationDlg. */
	static void deviation(TTMain m, Dialog d, boolean any) {
		d.findViewById(R.id.btnDeviation).performClick();
		Dialog dev = TestApp.dialog("DeviationDlg", m);
		((CheckBox) dev.findViewById(R.id.chkUseDeviation)).setChecked(true);
		dev.findViewById(any ? R.id.chkAnyValue : R.id.chkUseDeviation).performClick();
		TestApp.clickOk("DeviationDlg", m);
	}

	/** MakeDealDlg from dealButton, at any price. */
	static MakeDealDlg dealDialog(TTMain m, String volume) {
		m.findViewById(R.id.dealButton).performClick();
		MakeDealDlg d = shown(m, MakeDealDlg.class);
		deviation(m, d, true);
		type(d, R.id.edtVolume, volume);
		return d;
	}

	/** A market deal through MakeDealDlg that goes through; returns the result the app shows. */
	static String deal(TTMain m, String volume, boolean buy, boolean lock) {
		MakeDealDlg d = dealDialog(m, volume);
		((CheckBox) d.findViewById(R.id.chkLock)).setChecked(lock);
		d.findViewById(buy ? R.id.btnBuy : R.id.btnSell).performClick();
		TestApp.waitFor(() -> find(m, MakeDealDlg.class) == null);
		return result();
	}

	/** Opens one locked position of EURUSD and waits until the positions page shows it. */
	static Account.Position open(TTMain m, String volume, boolean buy) {
		int n = account().positions().size();
		deal(m, volume, buy, true);
		waitCount(m.findViewById(R.id.positions_list), n + 1);
		List<Account.Position> ps = account().positions();
		return ps.get(ps.size() - 1);
	}

	/** orderButton's chooser, then the order dialog picked (0 pending, 1 OCO, 2 activation). */
	static void newOrder(TTMain m, int kind) {
		m.findViewById(R.id.orderButton).performClick();
		TestApp.idle();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		TestApp.idle();
	}

	/** A pending buy order of EURUSD through PendingOrderDlg; returns it as the server holds it. */
	static Account.Order pending(TTMain m, double price, String volume) {
		newOrder(m, 0);
		PendingOrderDlg d = shown(m, PendingOrderDlg.class);
		type(d, R.id.edtPrice, price(price));
		type(d, R.id.edtVolume, volume);
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> find(m, PendingOrderDlg.class) == null);
		List<Account.Order> os = account().activeOrders();
		return os.get(os.size() - 1);
	}
}
