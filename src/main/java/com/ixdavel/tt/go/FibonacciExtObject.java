/*
 * Draws a Fibonacci extension from three anchors: two horizontal lines at the first and second
 * anchor prices, spanning from the first anchor's x to the second's, then one horizontal line per
 * visible level, running from the third anchor's x to the plot's right edge. Each level line is
 * offset from the third anchor by the level times the screen distance between the first two
 * anchors. hitTest and isTarget share the same geometric tests; hitTest also picks a drag state
 * and snapshots the anchor screen positions and the touch point. move and resize then add the
 * pointer offset to that snapshot. Colour, width, style, value display and levels are read from
 * and written back to the provider's settings under index 25.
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

public class FibonacciExtObject extends IGraphObject {

	/**
	 * Screen positions of the three anchors captured by hitTest; move and resize add the pointer
	 * offset to these, so each drag step is computed from the fixed starting positions rather than
	 * from the previous step.
	 */
	Point int_points[];
	/**
	 * Touch point recorded by hitTest; a move or resize to the same point returns early.
	 */
	Point last_point;
	
	public FibonacciExtObject(TTMain kernel, IXProvider xProvider, IYProvider yProvider) {
		super(kernel, xProvider, yProvider);
		this.color = xProvider.getColor(25);
		this.width = xProvider.getWidth(25);
		this.style = xProvider.getStyle(25);
		this.show_value = xProvider.getShowValues(25);
		parseLevels(xProvider.getLevels(25));

		this.type = 3;

		int_points = new Point[3];
		int_points[0] = new Point();
		int_points[1] = new Point();
		int_points[2] = new Point();
		last_point = new Point();
	}

    public String getName()
    {
    	return String.format(Common.locale, "%s (%s)", kernel.loadString(R.string.IDS_CHART_GOBJECT_FIBONACCI_EXT), 
    			Common.toStringShort(points[0].tm, true, false)); 
    }
   
	public void resetColors() {
		this.color = xProvider.getColor(25);
	}

	public boolean draw(Painter painter)
	{
		if(!super.draw(painter))
			return false;

		Point start_point = new Point();
		Point medium_point = new Point();
		Point end_point = new Point();

		float line_weight = lineWeight * width;

		// Half the marker size, used to build the square bounds of each selection ellipse around
		// an anchor.
		int square_height = xProvider.getMarkerSize()/2;

		if(!points[0].isEmpty())
		{
			start_point.x = xProvider.getX(bar_index[0]);
			start_point.y = yProvider.getY(points[0].value);

			//draw selection marker
			if(isSelected())
				painter.drawEllipse(start_point.x - square_height, start_point.y - square_height, 
						start_point.x + square_height, start_point.y + square_height, xProvider.getDefaultColor(70), lineWeight, style);

		}

		if(!points[1].isEmpty())//medium point of the level
				{
			medium_point.x = xProvider.getX(bar_index[1]);
			medium_point.y = yProvider.getY(points[1].value);

			//draw selection marker
			if(isSelected())
				painter.drawEllipse(medium_point.x - square_height, medium_point.y - square_height, 
						medium_point.x + square_height, medium_point.y + square_height, xProvider.getDefaultColor(70), 
						lineWeight, style);

			//draw selection lines of the level
			if(isSelected())
			{
				// Selection lines are drawn first and 2 * lineWeight wider, so the regular lines
				// drawn afterwards show on top of them as an outline.
				painter.drawLine(start_point.x, start_point.y, medium_point.x, start_point.y, 
						xProvider.getDefaultColor(70), line_weight + lineWeight * 2, style);
				painter.drawLine(start_point.x, medium_point.y, medium_point.x, medium_point.y,
						xProvider.getDefaultColor(70), line_weight + lineWeight * 2, style);
			}
			//draw lines of the level
			painter.drawLine(start_point.x, start_point.y, medium_point.x, start_point.y, color, line_weight, style);
			painter.drawLine(start_point.x, medium_point.y, medium_point.x, medium_point.y, color, line_weight, style);

				}

		if(!points[2].isEmpty())
		{
			end_point.x = xProvider.getX(bar_index[2]);
			end_point.y = yProvider.getY(points[2].value);

			//draw selection marker
			if(isSelected())
				painter.drawEllipse(end_point.x - square_height, end_point.y - square_height, 
						end_point.x + square_height, end_point.y + square_height, xProvider.getDefaultColor(70), lineWeight, style);


			// Screen distance from the first anchor to the second; example: start y 100 and medium
			// y 200 give 100, so level 0.618 lands at end_point.y + (int)61.8 = end_point.y + 61.
			double delta_y = medium_point.y-start_point.y;
			Point predef_point = new Point();
			predef_point.x = end_point.x;
			if(isSelected())
				for(Map.Entry<Float, Integer> level : levels.entrySet())
				{
					// A level whose map value is 0 is treated as hidden, both when drawing and
					// when hit-testing.
					if(level.getValue() == 0)
						continue;//skip invisible levels

					predef_point.y = end_point.y + (int)(level.getKey().floatValue()*delta_y);

					//draw selection lines of the level
					painter.drawLine(predef_point.x, predef_point.y, 
							yProvider.getRect().right, predef_point.y, 
							xProvider.getDefaultColor(70), line_weight + lineWeight * 2, style);
				}

			for(Map.Entry<Float, Integer> level : levels.entrySet())
			{
				if(level.getValue() == 0)
					continue;//skip invisible levels

				predef_point.y = end_point.y + (int)(level.getKey().floatValue()*delta_y);

				//draw predefined lines of the level
				painter.drawLine(predef_point.x, predef_point.y, 
						yProvider.getRect().right, predef_point.y, color, line_weight, style);
				
				// Label box 40 pixels wide, rising getTimesHeight above the level line.
				Rect rect = new Rect(predef_point.x, predef_point.y - xProvider.getTimesHeight(), 
						predef_point.x+40, predef_point.y+1);

				// Without show_value the label is only the percentage; with it, the price is added
				// as points[2].value + (points[1].value - points[0].value) * level. Example:
				// prices 1.2000, 1.2100, 1.2050 at level 0.5 give 1.2100, labelled "50.00%
				// (1.2100)" at four-digit precision.
				if(!show_value)
				{
					float value = level.getKey().floatValue();
					String text = String.format(Locale.ENGLISH, "%.2f%%", value*100);
					painter.drawText(text, rect, 8, color);
				}else
				{
					float value = points[2].value + (points[1].value - points[0].value)*level.getKey();
					float percent = level.getKey().floatValue();
					String text = String.format(Locale.ENGLISH, "%.2f%% (%s)", percent*100, Common.toString(value, yProvider.getRatePrecision())); 
					painter.drawText(text, rect, 8, color);
				}
			}
		}



		return true;
	}

	public boolean hitTest(Point point)
	{
		// Only a selected object can be grabbed; isTarget below runs the same tests without this
		// check.
		if(!isSelected())
			return false;

		Point start_point = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point medium_point = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		Point end_point = new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));

		//test start point
		if(isNearToSegment(start_point, start_point, point))
		{
			state = TObjState.eMovePoint1;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		//test medium point
		if(isNearToSegment(medium_point, medium_point, point))
		{
			state = TObjState.eMovePoint2;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		//test end point
		if(isNearToSegment(end_point, end_point, point))
		{
			state = TObjState.eMovePoint3;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		//test top left level
		Point test_point = new Point(medium_point.x, start_point.y);
		if(isNearToSegment(test_point, start_point, point))
		{
			// Hitting a line rather than an anchor puts the whole object into ePreMove instead of
			// a single-anchor state.
			state = TObjState.ePreMove;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		//test bottom right level
		test_point.x = start_point.x;
		test_point.y = medium_point.y;
		if(isNearToSegment(test_point, medium_point, point))
		{
			state = TObjState.ePreMove;
			int_points[0] = getPoint1();
			int_points[1] = getPoint2();
			int_points[2] = getPoint3();
			last_point = point;
			return true;
		}

		//test predefined values of the levels
		if(point.x >= end_point.x && point.x < yProvider.getRect().right)
		{
			double delta_y = medium_point.y-start_point.y;

			for(Map.Entry<Float, Integer> level : levels.entrySet())
			{
				if(level.getValue() == 0)
					continue;//skip invisible levels

				int level_point = end_point.y + (int)(level.getKey().floatValue()*delta_y);
				int diff = level_point-point.y;
				if(Math.abs(diff) < xProvider.getSenseSize() )//is hit
				{
					state = TObjState.ePreMove;
					int_points[0] = getPoint1();
					int_points[1] = getPoint2();
					int_points[2] = getPoint3();
					last_point = point;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Same tests as hitTest, but changes no state and does not require selection.
	 */
	public boolean isTarget(Point point)
	{
		Point start_point = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
		Point medium_point = new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
		Point end_point = new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));

		//test start point
		if(isNearToSegment(start_point, start_point, point))
			return true;

		//test medium point
		if(isNearToSegment(medium_point, medium_point, point))
			return true;

		//test end point
		if(isNearToSegment(end_point, end_point, point))
			return true;

		//test top left level
		Point test_point = new Point(medium_point.x, start_point.y);
		if(isNearToSegment(test_point, start_point, point))
			return true;

		//test bottom right level
		test_point.x = start_point.x;
		test_point.y = medium_point.y;
		if(isNearToSegment(test_point, medium_point, point))
			return true;

		//test predefined values of the levels
		if(point.x >= end_point.x && point.x < yProvider.getRect().right)
		{
			double delta_y = medium_point.y-start_point.y;

			for(Map.Entry<Float, Integer> level : levels.entrySet())
			{
				if(level.getValue() == 0)
					continue;//skip invisible levels

				int level_point = end_point.y + (int)(level.getKey().floatValue()*delta_y);
				int diff = level_point-point.y;
				if(Math.abs(diff) < xProvider.getSenseSize() )//is hit
					return true;
			}
		}

		return false;
	}

	/**
	 * From eComplete it advances to moving the third anchor; from any single-anchor state it goes
	 * to eComplete; any other state is left unchanged.
	 */
	public void next()
	{
		if(state == TObjState.eComplete)
		{
			state = TObjState.eMovePoint3;
		}else
			if(state == TObjState.eMovePoint1 || state == TObjState.eMovePoint2 || state == TObjState.eMovePoint3)
			{
				state = TObjState.eComplete;
			}
	}

	public boolean setPoint(Point point)
	{
		// Dispatches to the setter for the anchor being moved; any other state returns false.
		switch(state)
		{
		case eMovePoint1:
			return setPoint1(point);
		case eMovePoint2:
			return setPoint2(point);
		case eMovePoint3:
			return setPoint3(point);
		}
		return false;
	}

	public void move(Point point)
	{
		if(last_point.equals(point))
			return;
		Point old_point1 = getPoint1();
		Point old_point2 = getPoint2();
		Point old_point3 = getPoint3();
		Point current_point1 = new Point(int_points[0].x + (point.x - last_point.x), int_points[0].y + (point.y - last_point.y));
		Point current_point2 = new Point(int_points[1].x + (point.x - last_point.x), int_points[1].y + (point.y - last_point.y));
		Point current_point3 = new Point(int_points[2].x + (point.x - last_point.x), int_points[2].y + (point.y - last_point.y));
		// Only x is snapped to the nearest position the x provider accepts; y stays free.
		current_point1.x = xProvider.getProximalX(current_point1.x);
		current_point2.x = xProvider.getProximalX(current_point2.x);
		current_point3.x = xProvider.getProximalX(current_point3.x);
		// The points are written and the chart redrawn only if at least one snapped anchor
		// actually changed, which also sets the state to eMove.
		if(!old_point1.equals(current_point1) || !old_point2.equals(current_point2) || !old_point3.equals(current_point3))
		{
			state = TObjState.eMove;
			setPoint1(current_point1);
			setPoint2(current_point2);
			setPoint3(current_point3);
			xProvider.redraw(false);
		}
	}

	public void resize(Point point)
	{
		if(last_point.equals(point))
			return;

		// Only the anchor named by the current state is moved; any other state makes resize do
		// nothing.
		if(state == TObjState.eMovePoint1)
		{
			Point old_point1 = getPoint1();
			Point current_point1 = new Point(int_points[0].x + (point.x - last_point.x), int_points[0].y + (point.y - last_point.y));
			current_point1.x = xProvider.getProximalX(current_point1.x);
			if(!old_point1.equals(current_point1))
			{
				setPoint1(current_point1);
				xProvider.redraw(false);
			}
		}
		else if(state == TObjState.eMovePoint2)
		{
			Point old_point2 = getPoint2();
			Point current_point2 = new Point(int_points[1].x + (point.x - last_point.x), int_points[1].y + (point.y - last_point.y));
			current_point2.x = xProvider.getProximalX(current_point2.x);
			if(!old_point2.equals(current_point2))
			{
				setPoint2(current_point2);
				xProvider.redraw(false);
			}

		}
		else if(state == TObjState.eMovePoint3)
		{
			Point old_point3 = getPoint3();
			Point current_point3 = new Point(int_points[2].x + (point.x - last_point.x), int_points[2].y + (point.y - last_point.y));
			current_point3.x = xProvider.getProximalX(current_point3.x);
			if(!old_point3.equals(current_point3))
			{
				setPoint3(current_point3);
				xProvider.redraw(false);
			}
		}
	}

	public boolean setPoint1(Point point)
	{
		// The screen position is converted to a time and a price before being stored as the
		// anchor.
		SPoint pt = new SPoint(xProvider.getTime(point.x), yProvider.getValue(point.y));
		return setPointValue(0, pt);
	}

	public boolean setPoint2(Point point)
	{
		SPoint pt = new SPoint(xProvider.getTime(point.x), yProvider.getValue(point.y));
		return setPointValue(1, pt);
	}

	public boolean setPoint3(Point point)
	{
		SPoint pt = new SPoint(xProvider.getTime(point.x), yProvider.getValue(point.y));
		return setPointValue(2, pt);
	}

	public Point getPoint1()
	{
		// Rebuilt from the stored bar index and price on each call, so it follows any change of
		// scale or scroll.
		return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
	}

	public Point getPoint2()
	{
		return new Point(xProvider.getX(bar_index[1]), yProvider.getY(points[1].value));
	}

	public Point getPoint3()
	{
		return new Point(xProvider.getX(bar_index[2]), yProvider.getY(points[2].value));
	}

	public void applyChanges() {
		// Written back under the same index the constructor reads, so new objects of this kind
		// start with these settings.
		xProvider.setColor(25,color);
		xProvider.setWidth(25,width);
		xProvider.setStyle(25,style);
		xProvider.setShowValues(25, show_value);
		String levels_str = composeLevels();
		xProvider.setLevels(25, levels_str);
	}

}
