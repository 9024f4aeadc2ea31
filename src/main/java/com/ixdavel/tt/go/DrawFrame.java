/*
 * Keeps one vertical chart pane: its screen rectangle, its price range, the charts and drawing
 * objects shown in it, and its persisted settings. Prices and pixels are converted through
 * getValue and getY, in one of two modes: autoscale, where the visible data's min and max fill the
 * plot height, or manual, where scroll_pos, scroll_height and scale_factor fix the view. Bar,
 * quote and scroll events reach each chart through moveChart, addBar and onQuote, and these then
 * call recalcMaxMin, which sets min and max for the next draw. Touch handling stores the grabbed
 * object in gobject between onTouchDown, onTouchMove and onTouchUp. loadStates rebuilds the
 * objects and indicators from numbered preference groups that saveStates writes.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Locale;
import java.util.Vector;

public class DrawFrame implements IYProvider {
	protected TTMain kernel;
	protected IXProvider xProvider;
	/**
	 * Pane bounds in screen pixels; setRect stores a copy, so later changes to the caller's Rect
	 * do not move the pane.
	 */
	protected Rect	rect;
	protected String	caption;
	protected boolean	isChartFrame;
	protected Point	prev_point;

	/**
	 * Colour table sized by init_colors; only slots 0 and 2 to 5 are set or persisted here.
	 */
	protected int[] colors;

	protected double	init_height;
	protected boolean	autoscale;
	/**
	 * Lowest value of the visible data; recalcMaxMin sets it, and in autoscale mode it maps to the
	 * bottom of the plot area.
	 */
	protected float	min;
	protected float	max;
	/**
	 * Manual-mode zoom multiplier, kept between 0.01 and 8 by changePriceScale; at 2.0 a price
	 * span covers twice as many pixels.
	 */
	protected double	scale_factor;
	/**
	 * Price span that fills the plot height in manual mode at scale_factor 1; recalcMaxMin fills
	 * it only while it is still 0.
	 */
	protected double	scroll_height;
	/**
	 * Price shown at the vertical centre of the plot area in manual mode.
	 */
	protected double	scroll_pos;

	/**
	 * Restores caption and init_height to their blank defaults, then resets the scale state and
	 * colours as well.
	 */
	public void settings_empty()
	{
		init_height		= 0.3;
		caption			= "";
		settings_reset();
	}

	/**
	 * Returns to autoscale with neutral manual-mode values; scroll_height 0 lets the next
	 * recalcMaxMin fill it from the data range.
	 */
	public void settings_reset()
	{
		scale_factor	= 1.0f;
		autoscale		= true;
		scroll_pos		= 0.0f;
		scroll_height	= 0.0f;
		init_colors();
	}

	/**
	 * Allocates a fresh colour array and fills it from the kernel defaults, so any colour set
	 * earlier is dropped.
	 */
	public void init_colors()
	{
		colors	= new int[34];
		resetColors();
	}

	/**
	 * Also asks every chart and graph object to reset its own colours, so chart_list and
	 * gobject_list must exist before this runs.
	 */
	public void resetColors() {
		colors[0] = kernel.getDefaultColor(0);
		colors[2] = kernel.getDefaultColor(9);
		colors[3] = kernel.getDefaultColor(8);
		colors[4] = kernel.getDefaultColor(7);
		colors[5] = kernel.getDefaultColor(14);
		for (int i=0; i<chart_list.size(); i++) {
			chart_list.get(i).resetColors();
		}
		for (int i=0; i<gobject_list.size(); i++) {
			gobject_list.get(i).resetColors();
		}
	}

	public Rect getRect() {
		return rect;
	}
	
	public int getColor(int ind) {
		return colors[ind];
	}

	public DrawFrame(TTMain kernel_, IXProvider provider) 
	{
		// The lists are created before loadStates runs, because loadStates reaches resetColors,
		// which walks both lists.
		kernel				= kernel_;
		xProvider			= provider;
		rect				= new Rect(0, 0, 0, 0);
		caption				= "DrawFrame";
		isChartFrame		= false;
		chart_list			= new Vector<IChart>();
		gobject_list		= new Vector<IGraphObject>();
		gobject				= null;

		loadStates(null, "");
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}


	/* IYProvider */

	public int getRatePrecision() {
		// Returns the largest precision over all charts, so labels show enough digits for the
		// finest chart; with no charts it is 0.
		int ret = 0;
		for (int i=0; i<chart_list.size(); i++) {
			IChart c = chart_list.get(i);
			if (c.getRatePrecision()>ret) {
				ret = c.getRatePrecision();
			}
		}
		return ret;
	}

	public float getValue(int y)
	{
        // Plot height h leaves 5 pixels at the bottom and timesHeight plus 5 at the top; when h is
        // 0 the value falls back to max.
        float ret = max;
        double h = rect.height()-xProvider.getTimesHeight()-10;

        if (autoscale)
        {
	        // Inverse of the autoscale getY: with bottom 210, timesHeight 0, min 10 and max 20, h
	        // is 200, so y 105 gives 10 + 100/20 = 15.
	        if (h!=0) ret = (float)(min+((double)(rect.bottom-5-y))/(h/(max-min)));
        }
        else
        {
	        // Inverse of the manual getY: the distance from the plot's centre line is divided by
	        // pixels per price unit, h/scroll_height*scale_factor, and added to scroll_pos.
	        if (h!=0) ret = (float)(scroll_pos + (double)(((rect.bottom-5+rect.top+xProvider.getTimesHeight()+5)/2 - y))/(h/scroll_height*scale_factor));
		}

		return ret;
	} 
	
	/**
	 * Narrows to float and uses the float overload.
	 */
	public int getY(double y) {
		return getY((float)y);
	}

	public int getY(float y)
	{
        // A flat range or a value marked by Common.Is_NL draws on the bottom line instead of
        // dividing by zero or plotting an unset value.
        if (max==min) return rect.bottom-5;
        if (Common.Is_NL(y)) return rect.bottom-5;
        int ret = rect.bottom;
        double h = rect.height()-xProvider.getTimesHeight()-10;

		if (autoscale)
		{
			// Linear map from [min, max] onto [bottom-5, bottom-5-h]: with bottom 210, h 200, min
			// 10 and max 20, the value 15 lands at 205 - 20*5 = 105.
			ret = rect.bottom-5 - (int)(h/(max-min)*(double)(y-min));
		}
		else
		{
			// Manual map around the plot's centre line: with centre 105, h 200, scroll_height 10,
			// scale_factor 2 and scroll_pos 15, the value 16 lands at 105 - 40 = 65.
			ret = ((rect.bottom-5+rect.top+xProvider.getTimesHeight()+5)/2) - (int)(h/scroll_height*scale_factor*(y-scroll_pos));
		}

		return ret;
	} 


	/* public vars */

	public Vector<IChart>			chart_list;
	/**
	 * Drawing objects in draw order; touch hit tests walk it from the end, so the last one drawn
	 * is found first.
	 */
	public Vector<IGraphObject>		gobject_list;
	/**
	 * Object grabbed by onTouchDown and driven by onTouchMove until onTouchUp clears it.
	 */
	public IGraphObject gobject;

	/**
	 * Resets all settings, then, if prefs is given, reads the frame settings and appends the
	 * objects and indicators found under prefix_key; nothing here clears either list first.
	 */
	public void loadStates(SharedPreferences prefs, String prefix_key) 
	{
		// settings_empty calls settings_reset itself, so this order ends with the blank caption
		// and height plus the reset scale state.
		settings_reset();
		settings_empty();
		// Marks the range as unset through Common.Set_NL, so the next recalcMaxMin takes the first
		// chart's extremes rather than comparing with old values.
		min = Common.Set_NL(min);
		max = Common.Set_NL(max);
		
		if (prefs==null) return;
		isChartFrame = prefs.getBoolean("isChartFrame", isChartFrame);
		init_height = prefs.getFloat("init_height", 0.3f);
		autoscale	= prefs.getBoolean("autoscale", true);
		scale_factor= prefs.getFloat("scale_factor", 1.0f);
		scroll_pos	= prefs.getFloat("scroll_pos", 0.0f);
		scroll_height= prefs.getFloat("scroll_height", 0.0f);
		caption		= prefs.getString("caption", caption);
		
		colors[0] = prefs.getInt("CI_BACKGROUND", kernel.getDefaultColor(0));
		colors[2] = prefs.getInt("CI_GRID", kernel.getDefaultColor(9));
		colors[3] = prefs.getInt("CI_BORDER2", kernel.getDefaultColor(8));
		colors[4] = prefs.getInt("CI_ACTIVEBORDER2", kernel.getDefaultColor(7));
		colors[5] = prefs.getInt("CI_SCALE_SLIDER", kernel.getDefaultColor(14));
		// Start time passed to each object's loader: the local time shifted back by chart_depths
		// weeks, counted in seconds.
		CTTime from = new CTTime();
		from.GetLocalTTime();
		// one week is 604800 seconds
		from.Shift(-(kernel.chart_depths*604800));

		// init gobjects
		int count = prefs.getInt("GObjectCount", 0);
		// Reads groups GObject_0 up to GObject_(count-1), the same contiguous numbering saveStates
		// writes; a missing group is skipped.
		for (int i=0; i<count; i++) {
			SharedPreferences iprefs = kernel.getChartFramePreferences(prefix_key, String.format(Locale.ENGLISH, "GObject_%1$d", i));
			if (iprefs==null) continue;
			IGraphObject o = null;
			// The stored type code selects the object class; an unknown code leaves o null, so
			// nothing is added.
			switch (iprefs.getInt("type", 0)) {
				case 0:
					o = new TrendlineObject(kernel, xProvider, this, false);
					break;
				case 1:
					o = new HorzlineObject(kernel, xProvider, this);
					break;
				case 2:
					o = new ChannelObject(kernel, xProvider, this, false);
					break;
				case 3:
					o = new FibonacciExtObject(kernel, xProvider, this);
					break;
				case 4:
					o = new FibonacciObject(kernel, xProvider, this, false);
					break;
				case 5:
					o = new VertlineObject(kernel, xProvider, this);
					break;
				case 6:
					o = new RectangleObject(kernel, xProvider, this);
					break;
				case 7:
					o = new TriangleObject(kernel, xProvider, this);
					break;
				case 8:
					o = new OvalObject(kernel, xProvider, this);
					break;
			}
			// An object is kept only if its own loader reports success, and it always starts
			// unselected.
			if (o!=null && o.loadStates(iprefs, from)) {
				o.selected = false;
				gobject_list.add(o);
			}
		}
		
		// init indicators
		count = prefs.getInt("indicatorCount", 0);
		// Indicator groups Indicator_0 up to Indicator_(count-1); each is built on the provider's
		// bar chart, then loads its own settings.
		for (int i=0; i<count; i++) {
			SharedPreferences iprefs = kernel.getChartFramePreferences(prefix_key, String.format(Locale.ENGLISH, "Indicator_%1$d", i));
			if (iprefs==null) continue;
			// Codes 1 to 27 each pick one indicator class; any other code, 0 included, adds
			// nothing.
			int type = iprefs.getInt("chart_type", 0);
			switch (type) {
				case 1: {
						MovingAverage ma = new MovingAverage(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 2: {
						MACD macd = new MACD(xProvider.getBarChart(), xProvider, this);
						macd.loadStates(iprefs);
						chart_list.add(macd);
					}
					break;
				case 3: {
						Bollinger ma = new Bollinger(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 4: {
						Envelopes ma = new Envelopes(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 5: {
						Momentum ma = new Momentum(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 6: {
						CCI ma = new CCI(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 7: {
						RSI ma = new RSI(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 8: {
						Stochastic ma = new Stochastic(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 9: {
						Parabolic ma = new Parabolic(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 10: {
						ADX ma = new ADX(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 11: {
						Ichimoku ma = new Ichimoku(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 12: {
						Awesome ma = new Awesome(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 13: {
						Accelerator ma = new Accelerator(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 14: {
						Fractals ma = new Fractals(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 15: {
						Alligator ma = new Alligator(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 16: {
						Gator ma = new Gator(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 17: {
						BW_MFI ma = new BW_MFI(xProvider.getBarChart(), xProvider, this);
						ma.loadStates(iprefs);
						chart_list.add(ma);
					}
					break;
				case 18: {
					ATR ma = new ATR(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
				break;
				case 19: {
					DeMarker ma = new DeMarker(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
				break;
				case 20: {
					RVI ma = new RVI(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
					break;
				case 21: {
					PercentRange ma = new PercentRange(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
					break;
				case 22: {
					OsMA ma = new OsMA(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
					break;
				case 23: {
					Accumulation ma = new Accumulation(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
					break;
				case 24: {
					MFI ma = new MFI(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
					break;
				case 25: {
					FRC ma = new FRC(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				}
					break;
				case 26:
					OBV ma = new OBV(xProvider.getBarChart(), xProvider, this);
					ma.loadStates(iprefs);
					chart_list.add(ma);
				break;
				case 27:
					Volumes vol = new Volumes(xProvider.getBarChart(), xProvider, this);
					vol.loadStates(iprefs);
					chart_list.add(vol);
				break;
			}
		}
	}

	/**
	 * Writes the frame settings, plus the objects and indicators unless only_main_mode is true, in
	 * which case the stored counts and groups stay as they were.
	 */
	public void saveStates(SharedPreferences prefs, String prefix_key, boolean only_main_mode) 
	{
		if (prefs==null) return;

		SharedPreferences.Editor	edit = prefs.edit();
			edit.putBoolean("isChartFrame", 	isChartFrame);
			edit.putFloat("init_height", 		(float)init_height);
			edit.putBoolean("autoscale", 		autoscale);
			edit.putFloat("scale_factor", 		(float)scale_factor);
			edit.putFloat("scroll_pos", 		(float)scroll_pos);
			edit.putFloat("scroll_height", 		(float)scroll_height);
			edit.putString("caption", 			caption);
			edit.putInt("", 					colors[ 0]);
			edit.putInt("CI_BACKGROUND",		colors[ 0]);
			edit.putInt("CI_GRID",				colors[ 2]);
			edit.putInt("CI_BORDER2",			colors[ 3]);
			edit.putInt("CI_ACTIVEBORDER2",		colors[ 4]);
			edit.putInt("CI_SCALE_SLIDER",		colors[ 5]);

		// Objects and indicators go to separate preference groups from
		// kernel.getChartFramePreferences, each saved by its own saveStates; the counts go in this
		// editor.
		if (only_main_mode==false) 
		{
			// save gobjects
			int count = 0;
			// Crosshairs are not persisted, and count advances only for saved objects, so the
			// GObject numbers stay contiguous: objects A, crosshair and B are saved as GObject_0
			// and GObject_1, with a count of 2.
			for (int i=0; i<gobject_list.size(); i++) {
				IGraphObject o = gobject_list.get(i);

				// current crosshair
				if (o.is_crosshair())
					continue;

				o.saveStates(kernel.getChartFramePreferences(prefix_key, String.format(Locale.ENGLISH, "GObject_%1$d", count)));
				count++;
			}
			edit.putInt("GObjectCount", count);
			
			// save indicators
			count = chart_list.size();
			// Every chart in the list is saved, and its list position is its group number.
			edit.putInt("indicatorCount", count);
			for (int i=0; i<count; i++) {
				IChart ch = chart_list.get(i);
				ch.saveStates(kernel.getChartFramePreferences(prefix_key, String.format(Locale.ENGLISH, "Indicator_%1$d", i)));
			}
		}

		// Synchronous commit, so the frame settings are on disk when this returns.
		edit.commit();
	}

	public void draw(Painter g)
	{
		// Without a painter or an X provider there is nothing to draw with or to map times
		// against.
		if (g==null) return;
		if (xProvider==null) return;
        // Screen positions of max and min are taken before drawing; the scroll slider at the end
        // uses them.
        int y1 = getY(max);
        int y0 = getY(min);
		// The background is filled only when this pane's colour differs from the provider's colour
		// 0.
		g.setSharpMode();
		if (xProvider.getColor(0) != getColor(0)) 
		   g.drawSquare(rect, getColor(0));
		if (xProvider.isShowGrid()) drawGrid(g);

		// Caption box inset one pixel from the top and two from the left.
		Rect rect1 = new Rect(rect);
		rect1.top++;
		rect1.left+=2;		
		// draw as background
		g.clipArea(rect);
		// Objects are drawn before the charts, under them, and crosshairs are left out of this
		// pass.
		if (kernel.show_gobjects) {
			for (IGraphObject o : gobject_list) {
				if (o.is_crosshair()) continue;
				o.draw(g);
			}
		}
		// The caption is drawn inside the clip, after the objects and before the charts.
		g.drawText(caption, rect1, 32, xProvider.getColor(1));

		// candle draw last
		for (int i=0; i<chart_list.size(); i++) {
			// First pass draws every chart whose chart_type is not 0.
			IChart c = chart_list.get(i);
			if (c.chart_type == 0) continue;
			c.draw(g, xProvider.getFirstVisibleIndex(), xProvider.getLastVisibleIndex());
		}
		// Second pass draws only the first chart with chart_type 0, so it lies on top of the
		// indicators.
		for (int i=0; i<chart_list.size(); i++) {
			IChart c = chart_list.get(i);
			if (c.chart_type != 0) continue;
			c.draw(g, xProvider.getFirstVisibleIndex(), xProvider.getLastVisibleIndex());
			break;
		}
		// Clipping ends before the border and scale, which lie on or outside the pane's edge.
		g.restoreArea();
		g.setSharpMode();

		// Border line width is 1.05 density-scaled units rounded to whole pixels.
		g.drawRectangle(rect, getColor(3), Math.round(xProvider.getDP(1.05f)));

		// draw scale
		int f = (int)xProvider.getDP(5.25f);

		// isDrawLimitLines here always returns true, so the price scale shows only the top and
		// bottom limits.
		if (!isDrawLimitLines()) 
		{
			// OLD METHOD
			//---------------------------------------------------------------------
			int h 		= xProvider.getTimesHeight();
			int w 		= xProvider.getValuesWidth();
			int y 		= 0;
			
			if (max!=min && rect.height()>xProvider.getTimesHeight()+20) 
			{
				int d = kernel.storage.getCurrencyDecDigCount(xProvider.getCurrency());
				double hd 	= Common.round(min, d);
				double dif 	= Common.pow01i(d);
				boolean go  = true;
				double value;
				for (value=hd; value<=getValue(rect.top+xProvider.getTimesHeight()+5); value=Common.round(value+dif, d)) 
				{
					y = getY(value);
					if (y>rect.bottom-5) continue;
					Rect rect0 = new Rect(rect.right+f+3, y-h/2, rect.right+w, y+h/2);

					// draw
					g.drawText(toLabel(value), rect0, 36, xProvider.getColor(1));

					// go graph
					if (go) {
						go = false;
						int y2 = getY(Common.round(value+dif, d));
						while (y-y2<h*2) {
							dif *= 2;
							y2 = getY(Common.round(value+dif, d));
						}
					}
				}

				// second part
				value = Common.round(min-dif, d);
				for ( ; value>=getValue(rect.bottom-5); value=Common.round(value-dif, d))
				{
					y = getY(value);
					if (y<rect.top+xProvider.getTimesHeight()+5) continue;
					Rect rect0 = new Rect(rect.right+f+3, y-h/2, rect.right+w, y+h/2);

					// draw
					g.drawText(toLabel(value), rect0, 36, xProvider.getColor(1));

					// go graph
					if (go) {
						go = false;
						int y2 = getY(Common.round(value-dif, d));
						while (y2-y<h*2) {
							dif *= 2;
							y2 = getY(Common.round(value-dif, d));
						}
					}
				}
			}
			else
			{
				y = rect.bottom-5;
				Rect rect0 = new Rect(rect.right+f+3, y-h/2, rect.right+w, y+h/2);
				// draw
				g.drawText(toLabel(min), rect0, 36, xProvider.getColor(1));
			}
		} 
		else 
		{
			// Draw borders price scale
			//---------------------------------------------------------------------
			int h 		= xProvider.getTimesHeight();
			int w 		= xProvider.getValuesWidth();
			// The limit lines sit 5 pixels inside the top and bottom edges.
			int top		= rect.top+5;
			int bottom	= rect.bottom-5;
			// In autoscale mode the bottom label shows min itself; otherwise both labels are read
			// back from pixel rows through getValue.
			double priceTop = getValue(top);
			double priceBottom = autoscale ? min : getValue(bottom);

			// scale struct:
			// |		| top						price = priceTop
			// |		|
			// |		| bottom				price = priceBottom

			// draw top border
			g.drawLine(rect.right, top, rect.right + xProvider.getPriceScale(), top, xProvider.getColor(1), 1, 0);

			Rect PriceTopRect = new Rect(rect.right + xProvider.getPriceScale() + 1, top - 2, rect.right + w, top + h);

			// draw top price
			g.drawText(toLabel(priceTop), PriceTopRect, 32, xProvider.getColor(1));

			// draw bottom border
			g.drawLine(rect.right, bottom, rect.right + xProvider.getPriceScale(), bottom, xProvider.getColor(1), 1, 0);

			Rect PriceBottomRect = new Rect(rect.right + xProvider.getPriceScale() + 1, bottom - h, rect.right + w, bottom + 2);

			// draw bottom price
			g.drawText(toLabel(priceBottom), PriceBottomRect, 40, xProvider.getColor(1));
		}

		// draw slider 
		if (!autoscale) 
		{
			// Slider drawn in manual mode: the part of [min, max] that is off screen shrinks the
			// bar from that end.
			int yb = rect.top;
			int ye = rect.bottom;
			// Example: top 0, bottom 200, y1 -100, y0 300: the span is 400 pixels, so yb =
			// 100/400*200 = 50 and ye = 200 - 50 = 150; the clamps keep the bar at least 5 pixels
			// from the far edge.
			if (y1<rect.top) yb = Math.min(rect.bottom-5, (int)(yb+(double)(yb-y1)/(y0-y1)*rect.height()));
			if (y0>rect.bottom) ye = Math.max(rect.top+5, (int)(ye-(double)(y0-ye)/(y0-y1)*rect.height()));

			// The slider is f pixels wide, just right of the pane.
			g.drawSquare(rect.right+1, yb, rect.right+f+1, ye, getColor(5));
		}
	}

	/**
	 * Level marks of every object (when the kernel shows objects) and of every chart; crosshairs
	 * are not skipped here, unlike in draw.
	 */
	public void drawLevels(Painter g) {
		if (kernel.show_gobjects) {
			for (int i=0; i<gobject_list.size(); i++) {
				IGraphObject o = gobject_list.get(i);
				o.drawLevel(g);
			}
		}
		for (int i=0; i<chart_list.size(); i++) {
			IChart c = chart_list.get(i);
			c.drawLevel(g);
		}		
	}

	public void drawGrid(Painter g) 
	{
		// Grid line width, from the same 1.05 unit scaling as the border.
		int i = Math.round(xProvider.getDP(1.05f));
		// times grid
		for (int index=xProvider.getNiceIndex(); ; index+=xProvider.getTimeStep()) {
			// Starting at getNiceIndex, steps by getTimeStep as the index grows; the loop ends
			// only when x reaches the left edge, so it needs getX to fall as the index rises, and
			// lines still past the right edge are skipped.
			int x = xProvider.getX(index);
			if (x<=rect.left+1) break;
			if (x<=rect.right-1)
				g.drawLine(x, rect.top+1, x, rect.bottom-1, getColor(2), i, 1);
		}
		// Second pass starts one step below the nice index and moves the other way until x reaches
		// the right edge, skipping lines left of the left edge.
		for (int index=xProvider.getNiceIndex()-xProvider.getTimeStep(); ; index-=xProvider.getTimeStep()) {
			int x = xProvider.getX(index);
			if (x>=rect.right-1) break;
			if (x>rect.left+1)
				g.drawLine(x, rect.top+1, x, rect.bottom-1, getColor(2), i, 1);
		}

		// price grid
		if (!isDrawLimitLines()) 
		{
			// OLD METHOD
			if (max==min || rect.height()<=xProvider.getTimesHeight()+20) {
				int y = rect.bottom-5;
				g.drawLine(rect.left, y, rect.right, y, getColor(2), i, 1);
			} else {
				int h = xProvider.getTimesHeight();
				int d = kernel.storage.getCurrencyDecDigCount(xProvider.getCurrency());
				double hd 	= Common.round(min, d);
				double dif 	= Common.pow01i(d);
				boolean go  = true;
				double value = hd;
				int y;
				while (value<=getValue(rect.top+xProvider.getTimesHeight()+5)) 
				{
					y = getY(value);
					if (y<=rect.bottom-5) {
						g.drawLine(rect.left, y, rect.right, y, getColor(2), i, 1);

						// go graph
						if (go) {
							go = false;
							int y2 = getY(Common.round(value+dif, d));
							while (y-y2<h*2) {
								dif *= 2;
								y2 = getY(Common.round(value+dif, d));
							}
						}
					}
					value = Common.round(value+dif, d);
					if (value==Common.round(value+dif, d))
						break; // step too small to advance
				}

				// second part
				value = Common.round(min-dif, d);
				for ( ; value>=getValue(rect.bottom-5); value=Common.round(value-dif, d))
				{
					y = getY(value);
					if (y<rect.top+xProvider.getTimesHeight()+5) continue;
					g.drawLine(rect.left, y, rect.right, y, getColor(2), i, 1);

					// go graph
					if (go) {
						go = false;
						int y2 = getY(Common.round(value-dif, d));
						while (y2-y<h*2) {
							dif *= 2;
							y2 = getY(Common.round(value-dif, d));
						}
					}
				}
			}
		}
	}
	
	public void resetSettings() {
		settings_reset();
	}

	public void initSettings() {
		settings_empty();
		settings_reset();
	}

	/**
	 * Returns true if any chart moved or the range changed, telling the caller to redraw.
	 */
	public boolean moveChart(int shift, int dir) {
		boolean ret = false;
		for (int i=0; i<chart_list.size(); i++) {
			if (chart_list.get(i).moveChart(shift, dir)) ret = true;
		}

		// In manual mode the range is recomputed only while it is unset or still 0 to 1, the
		// fallback recalcMaxMin gives when there is no data.
		if (autoscale)
			ret = recalcMaxMin()?true:ret;
		else if (Common.Is_NL(max) || Common.Is_NL(min) || (max==1 && min==0)) 
			ret = recalcMaxMin()?true:ret;
		return ret;
	}
	
	/**
	 * Every chart and object gets the new bar; the result is true if any chart reported a change
	 * or the range moved.
	 */
	public boolean addBar() {
		boolean ret = false;
		for (int i=0; i<chart_list.size(); i++) {
			if (chart_list.get(i).addBar())
				ret = true;
		}
		for (int i=0; i<gobject_list.size(); i++) {
			IGraphObject o = gobject_list.get(i);
			o.addBar();
		}
		// Outside autoscale, the range follows new data only while the first visible index is 0 or
		// less.
		if (autoscale) // always
			ret = recalcMaxMin()?true:ret;
		else if (xProvider.getFirstVisibleIndex()<=0) 
			ret = recalcMaxMin()?true:ret;
		return ret;
	}
	
	/**
	 * Charts' own results are ignored; only a range change makes this return true.
	 */
	public boolean onQuote() {
		boolean ret = false;
		for (int i=0; i<chart_list.size(); i++) {
			chart_list.get(i).onQuote();
		}
		if (autoscale) 
			ret = recalcMaxMin()?true:ret;
		else if (xProvider.getFirstVisibleIndex()<=0) 
			ret = recalcMaxMin()?true:ret;
		return ret;
	}

	/**
	 * Resets every chart, then reloads each object from null preferences; the result reflects the
	 * charts only.
	 */
	public boolean resetCharts() {
		boolean ret = false;
		for (int i=0; i<chart_list.size(); i++) {
			if (chart_list.get(i).reset())
				ret = true;
		}
		initGraphObjects();
		return ret;
	}

	public void initGraphObjects() {
		for (IGraphObject o : gobject_list) {
			// No preferences and a new CTTime, so each object rebuilds from its defaults.
			o.loadStates(null, new CTTime());
		}
	}

	/**
	 * Sets min and max from the charts' values over the visible index range and returns true if
	 * either changed.
	 */
	protected boolean recalcMaxMin() {
		float min0 = min;
		float max0 = max;
		boolean ret = false;
		min = Common.Set_NL(min);
		max = Common.Set_NL(max);
		for (int i=0; i<chart_list.size(); i++) {
			IChart chart = chart_list.get(i);
			float max1 = chart.getMaxValue(xProvider.getFirstVisibleIndex(), xProvider.getLastVisibleIndex());
			float min1 = chart.getMinValue(xProvider.getFirstVisibleIndex(), xProvider.getLastVisibleIndex());
			// Values marked by Common.Is_NL are skipped, so a chart with no data in view leaves
			// the range unchanged.
			if (!Common.Is_NL(max1)) {
				if (Common.Is_NL(max)) max = max1;
				if (max1>max) max = max1;
			}
			if (!Common.Is_NL(min1)) {
				if (Common.Is_NL(min)) min = min1;
				if (min1<min) min = min1;
			}
		}
		// When no chart gave a value, the range falls back to 0 and the branch below widens it to
		// 0..1.
		if ((Common.Is_NL(min)) || (Common.Is_NL(max))) {
			min = 0;
			max = 0;
		}
		if (Common.Is_NL(min)) min = max;
		if (Common.Is_NL(max)) max = min;
		// A flat range is widened so getY does not divide by zero: 0 becomes 0..1, while 100
		// becomes 99.5..100.5, half a percent each way.
		if (max==min) 
		{
			if (min==0) max = 1.0f;
			else 
			{
				double dif   = Math.abs(min)*0.005;
				max 		+= (float)dif;
				min 		-= (float)dif;
			}
		}
		// scroll_height takes the data span only while it is 0, so a manual view keeps its span
		// across recalculations.
		if (scroll_height==0) scroll_height = max-min;
		if (max0 != max || min0 != min) ret = true;
		return ret;
	}
	
	public boolean addChart(IChart chart) {
		chart_list.add(chart);
		return true;
	}

	/**
	 * Index-based removal; an out-of-range index returns false.
	 */
	public boolean deleteObject (int obj_index) {
		if (obj_index<0 || obj_index>=gobject_list.size()) return false;
		gobject_list.remove(obj_index);
		return true;
	}

	/**
	 * Matches by identity and removes only the first match.
	 */
	public boolean deleteObject (IGraphObject obj) {
		for (int i=0; i<gobject_list.size(); i++) {
			if (gobject_list.get(i)==obj) {
				gobject_list.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every object and every chart whose type is not 0; the index advances only past a kept
	 * chart, since a removal shifts the next chart into slot i.
	 */
	public void deleteAllObjects () {
		gobject_list.clear();
        int i = 0;
        while (i < this.chart_list.size()) {
            IChart chart = this.chart_list.get(i);
            if (chart.getChartType() == 0) {
                i++;
            } else {
                this.chart_list.remove(chart);
            }
        }
	}

	/**
	 * A chart of type 0 is never removed: the loop stops and false is returned.
	 */
	public boolean deleteIndicator (IChart ind) {
		for (int i=0; i<chart_list.size(); i++) {
			IChart c = chart_list.get(i);
			if (c != ind) continue;
			if (c.getChartType()==0) break;
			// An indicator with its own window is removed by asking the provider to delete this
			// whole frame, and its result is returned.
			if (c.isHasWindow())
                return xProvider.deleteDrawFrame(this);
			chart_list.remove(i);
			return true;
		}
		return false;
	}
	
	public double getInitHeight() { return init_height; }
	public String getCaption() { return caption; }
	public void setInitHeight(double d) { init_height = d; }
	public void setRect(Rect r) { 
		rect = new Rect(r); 
		// The range is recomputed only when the bar chart has bars past index 0.
		if (xProvider.getBarChart()!=null && xProvider.getBarChart().getLastIndex()>0)
			recalcMaxMin();
	}

	/**
	 * Crosshairs are tested first and may be grabbed even outside the pane; other objects need the
	 * touch inside rect.
	 */
	public boolean onTouchDown(Point p) {
		for (IGraphObject o : gobject_list) {
			if (!o.is_crosshair()) continue;
			if (o.hitTest(p)) {
				gobject = o;
				return true;
			}
		}
		if (!Common.ptInRect(rect, p)) return false;
		// Walks backwards so the object added last, drawn on top, wins an overlap.
		for (int i=gobject_list.size()-1; i>=0; i--) {
			IGraphObject o = gobject_list.get(i);
			if (o.hitTest(p)) {
				gobject = o;
				return true;
			}
		}
		return false;
	}

	/**
	 * Dragging a point resizes the object; dragging the body moves it; otherwise the move is not
	 * consumed.
	 */
	public boolean onTouchMove(Point p) {
		if (gobject != null) {
            if (gobject.isMovePoint()) {
            	gobject.resize(p);
            	return true;
            } else {
            	if (gobject.isPreMove() || gobject.isMove()) {
                	gobject.move(p);
                	return true;
                }
                return false;
            }
		}
		return false;
	}

	/**
	 * Finishes a drag: true if a point or the whole object was being moved.
	 */
	public boolean onTouchUp(Point p) {
		boolean ret = false;
		IGraphObject o = gobject;
		if (o != null) {
            if (o.isMovePoint()) {
            	ret = true;
                // Snaps the release x through getProximalX before the object takes its next point;
                // this changes the caller's Point.
                p.x = xProvider.getProximalX(p.x);
				o.next();
            }
            if (o.isMove() || o.isPreMove()) {
            	ret = true;
				o.setCompleted();
			}
		    if (!o.modified) {
		    	o.modified = false;
		    	gobject = null;
		    	xProvider.setChartMode(0);
		    }
            // Every release clears the grabbed object, returns the provider to chart mode 0 and
            // triggers a redraw.
            xProvider.setChartMode(0);
			gobject = null;
			o.modified = false;
			xProvider.redraw(false);
		}
		return ret;
	}
	
	/**
	 * Both directions set the manual view from the current range: centre (min+max)/2, scale 1 and
	 * span max-min; for 99.5..100.5 that is centre 100 and span 1.
	 */
	public void setAutoScale(boolean flag) {
		if (autoscale==flag) return;
        autoscale = flag;
        if (autoscale) {
            // The range is recomputed first so autoscale starts from the visible data.
            recalcMaxMin();
            scroll_pos = (min + max)/2;
            scale_factor = 1.0f;
            scroll_height = max-min;
            xProvider.redraw(false);
        } else {
            scroll_pos = (min + max)/2;
            scale_factor = 1.0f;
            scroll_height = max-min;
		}
        // Reached on each real change of mode; a call with the current mode returns early above.
        xProvider.changedAutoScale();
	}

	public boolean isAutoScale() {
		return autoscale;
	}
	
	/**
	 * Adds dif to the zoom, clamped to 0.01..8: 7.9 plus 0.5 gives 8.
	 */
	public void changePriceScale(double dif) {
		double old = scale_factor;
		scale_factor += dif;
		if (scale_factor<0.01) scale_factor = 0.01;
		else if (scale_factor>8) scale_factor = 8;
		// At a limit nothing changes, so autoscale is left as it was.
		if (old==scale_factor) return;
		// If autoscale was on, setAutoScale(false) sets scale_factor back to 1.0, so the first
		// change only switches to manual mode at the current span.
		setAutoScale(false);
		xProvider.redraw(false);
	}

	public boolean canIncreaseScale() {
		return (scale_factor<8);
	}

	public boolean canDecreaseScale() {
		return (scale_factor>0.01);
	}

	/**
	 * Moves the manual view centre by v price units, with no limit and no redraw.
	 */
	public void scroll(double v) {
		scroll_pos += v;
	}

	/**
	 * Adds a horizontal line at the given value, coloured with the grid colour.
	 */
	HorzlineObject addHorzline(float value) {
		HorzlineObject o = new HorzlineObject(kernel, xProvider, this);
		gobject_list.add(o);
		o.setLevel(value);
		o.color = getColor(2);
		return o;
	}
	
	/**
	 * Formats with the largest precision of the charts in this pane.
	 */
	public String toLabel(float f) {
		return Common.toString(f, getRatePrecision());
	}

	public String toLabel(double f) {
		return Common.toString(f, getRatePrecision());
	}

	/**
	 * Chooses the limit-line price scale in draw and turns off the horizontal price grid in
	 * drawGrid.
	 */
	public boolean isDrawLimitLines() {
		return true;
	}

	/**
	 * Places a new selected trend line across the middle half of the pane: for a 400 by 200 pane
	 * at the origin, the points are (100,150) and (300,50).
	 */
	public void setTrendline() {
		TrendlineObject o = new TrendlineObject(kernel, xProvider, this, false);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/4);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/4*3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Same placement as setTrendline, built with true as the last constructor argument.
	 */
	public void setTrendlineRay() {
		TrendlineObject o = new TrendlineObject(kernel, xProvider, this, true);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/4);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/4*3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Starts the selected line at the pane's centre point.
	 */
	public void setHorizontalLevel() {
		HorzlineObject o = new HorzlineObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p = new Point(rect.left+(rect.right-rect.left)/2, rect.bottom-(rect.bottom-rect.top)/2);
		o.setPoint(p);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Four corners on quarter columns and fifth rows, with each pair of set points passed false.
	 */
	public void setChannel() {
		ChannelObject o = new ChannelObject(kernel, xProvider, this, false);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/5);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/5*3);
		Point p3 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/5*4);
		Point p4 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/5*2);
		o.setPoint1(p1, false);
		o.setPoint2(p2, false);
		o.setPoint3(p3, false);
		o.setPoint4(p4, false);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Same corners as setChannel, built with true as the last constructor argument.
	 */
	public void setChannelRay() {
		ChannelObject o = new ChannelObject(kernel, xProvider, this, true);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/5);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/5*3);
		Point p3 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/5*4);
		Point p4 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/5*2);
		o.setPoint1(p1, false);
		o.setPoint2(p2, false);
		o.setPoint3(p3, false);
		o.setPoint4(p4, false);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Same quarter-point placement as the trend line.
	 */
	public void setFibonacci() {
		FibonacciObject o = new FibonacciObject(kernel, xProvider, this, false);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/4);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/4*3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	public void setFibonacciRay() {
		FibonacciObject o = new FibonacciObject(kernel, xProvider, this, true);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/4);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/4*3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Three points: a low one on the left, a high one at three quarters across, then a middle one
	 * at one third across.
	 */
	public void setFibonacciExt() {
		FibonacciExtObject o = new FibonacciExtObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/4, rect.bottom-(rect.bottom-rect.top)/4);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/4*3, rect.bottom-(rect.bottom-rect.top)/8*5);
		Point p3 = new Point(rect.left+(rect.right-rect.left)/3, rect.bottom-(rect.bottom-rect.top)/8*3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		o.setPoint3(p3);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Starts the selected vertical line at the pane's centre.
	 */
	public void setVerticalLevel() {
		VertlineObject o = new VertlineObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p = new Point(rect.left+(rect.right-rect.left)/2, rect.bottom-(rect.bottom-rect.top)/2);
		o.setPoint(p);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Box over the middle third of the pane, both ways.
	 */
	public void setRectangle() {
		RectangleObject o = new RectangleObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/3, rect.bottom-(rect.bottom-rect.top)/3*2);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/3*2, rect.bottom-(rect.bottom-rect.top)/3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Base corners at one and two thirds across and one third up, with the apex at the centre
	 * column, two thirds up.
	 */
	public void setTriangle() {
		TriangleObject o = new TriangleObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/3, rect.bottom-(rect.bottom-rect.top)/3);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/2, rect.bottom-(rect.bottom-rect.top)/3*2);
		Point p3 = new Point(rect.left+(rect.right-rect.left)/3*2, rect.bottom-(rect.bottom-rect.top)/3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		o.setPoint3(p3);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Centre point, then points one sixth of the width to the right and one sixth of the height
	 * above it.
	 */
	public void setOval() {
		OvalObject o = new OvalObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/2, rect.bottom-(rect.bottom-rect.top)/2);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/3*2, rect.bottom-(rect.bottom-rect.top)/2);
		Point p3 = new Point(rect.left+(rect.right-rect.left)/2, rect.bottom-(rect.bottom-rect.top)/3*2);
		o.setPoint1(p1, false);
		o.setPoint2(p2);
		o.setPoint3(p3);
		o.setSelected(true);
		xProvider.redraw(false);
	}

	/**
	 * Crosshair at the pane's centre; unlike the other tools it is not selected.
	 */
	public void setCrosshair() {
		CrosshairObject o = new CrosshairObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p = new Point((rect.left+rect.right)/2, (rect.bottom+rect.top)/2);
		o.setPoint(p);
		xProvider.redraw(false);
	}

	/**
	 * Crosshair placed by a stored time and value instead of pixels.
	 */
	public void setCrosshair(IGraphObject.SPoint pt) {
		CrosshairObject o = new CrosshairObject(kernel, xProvider, this);
		gobject_list.add(o);
		o.setPointValue(0, pt);
		xProvider.redraw(false);
	}

	public void setMeasurer() {
		MeasurerObject o = new MeasurerObject(kernel, xProvider, this);
		gobject_list.add(o);
		Point p1 = new Point(rect.left+(rect.right-rect.left)/3, rect.bottom-(rect.bottom-rect.top)/3*2);
		Point p2 = new Point(rect.left+(rect.right-rect.left)/3*2, rect.bottom-(rect.bottom-rect.top)/3);
		o.setPoint1(p1);
		o.setPoint2(p2);
		xProvider.redraw(false);
	}

	/**
	 * First point from the stored time and value; the second point lies halfway from it to the
	 * farther pane edge, on each axis.
	 */
	public void setMeasurer(IGraphObject.SPoint pt) {
		MeasurerObject o = new MeasurerObject(kernel, xProvider, this);
		gobject_list.add(o);
		o.setPointValue(0, pt);

		// second point in DrawFrame
		int w1 = xProvider.getX(pt.tm);
		// Horizontal rule below: with left 0 and right 400, w1 300 is right of centre, so w2 = 300
		// - 150 = 150; a w1 on or outside the pane edges gives the centre, 200, and the vertical
		// axis follows the same rule with top and bottom.
		int h1 = getY(pt.value);
		int w2, h2;

		// check out borders
		if (w1<=rect.left || w1>=rect.right)
			w2 = (rect.left+rect.right)/2;
		else if (w1>=(rect.right+rect.left)/2)
			w2 = w1-(w1-rect.left)/2;
		else 
			w2 = w1+(rect.right-w1)/2;

		// check out borders
		if (h1<=rect.top || h1>=rect.bottom)
			h2 = (rect.top+rect.bottom)/2;
		else if (h1>=(rect.bottom+rect.top)/2)
			h2 = h1-Math.max(0, (h1-rect.top)/2);
		else 
			h2 = h1+Math.max(0, (rect.bottom-h1)/2);

		// Second point in pixels, converted by the measurer itself.
		Point p2 = new Point(w2, h2);
		o.setPoint2(p2);
		xProvider.redraw(false);
	}

}
