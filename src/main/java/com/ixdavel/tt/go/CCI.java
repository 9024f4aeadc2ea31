/*
 * Computes and draws a commodity channel index over an inner MovingAverage of the parent chart.
 * The average holds period, averaging type, calculation type, color, style and width, and setters
 * that change values reset both it and this chart. calculateUnit turns the gaps between bar and
 * average into an index value. getValue reads the values list at shift plus offset, and
 * getMaxValue, getMinValue and draw scan it after moveChart loads the range.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class CCI extends IChart {
	boolean selected;
	MovingAverage ma;	
	/**
	 * Shift applied in getValue; getOffset reports 0, and getOffsetPure returns this value for
	 * saving and loading.
	 */
	int offset;
	public CCI(IChart chart, IXProvider xProvider, IYProvider yProvider) {
		super(chart, xProvider, yProvider);
		chart_type = 6;
		ma = new MovingAverage(chart, xProvider, yProvider) ;
		setPeriod(14);
		setOffset(0);
		setMAType(0);
		setCalcType(5);
		selected = false;
		resetColors();
		setStyle(0);
		setWidth(1);
	}
	public int getOffset() {
		return 0;
	}
	public int getOffsetPure() {
		return offset;
	}
	@Override
	public int getRatePrecision() {
		// Shows one digit more than the chart's price precision.
		return  kernel.getChartDecDigCount() + 1;	
	}
	@Override
	public float getValue(int shift) {
		// The offset moves the read index: with offset 2, shift 10 reads the entry for index 12.
		shift = shift + offset;
    	// An empty cache or an index outside firstIndex..lastIndex yields the Common._TRATE_NULL_ marker.
    	if(values.size() == 0)
    	{
    		return Common._TRATE_NULL_;
    	}
    	else if(shift < firstIndex || shift > lastIndex)
    	{
    		return Common._TRATE_NULL_;
    	}
    	else
   			return values.get(shift - firstIndex).floatValue();
    		
    }
	public String getChartName() {
		return String.format(Common.locale, kernel.loadString(R.string.IDS_CCI_FORMAT), Common.toString(getPeriod()));
	}
	@Override
	public void loadStates(SharedPreferences prefs) {
		setPeriod(prefs.getInt("period", getPeriod()));
		setOffset(prefs.getInt("offset", getOffsetPure()));
		setMAType(prefs.getInt("maType", getMAType()));
		setCalcType(prefs.getInt("calcType", getCalcType()));
		setColor(prefs.getInt("color", getColor()));
		setStyle(prefs.getInt("style", getStyle()));
		setWidth(prefs.getInt("width", getWidth()));
	}
	@Override
	public void saveStates(SharedPreferences prefs) {
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("chart_type", chart_type);
			edit.putInt("period", getPeriod());
			edit.putInt("offset", getOffsetPure());
			edit.putInt("maType", getMAType());
			edit.putInt("calcType", getCalcType());
			edit.putInt("color", getColor());
			edit.putInt("style", getStyle());
			edit.putInt("width", getWidth());
			edit.commit();
		}
	}
	@Override
	public int getPeriod() {
		return ma.getPeriod();
	}
	public int getMAType() {
		return ma.getMAType();
	}
	public int getCalcType() {
		return ma.getCalcType();
	}
	public int getColor() {
		return ma.getColor();
	}
	public int getStyle() {
		return ma.getStyle();
	}
	public int getWidth() {
		return ma.getWidth();
	}
	public void setPeriod(int newPeriod) {
		if(ma.getPeriod() == newPeriod)
			return;
		ma.setPeriod(newPeriod);
		reset();
	}
	public void setOffset(int newShift) {
		if(offset == newShift)
			return;
		offset = newShift;		
		reset();
	}
	public void setMAType(int newMaType) {
		if(ma.getMAType() == newMaType)
			return;
		ma.setMAType(newMaType);
		reset();
	}
	public void setCalcType(int newCalcType) {
		if(ma.getCalcType() == newCalcType)
			return;
		ma.setCalcType(newCalcType);
		reset();
	}
	public void setColor(int color) {
		ma.setColor(color);
	}
	public void setStyle(int power) {
		ma.setStyle(power);
	}
	public void setWidth(int power) {
		ma.setWidth(power);
	}
	@Override
	public boolean moveChart(int fromIndex, int toIndex) {
		fromIndex = Math.min(fromIndex, fromIndex + offset);
		toIndex = Math.max(toIndex, toIndex + offset);
		// The range is first widened for the offset, then the average is loaded period plus 50
		// bars past toIndex, which covers the forward window read by calculateUnit.
		boolean res = ma.moveChart(fromIndex, toIndex + getPeriod() + 50);
		res = super.moveChart(fromIndex, toIndex) || res;
		return res;
	}	
	@Override
	public void resetColors() {
		setColor(getDefaultColor(41));
	}	
	public IChart getChart() {
		return chart;
	}
	@Override
	public boolean reset() {
		ma.reset();
		return super.reset();
	}
	@Override
	public float getMaxValue(int fromIndex, int toIndex) {
		moveChart(fromIndex, toIndex);
		// Starts at the null marker, which is returned when no shift in the range has a value.
		float max = Common._TRATE_NULL_;
		
		boolean firstElem = true;
        for (int shift = fromIndex; shift <= toIndex; shift++)
        {
    		float Value = getValue(shift);	
    		if(Common.Is_NL(Value))
    			continue;
    		if(firstElem)
    		{
    			max = Value;
    			firstElem = false;
    			continue;
    		}
    		if(Value > max)
    			max = Value;
        }
		return max;
	}
	@Override
	public float getMinValue(int fromIndex, int toIndex) {
		moveChart(fromIndex, toIndex);
		float min = Common._TRATE_NULL_;
		boolean firstElem = true;
        for (int shift = fromIndex; shift <= toIndex; shift++)
        {
    		float Value = getValue(shift);			
    		if(Common.Is_NL(Value))
    			continue;
    		if(firstElem)
    		{
    			min = Value;
    			firstElem = false;
    			continue;
    		}
    		if(Value < min)
    			min = Value;
        }
		return min;
	}
	@Override
	public boolean draw(Painter painter, int fromShift, int toShift) {
		if(!super.draw(painter, fromShift, toShift))
			return false;
		float new_lineWeight = lineWeight*getWidth();
		int drawSize = 0;
        for (int shift = fromShift; shift <= toShift; shift++)
        {
    		float Value = getValue(shift);
    		if(Common.Is_NL(Value))
    			continue;
			pt_list[drawSize].x = xProvider.getX(shift);
			pt_list[drawSize].y = yProvider.getY(Value);
			drawSize++;
        }
        painter.drawPolyLine(pt_list, drawSize, ma.getColor(), new_lineWeight, ma.getStyle());	
		return true;
	}
	@Override
	public boolean dropCashe(int fromShift, int toShift) {
		// With a non-zero MA type, the whole cache is dropped, both indices collapse to toShift,
		// and the method returns true. With type 0, the cache is kept and it returns false.
		if(ma.getMAType() != 0) { 
			values.clear();
			firstIndex = toShift;
			lastIndex = toShift; 
			return true;
		}
		return false;	
	}
	@Override
	public boolean addBar() {
		// The base update runs only when the average reports a change, so an unchanged average
		// leaves this chart untouched and returns false.
		if(ma.addBar())
			return super.addBar();
		return false;	
	}
	@Override
	public boolean onQuote() {
		if(ma.onQuote())
			return super.onQuote();
		return false;	
	}
	@Override
	public float calculateUnit(int shift) {
		if(chart == null)
			return Common._TRATE_NULL_;
		// shift must lie between the average's first index and its last index minus the period, so
		// the window stays inside the loaded range; otherwise the null marker is returned.
		if(shift < ma.getFirstIndex() || shift > (ma.getLastIndex() - ma.getPeriod()))
			return Common._TRATE_NULL_;
		double ret;
	
		double d = 1.0;
		double sum = 0.0;

		// Sums absolute gaps over the window and keeps the signed gap at shift itself in d; the
		// result is d divided by 0.015 times the mean gap. Example with period 3 and gaps 0.006,
		// -0.003, 0.003: sum 0.012, tmpValue 0.00006, result 100.
		for (int ii = shift; ii <= shift + getPeriod() - 1; ii++)
		{
			double cur = ma.getValue(ii);
			double price = ma.getBarValue(ii + getOffset());
			double res = price - cur;
			sum += Math.abs(res);
			
			if(ii == shift)
				d = res;
		}
		double tmpValue = (sum * 0.015) / getPeriod();
		// When the divisor is zero, sum is returned instead of dividing; with all gaps zero that
		// is 0.
		ret = (tmpValue != 0.0) ? (d / tmpValue) : sum;

		return (float)ret;
	}
	@Override
	public boolean isHasWindow() {
		return true;
	}
}
