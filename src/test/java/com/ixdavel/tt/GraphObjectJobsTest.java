/*
 * Robolectric tests of chart drawing objects in TTMain. Each test launches the app on the chart
 * page through ChartJobsTest. It draws objects by clicking gobjectsButton and then a menu tool,
 * and drives them by long presses on the chart that open an object's context menu. objects gathers
 * the live objects from every DrawFrame's gobject_list, so assertions compare these very
 * instances. describe turns objects into text, so those reloaded after a restart can be compared
 * with those drawn before. TestApp.close runs after every test.
 */
package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.ui.GObjectListDlg;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphObjectJobsTest {
	/**
	 * Menu string ids of the eleven tools, drawn in this order by
	 * drawsEveryObjectKeptAfterRestart. The array's length is also the object count expected in
	 * the saved preferences.
	 */
	static final int[] TOOLS = {R.string.IDS_CHART_GOBJECT_TRENDLINE, R.string.IDS_CHART_GOBJECT_TRENDLINE_RAY,
			R.string.IDS_CHART_GOBJECT_HORIZONTAL, R.string.IDS_CHART_GOBJECT_VERTICAL, R.string.IDS_CHART_GOBJECT_CHANNEL,
			R.string.IDS_CHART_GOBJECT_CHANNEL_RAY, R.string.IDS_CHART_GOBJECT_FIBONACCI,
			R.string.IDS_CHART_GOBJECT_FIBONACCI_EXT, R.string.IDS_CHART_GOBJECT_RECTANGLE,
			R.string.IDS_CHART_GOBJECT_TRIANGLE, R.string.IDS_CHART_GOBJECT_OVAL};

	/** Logged in, on the chart page with bars drawn. */
	private static ActivityController<TTMain> launch() throws Exception {
		ActivityController<TTMain> c = ChartJobsTest.launch();
		TTMain m = c.get();
		m.setCurrentTab(1);
		// Waits until bars are loaded and the chart view reports ready, so the draw that follows
		// has bars to paint.
		TestApp.waitFor(() -> !m.storage.graph_bars.isEmpty() && m.chartView.getReady());
		ChartJobsTest.draw(m);
		return c;
	}

	@After
	public void close() {
		TestApp.close();
	}

	/** gobjectsButton, then the tool of that menu: the object drawn. */
	private static IGraphObject draw(TTMain m, int tool) throws Exception {
		// The count before the click is the index the new object must take. The method relies on
		// the new object ending up last in the concatenated frame lists.
		int n = objects(m).size();
		m.findViewById(R.id.gobjectsButton).performClick();
		TestApp.idle();
		ChartJobsTest.menu(m, tool);
		List<IGraphObject> l = objects(m);
		assertEquals(n + 1, l.size());
		return l.get(n);
	}

	private static List<IGraphObject> objects(TTMain m) {
		List<IGraphObject> l = new ArrayList<>();
		// Concatenates the lists in frame order into a new list, so callers can compare or filter
		// it without touching the frames.
		for (DrawFrame f : m.chartView.draw_frames)
			l.addAll(f.gobject_list);
		return l;
	}

	private static String describe(List<IGraphObject> l) {
		StringBuilder s = new StringBuilder();
		// Each object is written as its type, " ray " when endless, then both points' time and
		// value, ending in "; ". Only points 0 and 1 are read, so any further points are not part
		// of the text.
		for (IGraphObject o : l)
			s.append(o.type).append(o.isEndless() ? " ray " : " ").append(o.points[0].tm.get()).append('/')
					.append(o.points[0].value).append(' ').append(o.points[1].tm.get()).append('/').append(o.points[1].value).append("; ");
		return s.toString();
	}

	private static void touch(TTMain m, int action, int x, int y) {
		ChartJobsTest.touch(m, action, x, y);
	}

	/**
	 * Long press on the object: the object's context menu, then its item tag. The press is where only this
	 * object is; on a selected object not at its points, which are handles that resize it.
	 */
	private static void objectMenu(TTMain m, IGraphObject o, int tag) throws Exception {
		ChartJobsTest.draw(m);
		DrawFrame frame = m.chartView.draw_frames.get(0);
		// Both points are mapped through the first frame only, so the object must sit in
		// draw_frames.get(0).
		Point p0 = new Point(m.chartView.getX(o.points[0].tm), frame.getY(o.points[0].value));
		Point p1 = new Point(m.chartView.getX(o.points[1].tm), frame.getY(o.points[1].value));
		// The first candidates are the nine points at tenths along the segment from point 0 to
		// point 1. k = 0 and 10 are skipped, so no candidate lands on an endpoint. For example,
		// with p0 = (100, 200) and p1 = (200, 100), k = 3 gives (130, 170).
		List<Point> tries = new ArrayList<>();
		for (int k = 1; k < 10; k++)
			tries.add(new Point(p0.x + (p1.x - p0.x) * k / 10, p0.y + (p1.y - p0.y) * k / 10));
		// Only an unselected object also gets a scan of the whole frame every 2 pixels, for
		// objects not hit on the straight segment between their two points.
		if (!o.isSelected())
			for (int x = frame.getRect().left; x < frame.getRect().right; x += 2)
				for (int y = frame.getRect().top; y < frame.getRect().bottom; y += 2)
					tries.add(new Point(x, y));
		// The first candidate that hits this object and no other is kept. If none does, p stays
		// null and the touch below throws a NullPointerException, failing the test.
		Point p = null;
		for (Point t : tries)
			if (p == null && o.isTarget(t) && objects(m).stream().noneMatch(other -> other != o && other.isTarget(t)))
				p = t;
		touch(m, MotionEvent.ACTION_DOWN, p.x, p.y);
		// The second of idle between down and up at the same spot is what makes the touch a long
		// press.
		ChartJobsTest.idleFor(1000);
		touch(m, MotionEvent.ACTION_UP, p.x, p.y);
		TestApp.idle();
		ChartJobsTest.menu(m, tag);
	}

	/** Levels, then the first level typed key by key, then OK: the object's dialog shows the level. */
	private static void typeLevel(TTMain m, Dialog dlg, String level) {
		dlg.findViewById(R.id.btnLevels).performClick();
		TestApp.idle();
		Dialog levels = TestApp.dialog("ListEditDlg", m);
		ListView rows = levels.findViewById(R.id.listView);
		// Row 0's editor is taken from the adapter rather than from the list's children, and
		// cleared before typing.
		EditText edit = rows.getAdapter().getView(0, null, rows).findViewById(R.id.text1);
		edit.setText("");
		// Typing through the virtual keyboard's key events, not setText, sends the level through
		// the field's key handling as a keyboard would.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(level.toCharArray()))
			edit.dispatchKeyEvent(key);
		levels.findViewById(R.id.btnOK).performClick();
		TestApp.idle();
		assertTrue(((TextView) dlg.findViewById(R.id.edtLevels)).getText().toString().contains(level));
	}

	@Test
	public void drawsEveryObjectKeptAfterRestart() throws Exception {
		ActivityController<TTMain> c = launch();
		TTMain m = c.get();
		for (int tool : TOOLS) {
			// The result of ChartJobsTest.draw before and after each tool must differ, showing the
			// new object changed the drawn chart.
			int[] before = ChartJobsTest.draw(m);
			IGraphObject o = draw(m, tool);
			assertTrue(o.isSelected());
			assertFalse("drawn " + o.getName(), Arrays.equals(before, ChartJobsTest.draw(m)));
		}
		String drawn = describe(objects(m));
		// The saved count is read after destroy, from preferences named after the demo login, the
		// chart's currency number padded to six digits, and frame 0. For example, currency 7 gives
		// CHART000007.
		c.pause().stop().destroy();
		// kept in the login's preferences of that chart
		String frame = String.format(java.util.Locale.ENGLISH, "LOGIN_%s_CHART%06d_FRAME_0", stub.TradingServer.DEMO_LOGIN, m.chart_currency);
		assertEquals(TOOLS.length, m.getSharedPreferences(frame, 0).getInt("GObjectCount", 0));

		// A fresh launch must restore the same types, ray flags, point times and values, in the
		// same order.
		TTMain again = launch().get();
		assertEquals(drawn, describe(objects(again)));
	}

	@Test
	public void editsEveryKindInItsDialog() throws Exception {
		TTMain m = launch().get();
		for (int tool : TOOLS) {
			IGraphObject o = draw(m, tool);
			// An endless Fibonacci object is still edited; only the other endless objects are
			// skipped.
			if (o.isEndless() && o.type != IGraphObject.eFibonacci)
				continue; // the ray of a line or channel has the same dialog
			int color = o.color;
			// The new object starts selected. Unselecting it first lets objectMenu scan the whole
			// frame for a press point.
			m.findViewById(R.id.btnUnselect).performClick();
			// Tag 132 opens a dialog, read as the latest one. Tag 133, used later, removes the
			// object, as the contains check shows.
			objectMenu(m, o, 132);
			Dialog dlg = ChartJobsTest.latest(m);
			if (o.type == IGraphObject.eFibonacci)
				typeLevel(m, dlg, "12.5");
			dlg.findViewById(R.id.btnColor).performClick();
			TestApp.idle();
			GridView colors = TestApp.dialog("ColorPickerDialog", m).findViewById(R.id.grdColors);
			// The cell depends on the current color. The checks after OK require the color to
			// change and to equal the picked cell's item.
			int pick = color == 0xFFFF0000 ? 13 : 5;
			colors.performItemClick(colors.getAdapter().getView(pick, null, colors), pick, pick);
			TestApp.idle();
			dlg.findViewById(R.id.btnOK).performClick();
			TestApp.idle();
			// Both checks read o.color after OK, so the dialog must write the color back into this
			// same object instance.
			assertNotEquals(o.getName(), color, o.color);
			assertEquals(o.getName(), (int) colors.getAdapter().getItem(pick), o.color);
			objectMenu(m, o, 133);
			assertFalse(objects(m).contains(o));
		}
	}

	@Test
	public void selectsAndDeletesObjects() throws Exception {
		TTMain m = launch().get();
		IGraphObject line = draw(m, R.string.IDS_CHART_GOBJECT_TRENDLINE);
		IGraphObject box = draw(m, R.string.IDS_CHART_GOBJECT_RECTANGLE);
		IGraphObject level = draw(m, R.string.IDS_CHART_GOBJECT_HORIZONTAL);
		View unselect = m.findViewById(R.id.btnUnselect);
		unselect.performClick();
		// btnUnselect clears every selection and then hides itself. Tag 130 selects an object and
		// shows the button again; tag 131 unselects it.
		assertFalse(line.isSelected() || box.isSelected() || level.isSelected());
		assertEquals(View.INVISIBLE, unselect.getVisibility());
		objectMenu(m, line, 130);
		assertTrue(line.isSelected());
		assertEquals(View.VISIBLE, unselect.getVisibility());
		objectMenu(m, line, 131);
		assertFalse(line.isSelected());
		// delete the selected ones (after a confirmation)
		objectMenu(m, box, 130);
		objectMenu(m, line, 134);
		ChartJobsTest.alert(m).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(Arrays.asList(line, level), objects(m));
		// the list of objects: tick one and delete it
		m.findViewById(R.id.gobjectsButton).performClick();
		TestApp.idle();
		ChartJobsTest.menu(m, R.string.IDS_CHART_GOBJECT_LIST);
		Dialog list = ChartJobsTest.latest(m);
		assertTrue(list instanceof GObjectListDlg);
		ListView rows = list.findViewById(R.id.indicatorList);
		assertEquals(3, rows.getCount()); // the chart, then its two objects
		((CheckBox) rows.getAdapter().getView(2, null, rows).findViewById(R.id.text1)).setChecked(true);
		list.findViewById(R.id.btnDelete).performClick();
		TestApp.idle();
		ChartJobsTest.alert(m).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(Arrays.asList(line), objects(m));
		list.cancel();
		TestApp.idle();
		// delete all
		draw(m, R.string.IDS_CHART_GOBJECT_OVAL);
		objectMenu(m, line, 135);
		ChartJobsTest.alert(m).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(objects(m).isEmpty());
	}
}
