/*
 * Computes an on-balance volume line from a source chart and draws the running total as a
 * polyline. Each bar's volume is added when its value is above the next bar's value and subtracted
 * otherwise. calcBaseValue sums the signed volumes of period bars to seed the highest cached
 * index, and calculateUnit then carries the total one bar at a time toward lower indices.
 * moveChart, addBar and onQuote maintain the values vector and the firstIndex..lastIndex range,
 * and dropCashe always discards the cache because each total depends on its seed.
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

public class OBV extends IChart
{
	
	public OBV(IChart chart, final IXProvider xProvider, final IYProvider yProvider)
	{
		super(chart, xProvider, yProvider);
		// saveStates writes chart_type 26 with the settings.
		chart_type = 26;
		period = 14;
	    calcType = 0;
		selected = false;
		resetColors();
		style = 0;
		width = 1;
	}
	
	/**
	 * The keys match saveStates. period and calcType go through setters that reset on change.
	 */
	@Override
	public void loadStates(SharedPreferences pref)
	{
	    setPeriod(pref.getInt("period", getPeriod()));
	    setCalcType(pref.getInt("calcType", getCalcType()));
	    setColor(pref.getInt("color", getColor()));
	    setStyle(pref.getInt("style", getStyle()));
	    setWidth(pref.getInt("width", getWidth()));
	}
	
	@Override
	public void saveStates(SharedPreferences pref)
	{
	    if (pref != null)
	    {
	        SharedPreferences.Editor editor = pref.edit();
	        editor.putInt("chart_type", chart_type);
	        editor.putInt("period", getPeriod());
	        editor.putInt("calcType", getCalcType());
	        editor.putInt("color", getColor());
	        editor.putInt("style", getStyle());
	        editor.putInt("width", getWidth());
	        editor.commit();
	    }
	}
	
	@Override
	public int getRatePrecision()
	{
	    return kernel.getChartDecDigCount();
	}
	
	@Override
    public String getChartName()
	{
		return String.format(Common.locale, kernel.loadString(R.string.IDS_OBV_FORMAT), Common.toString(getPeriod()));
	}
	
	/**
	 * A running total depends on every step from its seed, so the cache is always cleared and both
	 * bounds collapse to l_idx.
	 */
	@Override
	public boolean dropCashe(int f_idx, int l_idx)
	{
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
		
		f_idx = Math.max(f_idx, chart.getFirstIndex()-getOffset());
		// The end is first capped only at the source's last index. The tighter cap of period plus
		// offset is applied when seeding or extending.
		l_idx = Math.min(l_idx+50, chart.getLastIndex());
		
		if ((l_idx-f_idx)<0) 
			return false;
		
		if (values.size()==0) {
			l_idx = Math.min(l_idx, chart.getLastIndex()-(getPeriod()+getOffset()));
			m_start = calcBaseValue(l_idx);
			values.add(m_start);
			firstIndex = l_idx;
			lastIndex = l_idx;
		}
		
		// After dropCashe, lastIndex equals l_idx, so the first loop adds nothing and only the
		// seed enters values. The following downward loop rebuilds all lower indices from it.
		if (l_idx>lastIndex)
		{
			l_idx = Math.min(l_idx, chart.getLastIndex()-(getPeriod()+getOffset()));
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

		m_start = values.get(0).floatValue();
		for (int i = firstIndex-1;i>=f_idx;--i)
		{
			m_start = calculateUnit(m_start, i);
			values.insertElementAt(m_start, 0);
		}
		// Removes top entries beyond the source's last index minus period and offset.
		while (lastIndex>chart.getLastIndex()-(getPeriod()+getOffset()))
		{
			deleteLastBar();
			--lastIndex;
		}

		firstIndex = Math.min(firstIndex, f_idx);	
		lastIndex = Math.max(lastIndex, l_idx);
		return (first!=firstIndex||last!=lastIndex);
	}
	
	@Override
    public boolean addBar()
	{
		boolean res = false;
		// A new total at firstIndex is built from the front and inserted at position 0, shifting
		// all entries up so lastIndex grows. If the range lies before the first valid index, both
		// bounds just shift up by one.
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
		if (values.size()<=1)
			return false;
		// values[1] holds the total one index above, so the front total is rebuilt rather than
		// compounded on repeated quotes.
		if (firstIndex==chart.getFirstIndex()-getOffset())
		{
			float temp = values.get(1).floatValue();
			float m_start = calculateUnit(temp, firstIndex);
			values.setElementAt(m_start, 0);
			return true;			
		}
		return false;
	}
	
	public float getOBVValue(int index)
	{
		return getValue(index);
	}

	public float getBarValue(int index)
	{
		if (chart==null)
			return 0F;
		return chart.getValue(index, calcType);
	}
	
	public float getBarVolume(int index)
	{
		if (chart==null)
			return 0F;
		return (float) chart.getVolume(index);
	}

	/**
	 * Seeds the total with the signed volumes of bars index..index+period-1, each compared with
	 * the bar after it. For example, period 2, values 5, 4, 6 and volumes 100, 200 give +100 − 200
	 * = −100.
	 */
	public float calcBaseValue(int index)
	{
		if (index<chart.getFirstIndex()||index>chart.getLastIndex()-(getPeriod()))
			return 0.0F;
		
		float val = 0.0F;
		for (int i=index+period-1;i>=index;--i) 
		{
			if (getBarValue(i)>getBarValue(i+1)) 
				val += getBarVolume(i);
			else 
				val -= getBarVolume(i);
		}
		return val;		
	}
	
	/**
	 * Here offset is the running total at index+1, not the chart offset. A value not above the
	 * next one subtracts the volume. For example, total 1000, value 5.2 above next 5.0 and volume
	 * 300 give 1300.
	 */
	public float calculateUnit(float offset, int index)
	{
		if (chart==null)
			return Common._TRATE_NULL_;

		// The lower limit is 0 rather than the source's first index. The upper limit keeps index+1
		// inside the source.
		if (index<0||index>chart.getLastIndex()-(getPeriod()))
		    return Common._TRATE_NULL_;
		
		float val = 0F;
		float curr = getBarValue(index);
		float next = getBarValue(index+1);
		val = getBarVolume(index);
		
		if (curr>next)
		    offset += val;
		else
		    offset -= val;
		
		return offset;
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
    		if (Common.Is_NL(c_val))
    			continue;
    		pt_list[i].x = xProvider.getX(index);
    		pt_list[i].y = yProvider.getY(c_val);
    		++i;
    	}
    	// Only the i collected points are drawn.
    	painter.drawPolyLine(pt_list, i, color, s_width, style);
    	return true;
	}
	

	
	@Override
	public int getPeriod() 
	{
		return period;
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

	
    public int getCalcType() 
    {
        return calcType;
    }

    /**
     * Reset runs only on a change of calcType or period. color, style and width affect drawing
     * only.
     */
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

	@Override
	public boolean isHasWindow()
	{
	    return true;
	}



	int period;
	int color;
	int style;
    int width;	
    int calcType;	
	boolean selected;
}
