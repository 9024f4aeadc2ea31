/*
 * Computes and draws a running accumulation/distribution line over the bars of a parent chart,
 * reading close, high, low and volume from it. moveChart and addBar fill a cached Vector for the
 * index window firstIndex..lastIndex in ascending index order. Each value is derived by
 * calculateUnit from the value at the next higher index, and each chain starts from calcBaseValue
 * at its high end. onQuote rebuilds only the front value, and draw joins the non-null values into
 * one polyline. Changing period or offset through the setters calls reset(), and the settings
 * round-trip through SharedPreferences.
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

/**
 * Accumulation/Distribution indicator
 * */
public class Accumulation extends IChart {

	/**
	 * Bars kept clear at the high end of the parent's range; defaults to 14, shown in the chart
	 * name, and a change calls reset().
	 */
	int period;
	/**
	 * offset shifts every read of the parent by that many bars; a change calls reset().
	 */
	int color, offset;
	int style, width;
	boolean selected;

	public Accumulation(IChart chart, IXProvider xProvider, IYProvider yProvider) {
		super(chart, xProvider, yProvider);

		// Type code written under "chart_type" by saveStates.
		this.chart_type = 23;
		period = 14;
		offset = 0;
		selected = false;
		this.resetColors();

		this.style = 0x00;
		this.width = 1;

	}

	@Override
	public String getChartName() {
		return String.format(Common.locale, kernel.loadString(R.string.IDS_ACCUMULATION_FORMAT),
				Common.toString(getPeriod()));
	}

	@Override
	public void loadStates(SharedPreferences settings) {
		// Each getter serves as the default, so a missing key keeps the current value; setPeriod
		// and setOffset reset only when the value really changes.
		setPeriod(settings.getInt("period", getPeriod()));
		setOffset(settings.getInt("offset", getOffset()));
		setColor(settings.getInt("color", getColor()));
		setStyle(settings.getInt("style", getStyle()));
		setWidth(settings.getInt("width", getWidth()));
	}

