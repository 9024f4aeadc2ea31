/*
 * Computes an indicator whose value at each bar is the moving-average value at that bar minus its
 * value at the next index, multiplied by the chart's volume at that bar, and draws the results as
 * one polyline. Every setting lives in the wrapped MovingAverage, and all getters and setters
 * forward to it, so ma must exist before any setter runs. Data updates (moveChart, addBar,
 * onQuote, reset) also go to ma, while getValue works out each point on demand.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class FRC extends IChart {

	MovingAverage ma;
	boolean selected;
	
	public FRC(IChart chart, IXProvider xProvider, IYProvider yProvider) {
		super(chart, xProvider, yProvider);
		
		this.chart_type = 25;

		ma = new MovingAverage(chart, xProvider, yProvider);
		setPeriod(14);
		setMAType(0);
		setCalcType(0);
		selected = false;
		resetColors();
		setStyle(0);
		setWidth(1);

	}

	@Override
	public void loadStates(SharedPreferences settings) {
		// Each key falls back to the current value, so a missing key keeps the constructor
		// default.
		setPeriod(settings.getInt("period", getPeriod()));
		setOffset(settings.getInt("offset", getOffset()));
		setMAType(settings.getInt("maType", getMAType()));
		setCalcType(settings.getInt("calcType", getCalcType()));
		setColor(settings.getInt("color", getColor()));
		setStyle(settings.getInt("style", getStyle()));
		setWidth(settings.getInt("width", getWidth()));
	}

	@Override
	public void saveStates(SharedPreferences preferences) {
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			// chart_type is saved with the settings, but loadStates does not read it back.
			editor.putInt("chart_type", chart_type);
			editor.putInt("period", getPeriod());
			editor.putInt("offset", getOffset());
			editor.putInt("maType", getMAType());
			editor.putInt("calcType", getCalcType());
			editor.putInt("color", getColor());
			editor.putInt("style", getStyle());
			editor.putInt("width", getWidth());

			// commit writes synchronously, and its boolean result is ignored here.
			editor.commit();
		}
	}

	@Override
	public int getRatePrecision()
	{
		return kernel.getChartDecDigCount();
	}
	
	@Override
	public String getChartName() {
		return String.format(Common.locale, kernel.loadString(R.string.IDS_FRC_FORMAT), Common.toString(getPeriod())); 
	}
	
	@Override
	public float getValue(int bar_index) {
		float value = ma.getValue(bar_index);
		float value1 = ma.getValue(bar_index+1);
		double volume = chart.getVolume(bar_index);
		// If any of the three inputs is missing, the bar gets the null marker, which draw skips.
		if(Common.Is_NL(value) || Common.Is_NL(value1) || Common.Is_NL(volume))
			return Common._TRATE_NULL_; // empty value marker
		// Example: MA values 1.2500 and 1.2480 with volume 1000 give 0.0020 * 1000 = 2.0.
		return (float)((value - value1)*volume);
	}

	@Override
	public boolean moveChart(int last_bar, int bar_count) {
		// One extra bar is requested so ma also has a value at bar_index+1 for the last bar that
		// getValue reads.
		return ma.moveChart(last_bar, bar_count+1);
	}

	@Override
	public boolean addBar() {
		return ma.addBar();
	}

	@Override
	public boolean onQuote() {
		return ma.onQuote();
	}

	@Override
	public boolean draw(Painter painter, int first_bar, int last_bar)
	{
		if(!super.draw(painter, first_bar, last_bar))
			return false;

		float line_weight = lineWeight * getWidth();
		// index counts only non-null points, so null bars are dropped and the polyline joins the
		// neighbouring points directly; pt_list must hold at least last_bar - first_bar + 1
		// entries.
		int index = 0;
		for(int i = first_bar; i <= last_bar; i++)
		{
			float value = getValue(i);
			if(value != Common._TRATE_NULL_)
			{
				pt_list[index].x = xProvider.getX(i);
				pt_list[index].y = yProvider.getY(value);
				index++;
			}
		}

		painter.drawPolyLine(pt_list, index, getColor(), line_weight, getStyle());

		return true;
	}
	
   	@Override
	public void resetColors() 
   	{
   		setColor(getDefaultColor(45));
   	}
   	
	@Override
	public boolean reset() {
		return ma.reset();
	}

	public int getMAType() {
		return ma.getMAType();
	}

	public int getCalcType() {
		return ma.getCalcType();
	}

	@Override
	public int getPeriod() {
		return ma.getPeriod();
	}
	
	@Override
	public int getOffset() {
		return ma.getOffset();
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

	public void setMAType(int ma_type) {
		ma.setMAType(ma_type);
	}
	
	public void setCalcType(int calc_type) {
		ma.setCalcType(calc_type);
	}
	
	public void setPeriod(int period) {
		ma.setPeriod(period);
	}
	
	public void setOffset(int offset) {
		ma.setOffset(offset);
	}

	public void setColor(int color) {
		ma.setColor(color);
	}
	
	public void setStyle(int style) {
		ma.setStyle(style);
	}
	
	public void setWidth(int width) { 
		ma.setWidth(width);
	}
	
	@Override
	public boolean isHasWindow() {
		return true;
	}
}
