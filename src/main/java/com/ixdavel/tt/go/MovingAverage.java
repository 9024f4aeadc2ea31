/*
 * Computes a moving average of values read from a source chart and draws it as a polyline.
 * calcBaseValue averages a window of period bars starting at index+offset to seed the highest
 * cached index. calculateUnit then steps toward lower indices, each result seeding the next, using
 * a simple, exponential or smoothed formula chosen by maType. moveChart, addBar and onQuote keep
 * the values vector and the firstIndex..lastIndex range in step with the source, and draw reads
 * them back through getValue. Changing period, offset, maType or calcType calls reset, while
 * color, style and width only affect drawing.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

import java.util.Vector;

public class MovingAverage extends IChart 
{
    /**
     * Codes for maType. calculateUnit turns any other code into 0.
     */
    static final public int eMASimple		= 0;
    static final public int eMAExponential	= 1;
    static final public int eSmoothed		= 2;
    
    
	public MovingAverage(IChart chart, final IXProvider xProvider, final IYProvider yProvider)
	{
		super(chart, xProvider, yProvider);
	    // saveStates writes chart_type 1 alongside this indicator's settings.
	    chart_type = 1;
		period = 14;
		offset = 0;
		maType = eMASimple;
		calcType = 0;
		selected = false;
		resetColors();
		style = 0;
		width = 1;
	}
	
	public MovingAverage(IChart chart, final IXProvider xProvider, final IYProvider yProvider, int pd) 
	{
		super(chart, xProvider, yProvider);
	    chart_type = 1;
		period = pd;
		offset = 0;
		maType = eMASimple;
		calcType = 0;
		selected = false;
		resetColors();
		style = 0;
		width = 1;
	}
	
    public MovingAverage(IChart chart, final IXProvider xProvider, final IYProvider yProvider, int pd, int maType) 
	{
		super(chart, xProvider, yProvider);
	    chart_type = 1;
		period = pd;
		offset = 0;
		// The parameter shadows the field, so the field needs this.
		this.maType = maType;
		calcType = 0;
		selected = false;
		resetColors();
		style = 0;
		width = 1;
	}
    
	/**
	 * Each stored value goes through its setter, with the current value as the default. The keys
	 * must match saveStates, and a changed period, offset, maType or calcType triggers reset.
	 */
	@Override
	public void loadStates(SharedPreferences pref)
	{
	    setPeriod(pref.getInt("period", getPeriod()));
	    setOffset(pref.getInt("offset", getOffset()));
	    setMAType(pref.getInt("maType", getMAType()));
	    setCalcType(pref.getInt("calcType", getCalcType()));
	    
	    setColor(pref.getInt("color", getColor()));
	    setStyle(pref.getInt("style", getStyle()));
	    setWidth(pref.getInt("width", getWidth()));
	}
	
	@Override
	public void saveStates(SharedPreferences pref)
	{
	    // A null pref writes nothing. commit writes synchronously.
	    if (pref != null)
	    {
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putInt("chart_type", chart_type);
	        editor.putInt("period", getPeriod());
	        editor.putInt("offset", getOffset());
	        editor.putInt("maType", getMAType());
	        editor.putInt("calcType", getCalcType());
	        editor.putInt("color", getColor());
	        editor.putInt("style", getStyle());
	        editor.putInt("width", getWidth());
	        editor.commit();
	    }
	}
	
	@Override
    public String getChartName()
	{
		return String.format(Common.locale, kernel.loadString(R.string.IDS_MOVING_AVERAGE_FORMAT), Common.toString(getPeriod()));
	}
	
	/**
	 * A simple average is a sliding window, so cached values stay exact when the seed moves and
	 * the cache is kept (returns false). Exponential and smoothed values depend on every step
	 * since the seed. For those, the cache is cleared and both bounds collapse to l_idx, so
	 * moveChart rebuilds everything from a new seed.
	 */
	@Override
	public boolean dropCashe(int f_idx, int l_idx)
	{
		if (maType == eMASimple)
		    return false;
		values.clear();
		firstIndex = l_idx;
		lastIndex = l_idx;
		return true;
	}
	
	@Override
	public boolean moveChart(int f_idx, int l_idx) 
	{
		int first = firstIndex;
		int last = lastIndex;
		
		float m_start;
		
		int shift = getPeriod()+Math.max(0, getOffset());
		
		f_idx = Math.max(f_idx, chart.getFirstIndex()-getOffset());
		// Up to 50 bars beyond the requested end are computed ahead. For example, with the
		// source's last index 500, period 14 and offset 0, l_idx is capped at 486.
		l_idx = Math.min(l_idx+50, chart.getLastIndex()-shift);
		
		if ((l_idx-f_idx)<0) 
			return false;

		// An empty cache is seeded with a full window average at l_idx.
		if (values.size()==0) {
			m_start = calcBaseValue(l_idx);
			values.add(m_start);
			firstIndex = l_idx;
			lastIndex = l_idx;
		}
		
		// The new seed sits at l_idx and values are stepped down to lastIndex+1. They are
		// collected in temp from high to low index, then appended in reverse, so the vector stays
		// in ascending index order. For non-simple types dropCashe has already set lastIndex to
		// l_idx, so only the seed is added and the next loop rebuilds the rest.
		if (l_idx>lastIndex)
		{
			dropCashe(f_idx, l_idx);
			m_start = calcBaseValue(l_idx);
			Vector<Float> temp = new Vector<Float>();
			temp.add(m_start);
			for (int i = l_idx-1;i>lastIndex;--i)
			{
				m_start = calculateUnit(m_start, i);
				temp.add(m_start);
			}
			for (int i = temp.size()-1; i>=0; --i)
			{
				values.add(temp.get(i));
			}
		}

		// Extends toward lower indices from the current front value, inserting each result at
		// position 0 so that values[0] always matches firstIndex.
		m_start = values.get(0).floatValue();
		for (int i = firstIndex-1;i>=f_idx;--i)
		{
			m_start = calculateUnit(m_start, i);
			values.insertElementAt(m_start, 0);
		}
		// Removes top entries whose window would run past the source's last bar.
		while (lastIndex>chart.getLastIndex()-(getPeriod()+getOffset()))
		{
			deleteLastBar();
			--lastIndex;
		}

		firstIndex = Math.min(firstIndex, f_idx);	
		lastIndex = Math.max(lastIndex, l_idx);
		// True when the cached range changed.
		return (first!=firstIndex||last!=lastIndex);
	}
	
	@Override
    public boolean addBar()
	{
		boolean res = false;
		// When the range already reaches the first valid index, a new value is computed at
		// firstIndex from the current front and inserted at position 0. Every cached entry then
		// moves up one slot, so lastIndex grows while firstIndex stays. Otherwise both bounds just
		// shift up by one.
		if (firstIndex>=chart.getFirstIndex()-getOffset())
		{
			if (values.size()>0)
			{	
				float temp = values.get(0).floatValue();
				float m_start = calculateUnit(temp, firstIndex);
				values.insertElementAt(m_start, 0);
			}
			else
			{
				float m_start = calcBaseValue(firstIndex);
				values.add(m_start);
			}
			
			++lastIndex;
			res = true;
		}
		else
		{
			++firstIndex;
			++lastIndex;
		}
		
		// Drops the top entry if the shift pushed lastIndex past the same limit moveChart
		// enforces.
		if (lastIndex>chart.getLastIndex()-(getPeriod()+getOffset()))
		{
			deleteLastBar();
			--lastIndex;
			res = true;
		}
	
		return res;
	}
	
	@Override
    public boolean onQuote()
	{
		// Needs two entries. The front is rebuilt from values[1], the value one index above, so
		// repeated quotes replace it rather than compound it.
		if (values.size()<=1)
			return false;
		if (firstIndex==chart.getFirstIndex()-getOffset())
		{
			float temp = values.get(1).floatValue();
			float m_start = calculateUnit(temp, firstIndex);
			values.setElementAt(m_start, 0);
			return true;			
		}
		return false;
	}
	
	@Override
	public void resetColors() 
	{
	    color = getDefaultColor(45);
	}
	
	@Override
	public boolean draw(final Painter painter, int start_ind, int stop_ind)
	{
		if (!super.draw(painter, start_ind, stop_ind))
			return false;
		
		int i = 0;
		
		float s_width = lineWeight*width;

    	for (int index=start_ind;index<=stop_ind;++index)
    	{
    		float c_val = getValue(index);
    		// calculateUnit returns Common._TRATE_NULL_ outside its valid range, and such points are
    		// skipped. i counts only the drawn points.
    		if (c_val==Common._TRATE_NULL_)
    			continue;
    		pt_list[i].x = xProvider.getX(index);
    		pt_list[i].y = yProvider.getY(c_val);
    		++i;
    	}
    	// Only the first i points are drawn, so skipped indices are bridged by the line.
    	painter.drawPolyLine(pt_list, i, color, s_width, style);
		return true;
	}
	
	IChart getChart()
	{
		return chart;
	}
	
	
	/**
	 * Returns 0, not Common._TRATE_NULL_, when chart is null or the window falls outside the
	 * source. Sums in double over ind..ind+period-1; for example, period 3 over 10, 11 and 12
	 * gives 11.
	 */
	float calcBaseValue(int index)
	{
		if (chart==null)
			return 0F;
		
		int ind = index+offset;
		
		if (ind<chart.getFirstIndex()||ind>chart.getLastIndex()-getPeriod())
		    return 0F;
		
		double sum = 0.0F;
		
		for (int i=ind;i<=ind+period-1;++i)
			sum += getBarValue(i);
		
		sum/= (double) period;
		
		return (float) sum;
	}
	
	float getBarValue(int index)
	{
		if (chart==null)
			return 0F;
		
		// calcType selects which series of the source chart is averaged.
		return chart.getValue(index, calcType);
	}
	
	/**
	 * prev is the value at index+1 and the result is the value at index. Simple: prev 10, bar(ind)
	 * 12, bar(ind+14) 5, period 14 gives 10.5. Exponential: prev 10, bar 13, period 14 gives 10 +
	 * 3·2/15 = 10.4. Smoothed: bar 24, prev 10, period 14 gives (24 + 130)/14 = 11.
	 */
	float calculateUnit(float prev, int index)
	{
		if (chart==null)
			return Common._TRATE_NULL_;
		
		int ind = index + offset;
		
		// The upper limit keeps ind+period inside the source, which the simple formula reads.
		if (ind<chart.getFirstIndex()||ind>chart.getLastIndex()-getPeriod()) 
		    return Common._TRATE_NULL_;
		
		double val;
		
		switch (maType)
		{
    		case eMASimple:
   				val = prev + (getBarValue(ind)-getBarValue(ind+period))/(period);
    			break;
    			
    		case eMAExponential:
    			val = prev + (getBarValue(ind)-prev)*2/(period+1);
    			break;
    			
    		case eSmoothed:
    			float bar_val = getBarValue(ind);
    			val = (bar_val+(period-1)*prev)/period;
    			break;
    			
    		default:
    			val = 0.0;
    			break;
		}
		
		return (float) val;
	}

	
	
	
	
	
	public int getMAType() 
    {
        return maType;
    }

    public int getCalcType() 
    {
        return calcType;
    }
	
	@Override
	public int getPeriod() 
	{
		return period;
	}
	
	@Override
	public int getOffset() 
	{
		return offset;
	}

	public int getColor() 
	{
		return color;
	}
	
	public int getStyle() 
	{
        return style;
    }
	
	public int getWidth() 
	{
        return width;
    }
	
	/**
	 * Setters return early on an unchanged value, so reset runs only on a real change.
	 */
	public void setMAType(int type)
	{
	    if (maType==type)
	        return;
	    maType = type;
        reset();
	}
	
    public void setCalcType(int type)
    {
        if (calcType==type)
            return;
        calcType = type;
        reset();
    }

	public void setPeriod(int pd)
	{
	    if (period==pd)
	        return;
		period = pd;
        reset();
	}

	public void setOffset(int offs)
	{
	    if (offset==offs)
	        return;
		offset = offs;
        reset();
	}

	/**
	 * Drawing-only settings, so no reset is needed.
	 */
	public void setColor(int clr)
	{
	    color = clr;
	}
	
	public void setStyle(int val)
	{
	    style = val;
    }

	public void setWidth(int val)
	{
	    width = val;
    }

	
	
	
	
	
	int period;
	int offset;
	int maType;
	int calcType;
	int color;
	int style;
	int width;
	boolean selected;
}
