/*
 * Draws and edits a rectangular measuring tool on a chart: two anchors, each a bar index plus a
 * value, span a shaded box labelled with the bar count and value difference between them. draw
 * converts both anchors to screen coordinates through the x and y providers on every call, so the
 * box follows scrolling and zooming. A touch must first go through hitTest or isTarget, which pick
 * the grabbed corner, set the state and snapshot both anchors' screen positions and the touch
 * point into int_points and last_point. move and resize then add the finger's offset from
 * last_point to that snapshot and write the result back through setPoint1, setPoint2 or
 * setPointValue.
 */
package com.ixdavel.tt.go;

import android.graphics.Point;
import android.graphics.Rect;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Locale;

public class MeasurerObject extends IGraphObject
{
	/** Interval points cache */
	Point[] int_points;
	/** Last screen position */
	Point last_point;

	public MeasurerObject(TTMain main, IXProvider xp, IYProvider yp)
	{
		super(main, xp, yp);
		type = 10;
		// Both cached points and last_point start as (0,0), so move or resize can read them even
		// before any hit test has filled them.
		int_points = new Point[2];
		int_points[0] = new Point();
		int_points[1] = new Point();
		last_point = new Point();
		// Set line weight
		lineWeight = xProvider.getDP(1.05f);
	} // construction()

