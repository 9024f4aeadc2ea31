/*
 * Draws and edits a straight chart line through two anchors held in the inherited points and
 * bar_index arrays. When the line is endless it is extended to the plot border. Style settings
 * come from provider slot 19 for endless lines and slot 18 otherwise; the constructor and
 * resetColors read them and applyChanges writes them back. hitTest picks a drag mode and records
 * both anchors' pixel positions and the pointer. move and resize then add the pointer's offset
 * from that record, snap x with getProximalX and store the result through setPoint1 and setPoint2,
 * which convert pixels to time and value.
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

public class TrendlineObject extends IGraphObject {
	/**
	 * Pixel positions of both anchors, captured by the last successful hitTest. move and resize
	 * offset these saved positions, not the live ones, so a drag stays relative to where it began.
	 */
	Point [] int_points;
	/**
	 * Pointer position at that hitTest. It is not updated while dragging, so each move works from
	 * the total offset since the grab.
	 */
	Point last_point;
	
	public TrendlineObject(TTMain kernel, IXProvider xProvider, IYProvider yProvider, boolean endless) {
		super(kernel, xProvider, yProvider);		
		setEndless(endless);
		// Slot 19 holds settings for endless lines and slot 18 for plain ones; resetColors and
		// applyChanges must make the same choice.
		color = this.xProvider.getColor(isEndless() ? 19 : 18);
		width = this.xProvider.getWidth(isEndless() ? 19 : 18);
		style = this.xProvider.getStyle(isEndless() ? 19 : 18);
		type = 0;
		
		// These start as zero points, so move or resize called before any hitTest still have
		// non-null bases.
		int_points = new Point[2];
		int_points[0] = new Point();
		int_points[1] = new Point();
		last_point = new Point();
	}
	
	@Override
	public String getName() {
		// The label is the localized object name followed by the short form of the first anchor's
		// time.
		return String.format(Common.locale, "%s (%s)", kernel.loadString(R.string.IDS_CHART_GOBJECT_TRENDLINE),
				Common.toStringShort(points[0].tm, true, false));
	}
	@Override
	public void resetColors() {
		color = xProvider.getColor(isEndless() ? 19 : 18);
	}
	
	@Override
	public boolean draw(Painter p) {
		if(! super.draw(p))
			return false;
		Point pt1 = new Point();
		Point pt2 = new Point();
		// Half the marker size is the radius of the anchor circles drawn while the line is
		// selected.
		int r = xProvider.getMarkerSize()/2;
		float lw = lineWeight*width;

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
				// The selection highlight is drawn first and two line weights wider, so the normal
				// line painted next sits on top of it.
				p.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, xProvider.getDefaultColor(70), lw + lineWeight*2, style);
			}
			p.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, color, lw, style);

			// an endless line is continued past the second point up to the chart border
			if(isEndless()) {
                // For a vertical line, the extension goes straight up to the rect top when the
                // second anchor is above or level with the first, and down to the bottom
                // otherwise.
                if (pt1.x == pt2.x) {
                    if (pt1.y >= pt2.y) {
						p.drawLine(pt1.x, pt1.y, pt2.x, yProvider.getRect().top, color, lw, style);
                    }
                    else {
						p.drawLine(pt1.x, pt1.y, pt2.x, yProvider.getRect().bottom, color, lw, style);
                    }
                }
                else {
                    // k is the slope in pixels. For pt1=(10,100) and pt2=(20,90), k=-1; with a
                    // right edge at 50 the extension ends at y = -1*(50-20)+90 = 60. A line
                    // running leftward is extended to x 0 rather than to a rect edge.
                    double k = (double) (pt2.y - pt1.y) / (double) (pt2.x - pt1.x);
                    if (pt1.x >= pt2.x) {
						p.drawLine(pt2.x, pt2.y, 0, (int)(k*(0 - pt2.x) + pt2.y), color, lw, style);
                    }
                    else {
						p.drawLine(pt2.x, pt2.y, yProvider.getRect().right, (int)(k*(yProvider.getRect().right - pt2.x) + pt2.y), color, lw, style);
                    }
                }
            }
		}
		return true;
	}

	@Override
	public boolean hitTest(Point pt) {
		// isTarget runs the same geometry without this selection check and without changing state.
		if(! isSelected())
			return false;
		
		Point ep1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point ep2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		// A segment from a point to itself tests closeness to that anchor. Anchors are checked
		// before the line, so a touch near an end resizes the line rather than moving it.
		if(isNearToSegment(ep1, ep1, pt)) {
			state = TObjState.eMovePoint1;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		else if(isNearToSegment(ep2, ep2, pt)) {
			state = TObjState.eMovePoint2;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		else if(isNearToSegment(ep1, ep2, pt)) {
			state = TObjState.ePreMove;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			last_point = pt;
			return true;
		}
		// For endless lines, ep2 is replaced by the point where the ray from ep1 through ep2 meets
		// the border, and the touch is tested against that longer segment.
		if (isEndless()) {
			if (ep1.x == ep2.x) {
		        if (ep2.y <= ep1.y) {
		        	ep2.y = yProvider.getRect().top;
		        }
		        else {
		        	ep2.y = yProvider.getRect().bottom;
		        }
		    }
		    else {
		        double k = (double) (ep2.y - ep1.y) / (double) (ep2.x - ep1.x);
		        // Steep lines (|k| > 0.5) are clipped at the top or bottom and x follows from the
		        // inverse slope; flatter ones are clipped at left or right. For example, ep1=(0,0)
		        // and ep2=(10,20) give k=2 and dx=0.5, so a bottom of 200 yields ep2=(100,200).
		        if (Math.abs(k) > 0.5) {
		            double dx = (double) (ep2.x - ep1.x) / (double) (ep2.y - ep1.y);
		            if (ep2.y > ep1.y) {
		            	ep2.y = yProvider.getRect().bottom;
		            }
		            else {
		            	ep2.y = yProvider.getRect().top;
		            }
		            ep2.x = (int)(ep1.x + dx*(ep2.y - ep1.y));
		        }
		        else {
		            if (ep2.x > ep1.x) {
		            	ep2.x = yProvider.getRect().right;
		            }
		            else {
		            	ep2.x = yProvider.getRect().left;
		            }
		            ep2.y = (int)(ep1.y + k*(ep2.x - ep1.x));
		        }
		    }
		    if(isNearToSegment(ep1, ep2, pt)) {
		    	state = TObjState.ePreMove;
		    	int_points[0] = getPoint1();
		    	int_points[1] = getPoint2();
		    	last_point = pt;
		    	return true;
		    }			
		}
		return false;
	}

	@Override
	public boolean isTarget(Point pt) {
		// Runs the same anchor, line and endless-extension tests as hitTest, but works whether or
		// not the object is selected and leaves state, int_points and last_point untouched.
		Point ep1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point ep2 = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		if(isNearToSegment(ep1, ep1, pt))
			return true;
		else if(isNearToSegment(ep2, ep2, pt))
			return true;
		else if(isNearToSegment(ep1, ep2, pt))
			return true;
		if (isEndless()) {
			if (ep1.x == ep2.x) {
		        if (ep2.y <= ep1.y) {
		        	ep2.y = yProvider.getRect().top;
		        }
		        else {
		        	ep2.y = yProvider.getRect().bottom;
		        }
		    }
		    else {
		        double k = (double) (ep2.y - ep1.y) / (double) (ep2.x - ep1.x);
		        if (Math.abs(k) > 0.5) {
		            double dx = (double) (ep2.x - ep1.x) / (double) (ep2.y - ep1.y);
		            if (ep2.y > ep1.y) {
		            	ep2.y = yProvider.getRect().bottom;
		            }
		            else {
		            	ep2.y = yProvider.getRect().top;
		            }
		            ep2.x = (int)(ep1.x + dx*(ep2.y - ep1.y));
		        }
		        else {
		            if (ep2.x > ep1.x) {
		            	ep2.x = yProvider.getRect().right;
		            }
		            else {
		            	ep2.x = yProvider.getRect().left;
		            }
		            ep2.y = (int)(ep1.y + k*(ep2.x - ep1.x));
		        }
		    }
		    if(isNearToSegment(ep1, ep2, pt)) {
		    	return true;
		    }			
		}
		return false;
	}

	@Override
	public void next() {
		// A completed line goes back to moving its second anchor, and moving either anchor
		// completes it. Any other state is left as is.
		if(state == TObjState.eComplete)
			state = TObjState.eMovePoint2;
		else if(state == TObjState.eMovePoint1 || state == TObjState.eMovePoint2)
			state = TObjState.eComplete;
	}
	
	@Override
	public boolean setPoint(Point pt) {
		// Only the two anchor-moving states accept a point; every other state returns false.
		switch(state) {
			case eMovePoint1: return setPoint1(pt);
			case eMovePoint2: return setPoint2(pt);
			default:
				return false;
		}
	}
	
	@Override
	public void move(Point pt) {
		// Skips all work while the pointer is still at the grab position.
		if(last_point.equals(pt))
			return;
		Point pt1 = getPoint1(); 
		Point pt2 = getPoint2();
		Point pt_1 = new Point();
		Point pt_2 = new Point();
		// Each new position is the saved position plus the pointer's total offset. For example, a
		// saved anchor at (100,50), a grab at (120,60) and the pointer at (130,55) give (110,45)
		// before x is snapped.
		pt_1.x = int_points[0].x + (pt.x - last_point.x);
		pt_1.y = int_points[0].y + (pt.y - last_point.y);
		pt_2.x = int_points[1].x + (pt.x - last_point.x);
		pt_2.y = int_points[1].y + (pt.y - last_point.y);
		// Only x goes through getProximalX; y is kept as computed.
		pt_1.x = xProvider.getProximalX(pt_1.x);
		pt_2.x = xProvider.getProximalX(pt_2.x);
		// The state switches to eMove and both anchors are stored only when a snapped position
		// differs from the current one, so drags too small to change an anchor cause no redraw.
		if(! pt1.equals(pt_1) || ! pt2.equals(pt_2)) {
			state = TObjState.eMove;
			setPoint1(pt_1);
			setPoint2(pt_2);
			xProvider.redraw(false);
		}
	}
	
	@Override
	public void resize(Point pt) {
		if(last_point.equals(pt))
			return;
		// Only the anchor chosen by hitTest follows the pointer; in any other state resize does
		// nothing.
		TObjState st = state;
		if(st == TObjState.eMovePoint1) {
			Point pt1 = getPoint1(); 
			Point pt_1 = new Point();
			pt_1.x = int_points[0].x + (pt.x - last_point.x);
			pt_1.y = int_points[0].y + (pt.y - last_point.y);
			pt_1.x = xProvider.getProximalX(pt_1.x);
			if(! pt1.equals(pt_1)) {
				// Redraws only when setPointValue accepts the new time and value.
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
	
	public Point getPoint1() {
		// The inverse of setPoint1: maps the stored bar index and value back to current pixels.
		return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
	}
	
	public Point getPoint2() {
		return new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
	}
	
	@Override
	public void applyChanges() {
		// Saves the current settings to the same slot the constructor read from.
		xProvider.setColor(isEndless() ? 19 : 18, color);
		xProvider.setWidth(isEndless() ? 19 : 18, width);
		xProvider.setStyle(isEndless() ? 19 : 18, style);
	}	
}
