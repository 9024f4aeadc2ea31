/*
 * Checks that TTMain comes up with its toolbar, its navigation menu and eight page views, and that
 * with no saved login it asks how to get an account. A second test starts it on a wide screen and
 * checks its tab host. Each test starts TTMain through TestApp.start, which first stops the timer
 * and connection of any TTMain an earlier test left running.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TabHost;
import com.google.android.material.navigation.NavigationView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsWithPagesAndNewAccountChooser() {
		TTMain m = TestApp.start();
		assertNotNull(m.findViewById(R.id.toolbar));
		NavigationView nav = m.findViewById(R.id.nav_view);
		assertNotNull(nav.getMenu().findItem(R.id.nav_connect));
		assertNotNull(nav.getMenu().findItem(R.id.nav_new_account));
		assertNotNull(m.quotesView);
		assertNotNull(m.chartView);
		assertNotNull(m.sumposView);
		assertNotNull(m.positionsView);
		assertNotNull(m.ordersView);
		assertNotNull(m.marginView);
		assertNotNull(m.acchistView);
		assertNotNull(m.ordhistView);
		// with no saved login, logon() asks how to get an account once the addresses are sorted
		TestApp.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// Waiting until the newest alert is no longer a ProgressDialog skips the progress shown
		// before it, so the chooser is then the newest alert, with three entries.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.IDS_NEW_ACCOUNT_QUESTION), Shadows.shadowOf(chooser).getTitle());
		assertEquals(3, chooser.getListView().getCount());
	}

	@Test
	@Config(qualifiers = "sw600dp", shadows = GuardedTabHost.class)
	public void tabletHasTabs() {
		// The sw600dp qualifier selects the layout with a TabHost; GuardedTabHost shadows it so
		// the test can look a tab spec up by its tag.
		TTMain m = TestApp.start();
		TabHost tabs = m.findViewById(android.R.id.tabhost);
		GuardedTabHost shadow = (GuardedTabHost) Shadows.shadowOf(tabs);
		assertNotNull(shadow.getSpecByTag(m.getString(R.string.IDS_ORDHISTORY_T)));
		// Tab index and page number differ: tab 0 sets view_page to 1.
		tabs.setCurrentTab(0);
		assertEquals(1, m.view_page);
	}
}
