/*
 * Robolectric tests of chart indicators. Each test opens a chart through ChartJobsTest.chart, adds
 * indicators by chart type number through IndicatorsAddDlg, and checks the result in the chart
 * view's frames. indicators gathers every chart of every DrawFrame whose type isn't 0. add
 * identifies the new indicator as the difference from the list taken before. The IndicatorsEditDlg
 * editor stays open after each add, so tests either dismiss it or keep using it to edit, reorder
 * and delete. TestApp.close runs after every test.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.ui.IndicatorsAddDlg;
import com.ixdavel.tt.ui.IndicatorsDeleteDlg;
import com.ixdavel.tt.ui.IndicatorsEditDlg;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndicatorJobsTest {
	/**
	 * 27 chart type numbers, each matched against ListItem.chartType in IndicatorsAddDlg. openKind
	 * fails with "no kind" for any number that no row has.
	 */
	static final int[] KINDS = {13, 15, 12, 14, 16, 17, 18, 3, 6, 19, 4, 25, 11, 2, 5, 9, 20, 7, 8, 21, 10, 1, 22, 23, 24, 26, 27};

	private static List<IChart> indicators(TTMain m) {
		List<IChart> l = new ArrayList<>();
		for (DrawFrame f : m.chartView.draw_frames)
			for (IChart c : f.chart_list)
				if (c.getChartType() != 0)
					l.add(c);
		return l;
	}

	/** The indicators button, then (from the editor) Add, then the kind in IndicatorsAddDlg: its settings dialog. */
	private static Dialog openKind(TTMain m, int kind) {
		m.findViewById(R.id.indicatorsButton).performClick();
		TestApp.idle();
		Dialog d = ChartJobsTest.latest(m);
		// The button can show either the editor or the add dialog. The branch handles both, and
		// the assertion after it fails on any other dialog.
		if (d instanceof IndicatorsEditDlg) {
			d.findViewById(R.id.btnAdd).performClick();
			TestApp.idle();
			d = ChartJobsTest.latest(m);
		}
		assertTrue(d instanceof IndicatorsAddDlg);
		ExpandableListView list = d.findViewById(R.id.indicatorList);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Walks every group and child. The matching child's view is built through the adapter and
		// its text1 clicked. This must close the add dialog and leave the next dialog as the
		// latest one: the kind's settings, or an alert when a limit is reached.
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (((IndicatorsAddDlg.ListAdapter.ListItem) a.getChild(g, c)).chartType == kind) {
					a.getChildView(g, c, false, null, list).findViewById(android.R.id.text1).performClick();
					TestApp.idle();
					assertFalse(d.isShowing());
					return ChartJobsTest.latest(m);
				}
		throw new AssertionError("no kind " + kind);
	}

	/** Adds the kind with its dialog's defaults (OK); the editor opens after it and is left open. */
	private static IChart add(TTMain m, int kind) {
		List<IChart> before = indicators(m);
		Dialog kindDlg = openKind(m, kind);
		kindDlg.findViewById(R.id.btnOK).performClick();
		TestApp.idle();
		assertFalse(kindDlg.isShowing());
		List<IChart> after = indicators(m);
		// removeAll drops every chart that was there before OK, so exactly one new chart must
		// remain.
		after.removeAll(before);
		assertEquals(1, after.size());
		assertTrue(ChartJobsTest.latest(m) instanceof IndicatorsEditDlg);
		return after.get(0);
	}

	/** How many of the loaded bars the indicator has a value for. */
	private static int values(TTMain m, IChart c) {
		int n = 0;
		// Counts bar indexes 0 to size - 1 whose value is neither the null marker that
		// Common.Is_NL tests for nor NaN. The tests only need the count to be above zero.
		for (int i = 0; i < m.storage.graph_bars.size(); i++)
			if (!Common.Is_NL(c.getValue(i)) && !Float.isNaN(c.getValue(i)))
				n++;
		return n;
	}

	/** In the editor: Delete, tick the row named name (every row for null), Delete. */
	private static void delete(TTMain m, Dialog edit, String name) {
		edit.findViewById(R.id.btnDelete).performClick();
		TestApp.idle();
		Dialog del = ChartJobsTest.latest(m);
		assertTrue(del instanceof IndicatorsDeleteDlg);
		ListView list = del.findViewById(R.id.indicatorList);
		// Ticks every row when name is null, otherwise the rows whose text equals name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name == null || list.getAdapter().getItem(i).toString().equals(name))
				tick(list, i);
		del.findViewById(R.id.btnDelete).performClick();
		TestApp.idle();
	}

	private static void tick(ListView list, int row) {
		android.view.View box = list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1);
		// A row whose text1 view isn't a CheckBox is left as it is.
		if (box instanceof CheckBox)
			((CheckBox) box).setChecked(true);
	}

	@After
	public void close() {
		TestApp.close();
	}

	@Test
	public void addsEveryKindWithValuesFromTheBars() throws Exception {
		TTMain m = ChartJobsTest.chart();
		// Each kind is added, checked, reopened from the editor and then deleted, so every pass
		// starts with no indicators and a single frame.
		for (int kind : KINDS) {
			IChart c = add(m, kind);
			assertEquals(kind, c.getChartType());
			assertTrue("kind " + kind + " has values", values(m, c) > 0);
			// its settings dialog opens from the editor too and keeps it computing
			Dialog edit = ChartJobsTest.latest(m);
			ListView rows = edit.findViewById(R.id.indicatorList);
			// The row is found by the indicator's name. Clicking it opens the settings on top of
			// the editor, and OK there must leave the indicator with values.
			int row = position(rows, c.getChartName());
			rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
			TestApp.idle();
			Dialog settings = ChartJobsTest.latest(m);
			assertNotEquals(edit, settings);
			settings.findViewById(R.id.btnOK).performClick();
			TestApp.idle();
			assertFalse(settings.isShowing());
			assertTrue("kind " + kind + " has values", values(m, c) > 0);
			delete(m, edit, null);
			// with no indicator left the editor closes
			assertFalse(edit.isShowing());
			assertTrue(indicators(m).isEmpty());
			// The frame count back to 1 shows that a kind that had a window of its own also took
			// that window away.
			assertEquals(1, m.chartView.draw_frames.size());
		}
	}

	@Test
	public void limitsOfFifteenIndicatorsAndNineWindows() throws Exception {
		TTMain m = ChartJobsTest.chart();
		// the chart and 8 indicators in windows of their own: no ninth
		for (int i = 0; i < 8; i++) {
			add(m, 5);
			ChartJobsTest.latest(m).dismiss();
			TestApp.idle();
		}
		assertEquals(9, m.chartView.draw_frames.size());
		Dialog refused = openKind(m, 5);
		assertEquals(m.getString(R.string.IDS_TOO_MANY_DET_INDICATORS), Shadows.shadowOf((android.app.AlertDialog) refused).getMessage().toString());
		refused.dismiss();
		// overlays still fit, up to 15 indicators in all
		for (int i = 0; i < 7; i++) {
			add(m, 1);
			ChartJobsTest.latest(m).dismiss();
			TestApp.idle();
		}
		assertEquals(15, indicators(m).size());
		refused = openKind(m, 1);
		assertEquals(m.getString(R.string.IDS_TOO_MANY_INDICATORS), Shadows.shadowOf((android.app.AlertDialog) refused).getMessage().toString());
		assertEquals(15, indicators(m).size());
	}

	@Test
	public void editReorderAndDeleteIndicators() throws Exception {
		TTMain m = ChartJobsTest.chart();
		IChart ma = add(m, 1);
		// The editor is dismissed after the first two adds; the third leaves it open for the rest
		// of the test.
		ChartJobsTest.latest(m).dismiss();
		IChart rsi = add(m, 7);
		ChartJobsTest.latest(m).dismiss();
		IChart macd = add(m, 2);
		IndicatorsEditDlg edit = (IndicatorsEditDlg) ChartJobsTest.latest(m);
		ListView rows = edit.findViewById(R.id.indicatorList);
		assertEquals(4, rows.getCount()); // chart and MA, RSI, MACD: in frame order
		// edit: the moving average over 5 bars instead of 14
		float before = ma.getValue(0);
		int row = position(rows, ma.getChartName());
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		TestApp.idle();
		Dialog maDlg = ChartJobsTest.latest(m);
		((android.widget.EditText) maDlg.findViewById(R.id.edtPeriod)).setText("5");
		maDlg.findViewById(R.id.btnOK).performClick();
		TestApp.idle();
		assertEquals(5, ma.getPeriod());
		assertNotEquals(before, ma.getValue(0), 0);
		assertTrue(edit.isShowing());
		// reorder: drag the MACD window above the RSI window
		DrawFrame rsiFrame = (DrawFrame) rsi.getYProvider(), macdFrame = (DrawFrame) macd.getYProvider();
		assertTrue(m.chartView.draw_frames.indexOf(rsiFrame) < m.chartView.draw_frames.indexOf(macdFrame));
		drag(rows, position(rows, macd.getChartName()), position(rows, rsi.getChartName()));
		assertTrue(m.chartView.draw_frames.indexOf(macdFrame) < m.chartView.draw_frames.indexOf(rsiFrame));
		// delete the RSI only: its window goes, the editor stays with the rest
		delete(m, edit, rsi.getChartName());
		assertFalse(m.chartView.draw_frames.contains(rsiFrame));
		assertEquals(2, indicators(m).size());
		assertTrue(edit.isShowing());
	}

	private static int position(ListView rows, String name) {
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getAdapter().getItem(i).toString().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	/** Drags a row by its handle (the last quarter of the row) onto another row. */
	private static void drag(ListView rows, int from, int to) {
		// Touches 5 pixels in from the right edge and 5 pixels below the tops of the source and
		// target rows. getChildAt takes a child index, so adapter positions match it only while
		// the list isn't scrolled.
		float x = rows.getWidth() - 5;
		float y0 = rows.getChildAt(from).getTop() + 5, y1 = rows.getChildAt(to).getTop() + 5;
		long t = android.os.SystemClock.uptimeMillis();
		// All three events share one timestamp, and each is recycled after dispatch.
		for (Object[] step : new Object[][] {{MotionEvent.ACTION_DOWN, y0}, {MotionEvent.ACTION_MOVE, y1}, {MotionEvent.ACTION_UP, y1}}) {
			MotionEvent e = MotionEvent.obtain(t, t, (Integer) step[0], x, (Float) step[1], 0);
			rows.dispatchTouchEvent(e);
			e.recycle();
		}
		TestApp.idle();
	}

	@Test
	public void frameSplitterResizesTheWindows() throws Exception {
		TTMain m = ChartJobsTest.chart();
		add(m, 5);
		ChartJobsTest.latest(m).dismiss();
		ChartJobsTest.draw(m);
		DrawFrame main = m.chartView.draw_frames.get(0), momentum = m.chartView.draw_frames.get(1);
		// The splitter is grabbed 1 pixel below the first frame's bottom and dragged down 40. For
		// example, a bottom of 400 must become 440 within 2 pixels, and the second frame's top
		// must follow within 8.
		int bottom = main.getRect().bottom, x = main.getRect().width() / 2;
		ChartJobsTest.touch(m, MotionEvent.ACTION_DOWN, x, bottom + 1);
		ChartJobsTest.touch(m, MotionEvent.ACTION_MOVE, x, bottom + 41);
		ChartJobsTest.touch(m, MotionEvent.ACTION_UP, x, bottom + 41);
		assertEquals(bottom + 40, main.getRect().bottom, 2);
		assertEquals(main.getRect().bottom, momentum.getRect().top, 8);
	}

	@Test
	public void closingTheAddDialogRedrawsTheChart() throws Exception {
		TTMain m = ChartJobsTest.chart();
		ChartJobsTest.chartMenu(m, 126);
		Dialog add = ChartJobsTest.latest(m);
		assertTrue(add instanceof IndicatorsAddDlg);
		// Clearing the flag first means only an invalidation after cancel counts.
		Shadows.shadowOf(m.chartView).clearWasInvalidated();
		add.cancel();
		// Main looper tasks run one at a time until the dialog leaves customDialogs. The loop
		// never ends if the dialog stays there.
		while (m.customDialogs.contains(add))
			Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		assertTrue(Shadows.shadowOf(m.chartView).wasInvalidated());
	}
}
