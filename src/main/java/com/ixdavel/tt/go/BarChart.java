/*
 * Serves the main price series directly from kernel.storage.graph_bars and draws it as bars,
 * candles or a close line. Its index range always spans the whole bar list, since getLastIndex
 * reads the list size live and moveChart ignores its arguments. Getters return the null marker, an
 * empty TBar or CTTime(-1) for indices outside 0..size − 1. The bar view number from xProvider
 * selects the drawing style.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

public class BarChart extends IChart 
{
	/**
	 * Stroke width in pixels, set from 1.05 dp in setXProvider; draw uses it, so setXProvider must
	 * run first.
	 */
	float lineWidth;
	/**
	 * Price type used by the one-argument getValue, numbered as in the switch below.
	 */
	int calcType;
	
	public BarChart(TTMain tt)
	{
		super(tt);
		chart_type = 0;
		// Makes getValue(index) return the high price by default.
		calcType   = 1;
		
		firstIndex = 0;
		lastIndex  = 0;
	}

	public String  getChartName() { return kernel.loadString(R.string.IDS_INDICATORS_MAIN_NODE); }
	public int     getChartType() { return chart_type; }
	public int     getRatePrecision() { return kernel.getChartDecDigCount(); }
	@Override public int getFirstIndex() { return 0; }
	@Override public int getOffset() { return 0; }
	@Override public int getPeriod() { return 0; }
	@Override public boolean isHasWindow() { return true; }
	@Override public void loadStates(SharedPreferences ini){ }
	@Override public boolean onQuote() { return true; }
	
	@Override
	public  void setXProvider(IXProvider ixProvider) 
	{
		xProvider = ixProvider;
		lineWidth = xProvider.getDP(1.05f);
	}

	@Override
	public  void saveStates(SharedPreferences ini)
	{
		SharedPreferences.Editor e = null;
		if (ini != null) e = ini.edit();
		if (e != null) 
		{
			// Only the chart type is stored; loadStates reads nothing back.
			e.putInt("chart_type", chart_type);
			e.commit();
		}
	}
	
	// Price types: 0 close, 1 high, 2 low, 3 median, 4 open, 5 typical, 6 weighted
	@Override public float getValue(int index) 
	{
		// The bounds follow the current list size; composite types recurse through the
		// two-argument getValue, e.g. typical with high 1.3, low 1.1, close 1.2 gives 3.6 / 3 =
		// 1.2.
		if (index < 0 || index > getLastIndex())	return Common._TRATE_NULL_;
		else
		switch (calcType) 
		{
			case 0	: return kernel.storage.graph_bars.get(index).ClosePrice;
			case 1	: return kernel.storage.graph_bars.get(index).HighPrice;
			case 2	: return kernel.storage.graph_bars.get(index).LowPrice;
			case 3	: return (getValue(index, 1)+getValue(index, 2))/2;
			case 4	: return kernel.storage.graph_bars.get(index).OpenPrice;
			case 5	: return (getValue(index, 1)+getValue(index, 2)+getValue(index, 0  ))/3;
			case 6	: return (getValue(index, 1)+getValue(index, 2)+getValue(index, 0  )*2)/4;
			default: return Common._TRATE_NULL_;
		}
	}
	@Override public float getValue(int index, int PriceType) 
	{
		if (index < 0 || index > getLastIndex())	return Common._TRATE_NULL_;	
		else
		switch (PriceType) 
		{
			case 0	: return kernel.storage.graph_bars.get(index).ClosePrice;
			case 1	: return kernel.storage.graph_bars.get(index).HighPrice;
			case 2	: return kernel.storage.graph_bars.get(index).LowPrice;
			// Median: high 1.3 and low 1.1 give 1.2.
			case 3	: return (getValue(index, 1)+getValue(index, 2))/2;
			case 4	: return kernel.storage.graph_bars.get(index).OpenPrice;
			case 5	: return (getValue(index, 1)+getValue(index, 2)+getValue(index, 0  ))/3;
			// Weighted counts the close twice: (1.3 + 1.1 + 2.4) / 4 = 1.2.
			case 6	: return (getValue(index, 1)+getValue(index, 2)+getValue(index, 0  )*2)/4;
			default: return Common._TRATE_NULL_;
		}
	}	
	@Override public double getVolume(int index) 
	{
		// Out-of-range indices return this fixed large constant, not the null marker that getValue
		// returns.
		if (index < 0 || index > getLastIndex())		return 8.988465674311579E307;
		else
			return kernel.storage.graph_bars.get(index).Volume;
	}

	@Override public float getMaxValue(int dateFrom, int dateTo) 
	{
		// Refreshes the index range first; the arguments are bar indices, scanned inclusively over
		// the highs.
		moveChart(dateFrom, dateTo);
		float mx = Common._TRATE_NULL_;
		boolean firstIteration = true;
		for (int i = dateFrom; i<= dateTo; i++) 
		{
			float p = getValue(i, 1);
			if (Common.Is_NL(p)) continue;
			// The first non-null high seeds the maximum; if every value is null the null marker is
			// returned.
			if (firstIteration) { mx = p; firstIteration = false; }
			else if (p > mx) mx = p;
		}
		return mx;
	}

	@Override public float getMinValue(int dateFrom, int dateTo) 
	{
		// Same scan over the lows, without the moveChart refresh.
		float mn = Common._TRATE_NULL_;
		boolean firstIteration = true;
		for (int i = dateFrom; i<= dateTo; i++) 
		{
			float p = getValue(i, 2);
			if (Common.Is_NL(p)) continue;
			if (firstIteration) {mn = p; firstIteration = false; }
			else if(p < mn) mn = p;
		}
		return mn;
	}

	@Override public boolean moveChart(int dateFrom, int dateTo) 
	{
		// Always covers the whole list and reports no change.
		firstIndex = 0;
		lastIndex  = kernel.storage.graph_bars.size()-1;
		return false;
	}

	@Override public boolean addBar() 
	{
		// True while the newest bar is at or before the last visible index; otherwise the result
		// depends on firstIndex, which the shown code keeps at 0, against the first visible index.
		if (getLastIndex() <= xProvider.getLastVisibleIndex()) 
			return true;
		return firstIndex >= xProvider.getFirstVisibleIndex();
	}
	
	public boolean isEmpty() 
	{
		if (!kernel.isConnected() || kernel.storage.graph_bars.size() == 0) return true;
		return false;
	}
	
	@Override public int getLastIndex() { return kernel.storage.graph_bars.size() - 1; }
	
	public Storage.TBar getBar(int index) 
	{
		// Invalid requests get a new empty TBar on each call, which draw discards through valid().
		if (isEmpty() || index < 0 || index > getLastIndex() ) 
			return kernel.storage.new TBar();
		return kernel.storage.graph_bars.get(index);
	}

	public CTTime getBarTime(int index)
	{
		// CTTime(-1) marks both an empty list and an out-of-range index.
		if (kernel.storage.graph_bars.size()	==	0) 						return new CTTime(-1); 
		if (index 	< 	0 || 	index 	> 	getLastIndex())		return new CTTime(-1); 
		return kernel.storage.graph_bars.get(index).Time; 
	}
	
	@Override public boolean reset() 
	{
		firstIndex = 0;
		lastIndex  = 0;
		return    true;
	}
	
	public int getIndex(CTTime time) 
	{
		// Linear scan from the oldest bar for an exact time match; when none is found it returns
		// the list size, one past the last index.
		for (int i=0; i<kernel.storage.graph_bars.size(); i++) 
		if (kernel.storage.graph_bars.get(i).Time.isEqual(time)) 
				return i;
		return kernel.storage.graph_bars.size();
	}
	
	public int getNextIndex(CTTime time) 
	{
		// Scans from the newest bar and returns the highest index whose time is equal or later; 0
		// means either that index or no match.
		for (int i=kernel.storage.graph_bars.size()-1; i>=0; i--)
			if (kernel.storage.graph_bars.get(i).Time.isEqualOrMore(time)) return i;
		return 0;
	}
	
	// Bar views: 0 bars, 1 candles, 2 line
	@Override public boolean draw(Painter painter, int xFrom, int xTo)
	{
		int xWidth = xProvider.getBarWidth();
		int barView = xProvider.getBarView();
		// Line view draws in blur mode, which is switched back to sharp after the loop.
		if (barView == 2) painter.setBlurMode();
		else painter.setSharpMode();
		boolean isFirstPoint = true;
		int prevX = 0, prevY = 0;
		for (int i = xFrom; i <= xTo; i++) 
		{
			Storage.TBar bar = getBar(i);
			if (!bar.valid()) continue;
			int Open  = yProvider.getY(bar.OpenPrice);
			int Close = yProvider.getY(bar.ClosePrice);
			int High  = yProvider.getY(bar.HighPrice);
			int Low   = yProvider.getY(bar.LowPrice);
			int x = xProvider.getX(i);
			switch (barView) 
			{
				case 1:
					painter.drawLine(x, High, x, Low, xProvider.getColor(9), lineWidth);
					// The test is in pixels, so prices that map to the same row draw a flat tick
					// across the bar width.
					if (Math.abs(Open-Close) > 0) 
					{
						// Colour 10 for open above close, 11 otherwise; colour 9 draws wicks and
						// outlines.
						int color = (bar.OpenPrice > bar.ClosePrice) ? xProvider.getColor(10) : xProvider.getColor(11);
						if (xWidth <= lineWidth) 
							painter.drawLine(x, Open, x, Close, color, lineWidth);
						else 
						{
							// Body spans x − width/2 to one pixel short of x + width/2; e.g. x 100
							// and width 10 fill columns 95 to 104.
							int x12 = x - xWidth/2;
							int x22 = x12 + xWidth;
							if (bar.OpenPrice > bar.ClosePrice) painter.drawSquare(x12, Open, x22 -1, Close, color);
												 else 	 			painter.drawSquare(x12, Close, x22-1, Open, color);
							// An outline is added only when the body is at least five strokes
							// wide.
							if (xWidth >= 5*lineWidth) 
								painter.drawRectangle(x12, Close, x22-lineWidth/2, Open, xProvider.getColor(9), lineWidth);
						}
					} 
					else painter.drawLine(x-xWidth/2, Open, x-xWidth/2+xWidth, Open, xProvider.getColor(9), lineWidth);
					break;
				case 0: 
					painter.drawLine(x, High, x, Low, xProvider.getColor(9), lineWidth);
					// Open and close ticks are drawn only when bars are wider than 2 pixels.
					if (xWidth > 2) 
					{
						painter.drawLine(x-xWidth/2, Open, x, Open, xProvider.getColor(9), lineWidth);
						painter.drawLine(x, Close, x+xWidth/2+1, Close, xProvider.getColor(9), lineWidth);
					}
					break;
				case 2:
					// Each valid close is joined to the previous valid one, so invalid bars are
					// bridged instead of breaking the line.
					if (isFirstPoint) {	prevX = x; prevY = Close; isFirstPoint = false; } 
					else 
					{
						painter.drawLine(prevX, prevY, x, Close, xProvider.getColor(9), lineWidth);
						prevX = x; prevY = Close;
					}
					break;
			}
		}
		if (barView == 2) painter.setSharpMode();
		return true;
	}
}
