/*
 * Computes the difference between the main and signal lines of an inner MACD built on the same
 * source chart. It is drawn either as vertical bars from the zero level or as a polyline. Range
 * maintenance, reset and the periods, offset, MA type, calc type and main-line color, style and
 * width are all forwarded to that MACD, while draw_type is read and written here directly.
 * getValue combines the two MACD lines per index, and getMaxValue and getMinValue compute the
 * range before scanning it.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class OsMA extends IChart
{
    /**
     * Values for draw_type. draw treats eHistogram as bars and any other value as a polyline.
     */
    public static final int eLinear = 0;
    public static final int eHistogram = 1;
    
    
	public OsMA(IChart chart, final IXProvider xProvider, final IYProvider yProvider)
	{
		super(chart, xProvider, yProvider);
	    chart_type = 22;
		// macd must exist before the setters below, which forward to it, and before resetColors,
		// which goes through setColor.
		macd = new MACD(chart, xProvider, yProvider);
        setPeriodQuick(12);
        setPeriodSlow(26);
        setPeriodSignal(9);
        setOffset(0);
		selected = false;
		resetColors();
		setStyle(0);
        setWidth(1);
        
        draw_type = eHistogram;
	}
	
    /**
     * The keys match saveStates. Every value except drawType goes through a setter into the MACD,
     * with the current value as the default.
     */
    @Override
    public void loadStates(SharedPreferences pref)
    {
        setPeriodQuick(pref.getInt("periodQuick", getPeriodQuick()));
        setPeriodSlow(pref.getInt("periodSlow", getPeriodSlow()));
        setPeriodSignal(pref.getInt("periodSignal", getPeriodSignal()));
        setOffset(pref.getInt("offset", getOffset())); 
        setMAType(pref.getInt("maType", getMAType()));
        setCalcType(pref.getInt("calcType", getCalcType()));
        setDrawType(pref.getInt("drawType", getDrawType()));
        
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
            editor.putInt("periodQuick", getPeriodQuick());
            editor.putInt("periodSlow", getPeriodSlow());
            editor.putInt("periodSignal", getPeriodSignal());
            editor.putInt("offset", getOffset()); 
            editor.putInt("maType", getMAType());
            editor.putInt("calcType", getCalcType());
            editor.putInt("drawType", getDrawType());
            
            editor.putInt("color", getColor()); 
            editor.putInt("style", getStyle());
            editor.putInt("width", getWidth());
	        editor.commit();
	    }
	}
	
	@Override
	public int getRatePrecision()
	{
	    // One decimal digit more than the source chart's count.
	    return kernel.getChartDecDigCount()+1;
	}
	
	@Override
    public String getChartName()
	{
		return String.format(Common.locale, kernel.loadString(R.string.IDS_OSMA_FORMAT), 
				Common.toString(getPeriodQuick()), 
				Common.toString(getPeriodSlow()),
				Common.toString(getPeriodSignal()));
	}
	
	@Override
	public float getValue(int index) 
	{
		// Null when either MACD line has no value. Otherwise, for example, main 0.35 and signal
		// 0.20 give 0.15.
		float val1, val2;
		val1 = macd.getMainValue(index);
		val2 = macd.getSignalValue(index);
		if (Common.Is_NL(val1) || Common.Is_NL(val2))
			return Common._TRATE_NULL_;
		return val1-val2;
	}

	@Override
	public boolean moveChart(int f_idx, int l_idx)
	{
		// Before forwarding, the end is extended by the MACD's period plus offset.
		return macd.moveChart(f_idx, l_idx+macd.getPeriod()+macd.getOffset());
	}
	
	@Override
    public boolean addBar()
	{
		return macd.addBar();
	}
	
	@Override
    public boolean onQuote()
	{
		return macd.onQuote();
	}
	
	
	@Override
	public float getMaxValue(int f_idx, int l_idx)
	{
		// Computes the range before scanning. With no valid value in range, Common._TRATE_NULL_ is
		// returned.
		moveChart(f_idx, l_idx); 
		float max = Common._TRATE_NULL_;
		boolean fst = true;
		for (int i=f_idx;i<=l_idx;++i) 
		{
			float ch_val = getValue(i);
			if (Common.Is_NL(ch_val))
				continue;
			if (fst)
			{
				max = ch_val;
				fst = false;
			}
			else max = Math.max(max, ch_val); 
		}
		return max;
	}
	
	@Override
	public float getMinValue(int f_idx, int l_idx)
	{
		// Works like getMaxValue and returns the smallest non-null value, or Common._TRATE_NULL_
		// when there is none.
		moveChart(f_idx, l_idx); 
		float min = Common._TRATE_NULL_;
		boolean fst = true;
		for (int i=f_idx;i<=l_idx;++i) 
		{
			float ch_val = getValue(i);
			if (Common.Is_NL(ch_val))
				continue;
			if (fst)
			{
				min = ch_val;
				fst = false;
			}
			else min = Math.min(min, ch_val); 
		}
		return min;
	}
	@Override
	public boolean draw(final Painter painter, int start_ind, int stop_ind)
	{
	    if (!super.draw(painter, start_ind, stop_ind))
	        return false;
		
		int i = 0;
		
		float s_width = lineWeight*getWidth();
		// In histogram mode each bar is a vertical line from the y of 0 to the y of its value, so
		// negative values extend the other way from the baseline.
		if (draw_type==eHistogram)
		{
			float c_val;
			// The zero baseline is converted once for all bars.
			int y = yProvider.getY(0F);
	    	for (int index=start_ind;index<=stop_ind;++index)
	    	{
	    		c_val = getValue(index);
	    		if (c_val==Common._TRATE_NULL_)
	    			continue;
	    		int y1 = yProvider.getY(c_val);
	    		float x = xProvider.getX(index);
	    		painter.drawLine(x, y1, x, y, getColor(), s_width, getStyle());
	    	}
		}
		else
		{
	    	// Line mode collects non-null points and draws them as one polyline.
	    	for (int index=start_ind;index<=stop_ind;++index)
	    	{
	    		float c_val = getValue(index);
	    		if (c_val==Common._TRATE_NULL_)
	    			continue;
	    		pt_list[i].x = xProvider.getX(index);
	    		pt_list[i].y = yProvider.getY(c_val);
	    		++i;
	    	}
	    	painter.drawPolyLine(pt_list, i, getColor(), s_width, getStyle());
		}
    	return true;
	}
	
	@Override
	public void resetColors() 
	{
	    setColor(getDefaultColor(51));
	}
	
	@Override
	public boolean reset() 
	{
		// getValue reads only from the MACD, so resetting it is enough. The result is always true.
		macd.reset();
		return true;
	}
	
	public int getPeriodQuick() 
    {
	    return macd.getPeriodQuick();
    }

    public int getPeriodSlow() 
    {
        return macd.getPeriodSlow();
    }

    public int getPeriodSignal() 
    {
        return macd.getPeriodSignal();
    }

    @Override
    public int getOffset() 
    {
        return macd.getOffset();
    }


	
	/**
	 * Color, style and width are the MACD's main-line settings, so those are what is saved and
	 * drawn.
	 */
	public int getColor() 
	{
		return macd.getColorMain();
	}
	
	public int getStyle() 
	{
		return macd.getStyleMain();
	}
	
    public int getWidth() 
    {
        return macd.getWidthMain();
    }
	
    public int getDrawType() 
    {
        return draw_type;
    }
    
	
    public int getCalcType() 
    {
        return macd.getCalcType();
    }
	
    public int getMAType() 
    {
        return macd.getMATypeMain();
    }

    
	
	
    public void setPeriodQuick(int val)
	{
	    macd.setPeriodQuick(val);
	}

	public void setPeriodSlow(int val)
	{
	    macd.setPeriodSlow(val);
	}

	public void setPeriodSignal(int val)
	{
	    macd.setPeriodSignal(val);
	}

	public void setOffset(int val)
	{
	    macd.setOffset(val);
	}

    
    
    
	public void setColor(int clr)
	{
	    macd.setColorMain(clr);
	}
	
	public void setStyle(int val)
	{
	    macd.setStyleMain(val);
    }

	public void setWidth(int val)
	{
	    macd.setWidthMain(val);
    }

	/**
	 * Kept here rather than in the MACD.
	 */
	public void setDrawType(int val)
	{
	    draw_type = val;
    }
	
	
	public void setCalcType(int type)
    {
        macd.setCalcType(type);
    }

    /**
     * The MA type maps to the MACD's main line type.
     */
    public void setMAType(int type)
    {
        macd.setMATypeMain(type);
    }

    
    
    @Override
    public boolean isHasWindow()
    {
        return true;
    }


	
	

	MACD macd;
	int draw_type;
	int color;
	int style;
	int width;
	boolean selected;
}
