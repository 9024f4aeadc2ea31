/*
 * Robolectric tests, run with native graphics, for TTMain's settings and panels: trade defaults,
 * misc options, theme, language, deal-result dialog, about box, toolbar menu and log panel. login
 * starts a new server and logs in. restart closes the running activity and logs in again, so saved
 * preferences are read back by a new TTMain. Settings dialogs are opened through the drawer and
 * picked in the settings list by command id. Fragment dialogs are then found by tag and confirmed
 * with TestApp.clickOk.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.navigation.NavigationView;
import com.ixdavel.tt.ui.MakeDealDlg;
import com.ixdavel.tt.ui.OperResultDlg;
import java.time.Duration;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stub.TradingServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
	/** Each test closes its TTMain, so no connection of it outlives the test. */
	@After
	public void close() {
		TestApp.close();
	}

	/** A new stand-in server and a TTMain logged in to it. */
	private TTMain login() throws Exception {
		TestApp.settings(TestApp.startServer().port(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
		return relogin();
	}

	/** The running TTMain closes; a new one starts and logs in with the saved login. */
	private TTMain restart() {
		TestApp.close();
		return relogin();
	}

	private TTMain relogin() {
		// Both result dialogs are created here so that later calls to isShowing and findViewById
		// on them have built views.
		TTMain m = TestApp.logIn();
		// Android's showDialog creates a managed dialog before onPrepareDialog; Robolectric's does not
		m.operSuccessDlg.create();
		m.operErrorDlg.create();
		return m;
	}

	/** Drawer item, as a tap on it in the navigation view. */
	private static void drawer(TTMain m, int id) {
		((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
		TestApp.idle();
	}

	/** Drawer → Settings → the list item whose command is cmd. */
	private static void settingsItem(TTMain m, int cmd) {
		drawer(m, R.id.nav_settings);
		// The nav_settings item shows the settings list as the activity's managed dialog with id
		// 2.
		AlertDialog list = (AlertDialog) Shadows.shadowOf(m).getDialogById(2);
		ListView lv = list.getListView();
		// The item is matched by its id, not its position. A missing command fails the test.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItemId(i) == cmd) {
				Shadows.shadowOf(list).clickOnItem(i);
				TestApp.idle();
				return;
			}
		throw new AssertionError("no settings item " + cmd);
	}

	private static MakeDealDlg openDeal(TTMain m) {
		m.findViewById(R.id.dealButton).performClick();
		TestApp.idle();
		return dealDialog(m);
	}

	private static MakeDealDlg dealDialog(TTMain m) {
		// Exactly one custom dialog must be open, so index 0 is the deal dialog.
		assertEquals(1, m.customDialogs.size());
		return (MakeDealDlg) m.customDialogs.get(0);
	}

	/** A market buy through MakeDealDlg; waits until the server holds one more position. */
	private static void buy(TTMain m) {
		// The server's position count is taken first, so the assertion shows that this buy added
		// exactly one.
		int before = TestApp.server.account(TradingServer.DEMO_LOGIN).positions().size();
		MakeDealDlg d = openDeal(m);
		d.findViewById(R.id.btnBuy).performClick();
		// The deal dialog closes when the request finishes.
		TestApp.waitFor(() -> !d.isShowing());
		assertEquals(before + 1, TestApp.server.account(TradingServer.DEMO_LOGIN).positions().size());
	}

	private static boolean resultShown(TTMain m) {
		return m.operSuccessDlg.isShowing();
	}

	/** An alert with this message is on screen. */
	private static boolean shownMessage(String msg) {
		// Every shown dialog is scanned, because the newest one need not be the alert carrying the
		// message.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && msg.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	@Test
	public void tradeDefaultsAreUsedByTheNextDealAndKeptAfterRestart() throws Exception {
		TTMain m = login();
		// Item 34 opens SettingsTradeDlg.
		settingsItem(m, 34);
		Dialog s = TestApp.dialog("SettingsTradeDlg", m);
		((EditText) s.findViewById(R.id.edtVolume)).setText("3");
		s.findViewById(R.id.btnDeviation).performClick();
		TestApp.idle();
		Dialog dev = TestApp.dialog("DeviationDlg", m);
		((EditText) dev.findViewById(R.id.edtValue)).setText("12");
		TestApp.clickOk("DeviationDlg", m);
		// Non-digits are stripped, so any text shown around the deviation number does not matter.
		assertEquals("12", ((TextView) s.findViewById(R.id.edtDeviation)).getText().toString().replaceAll("\\D", ""));
		((CheckBox) s.findViewById(R.id.chkUseLock)).setChecked(false);
		TestApp.clickOk("SettingsTradeDlg", m);
		assertFalse(s.isShowing());

		MakeDealDlg d = openDeal(m);
		// The next deal dialog starts with the saved volume and deviation, and its lock box is
		// disabled.
		assertEquals(3, Double.parseDouble(((EditText) d.findViewById(R.id.edtVolume)).getText().toString()), 0);
		assertEquals("12", ((TextView) d.findViewById(R.id.edtDeviation)).getText().toString().replaceAll("\\D", ""));
		assertFalse(d.findViewById(R.id.chkLock).isEnabled());
		d.cancel();

		TTMain m2 = restart();
		// A distinct activity proves the values below come from saved settings, not from memory.
		assertNotSame(m, m2);
		d = openDeal(m2);
		assertEquals(3, Double.parseDouble(((EditText) d.findViewById(R.id.edtVolume)).getText().toString()), 0);
		assertEquals(12, m2.deviation);
		assertFalse(m2.use_lock);
		// a deal the server refuses (too little margin) leaves the lock box disabled
		MakeDealDlg big = d;
		((EditText) big.findViewById(R.id.edtVolume)).setText("9000000");
		big.findViewById(R.id.btnBuy).performClick();
		// The buy button is enabled again once the refused request has finished.
		TestApp.waitFor(() -> big.findViewById(R.id.btnBuy).isEnabled());
		assertTrue(big.isShowing());
		assertTrue(TestApp.server.account(TradingServer.DEMO_LOGIN).positions().isEmpty());
		assertFalse(big.findViewById(R.id.chkLock).isEnabled());
	}

	@Test
	public void tradeDefaultsRefuseABadVolume() throws Exception {
		TTMain m = login();
		settingsItem(m, 34);
		Dialog s = TestApp.dialog("SettingsTradeDlg", m);
		((EditText) s.findViewById(R.id.edtVolume)).setText("abc");
		TestApp.clickOk("SettingsTradeDlg", m);
		// The bad volume keeps the dialog open and leaves volume_start at 100000.
		assertTrue(s.isShowing());
		assertEquals(100000, m.volume_start, 0);
	}

	@Test
	public void tradeAndMiscSettingsNeedAConnection() throws Exception {
		TTMain m = login();
		// On a connected app this drawer item disconnects, as the next assertion checks.
		drawer(m, R.id.nav_connect);
		assertFalse(m.isConnected());
		settingsItem(m, 34);
		settingsItem(m, 35);
		// Without a connection, neither settings dialog is added to the fragment manager.
		assertNull(m.getSupportFragmentManager().findFragmentByTag("SettingsTradeDlg"));
		assertNull(m.getSupportFragmentManager().findFragmentByTag("SettingsMiscDlg"));
	}

	@Test
	public void miscSettingsAreSavedAndApplied() throws Exception {
		TTMain m = login();
		// Item 35 opens SettingsMiscDlg.
		settingsItem(m, 35);
		Dialog s = TestApp.dialog("SettingsMiscDlg", m);
		assertTrue(((CheckBox) s.findViewById(R.id.chkShowDealRes)).isChecked());
		((CheckBox) s.findViewById(R.id.chkShowDealRes)).setChecked(false);
		((EditText) s.findViewById(R.id.edtChartMaximum)).setText("40");
		TestApp.clickOk("SettingsMiscDlg", m);
		assertFalse(s.isShowing());
		// Both values are stored in the login's preferences under these keys.
		assertEquals(40, m.getLoginPreferences().getInt("chart_maximum", 0));
		assertFalse(m.getLoginPreferences().getBoolean("show_deal_res", true));

		// the chart loads the new number of bars
		int other = m.storage.currencies.values().stream().filter(c -> c.isSubscribed() && c.id != m.chart_currency)
				.findFirst().get().id;
		m.setChart(other);
		// The load fetches 40 bars, the new maximum.
		TestApp.waitFor(() -> m.storage.graph_bars.size() == 40);
		// a deal shows no result
		buy(m);
		assertFalse(resultShown(m));
	}

	@Test
	public void miscSettingsRefuseTooManyBars() throws Exception {
		TTMain m = login();
		settingsItem(m, 35);
		Dialog s = TestApp.dialog("SettingsMiscDlg", m);
		((EditText) s.findViewById(R.id.edtChartMaximum)).setText("2001");
		TestApp.clickOk("SettingsMiscDlg", m);
		assertTrue(s.isShowing());
		assertEquals(200, m.chart_depths);
	}

	@Test
	public void themeChoiceAppliesAtTheNextStart() throws Exception {
		TTMain m = login();
		assertTrue(isLight(m));
		settingsItem(m, 55);
		// Item 1 of the theme choice is picked. The app shows a question, and the running theme
		// stays light until restart.
		Shadows.shadowOf(m.alertDialog).clickOnItem(1);
		TestApp.idle();
		assertTrue(shownMessage(m.getString(R.string.IDS_THEME_QUESTION)));
		assertTrue(isLight(m));

		TTMain m2 = restart();
		assertFalse(m2.themeIsLight);
		assertFalse(isLight(m2));
	}

	private static boolean isLight(TTMain m) {
		TypedValue v = new TypedValue();
		// True only when the theme defines isLightTheme with a nonzero value.
		return m.getTheme().resolveAttribute(R.attr.isLightTheme, v, true) && v.data != 0;
	}

	@Test
	public void languageChoiceAppliesAfterRestart() throws Exception {
		TTMain m = login();
		drawer(m, R.id.nav_language);
		AlertDialog choice = m.alertDialog;
		assertEquals(11, choice.getListView().getCount());
		int ru = -1;
		// Russian is found by its label, so the test does not depend on where it sits among the 11
		// entries.
		for (int i = 0; i < 11; i++)
			if (choice.getListView().getAdapter().getItem(i).toString().equals(m.getString(R.string.IDS_LANGUAGE_RUSSIAN)))
				ru = i;
		Shadows.shadowOf(choice).clickOnItem(ru);
		TestApp.idle();
		assertTrue(shownMessage(m.getString(R.string.IDS_LANGUAGE_QUESTION)));
		// The choice is stored in the COMMON preferences, and the restarted app reads it back.
		assertEquals(0x419, m.getSharedPreferences("COMMON", 0).getInt("languageID", 0));

		TTMain m2 = restart();
		assertEquals(new Locale("ru"), m2.getResources().getConfiguration().locale);
		assertEquals(0x419, m2.getLanguageID());
		// the quotes page's header reads in Russian
		TextView header = m2.findViewById(R.id.currency_header);
		assertTrue(header.isShown());
		// The restarted app uses the ru locale, so the quotes header shows its Russian string.
		assertEquals("Инструмент", header.getText().toString());
	}

	@Test
	public void dontShowAgainHidesTheNextDealResult() throws Exception {
		TTMain m = login();
		buy(m);
		TestApp.waitFor(() -> resultShown(m));
		OperResultDlg r = m.operSuccessDlg;
		CheckBox dont = r.findViewById(R.id.chkDontShow);
		assertTrue(dont.isShown());
		// Checking the box and closing with Cancel turns off the result dialog for later deals.
		dont.setChecked(true);
		r.findViewById(R.id.btnCancel).performClick();
		TestApp.idle();
		assertFalse(r.isShowing());

		buy(m);
		// The second buy leaves operSuccessDlg hidden.
		assertFalse(resultShown(m));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		// No login is needed: the about box is available right after start.
		TTMain m = TestApp.start();
		drawer(m, R.id.nav_about);
		Dialog d = TestApp.dialog("AboutDlg", m);
		String v = ((TextView) d.findViewById(R.id.edtVersion)).getText().toString();
		assertTrue(v, v.startsWith(m.getString(R.string.IDS_VERSION)));
		// The version text ends in three numbers, each followed by ". " except the last.
		assertTrue(v, v.matches(".*\\d+\\. \\d+\\. \\d+"));
	}

	@Test
	public void toolbarButtonOpensThePageContextMenu() throws Exception {
		TTMain m = login();
		Toolbar tb = m.findViewById(R.id.toolbar);
		// The toolbar button opens the current page's context menu as the newest alert dialog.
		tb.getMenu().performIdentifierAction(R.id.contextButton, 0);
		TestApp.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		ListView lv = menu.getListView();
		int deal = -1;
		// Item 43 of that menu opens the deal dialog, which dealDialog then asserts.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItemId(i) == 43)
				deal = i;
		Shadows.shadowOf(menu).clickOnItem(deal);
		TestApp.idle();
		dealDialog(m);
	}

	@Test
	public void logPanelExpandsCollapsesAndShowsTrace() throws Exception {
		TTMain m = TestApp.start();
		// trace writes straight into the log panel's text view.
		m.trace("hello log");
		assertTrue(((TextView) m.findViewById(R.id.logView)).getText().toString().contains("hello log"));
		// The collapsed height is recorded so the second click can be checked against it.
		int small = m.findViewById(R.id.logLayout).getLayoutParams().height;
		m.findViewById(R.id.logButton).performClick();
		// 500 ms of looper time lets the panel's size change finish before its height is read.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Expanded, the panel's height equals the padding128 dimension.
		assertEquals((int) m.getResources().getDimension(R.dimen.padding128), m.findViewById(R.id.logLayout).getLayoutParams().height);
		m.findViewById(R.id.logButton).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(small, m.findViewById(R.id.logLayout).getLayoutParams().height);
	}
}
