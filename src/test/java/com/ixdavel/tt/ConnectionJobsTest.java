package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.ServerSocket;
import com.ixdavel.tt.trans.Common;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stub.Account;
import stub.TradingServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
	/** TTMain with the stand-in's demo1 saved but not connected: the login dialog it opens at start is cancelled. */
	private static TTMain offline() throws Exception {
		TestApp.settings(TestApp.startServer().port(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
		TTMain m = TestApp.start();
		TestApp.dialog("LoginDlg", m).cancel();
		TestApp.idle();
		return m;
	}

	private static void nav(TTMain m, int item) {
		m.navigationView.getMenu().performIdentifierAction(item, 0);
		TestApp.idle();
	}

	private static String message(AlertDialog d) {
		return Shadows.shadowOf(d).getMessage().toString();
	}

	/** The drawer's new-account item, then one of its choices (0 demo, 1 real, 2 existing). */
	private static void newAccount(TTMain m, int choice) {
		nav(m, R.id.nav_new_account);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		TestApp.idle();
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Ticks "save password" and the confirmation of AccountConfirmationDlg / PasswordConfirmationDlg, presses OK; returns the text it showed. */
	private static String confirm(String tag, TTMain m) {
		Dialog d = TestApp.dialog(tag, m);
		((CheckBox) d.findViewById(R.id.chkAutosave)).setChecked(true);
		((CheckBox) d.findViewById(R.id.chkConfirm)).setChecked(true);
		String shown = ((EditText) d.findViewById(R.id.edtParams)).getText().toString();
		TestApp.clickOk(tag, m);
		return shown;
	}

	@Test
	public void logsInFromTheDrawer() throws Exception {
		TTMain m = offline();
		nav(m, R.id.nav_connect);
		TestApp.clickOk("LoginDlg", m);
		TestApp.waitFor(() -> m.isConnected() && ((ListView) m.findViewById(R.id.quotes_list)).getCount() > 0);
		TextView header = m.navigationView.getHeaderView(0).findViewById(R.id.textView);
		assertEquals(TradingServer.DEMO_LOGIN, header.getText().toString());
		assertEquals(m.getString(R.string.IDS_DISCONNECT), m.navigationView.getMenu().findItem(R.id.nav_connect).getTitle());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		TTMain m = offline();
		nav(m, R.id.nav_connect);
		((EditText) TestApp.dialog("LoginDlg", m).findViewById(R.id.edtPassword)).setText("wrong");
		TestApp.clickOk("LoginDlg", m);
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& m.getString(R.string.IDS_LOGIN_FAIL_AUTH).equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		assertFalse(m.isConnected());
		assertEquals(0, TestApp.server.clients());
	}

	@Test
	public void disconnectsFromTheDrawer() throws Exception {
		TTMain m = TestApp.loggedIn();
		nav(m, R.id.nav_connect);
		assertFalse(m.isConnected());
		TestApp.waitFor(() -> TestApp.server.clients() == 0);
		assertEquals(m.getString(R.string.IDS_CONNECT), m.navigationView.getMenu().findItem(R.id.nav_connect).getTitle());
		assertEquals("", ((TextView) m.navigationView.getHeaderView(0).findViewById(R.id.textView)).getText().toString());
	}

	@Test
	public void cancelsConnecting() throws Exception {
		// a server that takes the connection and never answers the login
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TestApp.settings(silent.getLocalPort(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
			TTMain m = TestApp.start();
			TestApp.clickOk("LoginDlg", m);
			TestApp.waitFor(() -> m.connection.state == Common.ConnState.stAuthoriting);
			assertTrue(m.connectDlg.isShowing());
			m.connectDlg.findViewById(R.id.btnCancel).performClick();
			TestApp.idle();
			assertFalse(m.connectDlg.isShowing());
			assertFalse(m.isConnected());
			assertEquals(Common.ConnState.stClosed, m.connection.state);
		}
	}

	@Test
	public void opensADemoAccount() throws Exception {
		TTMain m = offline();
		int before = TestApp.server.accounts().size();
		newAccount(m, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.edtFirstname, "Ann");
		type(d, R.id.edtLastname, "Lee");
		((Spinner) d.findViewById(R.id.cmbCountry)).setSelection(1);
		type(d, R.id.edtEMail, "ann@example.com");
		d.findViewById(R.id.btnOK).performClick();
		TestApp.waitFor(() -> m.getSupportFragmentManager().findFragmentByTag("AccountConfirmationDlg") != null);
		Account a = TestApp.server.accounts().get(before);
		assertEquals("Lee", a.lastName());
		String shown = confirm("AccountConfirmationDlg", m);
		assertTrue(shown, shown.contains(a.login) && shown.contains(a.password()) && shown.contains(a.phonePassword()));
		TestApp.waitFor(() -> m.isConnected() && m.quotesSubscribed);
		assertEquals(a.login, m.getCurrentLogin().user);
		assertTrue(m.getSharedPreferences("LOGINS", 0).getAll().containsValue(a.login + ":" + a.password() + ":0:1"));
	}

	@Test
	public void exitAsksFirst() throws Exception {
		TTMain m = TestApp.loggedIn();
		m.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_EXIT_QUESTION), message(d));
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
