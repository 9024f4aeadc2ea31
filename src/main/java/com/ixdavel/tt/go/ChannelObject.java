/*
 * Models a chart channel built from four anchor points, each stored as a time and price with a bar
 * index and turned into pixels through the x and y providers. draw connects points 0–1 and 2–3,
 * adds level lines offset from the first line, and extends lines to the chart edge when the object
 * is endless. Touch handling runs in a set order: hitTest picks a marker or line, sets state and
 * snapshots the points into int_points and the touch into last_point. setPoint, move and resize
 * then apply the drag relative to that snapshot. Setting one point also shifts its linked partner
 * (0 with 3, 1 with 2).
 */
package com.ixdavel.tt.go;

import android.graphics.Point;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Map;

/**
 * Класс "Канал"
 */
public class ChannelObject extends IGraphObject {

	/**
	 * Snapshot of the anchor pixels taken by hitTest: slots 0–3 hold the four points, and slots 4
	 * and 5 hold the midpoints of the two lines, filled only when a midpoint marker is hit. move
	 * and resize add the drag offset to this snapshot rather than to the current points, so
	 * repeated drag calls do not accumulate rounding.
	 */
	Point[] int_points;
	/**
	 * Touch position stored when hitTest accepted the touch; the drag offset is curpos minus this
	 * point.
	 */
	Point last_point;

	public ChannelObject(TTMain parent, IXProvider xprov, IYProvider yprov, boolean endless) {
		super(parent, xprov, yprov);
		setEndless(endless);

		// Colour, width, style and levels come from provider settings under key 23 for an endless
		// channel and 22 otherwise; applyChanges writes back under the same key.
		color = xProvider.getColor(isEndless() ? 23 : 22);
		width = xProvider.getWidth(isEndless() ? 23 : 22);
		style = xProvider.getStyle(isEndless() ? 23 : 22);
		parseLevels(xProvider.getLevels(isEndless() ? 23 : 22));
		type = 2;

		// Six preallocated points so int_points holds no null before the first hitTest, which
		// later replaces the entries with fresh Point objects.
		int_points = new Point[6];
		int_points[0] = new Point();
		int_points[1] = new Point();
		int_points[2] = new Point();
		int_points[3] = new Point();
		int_points[4] = new Point();
		int_points[5] = new Point();
		last_point = new Point();
	}

	/**
	 * Возвращает наименование объекта
	 * @return наименование объекта
	 */
	public String getName() {
		// The name joins the localized channel label with a short form of the first point's time.
		return String.format(Common.locale, "%s (%s)", kernel.loadString(R.string.IDS_CHART_GOBJECT_CHANNEL), Common.toStringShort(points[0].tm, true, false));
	}

	public void resetColors() {
		color = xProvider.getColor(isEndless() ? 23 : 22);
	}

