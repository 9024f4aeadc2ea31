/*
 * Draws and edits a triangle through three anchors held in the inherited points and bar_index
 * arrays. Line settings come from provider slot 30 and text_color from slot 31. hitTest chooses
 * between dragging one vertex and moving the whole shape, and records all three vertex pixels and
 * the pointer. move and resize add the pointer's offset from that record, snap x with getProximalX
 * and store the results through setPoint1 to setPoint3, which convert pixels to time and value.
 * next steps the state between completion and moving the third vertex.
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

public class TriangleObject extends IGraphObject {
	/**
	 * Pixel positions of the three vertices, captured at the last hitTest. Drags are computed from
	 * these, not from the live vertices.
	 */
	Point [] int_points;
	/**
	 * Pointer position at that hitTest. It stays fixed during a drag, so offsets are totals since
	 * the grab.
	 */
	Point last_point;
	
	public TriangleObject(TTMain kernel, IXProvider xProvider, IYProvider yProvider) {
		super(kernel, xProvider, yProvider);
		color = this.xProvider.getColor(30);
		width = this.xProvider.getWidth(30);
		style = this.xProvider.getStyle(30);
		// Line settings use slot 30 and text_color uses slot 31; resetColors and applyChanges read
		// and write the same slots.
		type = 7;
		text_color = this.xProvider.getColor(31);
		
		int_points = new Point[3];
		int_points[0] = new Point();
		int_points[1] = new Point();
		int_points[2] = new Point();
		last_point = new Point();
	}

	@Override
	public String getName() {
		// The label is the localized object name followed by the short form of the first vertex's
		// time.
		return String.format(Common.locale, "%s (%s)", kernel.loadString(R.string.IDS_CHART_GOBJECT_TRIANGLE),
				Common.toStringShort(points[0].tm, true, false));
	}
	
	@Override
	public void resetColors() {
		color = xProvider.getColor(30);
		text_color = xProvider.getColor(31);
	}
	
	@Override
	public boolean draw(Painter p) {
		if(! super.draw(p))
			return false;
		Point pt1 = new Point();
		Point pt2 = new Point();
		Point pt3 = new Point();
		float lw = lineWeight*width;
		int r = xProvider.getMarkerSize()/2;

		// Each vertex gets a marker once it is set, but edges are drawn only after the third
		// vertex exists, so a triangle still being built shows markers alone.
		if(! points[0].isEmpty()) {
			pt1.x = xProvider.getX(bar_index[0]);
			pt1.y = yProvider.getY(points[0].value);			
			if(isSelected()) {
				p.drawEllipse(pt1.x - r, pt1.y - r, pt1.x + r, pt1.y + r, xProvider.getDefaultColor(70), lineWeight, style);
			}
		}
		if(! points[1].isEmpty()) {
			pt2.x = xProvider.getX(bar_index[1]);
			pt2.y = yProvider.getY(points[1].value);			
			if(isSelected()) {
				p.drawEllipse(pt2.x - r, pt2.y - r, pt2.x + r, pt2.y + r, xProvider.getDefaultColor(70), lineWeight, style);
			}
		}
		if(! points[2].isEmpty()) { 
			pt3.x = xProvider.getX(bar_index[2]);
			pt3.y = yProvider.getY(points[2].value);
			
			if(isSelected()) {
				p.drawEllipse(pt3.x - r, pt3.y - r, pt3.x + r, pt3.y + r, xProvider.getDefaultColor(70), lineWeight, style);
				// The three highlight edges are drawn first and two line weights wider, so the
				// closed outline painted after them stays visible on top.
				p.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, xProvider.getDefaultColor(70), lw + lineWeight*2, style);
				p.drawLine(pt2.x, pt2.y, pt3.x, pt3.y, xProvider.getDefaultColor(70), lw + lineWeight*2, style);
				p.drawLine(pt3.x, pt3.y, pt1.x, pt1.y, xProvider.getDefaultColor(70), lw + lineWeight*2, style);
			}
			// Repeating pt1 as the fourth point closes the outline; the count 4 matches the array
			// length.
			p.drawPolyLine(new Point[]{pt1, pt2, pt3, pt1}, 4, color, lw, style, text_color);
		}
		// This is called on every path that passes the super.draw check, including when the third
		// vertex is still empty.
		p.setSharpMode();
		return true;
	}

	@Override
	public boolean hitTest(Point pt) {
		if(! isSelected())
			return false;
		
		Point ep1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point ep2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		Point ep3 = new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));
		// A segment from a point to itself tests closeness to a single vertex. Vertices are tested
		// before edges, so a touch at a corner drags that vertex instead of moving the whole
		// triangle.
		if(isNearToSegment(ep1, ep1, pt)) {
			state = TObjState.eMovePoint1;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = pt;
			return true;
		}
		else if(isNearToSegment(ep2, ep2, pt)) {
			state = TObjState.eMovePoint2;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = pt;
			return true;
		}
		else if(isNearToSegment(ep3, ep3, pt)) {
			state = TObjState.eMovePoint3;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = pt;
			return true;
		}
		else if(isNearToSegment(ep1, ep2, pt)) {
			state = TObjState.ePreMove;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = pt;
			return true;
		}
		else if(isNearToSegment(ep2, ep3, pt)) {
			state = TObjState.ePreMove;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = pt;
			return true;
		}
		else if(isNearToSegment(ep3, ep1, pt)) {
			state = TObjState.ePreMove;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = pt;
			return true;
		}
		return false;
	}

	@Override
	public boolean isTarget(Point pt) {
		// Runs the same vertex and edge tests as hitTest, but without the selection check and
		// without touching state or the saved drag positions.
		Point ep1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point ep2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		Point ep3 = new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));
		
		if(isNearToSegment(ep1, ep1, pt))
			return true;
		else if(isNearToSegment(ep2, ep2, pt))
			return true;
		else if(isNearToSegment(ep3, ep3, pt))
			return true;
		else if(isNearToSegment(ep1, ep2, pt))
			return true;
		else if(isNearToSegment(ep2, ep3, pt))
			return true;
		else if(isNearToSegment(ep3, ep1, pt))
			return true;
		return false;
	}

	@Override
	public void next() {
		// A completed triangle goes back to moving its third vertex. Any move-point state,
		// including eMovePoint4, completes it, and other states are left unchanged.
		if(state == TObjState.eComplete)
			state = TObjState.eMovePoint3;
		else if(state == TObjState.eMovePoint1 || state == TObjState.eMovePoint2
				|| state == TObjState.eMovePoint3 || state == TObjState.eMovePoint4)
			state = TObjState.eComplete;
	}

	@Override
	public boolean setPoint(Point pt) {
		// Only the three vertex-moving states accept a point; every other state returns false.
		switch(state) {
			case eMovePoint1: return setPoint1(pt);
			case eMovePoint2: return setPoint2(pt);
			case eMovePoint3: return setPoint3(pt);
			default:
				return false;
		}
	}
	
	@Override
	public void move(Point pt) {
		// Does nothing while the pointer is still at the grab position.
		if(last_point.equals(pt))
			return;
		Point pt1 = getPoint1(); 
		Point pt2 = getPoint2();
		Point pt3 = getPoint3();
		Point pt_1 = new Point();
		Point pt_2 = new Point();
		Point pt_3 = new Point();
		// Each vertex becomes its saved position plus the pointer's total offset. For example, a
		// saved vertex at (40,80), a grab at (50,50) and the pointer at (65,45) give (55,75)
		// before x is snapped.
		pt_1.x = int_points[0].x + (pt.x - last_point.x);
		pt_1.y = int_points[0].y + (pt.y - last_point.y);		
		pt_2.x = int_points[1].x + (pt.x - last_point.x);
		pt_2.y = int_points[1].y + (pt.y - last_point.y);		
		pt_3.x = int_points[2].x + (pt.x - last_point.x);
		pt_3.y = int_points[2].y + (pt.y - last_point.y);
		pt_1.x = xProvider.getProximalX(pt_1.x);
		pt_2.x = xProvider.getProximalX(pt_2.x);
		pt_3.x = xProvider.getProximalX(pt_3.x);
		// The state becomes eMove and all three vertices are stored only when at least one snapped
		// position differs from the current pixels, so drags too small to change a vertex cause no
		// redraw.
		if(! pt1.equals(pt_1) || ! pt2.equals(pt_2) || ! pt3.equals(pt_3)) {
			state = TObjState.eMove;
			setPoint1(pt_1);
			setPoint2(pt_2);
			setPoint3(pt_3);
			xProvider.redraw(false);
		}
	}
	
	@Override
	public void resize(Point pt) {
		if(last_point.equals(pt))
			return;
		TObjState st = state;
		// Only the vertex chosen by hitTest follows the pointer; in any other state resize does
		// nothing.
		if(st == TObjState.eMovePoint1) {
			Point pt1 = getPoint1(); 
			Point pt_1 = new Point();
			pt_1.x = int_points[0].x + (pt.x - last_point.x);
			pt_1.y = int_points[0].y + (pt.y - last_point.y);
			pt_1.x = xProvider.getProximalX(pt_1.x);
			if(! pt1.equals(pt_1)) {
				// Redraws only when setPointValue accepts the new vertex.
				if(setPoint1(pt_1)) {
					xProvider.redraw(false);
				}
			}
		} else if(st == TObjState.eMovePoint2) {
			Point pt2 = getPoint2(); 
			Point pt_2 = new Point();
			pt_2.x = int_points[1].x + (pt.x - last_point.x);
			pt_2.y = int_points[1].y + (pt.y - last_point.y);			
			pt_2.x = xProvider.getProximalX(pt_2.x);
			if(! pt2.equals(pt_2)) {
				if(setPoint2(pt_2)) {
					xProvider.redraw(false);
				}
			}
		} else if(st == TObjState.eMovePoint3) {
			Point pt3 = getPoint3(); 
			Point pt_3 = new Point();
			pt_3.x = int_points[2].x + (pt.x - last_point.x);
			pt_3.y = int_points[2].y + (pt.y - last_point.y);			
			pt_3.x = xProvider.getProximalX(pt_3.x);
			if(! pt3.equals(pt_3)) {
				if(setPoint3(pt_3)) {
					xProvider.redraw(false);
				}
			}
		}
	}
	
	public boolean setPoint1(Point pt) {
		// Converts pixel x to a time and pixel y to a value, stores them in slot 0 through
		// setPointValue and returns its result.
		return setPointValue(0, new SPoint(xProvider.getTime(pt.x), yProvider.getValue(pt.y)));
	}
	public boolean setPoint2(Point pt) {
		return setPointValue(1, new SPoint(xProvider.getTime(pt.x), yProvider.getValue(pt.y)));
	}
	public boolean setPoint3(Point pt) {
		return setPointValue(2, new SPoint(xProvider.getTime(pt.x), yProvider.getValue(pt.y)));
	}
	
	public Point getPoint1() {
		// The inverse of setPoint1: maps the stored bar index and value back to current pixels.
		return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
	}
	
	public Point getPoint2() {
		return new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
	}
	
	public Point getPoint3() {
		return new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));
	}
	
	@Override
	public void applyChanges() {
		// Writes the edited settings back to the slots the constructor read.
		xProvider.setColor(30, color);
		xProvider.setColor(31, text_color);
		xProvider.setWidth(30, width);
		xProvider.setStyle(30, style);
	}	
}