	/** Drawing self */
	@Override public boolean draw(Painter g)
	{
		if (!super.draw(g))
			return false;

		// Half the marker size, used as the radius of the corner circles drawn at the end.
		int corr_size = xProvider.getMarkerSize() / 2;
		Point p1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point p2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		// clip selection points
		Rect rcClip = new Rect(yProvider.getRect());
		rcClip.inset(1, 1);	// because border
		// The box is built from min/max so it looks the same whichever anchor lies left or above;
		// each edge is then clamped into the inset plot area, so an anchor scrolled off screen
		// pins the box to the border instead of drawing outside it.
		int lx = Math.min(p1.x, p2.x), ly = Math.min(p1.y, p2.y);
		int rx = Math.max(p1.x, p2.x), ry = Math.max(p1.y, p2.y);
		if (lx < rcClip.left)
			lx = rcClip.left;
		if (lx > rcClip.right)
			lx = rcClip.right;
		if (ly < rcClip.top)
			ly = rcClip.top;
		if (ly > rcClip.bottom)
			ly = rcClip.bottom;
		if (rx < rcClip.left)
			rx = rcClip.left;
		if (rx > rcClip.right)
			rx = rcClip.right;
		if (ry < rcClip.top)
			ry = rcClip.top;
		if (ry > rcClip.bottom)
			ry = rcClip.bottom;
		// draw selected field
		g.drawRectangleGrayed(lx, ly, rx, ry, xProvider.getDefaultColor(0));

		// draw selection text
		int rl = Math.min(lx, rx), rt = Math.min(ly, ry);
		float v1 = Common.round(points[0].value, yProvider.getRatePrecision());
		float v2 = Common.round(points[1].value, yProvider.getRatePrecision());
		// Label reads bars/value: anchors at bars 10 and 25 with rounded values 1.25 and 1.20 give
		// "15/" followed by the y axis label for their difference. Both values are rounded to the
		// axis precision before subtracting.
		String strSelection = String.format(Locale.ENGLISH, "%1d/%2$s", Math.abs(bar_index[0] - bar_index[1]),
				yProvider.toLabel(Math.abs(v1 - v2)));
		Rect tbr = g.getTextBounds(strSelection);
		// tx is the label box height and ty its width, each with 8 pixels of padding; rcText sits
		// directly above the shaded box's top-left corner.
		int tx = tbr.height() + 8, ty = tbr.width() + 8;
		Rect rcText = new Rect(rl, rt - tx, rl + ty, rt);
		g.drawText(strSelection, rcText, 37, xProvider.getColor(1));
		g.drawRectangle(rcText, xProvider.getColor(6), 1);
		// draw points
		int flags = 0;
		// flags records which guide lines were drawn: bit 1 for p1's horizontal line, 2 for p1's
		// vertical line, 4 for p2's horizontal line, 8 for p2's vertical line. The outline and
		// circle steps below read it, and rc1 to rc4 are non-null exactly when their bit is set.
		Rect rc2 = null, rc1 = null;
		int bw = (int)xProvider.getDP(1.05f);
		// A guide line and its axis label are drawn only when that anchor coordinate lies within
		// the clipped plot. The value label box is centred vertically on the line but clamped to
		// stay inside the y area.
		if (p2.y >= rcClip.top && p2.y <= rcClip.bottom)
		{
			g.drawLine(xProvider.getRect().left + bw, p2.y, yProvider.getRect().right, p2.y, xProvider.getColor(6), lineWeight, 1);
			rc2 = new Rect(yProvider.getRect().right + 6, Math.max(yProvider.getRect().top + 1, p2.y - xProvider.getTimesHeight() / 2),
					yProvider.getRect().right + 6 + xProvider.getValuesWidth() - 3, Math.min(yProvider.getRect().bottom - 1, p2.y + xProvider.getTimesHeight() / 2));
			g.drawSquare(rc2, xProvider.getColor(6));
			--rc2.bottom;
			g.drawText(yProvider.toLabel(points[1].value), rc2, 36, xProvider.getColor(7));
			flags |= 4;
		}
		Rect rc3 = null, rc4 = null;
		if (p2.x >= rcClip.left && p2.x <= rcClip.right)
		{
			flags |= 8;
			int bottom = xProvider.getRect().bottom - xProvider.getTimesHeight();
			g.drawLine(p2.x, xProvider.getRect().top + bw, p2.x, bottom, xProvider.getColor(6), lineWeight, 1);
			// Time label box is centred on the vertical line and runs from below the period strip
			// to one pixel above the bottom of the x area.
			rc3 = new Rect(p2.x - xProvider.getCrossWidth() / 2,
					bottom + (xProvider.getPeriodHeight() + 4 + xProvider.getPeriodBorder()),
					p2.x + xProvider.getCrossWidth() / 2,
					xProvider.getRect().bottom - 1);
			g.drawText(Common.toCrossTimeLabel(points[1].tm, 1), rc3, 37, xProvider.getColor(7), xProvider.getColor(6));
		}
		if (p1.y >= rcClip.top && p1.y <= rcClip.bottom)
		{
			flags |= 1;
			g.drawLine(xProvider.getRect().left + bw, p1.y, yProvider.getRect().right, p1.y, xProvider.getColor(6), lineWeight, 0);
			rc1 = new Rect(yProvider.getRect().right + 6, Math.max(yProvider.getRect().top + 1, p1.y - xProvider.getTimesHeight() / 2),
					yProvider.getRect().right + 6 + xProvider.getValuesWidth() - 3, Math.min(yProvider.getRect().bottom - 1, p1.y + xProvider.getTimesHeight() / 2));
			g.drawSquare(rc1, xProvider.getColor(6));
			--rc1.bottom;
			g.drawText(yProvider.toLabel(points[0].value), rc1, 36, xProvider.getColor(7));
		}
		if (p1.x >= rcClip.left && p1.x <= rcClip.right)
		{
			flags |= 2;
			int bottom = xProvider.getRect().bottom - xProvider.getTimesHeight();
			g.drawLine(p1.x, xProvider.getRect().top + bw, p1.x, bottom, xProvider.getColor(6), lineWeight, 0);
			rc4 = new Rect(p1.x - xProvider.getCrossWidth() / 2,
					bottom + (xProvider.getPeriodHeight() + 4 + xProvider.getPeriodBorder()),
					p1.x + xProvider.getCrossWidth() / 2,
					xProvider.getRect().bottom - 1);
			g.drawText(Common.toCrossTimeLabel(points[0].tm, 1), rc4, 37, xProvider.getColor(7), xProvider.getColor(6));
		}
		// draw outline
		if ((flags & 2) == 2 && (flags & 8) == 8)
		{
			// When both time labels are shown and p2's box overlaps p1's, a separator is drawn on
			// the side of rc4 that faces rc3, so the two boxes stay apart visually.
			if (rc3.left >= rc4.left && rc3.left <= rc4.right)
				g.drawLine(rc4.right, rc4.top, rc4.right, rc4.bottom, xProvider.getColor(8));
			if (rc3.right >= rc4.left && rc3.right <= rc4.right)
				g.drawLine(rc4.left, rc4.top, rc4.left, rc4.bottom, xProvider.getColor(8));
		}
		if ((flags & 1) == 1 && (flags & 4) == 4)
		{
			// Same overlap handling for the value labels: if rc2 reaches into rc1 from below,
			// rc1's bottom edge is drawn, and from above, its top edge.
			if (rc2.top >= rc1.top && rc2.top <= rc1.bottom)
				g.drawLine(rc1.left, rc1.bottom, rc1.right, rc1.bottom, xProvider.getColor(8));
			if (rc2.bottom >= rc1.top && rc2.bottom <= rc1.bottom)
				g.drawLine(rc1.left, rc1.top, rc1.right, rc1.top, xProvider.getColor(8));
		}
		// draw limit
		if ((flags & 1) == 1 && (flags & 2) == 2)
			g.drawEllipse(p1.x - corr_size, p1.y - corr_size, p1.x + corr_size, p1.y + corr_size, xProvider.getDefaultColor(70), lineWeight, 0);
		// A corner circle appears only where both of its guide lines were drawn: (p1.x,p1.y) needs
		// bits 1 and 2, (p1.x,p2.y) bits 2 and 4, (p2.x,p2.y) bits 4 and 8, (p2.x,p1.y) bits 1 and
		// 8.
		if ((flags & 2) == 2 && (flags & 4) == 4)
			g.drawEllipse(p1.x - corr_size, p2.y - corr_size, p1.x + corr_size, p2.y + corr_size, xProvider.getDefaultColor(70), lineWeight, 0);
		if ((flags & 4) == 4 && (flags & 8) == 8)
			g.drawEllipse(p2.x - corr_size, p2.y - corr_size, p2.x + corr_size, p2.y + corr_size, xProvider.getDefaultColor(70), lineWeight, 0);
		if ((flags & 1) == 1 && (flags & 8) == 8)
			g.drawEllipse(p2.x - corr_size, p1.y - corr_size, p2.x + corr_size, p1.y + corr_size, xProvider.getDefaultColor(70), lineWeight, 0);
		return true;
	} // draw()