	/**
	 * Рисует объект
	 * @param p графические примитивы для рисования
	 * @return признак того, был ли объект нарисован
	 */
	public boolean draw(Painter p) {
		// When the base class declines to draw, nothing is painted and false goes back to the
		// caller.
		if (!super.draw(p)) return false;

		Point p1 = new Point();
		Point p2 = new Point();
		Point p3 = new Point();
		Point p4 = new Point();

		// Line thickness scales the configured width by lineWeight; ms is half the marker size, so
		// each marker ellipse extends ms pixels on every side of its point.
		float actual_width = lineWeight * width;
		int ms = xProvider.getMarkerSize() / 2;

		// Each non-empty anchor is converted to pixels; an empty one leaves its Point at (0,0).
		// When selected, a marker is drawn on each point and, once the second point of a pair
		// exists, on the pair's midpoint, which is the handle hitTest treats as a midpoint marker.
		if (!points[0].isEmpty()) {
			p1.x = xProvider.getX(bar_index[0]);
			p1.y = yProvider.getY(points[0].value);
			if (isSelected()) p.drawEllipse(p1.x-ms, p1.y-ms, p1.x+ms, p1.y+ms, xProvider.getDefaultColor(70), lineWeight, style);
		}
		if (!points[1].isEmpty()) {
			p2.x = xProvider.getX(bar_index[1]);
			p2.y = yProvider.getY(points[1].value);
			if (isSelected()) {
				p.drawEllipse(p2.x-ms, p2.y-ms, p2.x+ms, p2.y+ms, xProvider.getDefaultColor(70), lineWeight, style);
				// The midpoint uses integer division, e.g. x values 10 and 15 centre the marker at
				// x 12.
				p.drawEllipse((p2.x+p1.x)/2-ms, (p2.y+p1.y)/2-ms, (p2.x+p1.x)/2+ms, (p2.y+p1.y)/2+ms, xProvider.getDefaultColor(70), lineWeight, style);
			}
		}
		if (!points[2].isEmpty()) {
			p3.x = xProvider.getX(bar_index[2]);
			p3.y = yProvider.getY(points[2].value);
			if (isSelected()) p.drawEllipse(p3.x-ms, p3.y-ms, p3.x+ms, p3.y+ms, xProvider.getDefaultColor(70), lineWeight, style);
		}
		if (!points[3].isEmpty()) {
			p4.x = xProvider.getX(bar_index[3]);
			p4.y = yProvider.getY(points[3].value);
			if (isSelected()) {
				p.drawEllipse(p4.x - ms, p4.y - ms, p4.x + ms, p4.y + ms, xProvider.getDefaultColor(70), lineWeight, style);
				p.drawEllipse((p4.x + p3.x) / 2 - ms, (p4.y + p3.y) / 2 - ms, (p4.x + p3.x) / 2 + ms, (p4.y + p3.y) / 2 + ms, xProvider.getDefaultColor(70), lineWeight, style);
			}
		}
		if (!points[0].isEmpty() && !points[1].isEmpty()) {
			p1.x = xProvider.getX(bar_index[0]);
			p1.y = yProvider.getY(points[0].value);
			// A selected line is first drawn 2·lineWeight wider in the highlight colour, so the
			// normal line painted on top appears outlined.
			if (isSelected()) p.drawLine(p1.x, p1.y, p2.x, p2.y, xProvider.getDefaultColor(70), actual_width+lineWeight*2.f, style);
			p.drawLine(p1.x, p1.y, p2.x, p2.y, color, actual_width, style);
			if (isEndless()) {
				// A vertical endless line continues to the top of the rectangle when p2 lies above
				// p1 (or level with it), otherwise to the bottom.
				if (p1.x == p2.x) {
					if (p1.y >= p2.y)
						p.drawLine(p1.x, p1.y, p2.x, yProvider.getRect().top, color, actual_width, style);
					else
						p.drawLine(p1.x, p1.y, p2.x, yProvider.getRect().bottom, color, actual_width, style);
				} else {
					// Otherwise the slope k extends the line from p2 to x=0 when it points left,
					// or to the rectangle's right edge when it points right. Example:
					// p1=(100,200), p2=(200,150) gives k=-0.5, and with right edge 400 the end
					// lands at (400,50).
					double k = ((double) (p2.y - p1.y) / (double) (p2.x - p1.x));
					if (p1.x >= p2.x) {
						p.drawLine(p2.x, p2.y, 0, (int) (k * (0 - p2.x) + p2.y), color, actual_width, style);
					} else {
						p.drawLine(p2.x, p2.y, yProvider.getRect().right, (int) (k * (yProvider.getRect().right - p2.x) + p2.y), color, actual_width, style);
					}
				}
			}
		}
		if (!points[2].isEmpty() && !points[3].isEmpty()) {
			// d is the vertical pixel gap from the first point to the fourth. Each level whose
			// value is non-zero draws a copy of the p1–p2 line shifted by d times the level key,
			// cast to int; e.g. d=40 and key 0.5 shift the copy 20 pixels.
			double d = (p4.y - p1.y);
			if (isSelected()) {
				p.drawLine(p3.x, p3.y, p4.x, p4.y, xProvider.getDefaultColor(70), actual_width+lineWeight*2.f, style);
				for (Map.Entry<Float, Integer> level : levels.entrySet()) {
					if (level.getValue() == 0) continue;
					p.drawLine(p1.x, p1.y + (int) (d * level.getKey()), p2.x, p2.y + (int) (d * level.getKey()), xProvider.getDefaultColor(70), actual_width+lineWeight*2.f, style);
				}
			}
			p.drawLine(p4.x, p4.y, p3.x, p3.y, color, actual_width, style);
			for (Map.Entry<Float, Integer> level : levels.entrySet()) {
				if (level.getValue() == 0) continue;
				p.drawLine(p1.x, p1.y + (int) (d * level.getKey()), p2.x, p2.y + (int) (d * level.getKey()), color, actual_width, style);
			}
			// In endless mode the p3–p4 line and the level copies are extended to x=0 or to the
			// right edge, using the slope k taken from the p1–p2 line.
			if (isEndless()) {
				if (p3.x == p4.x) {
					if (p4.y >= p3.y)
						p.drawLine(p4.x, p4.y, p4.x, yProvider.getRect().top, color, actual_width, style);
					else
						p.drawLine(p4.x, p4.y, p4.x, yProvider.getRect().bottom, color, actual_width, style);
				} else {
					double k = ((double) (p2.y - p1.y) / (double) (p2.x - p1.x));
					if (p4.x >= p3.x) {
						p.drawLine(p3.x, p3.y, 0, (int) (k * (0 - p3.x) + p3.y), color, actual_width, style);
						for (Map.Entry<Float, Integer> level : levels.entrySet()) {
							if (level.getValue() == 0) continue;
							p.drawLine(p2.x, p2.y + (int) (d * level.getKey()), 0, (int) (k * (0 - p4.x) + p1.y) + (int) (d * level.getKey()), color, actual_width, style);
						}
					} else {
						p.drawLine(p3.x, p3.y, yProvider.getRect().right, (int) (k * (yProvider.getRect().right - p3.x) + p3.y), color, actual_width, style);
						for (Map.Entry<Float, Integer> level : levels.entrySet()) {
							if (level.getValue() == 0) continue;
							p.drawLine(p2.x, p2.y + (int) (d * level.getKey()), yProvider.getRect().right, (int) (k * (yProvider.getRect().right - p3.x) + p2.y) + (int) (d * level.getKey()), color, actual_width, style);
						}
					}
				}
			}
		}
		p.setSharpMode();
		return true;
	}

