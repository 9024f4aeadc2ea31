/*
 * Robolectric tests put a logged-in TTMain on its chart page and check the chart commands:
 * instrument, timeframe, bar type, crosshair and measurer, display toggles, touch gestures and
 * colour scheme. Each command is checked in the chart view's state and, through draw, in the
 * pixels it renders. Helpers find the newest dialog that belongs to this activity and click its
 * rows by position or by actionTag. Each click is followed by idling the main looper, so the
 * click's work has run before the assertions. Most tests start from chart(), and close() shuts the
 * activity after every test.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import com.google.android.material.navigation.NavigationView;
import com.ixdavel.tt.go.BarChart;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.trans.CTTime;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import stub.TradingServer;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, so comparing two draw() results
 * can show that a command changed the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartJobsTest {
	/** A TTMain kept in its controller, logged in, with the quotes of its instruments arriving. */
	static ActivityController<TTMain> launch() throws Exception {
		TestApp.loggedIn();
		return TestApp.controller;
	}

	/** Each test closes its TTMain, so that it leaves nothing running for the next test. */
	@After
	public void close() {
		TestApp.close();
	}

	/** Logged in, on the chart page (drawer nav_chart), with the bars of the chart's instrument loaded and drawn once. */
	static TTMain chart() throws Exception {
		TTMain m = launch().get();
		((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_chart, 0);
		// Both conditions are needed: bars can be in storage before the view reports it is ready
		// to draw them.
		TestApp.waitFor(() -> !m.storage.graph_bars.isEmpty() && m.chartView.getReady());
		draw(m);
		return m;
	}

	/** The dialog this TTMain showed last (a TTMain of an earlier test may still show its own). */
	static Dialog latest(TTMain m) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The search runs from the newest shown dialog back, so a dialog reopened later wins over
		// an older one.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			// A dialog's context is often a wrapper such as a theme wrapper, so the chain of base
			// contexts is followed until it reaches m or a context that is not a wrapper.
			while (c != m && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (c == m)
				return shown.get(i);
		}
		// This is reached when no shown dialog leads back to m, including when none was shown at
		// all.
		throw new AssertionError("no dialog");
	}

	static AlertDialog alert(TTMain m) {
		// The cast fails with ClassCastException if this activity's latest dialog is not an
		// AlertDialog.
		return (AlertDialog) latest(m);
	}

	/** The chart as the screen shows it: its pixels. */
	static int[] draw(TTMain m) {
		// The bitmap matches the view's laid-out size, so the view must already have a non-zero
		// width and height.
		Bitmap b = Bitmap.createBitmap(m.chartView.getWidth(), m.chartView.getHeight(), Bitmap.Config.ARGB_8888);
		m.chartView.draw(new Canvas(b));
		// Pixels are stored row by row, so index 0 is the top-left pixel, which colourScheme
		// compares with the background colour.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	/** Picks a row of the latest list dialog. */
	static void choose(TTMain m, int item) {
		Shadows.shadowOf(alert(m)).clickOnItem(item);
		// Idling runs the work the click posted, so the caller sees its effect at once.
		TestApp.idle();
	}

	/** Clicks the row of the latest IconContextMenu whose action tag is tag. */
	static void menu(TTMain m, int tag) throws Exception {
		AlertDialog d = alert(m);
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			// getField finds only public fields, so every row item must declare a public int
			// actionTag, or NoSuchFieldException ends the test.
			Field f = item.getClass().getField("actionTag");
			f.setAccessible(true);
			// Only the first row with a matching tag is clicked.
			if (f.getInt(item) == tag) {
				Shadows.shadowOf(d).clickOnItem(i);
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + tag);
	}

	/** The chart's context menu from the toolbar's context button, then its item tag. */
	static void chartMenu(TTMain m, int tag) throws Exception {
		// A RoboMenuItem with the button's id stands in for a real toolbar tap. Idling afterwards
		// lets the context menu dialog appear before menu() looks for it.
		m.onOptionsItemSelected(new RoboMenuItem(R.id.contextButton));
		TestApp.idle();
		menu(m, tag);
	}

	static void touch(TTMain m, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The down time and event time are equal and the meta state is 0, so each event is a fresh
		// single-pointer touch.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		m.chartView.dispatchTouchEvent(e);
		e.recycle();
	}

	static void idleFor(long ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** In the instrument list (the chart's instruments, then "more"), the first instrument the chart does not show. */
	private static void chooseOtherInstrument(TTMain m) {
		android.widget.ListView rows = alert(m).getListView();
		// Row 0 is skipped when it names the instrument already charted, so the choice always
		// switches instruments. For example, if the first row shows the current chart's own
		// instrument, row 1 is picked.
		int row = rows.getItemAtPosition(0).toString().equals(m.storage.getCurrency(m.chart_currency).name) ? 1 : 0;
		choose(m, row);
	}

	/** Waits for the bars of id and checks they are its own: the newest closes near its bid. */
	private static void assertCharted(TTMain m, int id) {
		// The wait covers the instrument switch, the page, the view's readiness and the loaded
		// bars, because these settle at different times.
		TestApp.waitFor(() -> m.chart_currency == id && m.view_page == 1 && m.chartView.getReady() && !m.storage.graph_bars.isEmpty());
		BarChart bars = (BarChart) m.chartView.getBarChart();
		assertTrue(m.storage.graph_bars.size() > 100);
		float bid = m.getQuote(id);
		// The newest bar's value must lie within 1 % of the bid. For a bid of 1.2 the tolerance is
		// 0.012, which tells this instrument's bars apart from another's.
		assertEquals(bid, bars.getValue(0), bid * 0.01);
		// Bar 5 is a sample for checking that a bar's high is not below its low.
		assertTrue(bars.getBar(5).HighPrice >= bars.getBar(5).LowPrice);
		assertTrue(m.chartView.draw_frames.get(0).getCaption().contains(m.storage.getCurrency(id).name));
	}

	@Test
	public void chartsAnInstrument() throws Exception {
		TTMain m = launch().get();
		// quotes page: a row, then Chart in its menu
		android.widget.ListView quotes = m.findViewById(R.id.quotes_list);
		TestApp.waitFor(() -> quotes.getCount() > 1);
		// The row of the instrument already charted is avoided, so assertCharted proves a change
		// of instrument.
		int row = m.quotesView.getItemID(0) == m.chart_currency ? 1 : 0;
		int id = m.quotesView.getItemID(row);
		// The row view is built from the adapter and passed in as the clicked view. This reaches
		// the list's item-click handler, which opens the row's menu.
		quotes.performItemClick(quotes.getAdapter().getView(row, null, quotes), row, row);
		TestApp.idle();
		menu(m, 37);
		assertCharted(m, id);
		// the chart's context menu: instruments
		chartMenu(m, 100);
		chooseOtherInstrument(m);
		assertNotEquals(id, m.chart_currency);
		assertCharted(m, m.chart_currency);
		// the toolbar's instrument button
		int before = m.chart_currency;
		m.findViewById(R.id.instrumentButton).performClick();
		chooseOtherInstrument(m);
		assertNotEquals(before, m.chart_currency);
		assertCharted(m, m.chart_currency);
	}

	@Test
	public void timeframesReloadBarsOfThatInterval() throws Exception {
		TTMain m = chart();
		int[] minutes = {1, 5, 15, 30, 60, 240, 1440, 10080};
		// Index i is also the row picked in the interval list, so that list must be in the same
		// order as minutes.
		for (int i = minutes.length - 1; i >= 0; i--) {
			int want = minutes[i];
			// The current interval is skipped because the wait below would already be satisfied
			// and could not prove a reload.
			if (want == m.chart_interval)
				continue;
			m.findViewById(R.id.intervalButton).performClick();
			choose(m, i);
			TestApp.waitFor(() -> m.chart_interval == want && m.chartView.getReady() && m.storage.graph_bars.size() > 2);
			// Bar 1 is newer than bar 2, so their gap is one interval.
			CTTime older = m.storage.graph_bars.get(2).Time, newer = m.storage.graph_bars.get(1).Time;
			// The gap is compared in seconds. For 240 minutes it must be 14400.
			assertEquals(want * 60, CTTime.GetDiff_Slow(newer, older));
		}
		// and from the chart's own context menu
		chartMenu(m, 105);
		// The loop ends on 1 minute, or on 5 if the chart started at 1, so row 4 (minutes[4] = 60)
		// is always a real change.
		choose(m, 4);
		TestApp.waitFor(() -> m.chart_interval == 60 && m.chartView.getReady());
	}

	@Test
	public void barsCandlesOrLine() throws Exception {
		TTMain m = chart();
		int[][] seen = new int[3][];
		// The row index is used directly as the expected bar-view type.
		for (int type = 0; type < 3; type++) {
			m.findViewById(R.id.typeButton).performClick();
			choose(m, type);
			assertEquals(type, m.chartView.getBarView());
			seen[type] = draw(m);
		}
		// Only neighbouring types are compared, so each switch must change the rendered picture.
		assertFalse(Arrays.equals(seen[0], seen[1]));
		assertFalse(Arrays.equals(seen[1], seen[2]));
		chartMenu(m, 101);
		// The loop left type 2 on screen, so picking row 0 from the context menu is a real switch
		// back.
		choose(m, 0);
		assertTrue(m.chartView.isBarsView());
	}

	/**
	 * Counts graph objects of the given type across every frame of the chart.
	 */
	private static int countType(TTMain m, int type) {
		int n = 0;
		for (DrawFrame f : m.chartView.draw_frames)
			for (IGraphObject o : f.gobject_list)
				if (o.type == type)
					n++;
		return n;
	}

	private static void popup(TTMain m, int id) {
		m.findViewById(R.id.crosshairButton).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The shadow's click listener is called with the menu item found by id, which takes the
		// place of a tap on the popup.
		Shadows.shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
		TestApp.idle();
	}

	@Test
	public void crosshairAndMeasurer() throws Exception {
		TTMain m = chart();
		int[] plain = draw(m);
		// Item 114 turns the crosshair on, as the next assertions check.
		popup(m, 114);
		assertTrue(m.chartView.isCrosshairOn());
		assertEquals(1, countType(m, IGraphObject.eCrosshair));
		assertFalse(Arrays.equals(plain, draw(m)));
		// the measurer takes the crosshair's place
		popup(m, 120);
		assertTrue(m.chartView.isMeasurerOn());
		assertEquals(0, countType(m, IGraphObject.eCrosshair));
		assertEquals(1, countType(m, IGraphObject.eMeasurer));
		// from the chart's context menu: off again
		chartMenu(m, 120);
		assertFalse(m.chartView.isMeasurerOn());
		assertEquals(0, countType(m, IGraphObject.eMeasurer));
		chartMenu(m, 114);
		assertTrue(m.chartView.isCrosshairOn());
	}

	@Test
	public void displayTogglesChangeTheChart() throws Exception {
		TTMain m = chart();
		// grid, periods and indent change the picture
		for (int tag : new int[] {116, 119, 115}) {
			// A fresh picture is taken before each toggle, so each comparison sees the effect of
			// only that toggle.
			int[] before = draw(m);
			chartMenu(m, tag);
			assertFalse("toggle " + tag, Arrays.equals(before, draw(m)));
		}
		assertFalse(m.chartView.isShowGrid());
		assertFalse(m.chartView.isShowPeriods());
		assertFalse(m.chartView.isIndentOn());
		chartMenu(m, 124);
		assertFalse(m.chartView.isShowPositions());
		chartMenu(m, 125);
		assertFalse(m.chartView.isShowOrders());
		chartMenu(m, 123);
		assertFalse(m.chartView.isPriceAutoscaleOn());
		chartMenu(m, 117);
		assertFalse(m.chartView.isAutoscrollOn());
		// A second press of tag 117 restores autoscroll, so this tag flips the setting rather than
		// only clearing it.
		chartMenu(m, 117);
		assertTrue(m.chartView.isAutoscrollOn());
	}

	@Test
	public void scrollPinchAndGoToMarket() throws Exception {
		TTMain m = chart();
		// The x position of bar 0 before dragging is the reference that tag 118 must bring back
		// exactly.
		int x0 = m.chartView.getX(0);
		int cy = m.chartView.getHeight() / 2;
		// drag the chart right: older bars come in
		touch(m, MotionEvent.ACTION_DOWN, 50, cy);
		// Moving in two 100-pixel steps drags the chart 200 pixels to the right in total.
		touch(m, MotionEvent.ACTION_MOVE, 150, cy);
		touch(m, MotionEvent.ACTION_MOVE, 250, cy);
		touch(m, MotionEvent.ACTION_UP, 250, cy);
		assertTrue(m.chartView.getX(0) > x0);
		chartMenu(m, 118);
		assertEquals(x0, m.chartView.getX(0));
		// two fingers spread apart widen the bars
		int width = m.chartView.getBarWidth();
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[0].id = 0;
		pp[1].id = 1;
		// The gap between the two fingers grows from 40 to 120 to 200 pixels along one line.
		float[][] spans = {{100, 140}, {60, 180}, {20, 220}};
		// The pointer index 1 is shifted into the action bits, so the first event reports the
		// second finger going down. The two MOVE events follow it.
		int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
		for (int k = 0; k < spans.length; k++) {
			MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			pc[0].x = spans[k][0];
			pc[1].x = spans[k][1];
			pc[0].y = pc[1].y = cy;
			// The event holds 2 pointers, no meta or button state, x and y precision of 1, and
			// zero for device, edge flags, source and flags.
			MotionEvent e = MotionEvent.obtain(t, t, actions[k], 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			m.chartView.dispatchTouchEvent(e);
			e.recycle();
		}
		assertTrue(m.chartView.getBarWidth() > width);
	}

	@Test
	public void colourScheme() throws Exception {
		TTMain m = chart();
		// Colour 0 is compared with the top-left pixel later, so it is used here as the background
		// colour.
		int background = m.chartView.getColor(0);
		// settings item 48
		m.onMainMenuCommand(36);
		TestApp.idle();
		menu(m, 48);
		AlertDialog d = (AlertDialog) TestApp.dialog("ChartColorSchemeDlg", m);
		Spinner schemes = d.findViewById(R.id.cmbScheme);
		int pick = -1;
		// The last scheme that differs from the current one and has a different colour 0 is
		// picked, so the background must visibly change.
		for (int i = 0; i < schemes.getCount(); i++)
			if (!schemes.getItemAtPosition(i).toString().equals(m.chart_scheme)
					&& IChart.get_default_color(schemes.getItemAtPosition(i).toString(), 0) != background)
				pick = i;
		// If no scheme qualified, pick is still -1, getItemAtPosition returns null and the test
		// fails here.
		String scheme = schemes.getItemAtPosition(pick).toString();
		schemes.setSelection(pick);
		TestApp.idle();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// After the scheme dialog's OK, the alert this activity shows next must also be accepted
		// before chart_scheme changes.
		alert(m).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(scheme, m.chart_scheme);
		int now = m.chartView.getColor(0);
		assertNotEquals(background, now);
		// The top-left pixel of a new drawing must already have the new background colour.
		assertEquals(now, draw(m)[0]);
		// the chart's context menu offers it too
		chartMenu(m, 48);
		assertTrue(TestApp.dialog("ChartColorSchemeDlg", m).isShowing());
	}
}
