/*
 * Robolectric tests drive TTMain's connection and account tasks against the TradingServer that
 * TestApp runs. The tasks covered are logging in and out, losing and cancelling a connection,
 * opening demo and real accounts, and managing saved logins and server addresses. They also cover
 * a proxy, both passwords, account properties, a system message and exit. The tests act as a user
 * would, through drawer items, settings-menu entries chosen by id, dialog buttons and list rows.
 * They idle the main looper after each step and wait wherever an answer comes from the server's
 * thread. Results are read from the activity's fields, its SharedPreferences files and the
 * server's account records.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.ui.AccountPropertyDlg;
import com.ixdavel.tt.ui.CustomerAgreementDlg;
import com.ixdavel.tt.ui.LoginEditDlg;
import com.ixdavel.tt.ui.NewDemoAccountDlg;
import com.ixdavel.tt.ui.NewRealAccountDlg;
import com.ixdavel.tt.ui.PaymentsDlg;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import stub.Account;
import stub.TradingServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
	/** TTMain with the stand-in's demo1 saved but not connected: the login dialog it opens at start is cancelled. */
	private static TTMain offline() throws Exception {
		// The settings point at a freshly started server's port, with the demo login and password
		// saved before the activity starts.
		TestApp.settings(TestApp.startServer().port(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
		TTMain m = TestApp.start();
		TestApp.dialog("LoginDlg", m).cancel();
		TestApp.idle();
		return m;
	}

	private static void nav(TTMain m, int item) {
		// The drawer's own handler runs as if the item were tapped, and idling lets the dialogs it
		// opens appear.
		m.navigationView.getMenu().performIdentifierAction(item, 0);
		TestApp.idle();
	}

	private static String message(AlertDialog d) {
		return Shadows.shadowOf(d).getMessage().toString();
	}

	/** Picks a country from the form's list as a user does: the list opens on its placeholder, which OK refuses. */
	private static void country(TTMain m, Dialog form, String name) {
		Spinner list = form.findViewById(R.id.cmbCountry);
		// The form must open on the placeholder entry, not on a real country.
		assertEquals(m.getString(R.string.IDS_UNSELECTED), list.getSelectedItem().toString());
		// Pressing OK while the placeholder is selected must be refused with the field-is-empty
		// message naming the country field.
		form.findViewById(R.id.btnOK).performClick();
		TestApp.idle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(m.getString(R.string.IDS_FIELD_IS_EMPTY), m.getString(R.string.IDS_COUNTRY)), message(refused));
		refused.dismiss();
		// Every matching entry is selected in turn, so the last match stays selected. If nothing
		// matches, the assertion below fails.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().equals(name))
				list.setSelection(i);
		assertEquals(name, list.getSelectedItem().toString());
	}

	/** The last dialog of that class that was shown. */
	private static Dialog shown(Class<? extends Dialog> c) {
		// The newest shown dialog of the class is returned, so a reopened dialog wins over an
		// older one of the same class.
		java.util.List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--)
			if (c.isInstance(l.get(i)))
				return l.get(i);
		throw new AssertionError(c.getSimpleName() + " not shown");
	}

	/** The drawer's new-account item, then one of its choices (0 demo, 1 real, 2 existing). */
	private static void newAccount(TTMain m, int choice) {
		nav(m, R.id.nav_new_account);
		pick(choice);
	}

	/** The drawer's settings item, then the settings-menu entry with the given id. */
	private static void settings(TTMain m, int id) {
		nav(m, R.id.nav_settings);
		// The settings menu is taken to be the latest alert dialog right after the drawer item.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = menu.getListView();
		// Entries are matched by adapter item id, not by position, and every matching entry is
		// clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == id)
				Shadows.shadowOf(menu).clickOnItem(i);
		TestApp.idle();
	}

	/** Picks an entry of the latest item-list dialog (a chooser or a row's Edit / Delete menu). */
	private static void pick(int item) {
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestApp.idle();
	}

	/** A row of a list as its adapter draws it (clicks on it reach the adapter's listeners). */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		TestApp.idle();
	}

	/** Drags a row by its handle (the right quarter of the row) onto another row. */
	private static void drag(ListView list, int from, int to) {
		// x is two pixels from the right edge, on the handle, and y is five pixels below each
		// row's top. getChildAt counts visible children, so both rows must be on screen.
		float x = list.getWidth() - 2;
		float[] y = {list.getChildAt(from).getTop() + 5, list.getChildAt(to).getTop() + 5};
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y[0], 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y[1], 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y[1], 0));
		TestApp.idle();
	}

	/** Chooses "demo" in LoginEditDlg's server list. */
	private static void demoServer(Dialog d) {
		Spinner server = d.findViewById(R.id.cmbServer);
		for (int i = 0; i < server.getCount(); i++)
			if (((LoginEditDlg.ListItem) server.getItemAtPosition(i)).toID() == 2)
				server.setSelection(i);
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Ticks "save password" and the confirmation of AccountConfirmationDlg / PasswordConfirmationDlg, presses OK; returns the text it showed. */
	private static String confirm(String tag, TTMain m) {
		Dialog d = TestApp.dialog(tag, m);
		((CheckBox) d.findViewById(R.id.chkAutosave)).setChecked(true);
		((CheckBox) d.findViewById(R.id.chkConfirm)).setChecked(true);
		// The shown text is read before OK is pressed, so it is still the text the dialog
		// displayed.
		String shown = ((EditText) d.findViewById(R.id.edtParams)).getText().toString();
		TestApp.clickOk(tag, m);
		return shown;
	}

	@Test
	public void logsInFromTheDrawer() throws Exception {
		TTMain m = offline();
		nav(m, R.id.nav_connect);
		// OK is pressed with the saved credentials already filled in.
		TestApp.clickOk("LoginDlg", m);
		// Connection alone is not enough: the wait also needs quote rows in the list, which arrive
		// after login.
		TestApp.waitFor(() -> m.isConnected() && ((ListView) m.findViewById(R.id.quotes_list)).getCount() > 0);
		TextView header = m.navigationView.getHeaderView(0).findViewById(R.id.textView);
		assertEquals(TradingServer.DEMO_LOGIN, header.getText().toString());
		// Once connected, the drawer's connect item is titled Disconnect.
		assertEquals(m.getString(R.string.IDS_DISCONNECT), m.navigationView.getMenu().findItem(R.id.nav_connect).getTitle());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		TTMain m = offline();
		nav(m, R.id.nav_connect);
		((EditText) TestApp.dialog("LoginDlg", m).findViewById(R.id.edtPassword)).setText("wrong");
		TestApp.clickOk("LoginDlg", m);
		// The failure comes back from the server, so the test waits until the latest alert carries
		// the authorization-failure message.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& m.getString(R.string.IDS_LOGIN_FAIL_AUTH).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		assertFalse(m.isConnected());
	}

	@Test
	public void disconnectsFromTheDrawer() throws Exception {
		TTMain m = TestApp.loggedIn();
		// On a connected activity the connect item disconnects, as the title and header checks
		// below confirm.
		nav(m, R.id.nav_connect);
		assertFalse(m.isConnected());
		assertEquals(Common.ConnState.stClosed, m.connection.state);
		assertEquals(m.getString(R.string.IDS_CONNECT), m.navigationView.getMenu().findItem(R.id.nav_connect).getTitle());
		assertEquals("", ((TextView) m.navigationView.getHeaderView(0).findViewById(R.id.textView)).getText().toString());
	}

	@Test
	public void noticesTheServerClosing() throws Exception {
		TTMain m = TestApp.loggedIn();
		long stopped = System.currentTimeMillis();
		TestApp.server.stop();
		TestApp.waitFor(() -> !m.isConnected());
		// at once, not only when the pings go unanswered 20 s later
		assertTrue(System.currentTimeMillis() - stopped < 5000);
	}

	@Test
	public void cancelsConnecting() throws Exception {
		// a server that takes the connection and never answers the login
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TestApp.settings(silent.getLocalPort(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
			TTMain m = TestApp.start();
			TestApp.clickOk("LoginDlg", m);
			// The status must show the authorization step, so Cancel is pressed while the login is
			// in progress.
			TestApp.waitFor(() -> m.connectDlg != null && m.connectDlg.isShowing() && m.getString(R.string.IDS_LOGIN_AUTHORIZATION)
					.equals(((TextView) m.connectDlg.findViewById(R.id.stcStatus)).getText().toString()));
			m.connectDlg.findViewById(R.id.btnCancel).performClick();
			TestApp.idle();
			assertFalse(m.connectDlg.isShowing());
			assertFalse(m.isConnected());
			// Cancelling leaves the connection closed, not only the dialog hidden.
			assertEquals(Common.ConnState.stClosed, m.connection.state);
		}
	}

	@Test
	public void opensADemoAccount() throws Exception {
		TTMain m = offline();
		// The new account is expected at index before in the server's list.
		int before = TestApp.server.accounts().size();
		newAccount(m, 0);
		Dialog d = shown(NewDemoAccountDlg.class);
		type(d, R.id.edtFirstname, "Ann");
		type(d, R.id.edtLastname, "Lee");
		country(m, d, "Germany");
		type(d, R.id.edtEMail, "ann@example.com");
		d.findViewById(R.id.btnOK).performClick();
		// The confirmation dialog is a fragment that appears after the server answers, so the test
		// waits for its tag.
		TestApp.waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("AccountConfirmationDlg") != null);
		Account a = TestApp.server.accounts().get(before);
		assertEquals("Lee", a.lastName());
		String shown = confirm("AccountConfirmationDlg", m);
		// The confirmation text must contain the login, the password and the phone password that
		// the server created.
		assertTrue(shown, shown.contains(a.login) && shown.contains(a.password()) && shown.contains(a.phonePassword()));
		TestApp.waitFor(() -> m.isConnected() && m.quotesSubscribed);
		assertEquals(a.login, m.getCurrentLogin().user);
		// The account is saved in the LOGINS preferences in the form login:password:0:1, which is
		// the same form the existing-account test checks.
		assertTrue(m.getSharedPreferences("LOGINS", 0).getAll().containsValue(a.login + ":" + a.password() + ":0:1"));
	}

	@Test
	public void opensARealAccount() throws Exception {
		TTMain m = offline();
		// A real-server entry pointing at the test server's port is written, and loadSettings
		// rereads it so the real-account flow connects there.
		m.getSharedPreferences("REAL_SERVERS", 0).edit().putString("Srv0", "127.0.0.1:" + TestApp.server.port() + ":3").commit();
		m.connection.loadSettings();
		newAccount(m, 1);
		Dialog agreement = shown(CustomerAgreementDlg.class);
		// OK is pressed three times with accept checked each time. On the second page, the decline
		// option must carry the decline text.
		for (int step = 0; step < 3; step++) {
			if (step == 1)
				assertEquals(m.getString(R.string.IDS_TERMS_DECLINE),
						((RadioButton) agreement.findViewById(R.id.chkDontAccept)).getText().toString());
			((RadioButton) agreement.findViewById(R.id.chkAccept)).setChecked(true);
			agreement.findViewById(R.id.btnOK).performClick();
		}
		TestApp.idle();
		Dialog form = shown(NewRealAccountDlg.class);
		type(form, R.id.edtFirstname, "Bob");
		type(form, R.id.edtLastname, "Ray");
		type(form, R.id.edtCitizenship, "GB");
		country(m, form, "United Kingdom");
		type(form, R.id.edtCity, "York");
		type(form, R.id.edtState, "YS");
		type(form, R.id.edtEMail, "bob@example.com");
		type(form, R.id.edtPhone, "123");
		((Spinner) form.findViewById(R.id.cmbAccType)).setSelection(1);
		TestApp.idle();
		form.findViewById(R.id.btnOK).performClick();
		// The payments dialog appears only after the form's OK has been accepted.
		Dialog payments = shown(PaymentsDlg.class);
		type(payments, R.id.edtLibertyAccountNo, "U123456");
		type(payments, R.id.edtSecretWord, "owl");
		payments.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("AccountConfirmationDlg") != null);
		// The form and the payments dialog are both closed once the confirmation fragment exists.
		assertFalse(payments.isShowing() || form.isShowing());
		// The server record is looked up by the activity's current login, so that login is already
		// the new real account.
		Account a = TestApp.server.account(m.getCurrentLogin().user);
		assertTrue(a.real);
		assertEquals("Ray", a.lastName());
		String shown = confirm("AccountConfirmationDlg", m);
		// The confirmation shows the new password and the secret word typed in the payments
		// dialog.
		assertTrue(shown, shown.contains(a.password()) && shown.contains("owl"));
		TestApp.waitFor(() -> m.isConnected() && m.isReal() && m.quotesSubscribed);
	}

	@Test
	public void addsAnExistingAccount() throws Exception {
		TTMain m = offline();
		newAccount(m, 2);
		Dialog d = TestApp.dialog("LoginEditDlg", m);
		type(d, R.id.edtLogin, "trader7");
		type(d, R.id.edtPassword, "pw7");
		demoServer(d);
		TestApp.clickOk("LoginEditDlg", m);
		assertTrue(m.getSharedPreferences("LOGINS", 0).getAll().containsValue("trader7:pw7:0:1"));
		// There are two saved logins: the demo login saved before start, and trader7.
		assertEquals(2, m.connection.logins.size());
	}

	@Test
	public void managesSavedLogins() throws Exception {
		TTMain m = TestApp.loggedIn();
		// a second saved login with its own settings and files
		m.connection.logins.add(m.connection.new ConnLogin("old1", "p1", false, true));
		m.connection.saveLogins();
		m.getSharedPreferences("LOGIN_old1", 0).edit().putInt("view_page", 3).commit();
		File dir = new File(m.getFilesDir(), "old1");
		// mkdirs returns false if the directory already exists, which would fail the test.
		assertTrue(dir.mkdirs() && new File(dir, "chart.dat").createNewFile());

		settings(m, 20);
		Dialog d = TestApp.dialog("LoginsDlg", m);
		ListView list = d.findViewById(R.id.listLogins);
		// the connected login can't be edited
		row(list, 0).findViewById(R.id.text1).performClick();
		assertEquals(m.getString(R.string.IDS_LOGIN_EDIT_FORBIDDEN), message(ShadowAlertDialog.getLatestAlertDialog()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// delete old1
		row(list, 1).findViewById(R.id.text1).performClick();
		// Entry 1 of the row's menu deletes the login, and the positive button confirms the
		// deletion.
		pick(1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// add new2
		press(d, DialogInterface.BUTTON_NEUTRAL);
		Dialog add = TestApp.dialog("LoginEditDlg", m);
		type(add, R.id.edtLogin, "new2");
		type(add, R.id.edtPassword, "p2");
		demoServer(add);
		TestApp.clickOk("LoginEditDlg", m);
		// The list now holds the demo login and new2.
		assertEquals(2, list.getAdapter().getCount());
		TestApp.clickOk("LoginsDlg", m);

		java.util.Map<String, ?> saved = m.getSharedPreferences("LOGINS", 0).getAll();
		assertTrue(saved.toString(), saved.containsValue(TradingServer.DEMO_LOGIN + ":" + TradingServer.DEMO_PASSWORD + ":0:1"));
		assertTrue(saved.toString(), saved.toString().contains("new2:p2:"));
		assertFalse(saved.toString(), saved.toString().contains("old1"));
		// Deleting a login also empties its own preferences and removes its files directory.
		assertTrue(m.getSharedPreferences("LOGIN_old1", 0).getAll().isEmpty());
		assertFalse(dir.exists());
		// a saved password may hold a colon: the next start loads it whole
		m.connection.logins.add(m.connection.new ConnLogin("new3", "p:3", false, true));
		m.connection.saveLogins();
		TestApp.close();
		TTMain m2 = TestApp.start();
		assertTrue(m2.connection.logins.stream().anyMatch(l -> l.user.equals("new3") && l.pass.equals("p:3")));
	}

	@Test
	public void editsServerAddressesAndReconnectTime() throws Exception {
		TTMain m = TestApp.loggedIn();
		// A second server on a free loopback port shows which address the next connect uses.
		TradingServer other = new TradingServer(InetAddress.getLoopbackAddress(), 0);
		other.start();
		try {
			settings(m, 21);
			Dialog net = TestApp.dialog("NetworkDlg", m);
			net.findViewById(R.id.demoButton).performClick();
			Dialog addrs = TestApp.dialog("NetworkAddrListDlg", m);
			ListView rows = addrs.findViewById(R.id.listView);
			// add an address, then edit its port to the other server's
			press(addrs, DialogInterface.BUTTON_NEUTRAL);
			Dialog addr = TestApp.dialog("NetworkAddrDlg", m);
			type(addr, R.id.edtAddress, "127.0.0.1");
			// The address is first saved with port 1 and then edited, so both adding and editing
			// are exercised.
			type(addr, R.id.edtPort, "1");
			((CheckBox) addr.findViewById(R.id.chkActive)).setChecked(true);
			TestApp.clickOk("NetworkAddrDlg", m);
			// Row 1 is the address just added. Entry 0 of its menu opens it for editing.
			row(rows, 1).findViewById(R.id.text1).performClick();
			pick(0);
			type(TestApp.dialog("NetworkAddrDlg", m), R.id.edtPort, Integer.toString(other.port()));
			TestApp.clickOk("NetworkAddrDlg", m);
			// drag it to the top and switch the first server off
			drag(rows, 1, 0);
			((CheckBox) row(rows, 1).findViewById(R.id.check)).setChecked(false);
			TestApp.clickOk("NetworkAddrListDlg", m);
			String otherAddr = "127.0.0.1:" + other.port();
			assertEquals(otherAddr, ((TextView) net.findViewById(R.id.demoView)).getText().toString());
			type(net, R.id.edtReconnect, "25");
			TestApp.clickOk("NetworkDlg", m);
			assertEquals(25, m.getSharedPreferences("CONNECT", 0).getInt("Reconnect", 0));
			// The first demo-server entry holds the new address, followed by :1.
			assertEquals(otherAddr + ":1", m.getSharedPreferences("DEMO_SERVERS", 0).getString("Srv0", ""));

			// the next connect goes to the other server
			nav(m, R.id.nav_connect);
			nav(m, R.id.nav_connect);
			TestApp.clickOk("LoginDlg", m);
			TestApp.waitFor(() -> m.isConnected() && other.clients() > 0);
			// The client connected to the other server's port, and the reconnect time of 25 from
			// the dialog is in use.
			assertEquals(other.port(), m.connection.port);
			assertEquals(25, m.getReconnectTime());
		} finally {
			other.stop();
		}
	}

	@Test
	public void deletesAnAddressAndLogsInThroughAProxy() throws Exception {
		TTMain m = TestApp.loggedIn();
		// A plain server socket plays the proxy, so the test can read the client's request to it
		// line by line.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			settings(m, 21);
			Dialog net = TestApp.dialog("NetworkDlg", m);
			String demo = ((TextView) net.findViewById(R.id.demoView)).getText().toString();
			// add a spare address and delete it again
			net.findViewById(R.id.demoButton).performClick();
			Dialog addrs = TestApp.dialog("NetworkAddrListDlg", m);
			press(addrs, DialogInterface.BUTTON_NEUTRAL);
			Dialog addr = TestApp.dialog("NetworkAddrDlg", m);
			type(addr, R.id.edtAddress, "127.0.0.1");
			type(addr, R.id.edtPort, "9");
			((CheckBox) addr.findViewById(R.id.chkActive)).setChecked(true);
			TestApp.clickOk("NetworkAddrDlg", m);
			ListView rows = addrs.findViewById(R.id.listView);
			row(rows, 1).findViewById(R.id.text1).performClick();
			pick(1);
			// After the delete, only the original address remains in the list.
			assertEquals(1, rows.getAdapter().getCount());
			TestApp.clickOk("NetworkAddrListDlg", m);
			assertEquals(demo, ((TextView) net.findViewById(R.id.demoView)).getText().toString());
			// an HTTP proxy with a user
			net.findViewById(R.id.chkProxy).performClick();
			net.findViewById(R.id.btnProxy).performClick();
			Dialog p = TestApp.dialog("NetworkProxyDlg", m);
			((Spinner) p.findViewById(R.id.cmbType)).setSelection(1);
			type(p, R.id.edtServer, "127.0.0.1");
			type(p, R.id.edtPort, Integer.toString(proxy.getLocalPort()));
			p.findViewById(R.id.chkAuth).performClick();
			type(p, R.id.edtUser, "u");
			type(p, R.id.edtPassword, "pw");
			TestApp.clickOk("NetworkProxyDlg", m);
			TestApp.clickOk("NetworkDlg", m);

			nav(m, R.id.nav_connect);
			nav(m, R.id.nav_connect);
			TestApp.clickOk("LoginDlg", m);
			// If no request comes within 15 seconds, accept throws SocketTimeoutException instead
			// of blocking the test.
			proxy.setSoTimeout(15000);
			Socket s;
			BufferedReader in;
			do { // a client left from an earlier test may reach this reused port: not a proxy request
				s = proxy.accept();
				in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			} while (!("CONNECT " + demo + " HTTP/1.1").equals(in.readLine()));
			// After the CONNECT line come the Host line, a Basic Proxy-Authorization line for the
			// user set above, and the blank line that ends the request.
			assertEquals("Host: " + demo, in.readLine());
			assertEquals("Proxy-Authorization: Basic dTpwdw==", in.readLine());
			assertEquals("", in.readLine());
			// the proxy connects the client to the stand-in
			Socket up = new Socket(InetAddress.getLoopbackAddress(), TestApp.server.port());
			s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
			pipe(s, up);
			pipe(up, s);
			TestApp.waitFor(() -> m.isConnected() && m.quotesSubscribed);
			// a proxy without a user and password: the next start loads it too
			m.connection.proxy.auth = false;
			m.connection.proxy.user = m.connection.proxy.pass = "";
			m.connection.saveSettings();
			TestApp.close();
			assertEquals(proxy.getLocalPort(), TestApp.start().connection.proxy.port);
		}
	}

	private static void pipe(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try {
				// Bytes are copied until the source ends or a socket closes, which ends the
				// thread.
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// closed
			}
		});
		// A daemon thread does not keep the JVM running after the test ends.
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void showsAccountProperties() throws Exception {
		TTMain m = TestApp.loggedIn();
		nav(m, R.id.nav_acc_property);
		Dialog d = TestApp.dialog("AccountPropertyDlg", m);
		ExpandableListView list = d.findViewById(R.id.edtList);
		// The properties are filled in from the server's reply, so the test waits for one known
		// value before checking the rest.
		TestApp.waitFor(() -> "Trader".equals(value(list, 2, 3)));
		assertEquals("Demo", value(list, 2, 1));
		assertEquals("1:100", value(list, 0, 4));
		assertEquals(m.getString(R.string.IDS_DEMO), value(list, 0, 1));
		d.dismiss();
		TestApp.idle();
		// the margin page's context item opens it too
		m.onContextItemSelected(15);
		TestApp.idle();
		assertTrue(TestApp.dialog("AccountPropertyDlg", m).isShowing());
	}

	private static String value(ExpandableListView list, int group, int child) {
		// Each child of the expandable list is an AccountPropertyDlg item whose toValue() is the
		// shown value.
		return ((AccountPropertyDlg.ListAdapter.ListItem) list.getExpandableListAdapter().getChild(group, child)).toValue();
	}

	@Test
	public void changesThePassword() throws Exception {
		TTMain m = TestApp.loggedIn();
		Account a = TestApp.server.account(TradingServer.DEMO_LOGIN);
		settings(m, 16);
		// The current password is entered, and the server then issues a new one.
		type(TestApp.dialog("ChangePasswordDlg", m), R.id.edtPassword, TradingServer.DEMO_PASSWORD);
		TestApp.clickOk("ChangePasswordDlg", m);
		TestApp.waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("PasswordConfirmationDlg") != null);
		String shown = confirm("PasswordConfirmationDlg", m);
		// The confirmation shows the password now stored on the server, which differs from the old
		// one.
		assertEquals(a.password(), shown);
		assertFalse(shown.equals(TradingServer.DEMO_PASSWORD));
		// the next login takes the new, saved password
		nav(m, R.id.nav_connect);
		nav(m, R.id.nav_connect);
		TestApp.clickOk("LoginDlg", m);
		// Reconnecting uses the saved new password, so reaching the connected state proves it was
		// saved.
		TestApp.waitFor(() -> m.isConnected());
	}

	@Test
	public void changesThePhonePasswordAfterAWrongOne() throws Exception {
		TTMain m = TestApp.loggedIn();
		Account a = TestApp.server.account(TradingServer.DEMO_LOGIN);
		String old = a.phonePassword();
		settings(m, 17);
		// 999 is taken as the wrong phone password here: the error alert must appear and the
		// server's phone password must stay the same.
		type(TestApp.dialog("ChangePasswordDlg", m), R.id.edtPassword, "999");
		TestApp.clickOk("ChangePasswordDlg", m);
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message(ShadowAlertDialog.getLatestAlertDialog()).startsWith(m.getString(R.string.IDS_CHANGE_PHONE_PASSWORD_ERROR)));
		assertEquals(old, a.phonePassword());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		settings(m, 17);
		// A second try with the correct phone password succeeds, and the confirmation shows the
		// new one.
		type(TestApp.dialog("ChangePasswordDlg", m), R.id.edtPassword, old);
		TestApp.clickOk("ChangePasswordDlg", m);
		TestApp.waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("PasswordConfirmationDlg") != null);
		String shown = confirm("PasswordConfirmationDlg", m);
		assertEquals(a.phonePassword(), shown);
		assertFalse(shown.equals(old));
	}

	@Test
	public void showsAServerSystemMessage() throws Exception {
		TTMain m = TestApp.loggedIn();
		assertEquals(1, TestApp.server.pushSystemMessage("Maintenance at 22:00"));
		ShadowNotificationManager nm = Shadows.shadowOf(m.getSystemService(NotificationManager.class));
		// The message arrives on the server's thread, so the test waits for notification 1 to be
		// posted.
		TestApp.waitFor(() -> nm.getNotification(1) != null);
		// The notification's pending intent must open SystemMessage, with a title extra equal to
		// the notification's title.
		Intent intent = Shadows.shadowOf(nm.getNotification(1).contentIntent).getSavedIntent();
		assertEquals(SystemMessage.class.getName(), intent.getComponent().getClassName());
		assertEquals(intent.getStringExtra("title"), String.valueOf(nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Starting SystemMessage from that intent must show the text the server pushed.
		SystemMessage s = Robolectric.buildActivity(SystemMessage.class, intent).setup().get();
		assertEquals("Maintenance at 22:00", s.stcMessage.getText().toString());
	}

	@Test
	public void exitAsksFirst() throws Exception {
		TTMain m = TestApp.loggedIn();
		m.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_EXIT_QUESTION), message(d));
		// The negative button keeps the activity running, and the positive button after a second
		// back press finishes it.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertFalse(d.isShowing());
		assertFalse(m.isFinishing());
		m.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(m.isFinishing());
	}
}