	/**
	 * Проверяет точку или объект на попадание в точку
	 * @param curpos точка, проверяемая на попадание на объект
	 * @return признак попадания
	 */
	public boolean hitTest(Point curpos) {
		// Only a selected channel reacts. Checks run in priority order: the four anchor markers,
		// the two midpoint markers, the two lines, then in endless mode their extensions. Each hit
		// sets the matching state, snapshots the points into int_points and keeps curpos in
		// last_point for later drag calls.
		if (!isSelected()) return false;

		Point p1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point p2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		Point p3 = new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));
		Point p4 = new Point(xProvider.getX(bar_index[3]), yProvider.getY(points[3].value));
		// isNearToSegment with both ends equal tests closeness to a single point.
		if (isNearToSegment(p1, p1, curpos)) {
			state = TObjState.eMovePoint1;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			int_points[3] = getPoint4();
			last_point = curpos;
			return true;
		} else if (isNearToSegment(p2, p2, curpos)) {
			state = TObjState.eMovePoint2;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			int_points[3] = getPoint4();
			last_point = curpos;
			return true;
		} else if (isNearToSegment(p3, p3, curpos)) {
			state = TObjState.eMovePoint3;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			int_points[3] = getPoint4();
			last_point = curpos;
			return true;
		} else if (isNearToSegment(p4, p4, curpos)) {
			state = TObjState.eMovePoint4;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			int_points[3] = getPoint4();
			last_point = curpos;
			return true;
		} else {
			// These are the same integer midpoints drawn as markers in draw; only midpoint hits
			// fill slots 4 and 5 of int_points, which resize reads.
			Point p5 = new Point((p1.x+p2.x)/2, (p1.y+p2.y)/2);
			Point p6 = new Point((p3.x+p4.x)/2, (p3.y+p4.y)/2);
			if (isNearToSegment(p5, p5, curpos)) {
				state = TObjState.eMovePoint5;
				int_points[0] = getPoint1();
				int_points[1] = getPoint2();
				int_points[2] = getPoint3();
				int_points[3] = getPoint4();
				int_points[4] = p5;
				int_points[5] = p6;
				last_point = curpos;
				return true;
			} else if (isNearToSegment(p6, p6, curpos)) {
				state = TObjState.eMovePoint6;
				int_points[0] = getPoint1();
				int_points[1] = getPoint2();
				int_points[2] = getPoint3();
				int_points[3] = getPoint4();
				int_points[4] = p5;
				int_points[5] = p6;
				last_point = curpos;
				return true;
			} else if (isNearToSegment(p1, p2, curpos) || isNearToSegment(p3, p4, curpos)) {
				state = TObjState.ePreMove;
				int_points[0] = getPoint1();
				int_points[1] = getPoint2();
				int_points[2] = getPoint3();
				int_points[3] = getPoint4();
				last_point = curpos;
				return true;
			} else if (isEndless()) {
				// The copy of p2 is pushed out to the rectangle edge so the tested segment covers
				// the visible extension; p1–p4 are local copies, so stored points stay unchanged.
				if (p1.x == p2.x) {
					if (p2.y <= p1.y)
						p2.y = yProvider.getRect().top;
					else
						p2.y = yProvider.getRect().bottom;
				} else {
					double k = ((double) (p2.y - p1.y) / (double) (p2.x - p1.x));
					// With |k| above 0.5 the end goes to the top or bottom edge and x follows from
					// the inverse slope q; otherwise it goes to the left or right edge and y
					// follows from k. Example: p1=(100,100), p2=(110,120) gives k=2, q=0.5, and
					// with bottom 300 the end becomes (200,300).
					if (Math.abs(k) > 0.5) { // Если наклон линии большой, то проверяем пересечение с верхней или нижней границей области
						double q = (double) (p2.x - p1.x) / (double) (p2.y - p1.y);
						if (p2.y > p1.y)
							p2.y = yProvider.getRect().bottom;
						else
							p2.y = yProvider.getRect().top;
						p2.x = p1.x + (int) (q * (p2.y - p1.y));
					} else {
						if (p2.x > p1.x)
							p2.x = yProvider.getRect().right;
						else
							p2.x = yProvider.getRect().left;
						p2.y = p1.y + (int) (k * (p2.x - p1.x));
					}
				}
				if (isNearToSegment(p1, p2, curpos)) {
					state = TObjState.ePreMove;
					int_points[0] = getPoint1();
					int_points[1] = getPoint2();
					int_points[2] = getPoint3();
					int_points[3] = getPoint4();
					last_point = curpos;
					return true;
				}
				// The second line is extended the same way but beyond p3, away from p4, with p4
				// kept fixed.
				if (p3.x == p4.x) {
					if (p3.y <= p4.y)
						p3.y = yProvider.getRect().top;
					else
						p3.y = yProvider.getRect().bottom;
				} else {
					double k = ((double) (p4.y - p3.y) / (double) (p4.x - p3.x));
					if (Math.abs(k) > 0.5) { // Если наклон линии большой, то проверяем пересечение с верхней или нижней границей области
						double q = (double) (p4.x - p3.x) / (double) (p4.y - p3.y);
						if (p3.y > p4.y)
							p3.y = yProvider.getRect().bottom;
						else
							p3.y = yProvider.getRect().top;
						p3.x = p4.x + (int) (q * (p3.y - p4.y));
					} else {
						if (p3.x > p4.x)
							p3.x = yProvider.getRect().right;
						else
							p3.x = yProvider.getRect().left;
						p3.y = p4.y + (int) (k * (p3.x - p4.x));
					}
				}
				if (isNearToSegment(p3, p4, curpos)) {
					state = TObjState.ePreMove;
					int_points[0] = getPoint1();
					int_points[1] = getPoint2();
					int_points[2] = getPoint3();
					int_points[3] = getPoint4();
					last_point = curpos;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Проверяет точку или объект на попадание в точку
	 * @param curpos точка, проверяемая на попадание на объект
	 * @return признак попадания
	 */
	public boolean isTarget(Point curpos) {
		// Unlike hitTest, this changes no state and does not require selection; after the base
		// class check it tests the midpoints, both lines and, when endless, the extended lines in
		// the same way.
		if (super.isTarget(curpos)) return true;

		Point p1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point p2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		Point p3 = new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));
		Point p4 = new Point(xProvider.getX(bar_index[3]), yProvider.getY(points[3].value));

		Point p5 = new Point((p1.x+p2.x)/2, (p1.y+p2.y)/2);
		Point p6 = new Point((p3.x+p4.x)/2, (p3.y+p4.y)/2);
		if (isNearToSegment(p5, p5, curpos)) {
			return true;
		} else if (isNearToSegment(p6, p6, curpos)) {
			return true;
		} else if (isNearToSegment(p1, p2, curpos) || isNearToSegment(p3, p4, curpos)) {
			return true;
		} else if (isEndless()) {
			if (p1.x == p2.x) {
				if (p2.y <= p1.y)
					p2.y = yProvider.getRect().top;
				else
					p2.y = yProvider.getRect().bottom;
			} else {
				double k = ((double) (p2.y - p1.y) / (double) (p2.x - p1.x));
				if (Math.abs(k) > 0.5) { // Если наклон линии большой, то проверяем пересечение с верхней или нижней границей области
					double q = (double) (p2.x - p1.x) / (double) (p2.y - p1.y);
					if (p2.y > p1.y)
						p2.y = yProvider.getRect().bottom;
					else
						p2.y = yProvider.getRect().top;
					p2.x = p1.x + (int) (q * (p2.y - p1.y));
				} else {
					if (p2.x > p1.x)
						p2.x = yProvider.getRect().right;
					else
						p2.x = yProvider.getRect().left;
					p2.y = p1.y + (int) (k * (p2.x - p1.x));
				}
			}
			if (isNearToSegment(p1, p2, curpos)) {
				return true;
			}
			if (p3.x == p4.x) {
				if (p3.y <= p4.y)
					p3.y = yProvider.getRect().top;
				else
					p3.y = yProvider.getRect().bottom;
			} else {
				double k = ((double) (p4.y - p3.y) / (double) (p4.x - p3.x));
				if (Math.abs(k) > 0.5) { // Если наклон линии большой, то проверяем пересечение с верхней или нижней границей области
					double q = (double) (p4.x - p3.x) / (double) (p4.y - p3.y);
					if (p3.y > p4.y)
						p3.y = yProvider.getRect().bottom;
					else
						p3.y = yProvider.getRect().top;
					p3.x = p4.x + (int) (q * (p3.y - p4.y));
				} else {
					if (p3.x > p4.x)
						p3.x = yProvider.getRect().right;
					else
						p3.x = yProvider.getRect().left;
					p3.y = p4.y + (int) (k * (p3.x - p4.x));
				}
			}
			if (isNearToSegment(p3, p4, curpos)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Переводит объект на следующую стадию выделения во время рисования
	 */
	public void next() {
		// While a new channel is being drawn, a completed first line moves on to placing the third
		// point, and finishing any single-point move returns to eComplete; other states are left
		// unchanged.
		if (state == TObjState.eComplete)
			state = TObjState.eMovePoint3;
		else if (state == TObjState.eMovePoint1 || state == TObjState.eMovePoint2 || state == TObjState.eMovePoint3 || state == TObjState.eMovePoint4)
			state = TObjState.eComplete;
	}

	/**
	 * Устанавливает координаты объекта
	 * @param curpos координата, на которую следует переместить один из маркеров объекта
	 * @return признак того, были ли внесены изменения
	 */
	public boolean setPoint(Point curpos) {
		// Dispatches the drag by the state set in hitTest. Single-point states call the linked
		// setters with curpos directly, so the partner point follows. Midpoint states go to resize
		// and always report true. Every other state, including ePreMove and eMove, returns false.
		switch (state) {
			case eMovePoint1:
				return setPoint1(curpos);
			case eMovePoint2:
				return setPoint2(curpos);
			case eMovePoint3:
				return setPoint3(curpos);
			case eMovePoint4:
				return setPoint4(curpos);
			case eMovePoint5:
				resize(curpos);
				return true;
			case eMovePoint6:
				resize(curpos);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Перемещает объект (идентично изменению всех координат)
	 * @param curpos координата, на которую следует переместить объект
	 */
	public void move(Point curpos) {
		// All four points move by the offset from last_point added to the int_points snapshot,
		// with each x snapped to a nearby bar by getProximalX. Points are written and a redraw
		// requested only when a snapped position differs from the current one, so movement within
		// one bar causes no redraw.
		if(!last_point.equals(curpos)) {
			Point tmp1 = getPoint1();
			Point tmp2 = getPoint2();
			Point tmp3 = getPoint3();
			Point tmp4 = getPoint4();
			Point p1 = new Point();
			Point p2 = new Point();
			Point p3 = new Point();
			Point p4 = new Point();
			p1.x = int_points[0].x + (curpos.x - last_point.x);
			p1.y = int_points[0].y + (curpos.y - last_point.y);
			p2.x = int_points[1].x + (curpos.x - last_point.x);
			p2.y = int_points[1].y + (curpos.y - last_point.y);
			p3.x = int_points[2].x + (curpos.x - last_point.x);
			p3.y = int_points[2].y + (curpos.y - last_point.y);
			p4.x = int_points[3].x + (curpos.x - last_point.x);
			p4.y = int_points[3].y + (curpos.y - last_point.y);

			p1.x = xProvider.getProximalX(p1.x);
			p2.x = xProvider.getProximalX(p2.x);
			p3.x = xProvider.getProximalX(p3.x);
			p4.x = xProvider.getProximalX(p4.x);

			if (!tmp1.equals(p1) || !tmp2.equals(p2) || !tmp3.equals(p3) || !tmp4.equals(p4)) {
				state = TObjState.eMove;
				setPoint1(p1);
				setPoint2(p2);
				setPoint3(p3);
				setPoint4(p4);
				xProvider.redraw(false);
			}
		}
	}

	/**
	 * Изменяет размеры объекта
	 * @param curpos координата, которая соответствует новым размерам канала
	 */
	public void resize(Point curpos) {
		// Only the eMovePoint1–4 and midpoint states act here. For a single point, the offset is
		// added to that point's snapshot slot and x is snapped to a bar; the point is set only if
		// the result differs.
		if(!last_point.equals(curpos)) {
			if(state == TObjState.eMovePoint1) {
				Point tmp1 = getPoint1();
				Point p1 = new Point(int_points[0].x + (curpos.x - last_point.x), int_points[0].y + (curpos.y - last_point.y));
				p1.x = xProvider.getProximalX(p1.x);
				if(!tmp1.equals(p1)) {
					setPoint1(p1);
					xProvider.redraw(false);
				}
			} else if(state == TObjState.eMovePoint2) {
				Point tmp2 = getPoint2();
				Point p2 = new Point(int_points[1].x + (curpos.x - last_point.x), int_points[1].y + (curpos.y - last_point.y));
				p2.x = xProvider.getProximalX(p2.x);
				if(!tmp2.equals(p2)) {
					setPoint2(p2);
					xProvider.redraw(false);
				}
			} else if(state == TObjState.eMovePoint3) {
				Point tmp3 = getPoint3();
				Point p3 = new Point(int_points[2].x + (curpos.x - last_point.x), int_points[2].y + (curpos.y - last_point.y));
				p3.x = xProvider.getProximalX(p3.x);
				if(!tmp3.equals(p3)) {
					setPoint3(p3);
					xProvider.redraw(false);
				}
			} else if(state == TObjState.eMovePoint4) {
				Point tmp4 = getPoint4();
				Point p4 = new Point(int_points[3].x + (curpos.x - last_point.x), int_points[3].y + (curpos.y - last_point.y));
				p4.x = xProvider.getProximalX(p4.x);
				if(!tmp4.equals(p4)) {
					setPoint4(p4);
					xProvider.redraw(false);
				}
			} else if(state == TObjState.eMovePoint5) {
				// A midpoint drag moves the whole first line vertically and ignores horizontal
				// motion: the price difference between the current midpoint and the snapshot
				// midpoint shifted by the vertical offset is added to points 0 and 1, keeping
				// their times. Example: current midpoint at 100.0 and dragged midpoint at 102.5
				// raise both points by 2.5.
				Point tmp5 = new Point();
				tmp5.x = (getPoint1().x + getPoint2().x) / 2;
				tmp5.y = (getPoint1().y + getPoint2().y) / 2;
				Point p5 = new Point();
				p5.x = int_points[4].x;
				p5.y = int_points[4].y + (curpos.y - last_point.y);
				double value1 = (double) yProvider.getValue(tmp5.y);
				double value2 = (double) yProvider.getValue(p5.y);
				double dl = value2 - value1;
				// Values are changed directly here rather than through setPointValue, so modified
				// is set here.
				if (dl != 0f) {
					modified = true;
					points[0].value += dl;
					points[1].value += dl;
					xProvider.redraw(false);
				}
			} else if(state == TObjState.eMovePoint6) {
				// Same as above for the second line: points 2 and 3, using snapshot slot 5.
				Point tmp5 = new Point();
				tmp5.x = (getPoint3().x + getPoint4().x) / 2;
				tmp5.y = (getPoint3().y + getPoint4().y) / 2;
				Point p5 = new Point();
				p5.x = int_points[5].x;
				p5.y = int_points[5].y + (curpos.y - last_point.y);
				double value1 = (double) yProvider.getValue(tmp5.y);
				double value2 = (double) yProvider.getValue(p5.y);
				double dl = value2 - value1;
				if (dl != 0f) {
					modified = true;
					points[2].value += dl;
					points[3].value += dl;
					xProvider.redraw(false);
				}
			}
		}
	}

	/**
	 * Устанавливает первую точку линии канала
	 * @param curpos координата, которая соответствует новому положению точки
	 * @return признак того, что данный объект был изменён
	 */
	public boolean setPoint1(Point curpos, boolean islinked) {
		// The old value is kept so the linked fourth point shifts by the same price change and
		// takes the first point's time and bar index; e.g. point 0 going from 100 to 103 moves
		// point 3 from 95 to 98. With islinked false or point 3 empty, only point 0 changes.
		double old_value = points[0].value;
		boolean result = setPointValue(0, new SPoint(xProvider.getTime(curpos.x), yProvider.getValue(curpos.y)));
		if (!points[3].isEmpty() && islinked) {
			double new_value = points[0].value;
			points[3].tm = points[0].tm;
			points[3].value += new_value - old_value;
			bar_index[3] = bar_index[0];
		}
		return result;
	}
	/**
	 * Устанавливает вторую точку линии канала
	 * @param curpos координата, которая соответствует новому положению точки
	 * @return признак того, что данный объект был изменён
	 */
	public boolean setPoint2(Point curpos, boolean islinked) {
		// Links point 1 with point 2 in the same way.
		double old_value = points[1].value;
		boolean result = setPointValue(1, new SPoint(xProvider.getTime(curpos.x), yProvider.getValue(curpos.y)));
		if (!points[2].isEmpty() && islinked) {
			double new_value = points[1].value;
			points[2].tm = points[1].tm;
			points[2].value += new_value - old_value;
			bar_index[2] = bar_index[1];
		}
		return result;
	}
	/**
	 * Устанавливает третью точку линии канала
	 * @param curpos координата, которая соответствует новому положению точки
	 * @return признак того, что данный объект был изменён
	 */
	public boolean setPoint3(Point curpos, boolean islinked) {
		// Links point 2 back to point 1 in the same way.
		double old_value = points[2].value;
		boolean result = setPointValue(2, new SPoint(xProvider.getTime(curpos.x), yProvider.getValue(curpos.y)));
		if (!points[1].isEmpty() && islinked) {
			double new_value = points[2].value;
			points[1].tm = points[2].tm;
			points[1].value += new_value - old_value;
			bar_index[1] = bar_index[2];
		}
		return result;
	}
	/**
	 * Устанавливает четвертую точку линии канала
	 * @param curpos координата, которая соответствует новому положению точки
	 * @return всегда true
	 */
	public boolean setPoint4(Point curpos, boolean islinked) {
		// Links point 3 back to point 0; the result of setPointValue is not used and true is
		// returned.
		double old_value = points[3].value;
		setPointValue(3, new SPoint(xProvider.getTime(curpos.x), yProvider.getValue(curpos.y)));
		if (!points[0].isEmpty() && islinked) {
			double new_value = points[3].value;
			points[0].tm = points[3].tm;
			points[0].value += new_value - old_value;
			bar_index[0] = bar_index[3];
		}
		return true;
	}

	/**
	 * The one-argument forms always use linking.
	 */
	public boolean setPoint1(Point curpos) { return setPoint1(curpos, true); }
	public boolean setPoint2(Point curpos) { return setPoint2(curpos, true); }
	public boolean setPoint3(Point curpos) { return setPoint3(curpos, true); }
	public boolean setPoint4(Point curpos) { return setPoint4(curpos, true); }

	/**
	 * Устанавливает третью и четвертую точку линии канала
	 * @param curpos координата, которая соответствует новому положению точки
	 * @return признак того, что данный объект был изменён
	 */
	public boolean setLinkPoint3(Point curpos) {
		// Builds the second line parallel to the first. Point 2 takes point 1's time and bar and
		// the price at curpos.y; point 3 takes point 0's time and bar and keeps the first line's
		// price gap. Example: points 0 and 1 at 100 and 110 with a curpos price of 90 give point 2
		// at 90 and point 3 at 80.
		points[2].tm = points[1].tm;
		points[2].value = yProvider.getValue(curpos.y);
		bar_index[2] = bar_index[1];
		points[3].tm = points[0].tm;
		points[3].value = points[2].value-(points[1].value-points[0].value);
		bar_index[3] = bar_index[0];
		modified = true;
		return true;
	}
	/**
	 * Возвращает первую точку линии канала
	 * @return первая точка линии канала
	 */
	public Point getPoint1() {
		// Computed from the stored bar index and price; a new Point is returned on every call, so
		// callers may change it.
		return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
	}
	/**
	 * Возвращает вторую точку линии канала
	 * @return вторая точка линии канала
	 */
	public Point getPoint2() {
		return new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
	}
	/**
	 * Возвращает третью точку линии канала
	 * @return третья точка линии канала
	 */
	public Point getPoint3() {
		return new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));
	}
	/**
	 * Возвращает четвертую точку линии канала
	 * @return четвертая точка линии канала
	 */
	public Point getPoint4() {
		return new Point(xProvider.getX(bar_index[3]), yProvider.getY(points[3].value));
	}

	/**
	 * Сохраняет цвет, толщину, стиль и уровни объекта как настройки по умолчанию
	 */
	public void applyChanges() {
		// Writes under the same key, 23 or 22, that the constructor and resetColors read from.
		xProvider.setColor(isEndless() ? 23 : 22, color);
		xProvider.setWidth(isEndless() ? 23 : 22, width);
		xProvider.setStyle(isEndless() ? 23 : 22, style);
		xProvider.setLevels(isEndless() ? 23 : 22, composeLevels());
	}
}
