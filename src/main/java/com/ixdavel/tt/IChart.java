/*
 * Base class for chart indicators: it keeps a cached run of computed float values for a sliding
 * window of bar indices and derives them from a parent IChart. moveChart grows the cache to fit
 * the parent's available bar range, calling the calculateUnit hook for each missing index. addBar
 * and onQuote keep the front of the cache current as bars and quotes arrive, and getValue,
 * getMaxValue and getMinValue read from it, returning DEF_VALUE_EMPTY for anything outside. The
 * values vector and the firstIndex and lastIndex fields are the shared state, with element 0
 * holding the value for firstIndex. The static get_default_color maps a theme name and a color
 * index to an Android color, and most other methods are overridable defaults that return zero,
 * false or nothing.
 */
package com.ixdavel.tt;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;

import com.ixdavel.tt.trans.Common;

import java.util.Vector;

//+------------------------------------------------------------------+
//| class of base indicator                                          |
//+------------------------------------------------------------------+
public class IChart
  {
  /**
   * Parent chart whose bar range (getFirstIndex and getLastIndex) bounds the window that
   * moveChart, addBar and onQuote compute; when it is null those three methods return false
   * without touching values.
   */
  protected IChart              chart;
  /**
   * Source of getDP for the line weight and of getDefaultColor; may be null, in which case the
   * constructor falls back to the parent's provider or to 2.
   */
  protected IXProvider        xProvider;
  protected IYProvider        yProvider;
   Vector<IChart>  child_list; 
  public static  final  int       eChart          = 0;
  // chart types
  public static final int   eNoChart            = -1;
  /**
   * The values 0, 1, 2, 4 and 16 are distinct bits, with 0 meaning none, so several of these
   * states can be combined in one int with |.
   */
  public static final int   eNothing            = 0; 
  public static final int   eResizing           = 1;
  public static final int   eXScaling           = 2; 
  public static final int   eYScaling           = 4;
  public static final int   eZooming            = 16; 
  // indicator types
  public static final int   eBars               = 0;
  public static final int   eCandles            = 1;
  public static final int   eLines              = 2;
  // apply for moving average
  public static final int   eClose              = 0;
  /**
   * The applied-price codes are not in declaration order: close is 0, high 1, low 2, median 3 and
   * open 4, so compare against the constants rather than assume a sequence.
   */
  public static final int   eOpen               = 4;
  public static final int   eHigh               = 1;
  public static final int   eLow                = 2;
  public static final int   eMedian             = 3;
  public static final int   eTypical            = 5;
  public static final int   eWeightedClose      = 6;
  // moving average method
  public static final int   eMovingAverage      = 1;
  // marker for an empty value
  public  static final  float      DEF_VALUE_EMPTY  =  Common._TRATE_NULL_;
  // extra bars calculated beyond the requested range
  public static final int   DEF_CHART_EXCEEDING = 50;
  /**
   * Written to preferences under the key "chart_type" by saveStates and returned by getChartType;
   * both constructors start it at 0.
   */
  public int        chart_type;
  // arrays for drawing
  protected Point[]       pt_list;
  /**
   * Length that pt_list was last allocated with; draw compares it with end - start + 1 so the
   * array is not reallocated on every frame.
   */
  protected int           pt_size;
  // arrays for storing indicator values
  protected Vector<Float>            values;
  /**
   * Bar index held in values element 0; getValue maps index i to element i - firstIndex, so the
   * cache covers firstIndex..lastIndex in ascending index order.
   */
  protected int           firstIndex;
  /**
   * Highest cached bar index; after a moveChart call that passes its range check, it is at most
   * the parent's last index minus getPeriod() and any positive getOffset().
   */
  protected int           lastIndex;
  
  /**
   * Copied from the parent in the first constructor, so a chain of charts shares the root's
   * TTMain; the second constructor reads display density from it.
   */
  protected TTMain   kernel;
  /**
   * Stroke width in pixels, derived from 1.3 through the provider or display density in the
   * constructors, or 2 when neither a provider nor a kernel is available.
   */
  protected float lineWeight;
	/**
	 * Indices into the theme tables of get_default_color; the table cases stop at CI_HORZLINE, so
	 * CI_HORZLINE_TEXT through CI_ELLIPSE_FILL fall through to black there.
	 */
	public static final int CI_BACKGROUND = 0x000;
	public static final int CI_TEXT = 0x001;
	public static final int CI_GRID = 0x002;
	public static final int CI_BORDER = 0x003;
	public static final int CI_ACTIVEBORDER = 0x004;
	public static final int CI_SCALE_SLIDER = 0x005;
	public static final int CI_CROSSHAIR = 0x006;
	public static final int CI_CROSSHAIR_TEXT = 0x007;
	public static final int CI_CHART_FRAME = 0x008;
	public static final int CI_BAR = 0x009;
	public static final int CI_CANDLE_DN = 0x00A;
	public static final int CI_CANDLE_UP = 0x00B;
	public static final int CI_QUOTE = 0x00C;
	public static final int CI_QUOTE_TEXT = 0x00D;
	public static final int CI_ORDER_BUY = 0x00E;
	public static final int CI_ORDER_SELL = 0x00F;
	public static final int CI_POSITION_BUY = 0x010;
	public static final int CI_POSITION_SELL = 0x011;
	public static final int CI_TRENDLINE = 0x12;
	public static final int CI_TRENDLINE_RAY = 0x13;
	public static final int CI_HORZLINE = 0x14;
	public static final int CI_HORZLINE_TEXT = 0x15;
	public static final int CI_CHANNEL = 0x16;
	public static final int CI_CHANNEL_RAY = 0x17;
	public static final int CI_FIBONACCI = 0x18;
	public static final int CI_FIBONACCIEXT = 0x19;
	public static final int CI_VERTLINE = 0x1A;
	public static final int CI_VERTLINE_TEXT = 0x1B;
	public static final int CI_RECTANGLE = 0x1C;
	public static final int CI_RECTANGLE_FILL = 0x1D;
	public static final int CI_TRIANGLE = 0x1E;
	public static final int CI_TRIANGLE_FILL = 0x1F;
	public static final int CI_ELLIPSE = 0x20;
	public static final int CI_ELLIPSE_FILL = 0x21;
	
	// count of colors of the chart
	public static final int CI_COUNT = CI_ELLIPSE_FILL+1;
  
  public int getChartType() { return(chart_type);  }
  public String getChartName() { return (""); }
  /**
   * Indicator identifiers are not sorted by value, and several reuse numbers from other groups,
   * e.g. eMoving, eMovingAverage and eCandles are all 1, so a value only has meaning together with
   * the field it is stored in.
   */
  public static final int eADX           				= 10;
  public static final int eAccelerator   				= 13;
  public static final int eAlligator     				= 15;
  public static final int eAwesome       				= 12;
  public static final int eBW_MFI        				= 17;
  public static final int eBollinger     				= 3;
  public static final int eCCI           				= 6;
  public static final int eDeMarker      				= 19;
  public static final int eEnvelopes     				= 4;
  public static final int eFRC    							= 25;
  public static final int eFractals      				= 14;
  public static final int eGator         				= 16;
  public static final int eIchimoku      				= 11;
  public static final int eMACD          				= 2;
  public static final int eMFI            			 	= 24;
  public static final int eMomentum      				= 5;
  public static final int eOBV            	      	= 26;
  public static final int eOsMA      							= 22; 
  public static final int eMoving      					= 1;
  public static final int eParabolic		        	= 9;
  public static final int ePercentRange  				= 21;
  public static final int eRSI      	      			= 7;
  public static final int eRVI      							= 20;
  public static final int eStochastic    				= 8;
  public static final int eVolumes      	      	= 27;
  public static final int eATR							= 18;
  public static final int eAccumulation           = 23;
  
  /**
   * Per-indicator line color indices 40 to 51, above every CI_ index, so in get_default_color only
   * the second switch of a theme can match them.
   */
  public static final int color_chart_ind_1          = 40+0; 
  public static final int color_chart_ind_2          = 40+1; 
  public static final int color_chart_ind_3          = 40+2; 
  public static final int color_chart_ind_4          = 40+3; 
  public static final int color_chart_ind_5          = 40+4; 
  public static final int color_chart_ind_6          = 40+5; 
  public static final int color_chart_ind_7          = 40+6; 
  public static final int color_chart_ind_8          = 40+7; 
  public static final int color_chart_ind_9          = 40+8; 
  public static final int color_chart_ind_10         = 40+9;	
  public static final int color_chart_ind_11         = 40+10;
  public static final int color_chart_ind_12         = 40+11; 
  
  /**
   * Graphic-object color indices 70 to 74, matched only by the third switch of each theme.
   */
  public static final int color_chart_go_1         = 70+0; 
  public static final int color_chart_go_2         = 70+1; 
  public static final int color_chart_go_3         = 70+2; 
  public static final int color_chart_go_4         = 70+3;
  public static final int color_chart_go_5         = 70+4;
  
  /**
   * These 21 indices reuse 0x00 to 0x14, the same numbers as CI_BACKGROUND through CI_HORZLINE, so
   * passing color_chart_gen_n to get_default_color returns the color of the CI_ constant whose
   * value is n - 1.
   */
  public static final int color_chart_gen_1           = 0x00; 
  public static final int color_chart_gen_2           = 0x01;
  public static final int color_chart_gen_3           = 0x02;
  public static final int color_chart_gen_4           = 0x03;
  public static final int color_chart_gen_5           = 0x04;
  public static final int color_chart_gen_6           = 0x05;
  public static final int color_chart_gen_7           = 0x06;
  public static final int color_chart_gen_8           = 0x07;
  public static final int color_chart_gen_9           = 0x08;
  public static final int color_chart_gen_10          = 0x09;
  public static final int color_chart_gen_11          = 0x0A;
  public static final int color_chart_gen_12          = 0x0B;
  public static final int color_chart_gen_13          = 0x0C;
  public static final int color_chart_gen_14          = 0x0D;
  public static final int color_chart_gen_15          = 0x0E;
  public static final int color_chart_gen_16          = 0x0F;
  public static final int color_chart_gen_17          = 0x10;
  public static final int color_chart_gen_18          = 0x11;
  public static final int color_chart_gen_19          = 0x12;
  public static final int color_chart_gen_20          = 0x13;
  public static final int color_chart_gen_21          = 0x14;
//+------------------------------------------------------------------+
//| Default color scheme of the main chart colors                     |
//+------------------------------------------------------------------+
	public static int get_default_color(String _theme, int color_index){    
		// Black is the result for an unknown theme name or for an index that no case lists; the
		// name match is case-sensitive, and a null _theme throws NullPointerException from equals.
		int color = Color.BLACK;
		if(_theme.equals("White")) {		         		
		    // Each theme runs three switches in turn on the same index; because the CI_, indicator
		    // and graphic-object ranges do not overlap, at most one of them assigns. For example,
		    // "Black" with color_chart_ind_6 (45) skips the first switch, sets white in the second
		    // and is left alone by the third.
		    switch(color_index) { 
			case CI_BACKGROUND:         color = Color.rgb(255, 255, 255); break;
			case CI_TEXT:               color = Color.rgb(  0,   0,   0); break;
			case CI_GRID:               color = Color.rgb(  0, 128,   0); break;
			case CI_BORDER:             color = Color.rgb(128,   0,   0); break;
			case CI_ACTIVEBORDER:       color = Color.rgb( 32, 178, 170); break;
			case CI_SCALE_SLIDER:       color = Color.rgb( 32, 178, 170); break;
			case CI_CROSSHAIR:          color = Color.rgb(255, 255, 255); break;
			case CI_CROSSHAIR_TEXT:     color = Color.rgb(  0,   0, 128); break;
			case CI_CHART_FRAME:        color = Color.rgb(192, 192, 192); break;
			case CI_BAR:                color = Color.rgb(192, 192, 192); break;
			case CI_CANDLE_DN:          color = Color.rgb(  0, 128,   0); break;
			case CI_CANDLE_UP:          color = Color.rgb(128,   0,   0); break;
			case CI_QUOTE:              color = Color.rgb(  0, 128,   0); break;
			case CI_QUOTE_TEXT:         color = Color.rgb(204,   0,   0); break;
			case CI_ORDER_BUY:          color = Color.rgb(  0,   0,   0); break;
			case CI_ORDER_SELL:         color = Color.rgb(  0,   0,   0); break;
			case CI_POSITION_BUY:       color = Color.rgb(  0,   0, 128); break;
			case CI_POSITION_SELL:      color = Color.rgb(  0,   0, 128); break;
			case CI_TRENDLINE:      	    color = Color.rgb( 255, 255,255); break;
			// The only entry with alpha below 255: 187 makes the trend ray partly transparent over
			// the background, and each theme gives it the same alpha.
			case CI_TRENDLINE_RAY:      color = Color.argb(187, 214, 214, 214); break;
			case CI_HORZLINE:				color = Color.rgb(0, 0, 0); break;
			default:                    break;
			}
		    switch(color_index) { 
			case color_chart_ind_1:       	color = Color.rgb(0, 128, 0); break;
			case color_chart_ind_2:        	color = Color.rgb(255, 0, 0); break;
			case color_chart_ind_3:         color = Color.rgb(0, 0, 255); break;
			case color_chart_ind_4:         color = Color.rgb(0, 255, 255); break;
			case color_chart_ind_5:         color = Color.rgb(255, 255, 0); break;
			case color_chart_ind_6:         color = Color.rgb(0, 0, 0); break;
			case color_chart_ind_7:         color = Color.rgb(128, 0, 0); break;
			case color_chart_ind_8:         color = Color.rgb(255, 153, 153); break;
			case color_chart_ind_9:         color = Color.rgb(210, 180, 140); break;
			case color_chart_ind_10:        color = Color.rgb(0, 102, 51); break;
			case color_chart_ind_11:        color = Color.rgb(128, 0, 128); break;
			case color_chart_ind_12:        color = Color.rgb(192, 192, 192); break;
				default:                    break;
			}
		    switch(color_index) { 
			case color_chart_go_1:        	color = Color.rgb(255, 127, 39); break;
			case color_chart_go_2:         	color = Color.rgb(0, 0, 0); break;
			case color_chart_go_3:         	color = Color.rgb(128, 128, 128); break;
			case color_chart_go_4:         	color = Color.rgb(255, 0, 0); break;
			case color_chart_go_5:         	color = Color.rgb(0, 0, 0); break;
				default:                    break;
			}		    		
		}
		else if(_theme.equals("Black")) {
		    // Same three-switch layout as the White branch; only the colors differ, e.g.
		    // background is black and text light grey.
		    switch(color_index) { 
				case CI_BACKGROUND:         color = Color.rgb(  0,   0,   0); break;
				case CI_TEXT:               color = Color.rgb(192, 192, 192); break;
				case CI_GRID:               color = Color.rgb(  0, 255,   0); break;
				case CI_BORDER:             color = Color.rgb(  0,  64,   0); break;
				case CI_ACTIVEBORDER:       color = Color.rgb(  0, 128,   0); break;
				case CI_SCALE_SLIDER:       color = Color.rgb(  0, 128,   0); break;
				case CI_CROSSHAIR:          color = Color.rgb(255, 255, 255); break;
				case CI_CROSSHAIR_TEXT:     color = Color.rgb(255, 255, 255); break;
				case CI_CHART_FRAME:        color = Color.rgb(192, 192, 192); break;
				case CI_BAR:                color = Color.rgb(192, 192, 192); break;
				case CI_CANDLE_DN:          color = Color.rgb(128, 255, 255); break;
				case CI_CANDLE_UP:          color = Color.rgb(204,   0,   0); break;
				case CI_QUOTE:              color = Color.rgb(128, 255, 255); break;
				case CI_QUOTE_TEXT:         color = Color.rgb(255, 128, 255); break;
				case CI_ORDER_BUY:          color = Color.rgb(255, 255, 255); break;
				case CI_ORDER_SELL:         color = Color.rgb(  0, 255,   0); break;
				case CI_POSITION_BUY:       color = Color.rgb(255, 255, 255); break;
				case CI_POSITION_SELL:      color = Color.rgb(255, 255, 255); break;
				case CI_TRENDLINE:      	color = Color.rgb(255, 0, 0); break;
				case CI_TRENDLINE_RAY:      color = Color.argb(187, 214, 214, 214); break;
				case CI_HORZLINE:			color = Color.rgb(0, 0, 0); break;
				default:                    break;
			}
		    switch(color_index) { 
			case color_chart_ind_1:       	color = Color.rgb(0, 128, 0); break;
			case color_chart_ind_2:        	color = Color.rgb(255, 0, 0); break;
			case color_chart_ind_3:         color = Color.rgb(0, 0, 255); break;
			case color_chart_ind_4:         color = Color.rgb(0, 255, 255); break;
			case color_chart_ind_5:         color = Color.rgb(255, 255, 0); break;
			case color_chart_ind_6:         color = Color.rgb(255, 255, 255); break;
			case color_chart_ind_7:         color = Color.rgb(128, 0, 0); break;
			case color_chart_ind_8:         color = Color.rgb(255, 153, 153); break;
			case color_chart_ind_9:         color = Color.rgb(210, 180, 140); break;
			case color_chart_ind_10:        color = Color.rgb(0, 102, 51); break;
			case color_chart_ind_11:        color = Color.rgb(128, 0, 128); break;
			case color_chart_ind_12:        color = Color.rgb(192, 192, 192); break;
				default:                    break;
		    } 
		    switch(color_index) { 
			case color_chart_go_1:        	color = Color.rgb(255, 255, 0); break;
			case color_chart_go_2:         	color = Color.rgb(192, 192, 192); break;
			case color_chart_go_3:         	color = Color.rgb(255, 0, 0); break;
			case color_chart_go_4:         	color = Color.rgb(255, 0, 0); break;
			case color_chart_go_5:         	color = Color.rgb(255, 255, 255); break;
				default:                    break;
			}		    
		}
		else if(_theme.equals("Grey")) {
		    switch(color_index) { 
		    case CI_BACKGROUND:         color = Color.rgb(216, 216, 216); break;
			case CI_TEXT:               color = Color.rgb(  0,   0,   0); break;
			case CI_GRID:               color = Color.rgb(  0, 128,   0); break;
			case CI_BORDER:             color = Color.rgb(128,   0,   0); break;
			case CI_ACTIVEBORDER:       color = Color.rgb( 32, 178, 170); break;
			case CI_SCALE_SLIDER:       color = Color.rgb( 32, 178, 170); break;
			case CI_CROSSHAIR:          color = Color.rgb(255, 255, 255); break;
			case CI_CROSSHAIR_TEXT:     color = Color.rgb(  0,   0, 128); break;
			case CI_CHART_FRAME:        color = Color.rgb(  0,   0,   0); break;
			case CI_BAR:                color = Color.rgb(  0,   0,   0); break;
			case CI_CANDLE_DN:          color = Color.rgb(  0, 128,   0); break;
			case CI_CANDLE_UP:          color = Color.rgb(128,   0,   0); break;
			case CI_QUOTE:              color = Color.rgb(  0, 128,   0); break;
			case CI_QUOTE_TEXT:         color = Color.rgb(204,   0,   0); break;
			case CI_ORDER_BUY:          color = Color.rgb(  0,   0,   0); break;
			case CI_ORDER_SELL:         color = Color.rgb(  0,   0,   0); break;
			case CI_POSITION_BUY:       color = Color.rgb(  0,   0, 128); break;
			case CI_POSITION_SELL:      color = Color.rgb(  0,   0, 128); break;
			case CI_TRENDLINE:          color = Color.rgb(255, 255, 255); break;
			case CI_TRENDLINE_RAY:      color = Color.argb(187, 255, 255, 255); break;
			case CI_HORZLINE:			color = Color.rgb(0, 0, 0); break;
				default:                    break;
			}
		    switch(color_index) { 
			case color_chart_ind_1:       	color = Color.rgb(0, 128, 0); break;
			case color_chart_ind_2:        	color = Color.rgb(255, 0, 0); break;
			case color_chart_ind_3:         color = Color.rgb(0, 0, 255); break;
			case color_chart_ind_4:         color = Color.rgb(0, 255, 255); break;
			case color_chart_ind_5:         color = Color.rgb(255, 255, 0); break;
			case color_chart_ind_6:         color = Color.rgb(0, 0, 0); break;
			case color_chart_ind_7:         color = Color.rgb(128, 0, 0); break;
			case color_chart_ind_8:         color = Color.rgb(255, 153, 153); break;
			case color_chart_ind_9:         color = Color.rgb(210, 180, 140); break;
			case color_chart_ind_10:        color = Color.rgb(0, 102, 51); break;
			case color_chart_ind_11:        color = Color.rgb(128, 0, 128); break;
			case color_chart_ind_12:        color = Color.rgb(128, 128, 128); break;
				default:                    break;
		    } 
		    switch(color_index) { 
			case color_chart_go_1:        	color = Color.rgb(255, 255, 0); break;
			case color_chart_go_2:         	color = Color.rgb(0, 0, 0); break;
			case color_chart_go_3:         	color = Color.rgb(128, 128, 128); break;
			case color_chart_go_4:         	color = Color.rgb(255, 0, 0); break;
			case color_chart_go_5:         	color = Color.rgb(0, 0, 0); break;
				default:                    break;
			}		    
		}
		else if(_theme.equals("Green")) {
		    switch(color_index) { 
			case CI_BACKGROUND:        	 color = Color.rgb(  0, 128,   0); break;
			case CI_TEXT:              	 color = Color.rgb(  0,   0,   0); break;
			case CI_GRID:              	 color = Color.rgb(255, 255, 255); break;
			case CI_BORDER:            	 color = Color.rgb(  0,   0,   0); break;
			case CI_ACTIVEBORDER:      	 color = Color.rgb(255,   0,   0); break;
			case CI_SCALE_SLIDER:      	 color = Color.rgb(255,   0,   0); break;
			case CI_CROSSHAIR:         	 color = Color.rgb(255, 255, 255); break;
			case CI_CROSSHAIR_TEXT:    	 color = Color.rgb(  0,   0, 128); break;
			case CI_CHART_FRAME:       	 color = Color.rgb(192, 192, 192); break;
			case CI_BAR:               	 color = Color.rgb(192, 192, 192); break;
			case CI_CANDLE_DN:         	 color = Color.rgb(  0, 255,   0); break;
			case CI_CANDLE_UP:         	 color = Color.rgb(128,   0,   0); break;
			case CI_QUOTE:             	 color = Color.rgb(  0, 255,   0); break;
			case CI_QUOTE_TEXT:        	 color = Color.rgb(255, 128,   0); break;
			case CI_ORDER_BUY:         	 color = Color.rgb(255, 255, 255); break;
			case CI_ORDER_SELL:        	 color = Color.rgb(255, 255, 255); break;
			case CI_POSITION_BUY:      	 color = Color.rgb(  0,   0, 128); break;
			case CI_POSITION_SELL:     	 color = Color.rgb(  0,   0, 128); break;
			case CI_TRENDLINE:         	 color = Color.rgb(255, 255, 255); break;
			case CI_TRENDLINE_RAY:       color = Color.argb(187, 214, 214, 214); break;
			case CI_HORZLINE:			color = Color.rgb(0, 0, 0); break;
				default:                    break;
			}
		    switch(color_index) { 
			case color_chart_ind_1:       	color = Color.rgb(0, 255, 0); break;
			case color_chart_ind_2:        	color = Color.rgb(255, 0, 0); break;
			case color_chart_ind_3:         color = Color.rgb(0, 0, 255); break;
			case color_chart_ind_4:         color = Color.rgb(0, 255, 255); break;
			case color_chart_ind_5:         color = Color.rgb(255, 255, 0); break;
			case color_chart_ind_6:         color = Color.rgb(0, 0, 0); break;
			case color_chart_ind_7:         color = Color.rgb(128, 0, 0); break;
			case color_chart_ind_8:         color = Color.rgb(255, 153, 153); break;
			case color_chart_ind_9:         color = Color.rgb(210, 180, 140); break;
			case color_chart_ind_10:        color = Color.rgb(202, 255, 14); break;
			case color_chart_ind_11:        color = Color.rgb(128, 0, 128); break;
			case color_chart_ind_12:        color = Color.rgb(192, 192, 192); break;
				default:                    break;
		    } 
		    switch(color_index) { 
			case color_chart_go_1:        	color = Color.rgb(255, 255, 0); break;
			case color_chart_go_2:         	color = Color.rgb(0, 0, 0); break;
			case color_chart_go_3:         	color = Color.rgb(0, 0, 0); break;
			case color_chart_go_4:         	color = Color.rgb(255, 0, 0); break;
			case color_chart_go_5:         	color = Color.rgb(255, 255, 255); break;
				default:                    break;
			}		    
		}
		else if(_theme.equals("Purple")) {
		    switch(color_index) { 
			case CI_BACKGROUND:        	 color = Color.rgb(  0, 0, 79); break;
			case CI_TEXT:              	 color = Color.rgb(192, 192, 192); break;
			case CI_GRID:              	 color = Color.rgb(31, 197, 0); break;
			case CI_BORDER:            	 color = Color.rgb(190, 0, 0); break;
			case CI_ACTIVEBORDER:      	 color = Color.rgb( 32, 178, 170); break;
			case CI_SCALE_SLIDER:      	 color = Color.rgb( 32, 178, 170); break;
			case CI_CROSSHAIR:         	 color = Color.rgb(255, 255, 255); break;
			case CI_CROSSHAIR_TEXT:    	 color = Color.rgb( 9, 121, 255); break;
			case CI_CHART_FRAME:       	 color = Color.rgb(192, 192, 192); break;
			case CI_BAR:               	 color = Color.rgb( 9, 121, 255); break;
			case CI_CANDLE_DN:         	 color = Color.rgb( 0, 128, 0); break;
			case CI_CANDLE_UP:         	 color = Color.rgb( 255, 0, 0); break;
			case CI_QUOTE:             	 color = Color.rgb( 0, 128, 0); break;
			case CI_QUOTE_TEXT:        	 color = Color.rgb(255, 0, 0); break;
			case CI_ORDER_BUY:         	 color = Color.rgb(255, 255, 255); break;
			case CI_ORDER_SELL:        	 color = Color.rgb(255, 255, 255); break;
			case CI_POSITION_BUY:      	 color = Color.rgb( 9, 121, 255); break;
			case CI_POSITION_SELL:     	 color = Color.rgb( 9, 121, 255); break;
			case CI_TRENDLINE:         	 color = Color.rgb(255, 255, 255); break;
			case CI_TRENDLINE_RAY:       color = Color.argb(187, 214, 214, 214); break;
			case CI_HORZLINE:			color = Color.rgb(0, 0, 0); break;
				default:                    break;
			}
		    switch(color_index) { 
			case color_chart_ind_1:       	color = Color.rgb(0, 128, 0); break;
			case color_chart_ind_2:        	color = Color.rgb(255, 0, 0); break;
			case color_chart_ind_3:         color = Color.rgb(0, 0, 255); break;
			case color_chart_ind_4:         color = Color.rgb(0, 255, 255); break;
			case color_chart_ind_5:         color = Color.rgb(255, 255, 0); break;
			case color_chart_ind_6:         color = Color.rgb(128, 128, 128); break;
			case color_chart_ind_7:         color = Color.rgb(128, 0, 0); break;
			case color_chart_ind_8:         color = Color.rgb(255, 153, 153); break;
			case color_chart_ind_9:         color = Color.rgb(210, 180, 140); break;
			case color_chart_ind_10:        color = Color.rgb(0, 102, 51); break;
			case color_chart_ind_11:        color = Color.rgb(128, 0, 128); break;
			case color_chart_ind_12:        color = Color.rgb(192, 192, 192); break;
				default:                    break;
		    } 
		    switch(color_index) { 
			case color_chart_go_1:        	color = Color.rgb(255, 255, 0); break;
			case color_chart_go_2:         	color = Color.rgb(255, 173, 91); break;
			case color_chart_go_3:         	color = Color.rgb(128, 128, 128); break;
			case color_chart_go_4:         	color = Color.rgb(255, 0, 0); break;
			case color_chart_go_5:         	color = Color.rgb(0, 0, 0); break;
				default:                    break;
			}		    
		}
		    // Every branch reaches this return, including unknown themes, which leave color at
		    // Color.BLACK.
		    return(color); 
		  }

//+------------------------------------------------------------------+
//| Construct object, given a parent chart, indicator provider       |
//+------------------------------------------------------------------+
  public IChart(IChart parent,IXProvider xprov,IYProvider yprov)
  {
  // The parent is stored first because the kernel and the fallback line weight below are read from
  // it.
  chart    =parent;
  if(parent!=null)
  	kernel = parent.kernel; 
  else
  	kernel = null;
  xProvider=xprov;
  yProvider=yprov;
  values=new Vector<Float>();
  chart_type=0;
  firstIndex=0;  lastIndex=0;
  // pt_size still holds its default 0 here, so pt_list starts as an empty array until draw sizes
  // it.
  pt_list=new Point[pt_size];
  pt_size=0;
  // Line weight comes from this chart's x provider, then from the parent's, then from a fixed 2;
  // in the provider cases 1.3 is passed to getDP.
  if (xProvider != null) 
  	  lineWeight = xProvider.getDP(1.3f);
  else if (chart != null) {
      if (chart.getXProvider() != null)
    	  lineWeight = chart.getXProvider().getDP(1.3f); 
      else
    	  lineWeight = 2f;
  }else{
  	  lineWeight = 2f;
  }
  }
//+------------------------------------------------------------------+
//| Construct object bound to the kernel, without a parent chart     |
//+------------------------------------------------------------------+
  public IChart(TTMain kernel)
  {
  // Root constructor: with no parent, moveChart, addBar and onQuote return false on this object,
  // and the x and y providers stay null until set.
  this.kernel = kernel;
  values=new Vector<Float>();
  chart = null;
  chart_type=0;
  firstIndex=0;  lastIndex=0;
  pt_size=0;
  pt_list=new Point[0];
  // Rounds 1.3 times the display density to whole pixels: density 2.0 gives 2.6, rounded to 3, and
  // density 1.5 gives 1.95, rounded to 2; without a kernel it uses 2.
  if (this.kernel != null)
  	  lineWeight = Math.round(1.3f*this.kernel.getResources().getDisplayMetrics().density);
  else
  	  lineWeight = 2f;
  }
//+------------------------------------------------------------------+  
  public boolean  drawLevel(Painter painter)    { return(false); }
//+------------------------------------------------------------------+
//| Load/save configuration                                          |
//+------------------------------------------------------------------+
public void loadStates(SharedPreferences config)
  {
  }
/**
 * Persists only chart_type, and commit writes synchronously before returning; a null prefs is
 * ignored, and loadStates at this level reads nothing back.
 */
public void saveStates(SharedPreferences prefs) {
	if(prefs != null){
	    SharedPreferences.Editor edit = prefs.edit(); 
		edit.putInt("chart_type", chart_type);
		edit.commit();
	}
}
//+------------------------------------------------------------------+
//| Reset object                                                     |
//+------------------------------------------------------------------+
public boolean    reset()
  {
  // Emptying values makes the next moveChart rebuild the cache from scratch, because it begins
  // with the values.size()==0 seed step.
  values.clear();
  
  firstIndex=0;
  lastIndex=0;
  
  return(true);
  }
//+------------------------------------------------------------------+
//| Reset colors                                                     |
//+------------------------------------------------------------------+
public void       resetColors()  {  }
//+------------------------------------------------------------------+
//| Return user settings for indicator call                          |
//+------------------------------------------------------------------+
public int         getPeriod() { return(0); }
 /**
  * With getPeriod also returning 0 here, moveChart's indiStart is 0 and no bars are held back from
  * the parent's end.
  */
 public int         getOffset() { return(0); }
//+------------------------------------------------------------------+
//| Get value from indicator values                                  |
//+------------------------------------------------------------------+
public float       getValue(int index)
  {
  // Returns DEF_VALUE_EMPTY when nothing is cached or when index lies outside
  // firstIndex..lastIndex; callers test the result with Common.Is_NL, as getMaxValue does.
  if (values.size()==0)
    return DEF_VALUE_EMPTY;
  if(index>=firstIndex && index<=lastIndex)
    {
    // Element offset: with firstIndex 10, index 12 reads values element 2.
    return values.get(index - firstIndex);
    }
  else
    return DEF_VALUE_EMPTY;
  }
//+------------------------------------------------------------------+
//| Get value from indicator values                                  |
//+------------------------------------------------------------------+
public float       getValue(int index,int shift)
  {
  // shift is ignored here; the value depends only on index.
  return(getValue(index));
  }
  public boolean      isHasWindow()  {  return(false);  }
//+------------------------------------------------------------------+
//| Get maximum of indicator value for given period                  |
//+------------------------------------------------------------------+
 public float       getMaxValue(int from,int to)
  {
  // Calls moveChart first so the cache covers from..to as far as the parent allows, then scans it.
  // Empty entries are skipped and the first real value seeds the maximum, so values 3, empty, 7, 5
  // give 7, and an all-empty range returns DEF_VALUE_EMPTY.
  float  res=DEF_VALUE_EMPTY,cur;
  boolean first=true;
  moveChart(from,to);
  for(int i=from;i<=to;i++)
    {
    cur=getValue(i);
    if (Common.Is_NL(cur)) continue;
    if(first)
      {
      res=cur;
      first=false;
      }
    else if(cur>res)
      res=cur;
    }
  return(res);
  }
//+------------------------------------------------------------------+
//| Get minimum of indicator value for given period                  |
//+------------------------------------------------------------------+
 public float       getMinValue(int from,int to)
  {
  // Mirror of getMaxValue with < instead of >: values 3, empty, 7, 5 give 3, and DEF_VALUE_EMPTY
  // comes back when every entry is empty or from > to.
  float  res=DEF_VALUE_EMPTY;
  float cur;
  boolean first=true;
  moveChart(from,to);

  for(int i=from;i<= to;i++)
    {
    cur=getValue(i);
    if (Common.Is_NL(cur)) continue;
    if(first)
      {
      res=cur;
      first=false;
      }
    else if(cur<res)
      res=cur;
    }
  return(res);
  }
//+------------------------------------------------------------------+
//| Delete last bar data                                             |
//+------------------------------------------------------------------+
public void       deleteLastBar()
  {
  }
//+------------------------------------------------------------------+
//| Calculate indicator value                                        |
//+------------------------------------------------------------------+
public float      calculateUnit(int index) { return 0; }
//+------------------------------------------------------------------+
//| Move window of visible data to new time series                   |
//+------------------------------------------------------------------+
public boolean moveChart(int from,int to)
  {

	// Without a parent there is no bar range to compute against, so the cache is left as it is.
	if(this.chart == null)
		return false;
  // The old bounds are saved so the return value can report whether the window moved.
  int     lastFirstIndex = firstIndex;
  int   lastLastIndex  = lastIndex;

  // indiStart is the number of the parent's highest indices kept out of the window: getPeriod()
  // plus getOffset() when the offset is positive.
  int indiStart =getPeriod()+Math.max(0,getOffset());
  // from2 and to2 clip the request to the parent. The start cannot go below the parent's first
  // index minus the offset, and the end is extended by DEF_CHART_EXCEEDING but capped at the
  // parent's last index minus indiStart. Example: period 14, offset 0, parent bars 0..500 and
  // request 10..40 give from2 10 and to2 min(90, 486) = 90.
  int from2=Math.max(from,this.chart.getFirstIndex()-getOffset());
  int to2  =Math.min(to+DEF_CHART_EXCEEDING,this.chart.getLastIndex()-indiStart);

  // An empty clipped range, such as a parent with fewer bars than indiStart, leaves the cache
  // untouched and returns false.
  if(to2-from2<0)
    return(false);
  else
    {
    // Seed step: an empty cache gets one value at to2 so the loops below can grow it in both
    // directions; in the example, values then holds index 90 only.
    if (values.size()==0) {
      values.add(calculateUnit(to2));
      firstIndex=to2;
      lastIndex=to2;
      }

    // Grows upward: dropCashe is told the new range first, then indices lastIndex+1..to2 are
    // appended, keeping element order equal to index order. lastIndex itself is raised only after
    // trimming.
    if (to2>lastIndex){
      dropCashe(from2,to2);
      for(int i=lastIndex+1;i<=to2;i++){
        values.add(calculateUnit(i));
      }
      }

      // Grows downward from the old firstIndex to from2, inserting each value at element 0; in the
      // example this adds 89 down to 10, giving 81 values for 10..90.
      for(int i=firstIndex-1;i>=from2;i--)
      values.insertElementAt(calculateUnit(i),0);
    // drop values past the last bar the chart can supply
    while (lastIndex > this.chart.getLastIndex() - indiStart)
      {
      // Runs while the cached end exceeds what the parent can now supply; each step calls the
      // deleteLastBar hook and lowers lastIndex by one.
      deleteLastBar();
      lastIndex--;
      } 
    // The bounds are widened only after all calculateUnit calls, so the loops above work from the
    // old bounds. to2 never exceeds the trim limit, so taking the max cannot undo the trimming.
    firstIndex=Math.min(firstIndex,from2);
    lastIndex=Math.max(lastIndex,to2);
    }
  // True when either bound moved; the first call in the example changes 0..0 to 10..90 and returns
  // true.
  if (lastFirstIndex != firstIndex || lastLastIndex != lastIndex)
    return(true);
  return(false);
  }
  
/**
 * Hook that moveChart calls with the new from2..to2 range before appending values; it returns
 * false and changes nothing here.
 */
public boolean dropCashe(int dropStart,int dropEnd) {return false;};

//+------------------------------------------------------------------+
//| Add a new bar to indicator                                       |
//+------------------------------------------------------------------+
 public boolean addBar()
  {
	// Without a parent the indices cannot be compared, so nothing changes and false is returned.
	if(chart == null)
		return false;
	boolean ret = false;
  // If the window already starts at the parent's newest computable bar (its first index minus the
  // offset), a new value for firstIndex goes in at element 0. Every older value moves one index
  // higher, so only lastIndex grows.
  if (this.firstIndex>=this.chart.getFirstIndex()-getOffset())
    {
    float currUnit=calculateUnit(firstIndex);
    values.insertElementAt(currUnit, 0);
    lastIndex++;
    ret = true;
    }
  else
    {
    // Otherwise the newest bar is outside the window, so no value is computed; both bounds move up
    // by one so the stored values keep matching the same bars at their shifted indices.
    firstIndex++;
    lastIndex++;
    }

  // If the shift pushed the end past the parent's last index, the end is trimmed once through
  // deleteLastBar and lastIndex is lowered.
  if (lastIndex > this.chart.getLastIndex())
    {
    deleteLastBar();
    lastIndex--;
    ret = true;
    } 

  // True when a value was inserted or the end was trimmed; a pure index shift returns false.
  return(ret);
  }
//+------------------------------------------------------------------+
//| Draw chart on the painter                                        |
//+------------------------------------------------------------------+
public boolean      draw(Painter painter,int start,int end)
  {
	// A null painter, or a range with end <= start, draws nothing; a single bar with start equal
	// to end is also rejected.
	if(painter == null)
		return false;
  if((end-start)<=0)
    return(false);

  // Reallocates only when the visible bar count changes: start 100 and end 149 need 50 points.
  if (pt_size != end - start + 1)
    {
    pt_size = end - start + 1;
    pt_list=new Point[pt_size];
    }

  // Every slot gets a fresh Point at the origin on each call, so no coordinates from an earlier
  // frame remain.
  for (int i=0;i<pt_size;i++)
    pt_list[i] = new Point(0, 0);

  painter.setBlurMode();

  return(true);
  }
//+------------------------------------------------------------------+
//| Handle quote event                                               |
//+------------------------------------------------------------------+
public boolean     onQuote()
  {	  
	  // Only the value at firstIndex is recalculated, and only when the window begins at the
	  // parent's newest bar (its first index minus the offset); otherwise the quote falls outside
	  // the cache and false is returned.
	  if(chart == null)
		  return(false);
	  if(values.size() ==  0)
		  return(false);
	  if(firstIndex==chart.getFirstIndex()-getOffset())
	    {
	    float value=calculateUnit(firstIndex);
	    
	    // Element 0 holds the cached value for firstIndex, so overwriting it updates the current
	    // bar in place without shifting any indices.
	    values.set(0, value);
	    return(true);
	    }
	  else
	    return(false);
  }
//+------------------------------------------------------------------+
//| Get digits after decimal point                                   |
//+------------------------------------------------------------------+
public int         getRatePrecision()       {  return(0);  }
//+------------------------------------------------------------------+
//| Get first calculated bar of chart                                |
//+------------------------------------------------------------------+
public int         getFirstIndex()      { return firstIndex; }
//+------------------------------------------------------------------+
//| Get last calculated bar of chart                                 |
//+------------------------------------------------------------------+
public int         getLastIndex()         { return lastIndex; }
//+------------------------------------------------------------------+
//| Get volume of value                                              |
//+------------------------------------------------------------------+
public double      getVolume(int shift)         {  return(0);         }

/**
 * Instance lookup that delegates to the x provider, unlike the static theme table; returns black
 * when there is no provider.
 */
public int getDefaultColor(int cix) {
	if ( xProvider != null )
		return xProvider.getDefaultColor(cix);
	else 
		return Color.rgb(0,0,0);
}
public IXProvider getXProvider(){
	return xProvider;
}
/**
 * Setting a new provider does not recompute lineWeight, which the constructor fixed from the
 * provider present at that time.
 */
public void setXProvider(IXProvider xprov) {
	xProvider = xprov;
}
public IYProvider getYProvider(){
	return yProvider;
}
public void setYProvider(IYProvider yprov) {
	yProvider = yprov;
}
}
