/*
 * Lets the user place, draw and drag an oval on a chart using three anchor points. points[0] is
 * the centre, points[1] sets the horizontal radius and stays on the centre's value, and points[2]
 * sets the vertical radius and stays on the centre's time. hitTest picks a handle or the whole
 * shape, then copies the screen positions into int_points and the pointer into last_point. move
 * and resize add the pointer's offset from last_point to those copies, snap x to a bar and write
 * back through the setPointN methods.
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

public class OvalObject extends IGraphObject 
{
	/**
	 * Screen positions of the three points taken when hitTest grabs the shape; each drag step is
	 * computed from these, not from the live points.
	 */
	Point[]	int_points;
	/**
	 * Pointer position at the grab; move and resize do nothing while the pointer still equals it.
	 */
	Point	last_point;

	public OvalObject(TTMain _kernel, IXProvider _xProvider, IYProvider _yProvider) {
		super(_kernel, _xProvider, _yProvider);
		
		color = xProvider.getColor( 32 );
		width = xProvider.getWidth( 32 );
		style = xProvider.getStyle( 32 );
		type = 8;

		text_color = xProvider.getColor( 33 );

		int_points = new Point[ 3 ];
		int_points[0] = new Point();
		int_points[1] = new Point();
		int_points[2] = new Point();
		last_point = new Point();
	}

	public String getName()
	{
		// The label joins the localized oval name with a short form of the centre's time.
		return String.format( Common.locale, "%s (%s)" , kernel.loadString(R.string.IDS_CHART_GOBJECT_OVAL) , Common.toStringShort( points[0].tm, true, false ));
	}

	public void resetColors() {
		color = xProvider.getColor( 32 );
		text_color = xProvider.getColor( 33 );
	}

	public boolean draw( Painter painter ) {
		if (! super.draw ( painter ))
			return false;

		Point p1, p2, p3;
		p1 = new Point();
		p2 = new Point();
		p3 = new Point();

		// The stroke scales the object's width by the base lineWeight; highlight strokes add two
		// more lineWeight units so they show around it.
		float cweight = lineWeight * width;

		int markerSize = xProvider.getMarkerSize();
		int markerShift = markerSize / 2;

		// Each handle is placed only for a non-empty point, so a partly placed oval shows only the
		// handles set so far.
		if( !points[0].isEmpty() ) {
			p1.x = xProvider.getX( bar_index[0] );
			p1.y = yProvider.getY( points[0].value );

			if( isSelected() )
				painter.drawEllipse( p1.x - markerShift, p1.y - markerShift, p1.x + markerShift, p1.y + markerShift, xProvider.getDefaultColor(70) , lineWeight, style );
		}

		if( !points[1].isEmpty() ) {
			p2.x = xProvider.getX( bar_index[1] );
			p2.y = yProvider.getY( points[1].value );

			if( isSelected() )
				painter.drawEllipse( p2.x - markerShift, p2.y - markerShift, p2.x + markerShift, p2.y + markerShift, xProvider.getDefaultColor(70) , lineWeight, style );
		}

		// The oval needs all three points, so it is drawn only once the vertical-radius point
		// exists.
		if( !points[2].isEmpty() ) {
			p3.x = xProvider.getX( bar_index[2] );
			p3.y = yProvider.getY( points[2].value );

			// Radii are absolute distances from the centre: centre (200,100), point 2 at (260,100)
			// and point 3 at (200,70) give dx 60 and dy 30, a box from (140,70) to (260,130).
			int dx = Math.abs( p1.x - p2.x );
			int dy = Math.abs( p1.y - p3.y );

			// When selected, a wider highlight outline and guide lines from the centre to both
			// radius points are drawn first, so the oval drawn next sits on top.
			if( isSelected() ) {
				painter.drawEllipse( p3.x - markerShift, p3.y - markerShift, p3.x + markerShift, p3.y + markerShift, xProvider.getDefaultColor(70) , lineWeight, style );
				painter.drawLine( p1.x, p1.y, p2.x, p2.y, xProvider.getDefaultColor(70), cweight+lineWeight*2, style );
				painter.drawLine( p1.x, p1.y, p3.x, p3.y, xProvider.getDefaultColor(70), cweight+lineWeight*2, style );
				painter.drawEllipse( p1.x - dx, p1.y - dy, p1.x + dx, p1.y + dy, xProvider.getDefaultColor(70), cweight+lineWeight*2, style );
			}

			painter.drawEllipse( p1.x - dx, p1.y - dy, p1.x + dx, p1.y + dy, color, cweight, style , text_color );
		}

		painter.setSharpMode();

		return true;
	}
    
    public boolean hitTest( Point point ) {
		// Only a selected oval can be grabbed; a hit also sets the drag state and takes the
		// snapshots.
		if (! isSelected() )
			return false;

		Point p1, p2, p3;
		p1 = new Point( xProvider.getX( bar_index[0] ), yProvider.getY( points[0].value ) );
		p2 = new Point( xProvider.getX( bar_index[1] ), yProvider.getY( points[1].value ) );
		p3 = new Point( xProvider.getX( bar_index[2] ), yProvider.getY( points[2].value ) );

		// Radius handles are tested before the centre, so a handle lying on the centre wins; a
		// segment from a point to itself tests nearness to that point.
		if( isNearToSegment( p2, p2, point ) ) {
			state = IGraphObject.TObjState.eMovePoint2;

			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		if( isNearToSegment( p3, p3, point ) ) {
			state = IGraphObject.TObjState.eMovePoint3;

			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		if( isNearToSegment( p1, p1, point ) ) {
			state = IGraphObject.TObjState.eMovePoint1;

			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		// The ellipse is tested last, so a whole-shape move (ePreMove) starts only when no handle
		// is hit.
		if( isNearToEllipse( p1, new Point( p2.x - p1.x, p1.y - p3.y ), point ) ){
			state = IGraphObject.TObjState.ePreMove;

			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();

			last_point = point;

			return true;
		}

		return false;
	}

	/**
	 * Works like hitTest but skips the selection check and changes no state; it also accepts
	 * points near the triangle edges joining the three points.
	 */
	public boolean isTarget( Point point ) {
		Point p1, p2, p3;
		p1 = new Point( xProvider.getX( bar_index[0] ), yProvider.getY( points[0].value ) );
		p2 = new Point( xProvider.getX( bar_index[1] ), yProvider.getY( points[1].value ) );
		p3 = new Point( xProvider.getX( bar_index[2] ), yProvider.getY( points[2].value ) );

		if( isNearToSegment( p2, p2, point ) ) 
			return true;

		if( isNearToSegment( p3, p3, point ) ) 
			return true;

		if( isNearToSegment( p1, p1, point ) ) 
			return true;
		if( isNearToSegment( p1, p2, point ) ) 
			return true;
		if( isNearToSegment( p2, p3, point  ) ) 
			return true;
		if( isNearToSegment( p3, p1, point ) ) 
			return true;

		if( isNearToEllipse( p1, new Point( p2.x - p1.x, p1.y - p3.y ), point ) )
			return true;

		return false;
	}

    /**
     * A complete oval moves into point-3 dragging, and any point-dragging state becomes complete;
     * other states stay as they are.
     */
    public void next() {
		if( state == IGraphObject.TObjState.eComplete )
			state = IGraphObject.TObjState.eMovePoint3;
		else if( state == IGraphObject.TObjState.eMovePoint1 || state == IGraphObject.TObjState.eMovePoint2 || state == IGraphObject.TObjState.eMovePoint3 || state == IGraphObject.TObjState.eMovePoint4 )
			state = IGraphObject.TObjState.eComplete;
	}

    /**
     * Dispatches on the drag state; any other state sets nothing and returns false.
     */
    public boolean setPoint( Point point ) {
		switch( state ) {
			case eMovePoint1 : return setPoint1( point );
			case eMovePoint2 : return setPoint2( point );
			case eMovePoint3 : return setPoint3( point );
		}

		return false;
	}

    /**
     * Offsets come from the grab pointer, not from the previous call: centre snapshot (100,50),
     * grab at (110,60) and pointer now at (130,55) give a centre at (120,45) before snapping.
     */
    public void move( Point point ) {
		if( last_point.equals( point ) )
			return;

		Point o_p1 = getPoint1();
		Point o_p2 = getPoint2();
		Point o_p3 = getPoint3();

		Point p1, p2, p3;
		p1 = new Point();
		p2 = new Point();
		p3 = new Point();

		p1.x = int_points[0].x + (point.x - last_point.x);
		p1.y = int_points[0].y + (point.y - last_point.y);

		p2.x = int_points[1].x + (point.x - last_point.x);
		p2.y = int_points[1].y + (point.y - last_point.y);

		p3.x = int_points[2].x + (point.x - last_point.x);
		p3.y = int_points[2].y + (point.y - last_point.y);

		// Only x is snapped to the nearest bar position; y stays as computed.
		p1.x = xProvider.getProximalX( p1.x );
		p2.x = xProvider.getProximalX( p2.x );
		p3.x = xProvider.getProximalX( p3.x );

		// State, stored points and redraw change only when a point actually moved after snapping.
		if( ! o_p1.equals(p1)  ||
			! o_p2.equals(p2)   ||
			! o_p3.equals(p3) ) {
			state = IGraphObject.TObjState.eMove;

			// setPoint1 also repositions the other two points, and setPoint2 and setPoint3 then
			// overwrite them with the dragged positions, so this order matters.
			setPoint1( p1 );
			setPoint2( p2 );
			setPoint3( p3 );

			xProvider.redraw(false);
		}
	}

    /**
     * Moves only the handle named by the drag state, from its snapshot by the pointer offset, and
     * redraws only when the setter reports success.
     */
    public void resize( Point point ) {
		if( last_point.equals( point ) )
			return;

		if( state == IGraphObject.TObjState.eMovePoint1 ) {
			Point o_p = getPoint1();
			Point p;
			p = new Point();

			p.x = int_points[0].x + (point.x - last_point.x);
			p.y = int_points[0].y + (point.y - last_point.y);

			p.x = xProvider.getProximalX( p.x );

			if( !o_p.equals( p ) ) {
				if( setPoint1( p ) )
					xProvider.redraw(false);
			}
		} else if( state == IGraphObject.TObjState.eMovePoint2 ) {
			Point o_p = getPoint2();
			Point p;
			p = new Point();

			p.x = int_points[1].x + (point.x - last_point.x);
			p.y = int_points[1].y + (point.y - last_point.y);

			p.x = xProvider.getProximalX( p.x );

			if( !o_p.equals( p ) ) {
				if( setPoint2( p ) )
					xProvider.redraw(false);
			}
		} else if( state == IGraphObject.TObjState.eMovePoint3 ) {
			Point o_p = getPoint3();
			Point p;
			p = new Point();

			p.x = int_points[2].x + (point.x - last_point.x);
			p.y = int_points[2].y + (point.y - last_point.y);

			p.x = xProvider.getProximalX( p.x );

			if( !o_p.equals( p ) ) {
				if( setPoint3( p ) )
					xProvider.redraw(false);
			}
		}
	}

	public boolean setPoint1(Point pt ) {
		return setPoint1( pt , true );
	}

	/**
	 * Moves the centre. With correct_others set, point 2 keeps its pixel distance dx and takes the
	 * centre's value. Point 3 takes the centre's time and bar and shifts by the same value change,
	 * so a centre moving from 10 to 12 moves point 3 from 15 to 17.
	 */
	public boolean setPoint1(Point pt, boolean correct_others) {
		double old_value = points[0].value;
		double delta_value;
		Point pt1 = getPoint1(), pt2 = getPoint2();
			
		// Taken from the positions before the centre moves.
		int dx = pt2.x - pt1.x; //point 2 - point 1 dx
		boolean ret = setPointValue(0 , new SPoint( xProvider.getTime( pt.x ), yProvider.getValue( pt.y ) ));
		delta_value = points[0].value - old_value;

		if( !points[1].isEmpty() && correct_others) setPointValue(1 , new SPoint( xProvider.getTime( pt.x+dx), points[0].value ));
		if( !points[2].isEmpty() && correct_others) {
			points[2].tm = points[0].tm; 
			points[2].value += delta_value;
			bar_index[2] = bar_index[0];
		}

		return ret;
	}
	/**
	 * Point 2 always takes the centre's value, which keeps it on the centre's horizontal line.
	 */
	public boolean setPoint2( Point pt ) {
		return setPointValue(1 , new SPoint( xProvider.getTime( pt.x ), points[0].value ));
	}
	/**
	 * Point 3 always takes the centre's time, which keeps it on the centre's vertical line.
	 */
	public boolean setPoint3( Point pt ) {
		return setPointValue(2 , new SPoint(points[0].tm, yProvider.getValue( pt.y ) ));
	}

	/**
	 * Builds a new screen Point on each call from the stored bar index and value.
	 */
	public Point getPoint1() {
		return new Point( xProvider.getX( bar_index[0] ), yProvider.getY( points[0].value ));
	}
	public Point getPoint2() {
		return new Point( xProvider.getX( bar_index[1] ), yProvider.getY( points[1].value ));
	}
	public Point getPoint3() {
		return new Point( xProvider.getX( bar_index[2] ), yProvider.getY( points[2].value ));
	}

	/**
	 * Stores the current look in slots 32 and 33, the same slots the constructor and resetColors
	 * read.
	 */
	public void applyChanges() {
		xProvider.setColor( 32 , color );
		xProvider.setColor( 33 , text_color );

		xProvider.setWidth( 32 , width );
		xProvider.setStyle( 32 , style );
	}
}
