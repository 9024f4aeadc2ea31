/*
 * Derives a histogram from two moving averages of the parent chart, periods 34 and 5, as the 5-bar
 * value minus the 34-bar value at each index. The two averages have no coordinate providers and
 * only supply values, and their color fields hold the up and down bar colors. moveChart, addBar,
 * reset and onQuote go to both. Afterwards, this indicator's range is the overlap of their ranges,
 * with lastIndex pulled back by getPeriod().
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class Awesome extends IChart {

	MovingAverage m_ma34, m_ma05;
	boolean selected;
	
	public Awesome(IChart chart, IXProvider xProvider, IYProvider yProvider) {
		super(chart, xProvider, yProvider);
		this.chart_type = 12;

		// No providers are passed; only the values of these averages are used.
		m_ma34 = new MovingAverage(chart, null, null);
		m_ma05 = new MovingAverage(chart, null, null);

		m_ma34.setPeriod(34);
		m_ma05.setPeriod(5);

		m_ma34.setCalcType(3);
		m_ma05.setCalcType(3);

		this.setOffset(0);
		this.setMAType(0);

		selected = false;
		resetColors();
	}

	@Override
	public String getChartName() {
		return kernel.loadString(R.string.IDS_AWESOME_FORMAT);
	}

	@Override
	public int getRatePrecision() {
		return kernel.getChartDecDigCount();
	}

	@Override
	public void loadStates(SharedPreferences settings) {

		setOffset(settings.getInt("offset", getOffset()));
		setMAType(settings.getInt("maType", getMAType()));

		setColorUp(settings.getInt("colorUp", getColorUp()));
		setColorDn(settings.getInt("colorDn", getColorDn()));
	}

	@Override
	public void saveStates(SharedPreferences settings) {
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("chart_type", chart_type);
			prefEditor.putInt("offset", getOffset());
			prefEditor.putInt("maType", getMAType());
			prefEditor.putInt("colorUp", getColorUp());
			prefEditor.putInt("colorDn", getColorDn());
			prefEditor.commit();
		}
	}
	
	@Override
	public int getOffset() {
		return m_ma34.getOffset();
	}
	
	@Override
	public void resetColors() {
		// The down color is kept in the 5-bar average and the up color in the 34-bar one.
		this.setColorDn(this.getDefaultColor(40));
		this.setColorUp(this.getDefaultColor(41));		
	}
	
	@Override
	public boolean reset() {
		boolean isReset1 = m_ma34.reset();
		boolean isReset2 = m_ma05.reset();
		
		super.firstIndex = Math.max(m_ma34.getFirstIndex(), m_ma05.getFirstIndex());
		super.lastIndex = Math.min(m_ma34.getLastIndex(), m_ma05.getLastIndex()) - getPeriod();
		return isReset1 || isReset2;
		
	}
	
	@Override
	public boolean moveChart(int fromIndex, int toIndex) {
		// Both averages are asked for getPeriod() extra bars past toIndex, the same amount
		// subtracted from lastIndex below.
		boolean isMove1 = m_ma34.moveChart(fromIndex, toIndex + getPeriod());
		boolean isMove2 = m_ma05.moveChart(fromIndex, toIndex + getPeriod());
		super.firstIndex = Math.max(m_ma34.getFirstIndex(), m_ma05.getFirstIndex());
		super.lastIndex = Math.min(m_ma34.getLastIndex(), m_ma05.getLastIndex()) - getPeriod();
		return isMove1 || isMove2;
	}
	
	@Override
	public boolean addBar() {
		boolean isMove1 = m_ma34.addBar();
		boolean isMove2 = m_ma05.addBar();
		super.firstIndex = Math.max(m_ma34.getFirstIndex(), m_ma05.getFirstIndex());
		super.lastIndex = Math.min(m_ma34.getLastIndex(), m_ma05.getLastIndex()) - getPeriod();
		return isMove1 || isMove2;
		
	}
	
	@Override
	public boolean onQuote() {
		boolean isQuote1 = m_ma34.onQuote();
		boolean isQuote2 = m_ma05.onQuote();
		super.firstIndex = Math.max(m_ma34.getFirstIndex(), m_ma05.getFirstIndex());
		super.lastIndex = Math.min(m_ma34.getLastIndex(), m_ma05.getLastIndex()) - getPeriod();
		return isQuote1 || isQuote2;
		
	}
	
	@Override
	public float getValue( int index)
	{
		float ma5  = m_ma05.getValue(index);
		float ma34 = m_ma34.getValue(index);

		// If either average has no value here, the null rate hides this bar.
		if( Common.Is_NL(ma5) || Common.Is_NL(ma34) )
			return Common._TRATE_NULL_;

		return ma5 - ma34;

	}
	
	@Override
	public boolean draw(Painter canvas, int indexStart, int indexStop)
	{	
		if (!super.draw(canvas, indexStart, indexStop))
			return false;

		// Stops one bar before lastIndex so the neighbour at indexStop+1 exists.
		indexStop = Math.min(indexStop, this.getLastIndex() - 1);
		
		float prevValue = this.getValue(indexStop + 1);
		// Bars start at the zero line, rising for positive values and falling for negative ones.
		int nullYPos = this.yProvider.getY(0);
		
		// Walks right to left, so prevValue holds the value at i+1. A bar at least as high as its
		// right neighbour gets the up color; 0.7 at i against 0.5 at i+1 is drawn up. A null value
		// or null neighbour draws nothing.
		for( int i = indexStop; i >= indexStart; i-- )
		{
			float value = getValue(i);

			if( Common.Is_NL( value ) || Common.Is_NL(prevValue) )
			{
				prevValue = value;
				continue;
			}

			int x = xProvider.getX(i);
			int y = yProvider.getY(value);
			int y0 = nullYPos;
			
			if( value >= prevValue )
			{
				canvas.drawLine(x,  y0,  x,  y, getColorUp(), this.lineWeight);
			}
			else
			{
				canvas.drawLine(x,  y0,  x,  y, getColorDn(), this.lineWeight);
			}
			prevValue = value;
		}//:for i

		return true;
	}
	
	public int getColorUp() {
		return m_ma34.getColor();
	}

	public int getColorDn() {
		return m_ma05.getColor();
	}

	/**
	 * The offset is kept in both averages and read back from the 34-bar one.
	 */
	public void setOffset(int offset) {
		m_ma34.setOffset(offset);
		m_ma05.setOffset(offset);
	}

	public void setColorUp(int color) {
		m_ma34.setColor(color);
	}

	public void setColorDn(int color) {
		m_ma05.setColor(color);
	}

	public IChart getChart() {
		return this.chart;
	}
	/**
	 * Both averages get the same type; getMAType reads it from the 34-bar one.
	 */
	public void setMAType(int type) {
		m_ma34.setMAType(type);
		m_ma05.setMAType(type);
	}

	public int getMAType() {
		return m_ma34.getMAType();
	}
	@Override
	public boolean isHasWindow() {
		return true;
	}
}