	@Override
	public void saveStates(SharedPreferences settings) {
		// A null settings object is ignored; all keys are written in a single commit.
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("chart_type", this.chart_type);
			prefEditor.putInt("period", getPeriod());
			prefEditor.putInt("offset", getOffset());
			prefEditor.putInt("color", getColor());
			prefEditor.putInt("style", getStyle());
			prefEditor.putInt("width", getWidth());
			prefEditor.commit();
		}
	}

	@Override
	public int getPeriod() {
		return this.period;
	}

	@Override
	public int getOffset() {
		return this.offset;
	}

	@Override
	public int getRatePrecision() {
		// One decimal digit more than the parent chart.
		return kernel.getChartDecDigCount() + 1;
	}

	// ////////////////////////////////////////////////////////////////////////////
	float getClose(int index) {
		if (this.chart == null)
			return 0;
		return this.chart.getValue(index, 0);
	}

	float getHigh(int index) {
		if (this.chart == null)
			return 0;
		return this.chart.getValue(index, 1);
	}

	float getLow(int index) {
		if (this.chart == null)
			return 0;
		return this.chart.getValue(index, 2);
	}

	@Override
	public double getVolume(int index) {
		if (this.chart == null)
			return 0;
		return this.chart.getVolume(index);
	}

	/**
	 * Adds one bar's contribution to the running total skvz: volume times
	 * ((close-low)-(high-close))/(high-low). With high 10, low 6, close 9 and volume 100 this adds
	 * 100*(3-1)/4 = 50. The bar read is index+offset, and it must lie between the parent's first
	 * index and its last index minus the period, or the null rate is returned instead of a total.
	 */
	float calculateUnit(float skvz, int index) {
		if (this.chart == null)
			return Common._TRATE_NULL_;
		int i = index + this.offset;
		if ( // point of account is in bounds
		i < this.chart.getFirstIndex() || i > this.chart.getLastIndex() - getPeriod()) {
			return Common._TRATE_NULL_;
		}

		float high = getHigh(i);
		float low = getLow(i);
		float close = getClose(i);
		double vol = getVolume(i);
		// A flat bar carries the running total forward here instead of dividing by zero.
		if (high == low)
			return skvz;

		return (float) (skvz + vol * (close - low - (high - close)) / (high - low));

	}

	@Override
	public boolean moveChart(int fromIndex, int toIndex) {
		int oldFirstIndex = this.firstIndex, oldLastIndex = this.lastIndex;

		// This local offset shadows the field, and a negative offset counts as zero here.
		int offset = getPeriod() + Math.max(0, getOffset());

		fromIndex = Math.max(fromIndex, this.chart.getFirstIndex() - getOffset());
		// Reads up to 50 bars past the request, capped so the computed window ends period+offset
		// bars below the parent's end; a last index of 200, period 14 and offset 0 give a cap of
		// 186.
		toIndex = Math.min(toIndex + 50, this.chart.getLastIndex() - offset);

		if (toIndex - fromIndex < 0)
			return false;

		// An empty cache is seeded with the base value at toIndex, so firstIndex and lastIndex
		// both become toIndex.
		if (values.size() == 0) {
			float value = this.calcBaseValue(toIndex);
			values.add(value);
			this.firstIndex = toIndex;
			this.lastIndex = toIndex;
		}

		// New values from toIndex down to lastIndex+1 are built in temp from a fresh base value,
		// then appended in reverse to keep ascending order.
		if (toIndex > this.lastIndex) {
			this.dropCashe(fromIndex, toIndex);

			float value = this.calcBaseValue(toIndex);
			Vector<Float> temp = new Vector<Float>();
			temp.add(this.calcBaseValue(toIndex));
			for (int i = toIndex - 1; i > this.lastIndex; i--) {
				value = calculateUnit(value, i);
				temp.add(value);
			}
			for (int i = temp.size() - 1; i >= 0; i--) {
				this.values.add(temp.get(i));
			}
		}

		// right part
		float value = values.get(0);
		// Each new value is chained from the one at position 0 and prepended, so position 0 always
		// matches firstIndex.
		for (int i = this.firstIndex - 1; i >= fromIndex; i--) {
			value = calculateUnit(value, i);
			values.insertElementAt(value, 0);
		}

		// {drop elements by size}
		while (this.lastIndex > this.chart.getLastIndex() - (getPeriod() + getOffset())) {

			this.deleteLastBar();
			this.lastIndex--;

		}

		this.firstIndex = Math.min(this.firstIndex, fromIndex);
		this.lastIndex = Math.max(this.lastIndex, toIndex);
		return (oldFirstIndex != this.firstIndex || oldLastIndex != this.lastIndex);

	}

	@Override
	public boolean addBar() {
		int tempFirstIndex = firstIndex;
		boolean added = false;
		if (tempFirstIndex >= this.chart.getFirstIndex() - getOffset()) {
			float value;
			if (this.values.size() > 0) {
				value = calculateUnit(this.values.get(0), this.firstIndex);
				this.values.insertElementAt(value, 0);
			} else {
				value = calcBaseValue(this.firstIndex);
				this.values.add(value);
			}
			added = true;
			this.lastIndex++;

		} else {
			this.firstIndex++;
			this.lastIndex++;
		}

		// drop last element by size
		if (this.lastIndex > this.chart.getLastIndex() - (getPeriod() + getOffset())) {
			this.deleteLastBar();
			this.lastIndex--;
			added = true;
		}

		return added;
	}

	@Override
	public boolean onQuote() {
		// The front value is rebuilt from the one at position 1, so at least two are required.
		if (this.values.size() <= 1)
			return false;
		boolean ret = false;
		if (this.firstIndex == this.chart.getFirstIndex() - getOffset()) {

			float value = calculateUnit(this.values.get(1), this.firstIndex);
			this.values.set(0, value);

			ret = true;
		}

		return ret;
	}

	@Override
	public void resetColors() {
		this.color = this.getDefaultColor(45);
	}

	@Override
	public boolean draw(Painter canvas, int indexStart, int indexStop) {
		if (!super.draw(canvas, indexStart, indexStop))
			return false;
		int ptIndex = 0;
		// Line thickness is the base lineWeight scaled by the user width.
		float width = this.lineWeight * this.width;
		for (int i = indexStart; i <= indexStop; i++) {
			float val = this.getValue(i);
			// Null values are left out of pt_list, so the polyline joins straight across gaps.
			if (!Common.Is_NL(val)) {
				pt_list[ptIndex].x = xProvider.getX(i);
				pt_list[ptIndex++].y = yProvider.getY(val);

			}

		}//:for i
		canvas.drawPolyLine(pt_list, ptIndex, this.color, width, this.style);
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////

	public int getColor() {
		return color;
	}

	public int getStyle() {
		return style;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Returns early on an equal value so reloading unchanged settings keeps the cache.
	 */
	public void setPeriod(int period) {

		if (this.period == period)
			return;

		this.period = period;
		reset();
	}

	public void setOffset(int offset) {
		if (this.offset == offset)
			return;
		this.offset = offset;
		reset();
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public IChart getChart() {
		return chart;
	}

	/**
	 * Returns 0, so every chain of running totals starts from zero.
	 */
	float calcBaseValue(int index) {
		float value = 0;
		return value;
	}

	@Override
	public boolean isHasWindow() {
		return true;
	}

}