	/** HitTest function */
	@Override public boolean hitTest(Point pt)
	{
		// Corners are tested in a fixed order, p1, p2, (p2.x,p1.y), then (p1.x,p2.y), so where
		// markers coincide, as in a zero-width box, the anchors win over the derived corners.
		Point p1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point p2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		if (isNearToSegment(p1, p1, pt))
		{	// hit test first point marker
			state = TObjState.eMovePoint1;
			// int_points and last_point hold the drag start; move and resize add the finger's
			// offset to these, not to the current position, so snapping in one step does not carry
			// into the next.
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		if (isNearToSegment(p2, p2, pt))
		{	// hit test second point marker
			state = TObjState.eMovePoint2;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		Point p3 = new Point(p2.x, p1.y);
		if (isNearToSegment(p3, p3, pt))
		{	// hit test third corner marker
			state = TObjState.eMovePoint3;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		p3 = new Point(p1.x, p2.y);
		if (isNearToSegment(p3, p3, pt))
		{	// hit test fourth corner marker
			state = TObjState.eMovePoint4;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		// if too far
		return false;
	} // hitTest()
	/** Return true if can edit by user */
	@Override public boolean isTarget(Point pt)
	{
		// Runs the same four corner tests, in the same order, and sets the same drag state and
		// snapshot as hitTest.
		Point p1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point p2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		if (isNearToSegment(p1, p1, pt))
		{	// hit test first point marker
			state = TObjState.eMovePoint1;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		if (isNearToSegment(p2, p2, pt))
		{	// hit test second point marker
			state = TObjState.eMovePoint2;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		Point p3 = new Point(p2.x, p1.y);
		if (isNearToSegment(p3, p3, pt))
		{	// hit test third corner marker
			state = TObjState.eMovePoint3;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		p3 = new Point(p1.x, p2.y);
		if (isNearToSegment(p3, p3, pt))
		{	// hit test fourth corner marker
			state = TObjState.eMovePoint4;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		// if too far
		return false;
	} // isTarget()
	/** Append next point */
	@Override public void next()
	{
		// eComplete goes to eMovePoint2 so the next setPoint places the second anchor; either
		// anchor state then completes, and any other state is left as it is.
		if (state == TObjState.eComplete)
			state = TObjState.eMovePoint2;
		else
			if (state == TObjState.eMovePoint1 || state == TObjState.eMovePoint2)
				state = TObjState.eComplete;
	} // next()
	/** Set new point position */
	@Override public boolean setPoint(Point pt)
	{
		boolean rv = false;
		// Only the two anchor states place a point; in eMovePoint3, eMovePoint4, eMove or any
		// other state nothing changes and false is returned.
		switch (state)
		{
			case eMovePoint1:
				rv = setPoint1(pt);
				break;
			case eMovePoint2:
				rv = setPoint2(pt);
				break;
		}
		return rv;
	} // setPoint()
	/** Drawing object by moving whole object. It can be a few steps. */
	@Override public void move(Point pt)
	{
		// to avoid accidental move
		if (last_point.equals(pt))
			return;

		// Both anchors get the same offset: snapshot (100,200), drag start (50,50) and current
		// (60,45) give (110,195) before getProximalX snaps x to a bar.
		Point p1 = getPoint1();
		Point p2 = getPoint2();
		Point np1 = new Point();
		Point np2 = new Point();
		np1.x = int_points[0].x + (pt.x - last_point.x);
		np1.y = int_points[0].y + (pt.y - last_point.y);
		np2.x = int_points[1].x + (pt.x - last_point.x);
		np2.y = int_points[1].y + (pt.y - last_point.y);
		np1.x = xProvider.getProximalX(np1.x);
		np2.x = xProvider.getProximalX(np2.x);
		// Writes and redraws only if snapping left an anchor at a new position, and marks the
		// object as being moved.
		if (!p1.equals(np1) || !p2.equals(np2))
		{
			state = TObjState.eMove;
			this.setPoint1(np1);
			this.setPoint2(np2);
			xProvider.redraw(false);
		}
	} // move()
	/** Resize object by moving special point. It can be a few steps. */
	@Override public void resize(Point pt)
	{
		// to avoid accidental move
		if (last_point.equals(pt))
			return;

		// One bar step in pixels, used to pull a snapped x back inside the area.
		int bw = (xProvider.getBarSpace() + xProvider.getBarWidth());
		Rect ar = new Rect(yProvider.getRect());
		ar.inset(1, 1);
		if (state == TObjState.eMovePoint1)
		{	// resize point 1
			Point p1 = getPoint1();
			Point np1 = new Point();
			np1.x = int_points[0].x + (pt.x - last_point.x);
			np1.y = int_points[0].y + (pt.y - last_point.y);
			// The dragged anchor is clamped into the inset plot, then snapped to a bar; if
			// snapping lands past the right edge it steps back one bar.
			if (np1.x >= ar.right)
				np1.x = ar.right;
			if (np1.x <= ar.left)
				np1.x = ar.left;
			if (np1.y >= ar.bottom)
				np1.y = ar.bottom;
			if (np1.y <= ar.top)
				np1.y = ar.top;
			np1.x = xProvider.getProximalX(np1.x);
			if (np1.x > ar.right)
				np1.x -= bw;
			// setPoint1 is called only when the screen position changed, and the chart redraws
			// only if it accepted the value.
			if (!p1.equals(np1) && this.setPoint1(np1))
				xProvider.redraw(false);
		}
		else if (state == TObjState.eMovePoint2)
		{	// resize point 2
			Point p2 = getPoint2();
			Point np2 = new Point();
			np2.x = int_points[1].x + (pt.x - last_point.x);
			np2.y = int_points[1].y + (pt.y - last_point.y);
			if (np2.x >= ar.right)
				np2.x = ar.right;
			if (np2.x <= ar.left)
				np2.x = ar.left;
			if (np2.y >= ar.bottom)
				np2.y = ar.bottom;
			if (np2.y <= ar.top)
				np2.y = ar.top;
			np2.x = xProvider.getProximalX(np2.x);
			if (np2.x > ar.right)
				np2.x -= bw;
			if (!p2.equals(np2) && this.setPoint2(np2))
				xProvider.redraw(false);
		}
		else if (state == TObjState.eMovePoint3)
		{	// resize point 3
			// Corner 3 sits at (p2.x, p1.y): dragging it changes p1's value from the new y and
			// p2's time from the new x, leaving p1's time and p2's value alone.
			Point p1 = getPoint1();
			Point np1 = new Point(p1);
			Point p2 = getPoint2();
			Point np2 = new Point(p2);
			np1.y = int_points[0].y + (pt.y - last_point.y);
			np2.x = int_points[1].x + (pt.x - last_point.x);
			if (np2.x >= ar.right)
				np2.x = ar.right;
			if (np2.x <= ar.left)
				np2.x = ar.left;
			if (np1.y >= ar.bottom)
				np1.y = ar.bottom;
			if (np1.y <= ar.top)
				np1.y = ar.top;
			np2.x = xProvider.getProximalX(np2.x);
			if (np2.x > ar.right)
				np2.x -= bw;
			// Redraws if either of the two partial updates was accepted.
			boolean valid = false;
			if (!p1.equals(np1))
			{
				if (setPointValue(0, yProvider.getValue(np1.y)))
					valid = true;
			}
			if (!p2.equals(np2))
			{
				if (setPointValue(1, xProvider.getTime(np2.x)))
					valid = true;
			}
			if (valid)
				xProvider.redraw(false);
		}
		else if (state == TObjState.eMovePoint4)
		{	// resize point 4
			// Corner 4 sits at (p1.x, p2.y): p1 takes a new time from the new x and p2 a new value
			// from the new y.
			Point p1 = getPoint1();
			Point np1 = new Point(p1);
			Point p2 = getPoint2();
			Point np2 = new Point(p2);
			np2.y = int_points[1].y + (pt.y - last_point.y);
			np1.x = int_points[0].x + (pt.x - last_point.x);
			if (np1.x >= ar.right)
				np1.x = ar.right;
			if (np1.x <= ar.left)
				np1.x = ar.left;
			if (np2.y >= ar.bottom)
				np2.y = ar.bottom;
			if (np2.y <= ar.top)
				np2.y = ar.top;
			np1.x = xProvider.getProximalX(np1.x);
			if (np1.x > ar.right)
				np1.x -= bw;
			boolean valid = false;
			if (!p1.equals(np1))
			{
				if (setPointValue(0, xProvider.getTime(np1.x)))
					valid = true;
			}
			if (!p2.equals(np2))
			{
				if (setPointValue(1, yProvider.getValue(np2.y)))
					valid = true;
			}
			if (valid)
				xProvider.redraw(false);
		}
	} // resize()
	/** Set first point value by screen location */
	public boolean setPoint1(Point pt)
	{
		// Converts the screen point to a time and a value through the providers and stores them as
		// anchor 0, returning what setPointValue reports.
		return setPointValue(0, new SPoint(xProvider.getTime(pt.x),	// bar index
				yProvider.getValue(pt.y)));	// value
	}
	/** Set second point value by screen location */
	public boolean setPoint2(Point pt)
	{
		return setPointValue(1, new SPoint(xProvider.getTime(pt.x),	// bar index
				yProvider.getValue(pt.y)));	// value
	}
	/** Get first point screen location */
	public Point getPoint1()
	{
		// Recomputed on each call from the stored bar index and value, so it reflects the current
		// scroll and zoom.
		return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
	}
	/** Get second point screen location */
	public Point getPoint2()
	{
		return new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
	}
} // class MeasurerObject
