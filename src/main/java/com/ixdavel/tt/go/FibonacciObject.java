/*
 * Draws and edits a two-anchor Fibonacci level object: each enabled ratio in levels becomes a
 * horizontal line at that fraction of the vertical distance between the anchors, with a percentage
 * or price label. Style settings are read from the x provider under key 24 and written back by
 * applyChanges. Touch handling runs in a fixed order. hitTest picks a mode and records both
 * anchors plus the touch position. move or resize then apply the total finger offset to that
 * record, snap x to a bar with getProximalX and store the result as time and value points. next
 * and setPoint drive placement of the anchors by state.
 */
package com.ixdavel.tt.go;

import android.graphics.Point;
import android.graphics.Rect;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Locale;
import java.util.Map;

public class FibonacciObject extends IGraphObject {
	public FibonacciObject(TTMain kern, IXProvider x, IYProvider y, boolean endless) {
		super(kern, x, y);

		setEndless(endless);
		// Key 24 is read here and written back by applyChanges, so both sides must use the same
		// key.
		color = xProvider.getColor(24);
		width = xProvider.getWidth(24);
		style = xProvider.getStyle(24);
		show_value = xProvider.getShowValues(24);
		parseLevels(xProvider.getLevels(24));

		type = 4;

		// Allocated up front so move and resize have snapshot points to offset even before hitTest
		// has filled them.
		int_points = new Point[2];
		int_points[0] = new Point();
		int_points[1] = new Point();

		last_point = new Point();
	}

	Point[] int_points;
	Point last_point;

	public String getName() {
		return String.format(Common.locale, "%s (%s)", kernel.loadString(R.string.IDS_CHART_GOBJECT_FIBONACCI), Common.toStringShort(points[0].tm, true, false));
	}

	public void resetColors() {
		color = xProvider.getColor(24);
	}

