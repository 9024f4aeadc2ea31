/*
 * Computes and draws Bollinger bands over a parent chart's bars. An inner MovingAverage holds the
 * period, averaging settings, color, style and width. calculateUnit works out the per-shift
 * root-mean-square gap between bar and average. getPValue and getMValue read the average and this
 * chart's own getValue series at shift plus offset, then add or subtract that gap times the
 * fluctuation factor. getMaxValue, getMinValue and draw use the resulting bands, and each setter
 * that alters values resets both the average and this chart.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class Bollinger extends IChart {
	/**
	 * Inner average that supplies the middle line and the bar values; period, type, color, style
	 * and width are stored in it rather than here.
	 */
	MovingAverage m_ma;
	boolean selected;
	/**
	 * Shift applied inside getPValue and getMValue; getOffset reports 0 to callers, while
	 * getOffsetPure exposes this value for saving and loading.
	 */
	int offset;
	/**
	 * Multiplier on the deviation; setFluctuation resets cached values only when the value
	 * actually changes.
	 */
	float fluctuation;
	public Bollinger(IChart chart, IXProvider xProvider, IYProvider yProvider) {
		super(chart, xProvider, yProvider);
		chart_type = 3;
		m_ma = new MovingAverage(chart, xProvider, yProvider);
		// Each setter compares with the current value first, so only a real change triggers reset.
		setPeriod(20);
		setOffset(0);
		setMAType(0);
		setCalcType(0);
		setFluctuation(2);
		selected = false;
		resetColors();
		setStyle(0);
		setWidth(1);
	} 
	@Override
	public int getOffset() {
		return 0;
	}
	public int getOffsetPure() {
		return offset;
	}
    /**
     * Upper band is MA plus deviation times fluctuation. Example: ma 1.2000, dev 0.0050,
     * fluctuation 2 gives 1.2100. If either input fails Common.Is_NL, the Common._TRATE_NULL_ marker is
     * returned.
     */
    float getPValue(int shift) {
    	shift = shift + offset;
    	float ma = m_ma .getValue(shift);
    	float dev = getValue(shift);
    	if(!Common.Is_NL(ma) && !Common.Is_NL(dev))
    		return ma + dev * getFluctuation();
    	else
    		return Common._TRATE_NULL_;
    }
    /**
     * Lower band, the mirror of getPValue: with ma 1.2000, dev 0.0050 and fluctuation 2 it gives
     * 1.1900.
     */
    float getMValue(int shift) {
    	shift = shift + offset;
    	float ma = m_ma .getValue(shift);
    	float dev = getValue(shift);
    	if(!Common.Is_NL(ma) && !Common.Is_NL(dev))
    		return ma - dev * getFluctuation();
    	else
    		return Common._TRATE_NULL_;
    }
	public String getChartName() {
		return String.format(Common.locale, kernel.loadString(R.string.IDS_BOLLINGER_FORMAT), Common.toString(getPeriod()), Common.toString(this.getFluctuation(), 3));
	}
	/**
	 * calculate with MA.values and bar.values
	 */
	@Override
	public float calculateUnit(int shift) {
		if(chart == null)
			return Common._TRATE_NULL_;
		// shift must lie between the average's first index and its last index minus the period, so
		// the window shift..shift+period-1 stays inside the loaded range.
		if(shift < m_ma.getFirstIndex() || shift > (m_ma.getLastIndex() - m_ma.getPeriod()))
			return Common._TRATE_NULL_;
		double ret;

		double sum = 0.0;

		// Root mean square of bar minus average over the window, each bar compared with the
		// average at its own index. Example with period 2 and gaps 0.003 and -0.004: sum 0.000025,
		// divided by 2 gives 0.0000125, square root about 0.00354.
		for (int ii = shift; ii <= shift + getPeriod() - 1; ii++)
		{
			float tmpDalue = m_ma.getBarValue(ii);
			float tmpDalue1 = m_ma.getValue(ii);			
			if(Common.Is_NL(tmpDalue) || Common.Is_NL(tmpDalue1))
			{
				// A missing bar or MA value makes the deviation at this shift missing.
				return Common._TRATE_NULL_;
			}
			double diff = tmpDalue - tmpDalue1;
			sum += diff * diff;
		}

		if(Common.Is_NL(sum))
			ret = Common._TRATE_NULL_;
		else
			ret = Math.sqrt(sum / getPeriod());

		return (float)ret;
	}
	@Override
	public void loadStates(SharedPreferences prefs) {
		// Each setting falls back to its current value when the key is missing.
		setPeriod(prefs.getInt("period", getPeriod()));
		setOffset(prefs.getInt("offset", getOffsetPure()));
		setMAType(prefs.getInt("maType", getMAType()));
		setCalcType(prefs.getInt("calcType", getCalcType()));
		setColor(prefs.getInt("color", getColor()));
		setStyle(prefs.getInt("style", getStyle()));
		setWidth(prefs.getInt("width", getWidth()));
		// older settings may hold the fluctuation as an int
		try {
			// getFloat throws ClassCastException when the stored value is not a float, so the
			// catch reads it with getInt instead.
			setFluctuation(prefs.getFloat("fluctuation", getFluctuation()));
		} catch (ClassCastException e) {
			setFluctuation(prefs.getInt("fluctuation", (int)getFluctuation()));
		}
	}
	@Override
	public void saveStates(SharedPreferences prefs) {
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			// The type code is stored with the settings; commit writes them synchronously.
			edit.putInt("chart_type", chart_type);
			edit.putInt("period", getPeriod());
			edit.putInt("offset", getOffsetPure());
			edit.putInt("maType", getMAType());
			edit.putInt("calcType", getCalcType());
			edit.putInt("color", getColor());
			edit.putInt("style", getStyle());
			edit.putInt("width", getWidth());
			edit.putFloat("fluctuation", getFluctuation());
			edit.commit();
		}
	}
	@Override
	public int getPeriod() {
		return m_ma.getPeriod();
	}
	
	@Override
	public float getMaxValue(int fromIndex, int toIndex) {
		float max = m_ma.getMaxValue(fromIndex, toIndex);
		// Loads the range, widened for offset and window, before the bands are read.
		moveChart(fromIndex, toIndex);
		max = Common.Set_NL(max);
		// The first shift with both bands set starts the maximum; if no shift has both, the Set_NL
		// marker is returned.
		boolean firstElem = true;
        for (int shift = fromIndex; shift <= toIndex; shift++)
        {
    		float upValue = getPValue(shift);	
    		float downValue = getMValue(shift);	
    		if(Common.Is_NL(upValue) || Common.Is_NL(downValue))
    			continue;
    		if(firstElem)
    		{
    			max = upValue;
    			firstElem = false;
    			continue;
    		}
    		if(upValue > max)
    			max = upValue;
    		if(downValue > max)
    			max = downValue;
        }
		return max;
	}
	
	@Override
	public float getMinValue(int fromIndex, int toIndex) {
		float min = m_ma.getMinValue(fromIndex, toIndex);
		moveChart(fromIndex, toIndex);
		min = Common.Set_NL(min);
		boolean firstElem = true;
        for (int shift = fromIndex; shift <= toIndex; shift++)
        {
    		float upValue = getPValue(shift);	
    		float downValue = getMValue(shift);	
    		if(Common.Is_NL(upValue) || Common.Is_NL(downValue))
    			continue;
    		if(firstElem)
    		{
    			// The first valid shift starts from the lower of the two bands.
    			min = Math.min(upValue, downValue);
    			firstElem = false;
    			continue;
    		}
    		if(upValue < min)
    			min = upValue;
    		if(downValue < min)
    			min = downValue;
        }
		return min;
	}
	@Override
	public void resetColors() {
		setColor(getDefaultColor(46));
	}
	public void setPeriod(int newFastEMA) {
		if(m_ma.getPeriod() == newFastEMA)
			return;
		m_ma.setPeriod(newFastEMA);
		reset();
	}
	public void setOffset(int newShift) {
		if(offset == newShift)
			return;
		offset = newShift;		
		reset();
	}
	public int getMAType() {
		return m_ma.getMAType();
	}
	public void setMAType(int newMaType) {
		if(m_ma.getMAType() == newMaType)
			return;
		m_ma.setMAType(newMaType);
		reset();
	}
	public int getCalcType() {
		return m_ma.getCalcType();
	}
	public void setCalcType(int newCalcType) {
		if(m_ma.getCalcType() == newCalcType)
			return;
		m_ma.setCalcType(newCalcType);
		reset();
	}
	public int getColor() {
		return m_ma.getColor();
	}
	public int getStyle() {
		return m_ma.getStyle();
	}
	public int getWidth() {
		return m_ma.getWidth();
	}
	public void setColor(int color) {
		m_ma.setColor(color);
	}
	public void setStyle(int power) {
		m_ma.setStyle(power);
	}
	public void setWidth(int power) {
		m_ma.setWidth(power);
	}
	@Override
	public boolean reset() {
		// Resets the inner average as well as this chart, so neither keeps values computed with
		// old settings.
		m_ma.reset();
		super.reset();
		return true;
	}
	@Override
	public boolean moveChart(int fromIndex, int toIndex) {
		// Widens the range to cover the offset in either direction, and the average is loaded
		// period bars further because each deviation reads through shift+period-1. Example: offset
		// -3, range 10..50, period 20 gives 7..50 here and 7..70 for the average.
		fromIndex = Math.min(fromIndex, fromIndex + offset);
		toIndex = Math.max(toIndex, toIndex + offset);
		boolean res = m_ma.moveChart(fromIndex, toIndex + getPeriod());
		// super is evaluated first in the expression, so it always runs; the result is true if
		// either part changed.
		res = super.moveChart(fromIndex, toIndex) || res;
		return res;
	}
	@Override
	public boolean addBar() {
		// The average is updated before this chart, both always run, and the result is true if
		// either reports a change.
		boolean res = m_ma.addBar();
		res = super.addBar() || res;
		return res;
	}
	@Override
	public boolean onQuote() {
		boolean res = m_ma.onQuote();
		res = super.onQuote() || res;
		return res;
	}
	public IChart getChart() {
		return chart;
	}
	@Override
	public boolean draw(Painter painter, int fromShift, int toShift) {
		if(!super.draw(painter, fromShift, toShift))
			return false;
		float new_lineWeight = lineWeight*getWidth();
		int drawSize;
		drawSize = 0;
		// Lower band first, then the upper band reusing pt_list; shifts with a missing value are
		// skipped, so each polyline joins the points on either side of a gap.
		for (int shift = fromShift; shift <= toShift; shift++)
	    {
    		float downValue = getMValue(shift);	
    		if(Common.Is_NL(downValue))
    			continue;
			pt_list[drawSize].x = xProvider.getX(shift);
			pt_list[drawSize].y = yProvider.getY(downValue);
			drawSize++;
	    }
	    painter.drawPolyLine(pt_list, drawSize, getColor(), new_lineWeight, getStyle());
		
		drawSize = 0;
		for (int shift = fromShift; shift <= toShift; shift++)
	    {
    		float upValue = getPValue(shift);	
    		if(Common.Is_NL(upValue))
    			continue;
			pt_list[drawSize].x = xProvider.getX(shift);
			pt_list[drawSize].y = yProvider.getY(upValue);
			drawSize++;
	    }
	    painter.drawPolyLine(pt_list, drawSize, getColor(), new_lineWeight, getStyle());
		
	    
		return true;
	}	
	public float getFluctuation() {
		return fluctuation;
	}
	public void setFluctuation(float newFluctuation) {
		if(fluctuation == newFluctuation)
			return;
		fluctuation = newFluctuation;
		reset();
	}
}