	public boolean draw(Painter painter) {

		if (!super.draw(painter))
			return false;

		Point p1t = new Point();
		Point p2t = new Point();
		// Base stroke for levels; a selected object also gets a halo that is lineWeight * 2 wider
		// than this.
		float weight = lineWeight * width;
		int r = xProvider.getMarkerSize() / 2;

		if (!points[0].isEmpty()) {
			p1t.x = xProvider.getX(bar_index[0]);
			p1t.y = yProvider.getY(points[0].value);
			if (isSelected()) {
				painter.drawEllipse(p1t.x - r, p1t.y - r, p1t.x + r, p1t.y + r, xProvider.getDefaultColor(70), lineWeight, style);
			}
		}

		if (!points[1].isEmpty()) {
			p2t.x = xProvider.getX(bar_index[1]);
			p2t.y = yProvider.getY(points[1].value);
			if (isSelected()) {
				painter.drawEllipse(p2t.x - r, p2t.y - r, p2t.x + r, p2t.y + r, xProvider.getDefaultColor(70), lineWeight, style);
			}

			// A level's y is p1.y plus ratio times this screen distance: with p1.y 100, p2.y 300
			// and ratio 0.5, the line sits at y 200.
			double diff2 = p2t.y - p1t.y;
			Point calc_point = new Point();
			calc_point.x = Math.min(p1t.x, p2t.x);

			// Lines run to the right edge of the plot when endless, otherwise they stop at the
			// later anchor.
			int ex = yProvider.getRect().right;

			if (!isEndless())
				ex = Math.max(p1t.x, p2t.x);

			if (isSelected()) {
				// The halo pass comes before the normal pass, so the coloured lines and labels are
				// painted over it.
				painter.drawLine(p1t.x, p1t.y, p2t.x, p2t.y, xProvider.getDefaultColor(70), weight + lineWeight * 2, style);

				for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
					// Only levels whose flag is nonzero are drawn; hitTest and isTarget apply the
					// same filter.
					if (entry.getValue() != 0) {
						calc_point.y = p1t.y + (int) (entry.getKey() * diff2);
						painter.drawLine(calc_point.x, calc_point.y, ex, calc_point.y, xProvider.getDefaultColor(70), weight + lineWeight * 2, style);
					}
				}
			}

			for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
				if (entry.getValue() != 0) {
					calc_point.y = p1t.y + (int) (entry.getKey() * diff2);
					painter.drawLine(calc_point.x, calc_point.y, ex, calc_point.y, color, weight, style);

					// The label box is 40 pixels wide and one time-text height tall, and sits just
					// above the line at its left end.
					Rect rect = new Rect(calc_point.x, calc_point.y - xProvider.getTimesHeight(), calc_point.x + 40, calc_point.y + 1);
					if (!show_value) {
						painter.drawText(String.format(Locale.ENGLISH, "%.2f%%", entry.getKey() * 100), rect, 8, color);
					} else {
						// Price at the ratio, interpolated between the anchor values: anchors 1.10
						// and 1.20 with ratio 0.382 give 1.1382, shown as 38.20% followed by the
						// price at the rate precision.
						float val = points[0].value + (points[1].value - points[0].value) * entry.getKey();
						painter.drawText(String.format(Locale.ENGLISH, "%.2f%% (%s)", entry.getKey() * 100, Common.toString(val, yProvider.getRatePrecision())), rect, 8, color);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Only a selected object takes touches. An anchor hit selects resizing of that anchor, and a
	 * level-line hit selects ePreMove. Each hit records the anchors and touch point that move and
	 * resize measure from.
	 */
	public boolean hitTest(Point point) {
		if (!isSelected())
			return false;

		Point p1t = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point p2t = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));

		// Passing the same point as both ends makes the nearness test a distance check against
		// that anchor.
		if (isNearToSegment(p1t, p1t, point)) // near point1
		{
			state = TObjState.eMovePoint1;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = point;
			return true;
		}

		if (isNearToSegment(p2t, p2t, point)) // near point2
		{
			state = TObjState.eMovePoint2;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = point;
			return true;
		}

		int ex = yProvider.getRect().right;
		if (!isEndless()) {
			ex = Math.max(p1t.x, p2t.x);

		}
		// The x range is half-open: the left end counts, ex itself does not.
		if (point.x >= Math.min(p1t.x, p2t.x) && point.x < ex) // within the level lines
		{
			double diff2 = p2t.y - p1t.y;

			for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
				if (entry.getValue() != 0) {
					double v = p1t.y + (int) (entry.getKey() * diff2);

					// The tolerance is the provider's sense size, compared with the same truncated
					// level y that draw uses.
					if (Math.abs(v - point.y) < xProvider.getSenseSize()) {
						state = TObjState.ePreMove;
						int_points[0] = getPoint1();
						int_points[1] = getPoint2();
						last_point = point;
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Uses the same geometry as hitTest, but does not require selection and changes no state or
	 * snapshot.
	 */
	public boolean isTarget(Point point) {
		Point p1t = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point p2t = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));

		if (isNearToSegment(p1t, p1t, point)) // near point1
		{
			return true;
		}

		if (isNearToSegment(p2t, p2t, point)) // near point2
		{
			return true;
		}

		int ex = yProvider.getRect().right;
		if (!isEndless()) {
			ex = Math.max(p1t.x, p2t.x);

		}
		if (point.x >= Math.min(p1t.x, p2t.x) && point.x < ex) // within the level lines
		{
			double diff2 = p2t.y - p1t.y;

			for (Map.Entry<Float, Integer> entry : levels.entrySet()) {
				if (entry.getValue() != 0) {
					double v = p1t.y + (int) (entry.getKey() * diff2);

					if (Math.abs(v - point.y) < xProvider.getSenseSize())
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * eComplete moves on to placing the second anchor, and finishing either anchor returns to
	 * eComplete; any other state is left unchanged.
	 */
	public void next() {
		if (state == TObjState.eComplete) {
			state = TObjState.eMovePoint2;
		} else if (state == TObjState.eMovePoint1 || state == TObjState.eMovePoint2) {
			state = TObjState.eComplete;
		}
	}

	/**
	 * Only the two anchor-moving states accept a point; every other state returns false.
	 */
	public boolean setPoint(Point point) {
		switch (state) {
			case eMovePoint1:
				return setPoint1(point);
			case eMovePoint2:
				return setPoint2(point);
		}
		return false;
	}

	public void move(Point point) {
		if (!last_point.equals(point)) {

			Point p1 = getPoint1();
			Point p2 = getPoint2();

			// hitTest saved last_point and it is not updated here, so dx and dy are the total drag
			// offset. With anchors recorded at (100,50) and (200,80), a press at (150,60) and the
			// finger at (160,70), the candidates are (110,60) and (210,90) before x is snapped.
			int dx = (point.x - last_point.x);
			int dy = (point.y - last_point.y);
			Point temp_point1 = new Point(int_points[0].x + dx, int_points[0].y + dy);
			Point temp_point2 = new Point(int_points[1].x + dx, int_points[1].y + dy);

			temp_point1.x = xProvider.getProximalX(temp_point1.x);
			temp_point2.x = xProvider.getProximalX(temp_point2.x);

			// Anchors are rewritten and a redraw requested only when snapping yields a position
			// different from the current one, so movement within a bar causes no redraw.
			if (!p1.equals(temp_point1) || !p2.equals(temp_point2)) {
				state = TObjState.eMove;
				setPoint1(temp_point1);
				setPoint2(temp_point2);
				xProvider.redraw(false);
			}
		}
	}

	public void resize(Point point) {
		// Works like move but shifts only the anchor chosen by hitTest; in other states nothing
		// happens.
		if (!last_point.equals(point)) {
			if (state == TObjState.eMovePoint1) {
				Point p1 = getPoint1();
				Point temp_point1 = new Point(int_points[0].x + (point.x - last_point.x), int_points[0].y + (point.y - last_point.y));

				temp_point1.x = xProvider.getProximalX(temp_point1.x);

				if (!p1.equals(temp_point1)) {
					setPoint1(temp_point1);
					xProvider.redraw(false);
				}
			} else if (state == TObjState.eMovePoint2) {
				Point p2 = getPoint2();
				Point temp_point2 = new Point(int_points[1].x + (point.x - last_point.x), int_points[1].y + (point.y - last_point.y));

				temp_point2.x = xProvider.getProximalX(temp_point2.x);

				if (!p2.equals(temp_point2)) {
					setPoint2(temp_point2);
					xProvider.redraw(false);
				}
			}
		}
	}

	public boolean setPoint1(Point point1) {
		// Screen x becomes a time and screen y a value, so the anchor is stored in data terms and
		// getPoint1 maps it back through bar_index.
		SPoint p1 = new SPoint(xProvider.getTime(point1.x), yProvider.getValue(point1.y));
		return setPointValue(0, p1);
	}

	public boolean setPoint2(Point point2) {
		SPoint p2 = new SPoint(xProvider.getTime(point2.x), yProvider.getValue(point2.y));
		return setPointValue(1, p2);
	}

	public Point getPoint1() {
		// Rebuilds screen coordinates from the stored bar index and value on each call.
		return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
	}

	public Point getPoint2() {
		return new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
	}

	public void applyChanges() {
		xProvider.setColor(24, color);
		xProvider.setWidth(24, width);
		xProvider.setStyle(24, style);
		xProvider.setShowValues(24, show_value);
		xProvider.setLevels(24, composeLevels());
	}
}
