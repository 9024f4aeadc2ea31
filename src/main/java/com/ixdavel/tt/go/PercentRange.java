/*
 * Computes a per-bar oscillator from the parent chart and draws it as one line in its own window.
 * For each index, calculateUnit reads series 1 and series 2 over the next period indexes and
 * places series 0 within that span as a value from -100 to 0. Results are cached in the values
 * vector, with values[0] belonging to firstIndex. moveChart fills that cache for a requested index
 * range, and addBar and onQuote keep it current as data changes. Changing the period drops the
 * cache through reset.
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

public class PercentRange extends IChart {

	int period;
	boolean selected;
	int color, style, width;

	public PercentRange(IChart chart, IXProvider _xprovider, IYProvider _yprovider) {
		super(chart, _xprovider, _yprovider);
		chart_type = 21;
		period = 14;
		selected = false;
		resetColors();
		style = 0;
		width = 1;
	}

	/**
	 * The current settings are the defaults, so a key missing from prefs leaves that setting as it
	 * is. setPeriod resets the cache only when the stored period differs from the current one.
	 */
	public void loadStates(SharedPreferences prefs) {
		setPeriod(prefs.getInt("period", getPeriod()));
		setColor(prefs.getInt("color", getColor()));
		setStyle(prefs.getInt("style", getStyle()));
		setWidth(prefs.getInt("width", getWidth()));
	}

	public void saveStates(SharedPreferences prefs) {
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("chart_type", chart_type);
		editor.putInt("period", getPeriod());
		editor.putInt("color", getColor());
		editor.putInt("style", getStyle());
		editor.putInt("width", getWidth());
		editor.commit();
	}

	public int getRatePrecision() {
		return kernel.getChartDecDigCount();
	}

	public String getChartName() {
		return String.format(Common.locale, kernel.loadString(R.string.IDS_PERCENT_RANGE_FORMAT), Common.toString(getPeriod()));
	}

	public void resetColors() {
		color = getDefaultColor(45);
	}

	/**
	 * Points whose value is the null marker are skipped, and the rest are packed from the start of
	 * pt_list. The polyline therefore joins across gaps, and k is the number of points actually
	 * drawn.
	 */
	@Override
	public boolean draw(Painter p, int index0, int index1) {
		if (!super.draw(p, index0, index1))
			return false;
		
		float lw = lineWeight * getWidth();
		int k = 0;

		for(; index0<=index1; index0++) {
			float value = getValue(index0);
			if(value != Common._TRATE_NULL_) {
				pt_list[k].x = xProvider.getX(index0);
				pt_list[k].y = yProvider.getY(value);
				k++;
			}
		}
		p.drawPolyLine(pt_list, k, color, lw, style);
		return true;
	}

	public boolean isHasWindow() {
		return true;
	}

	public boolean dropCashe(int index0, int index1) {
		return false;
	}

	public float getPercentRangeValue(int i) {
		return getValue(i);
	}

	public float getHighValue(int i) {
		if(chart == null)
			return 0;
		return chart.getValue(i,1);
	}

	public float getCloseValue(int i) {
		if(chart == null)
			return 0;
		return chart.getValue(i,0);
	}

	public float getLowValue(int i) {
		if(chart == null)
			return 0;
		return chart.getValue(i,2);
	}

	/**
	 * Returns the null marker outside the range where a full window exists. Otherwise it scans
	 * indexes i..i+period-1 for the highest series-1 value and the lowest series-2 value, skipping
	 * null entries.
	 */
	public float calculateUnit(int i) {
		if(chart == null)
			return Common._TRATE_NULL_;
		if (i<chart.getFirstIndex() || i>chart.getLastIndex()-getPeriod())
			return Common._TRATE_NULL_;

		float maxV = Common._TRATE_NULL_;
		float minV = Common._TRATE_NULL_;
		float value;

		// Example with period 3: series 1 holds 10, 12, 11 and series 2 holds 8, 9, 7, giving maxV
		// 12 and minV 7.
		for(int k=i; k<=i+period-1; k++) {
			value = chart.getValue(k,1);
			if(!Common.Is_NL(value)) {
				if (Common.Is_NL(maxV))
					maxV = value;
				else {
					if (value > maxV)
						maxV = value;
				}
			}
			value = chart.getValue(k,2);
			if(!Common.Is_NL(value)) {
				if (Common.Is_NL(minV))
					minV = value;
				else {
					if (value < minV)
						minV = value;
				}
			}
		}

		// If the window held no usable value, the extreme falls back to 0. When both extremes fall
		// back this way, the equality check below returns 0.
		if (Common.Is_NL(maxV))
			maxV = 0;
		if (Common.Is_NL(minV))
			minV = 0;

		// A flat window returns 0 rather than dividing by zero.
		if (maxV == minV)
			return 0;

		value = getCloseValue(i);
		// Continuing the example with series 0 at 9: -(12-9)/(12-7)*100 = -60. A value equal to
		// the high gives 0, and one equal to the low gives -100.
		return -(maxV-value)/(maxV-minV)*100;
	}

	/**
	 * Handles a newly added bar. If the cache reaches the chart's first usable index, the front
	 * value is recomputed and inserted, and lastIndex grows. Otherwise both bounds shift by one
	 * with no computation.
	 */
	public boolean addBar() {
		boolean res = false;

		if (firstIndex >= chart.getFirstIndex() - getOffset()) {
			float v = calculateUnit(firstIndex);
			if (values.size() > 0)
				values.insertElementAt(v, 0);
			else
				values.add(v);
			lastIndex++;
			res = true;
		} else {
			firstIndex++;
			lastIndex++;
		}

		// Drops the tail value when lastIndex has passed the last index that still has a full
		// window behind it. The result is true if either branch changed the cache.
		if (lastIndex > chart.getLastIndex() - (getPeriod() + getOffset())) {
			deleteLastBar();
			lastIndex--;
			res = true;
		}

		return res;
	}

	/**
	 * Refreshes only the front cached value, and only when the cache starts exactly at the chart's
	 * first usable index and holds more than one value.
	 */
	public boolean onQuote() {
		if (values.size() <= 1)
			return false;

		if (this.firstIndex == chart.getFirstIndex() - getOffset()) {
			values.setElementAt(calculateUnit(firstIndex), 0);
			return true;
		} else
			return false;
	}

	/**
	 * Extends the cache to cover index0..index1. Ahead of index1 it computes up to 50 extra
	 * indexes, capped at the last index that still has period plus offset bars beyond it. Returns
	 * true only if firstIndex or lastIndex changed.
	 */
	public boolean moveChart(int index0, int index1) {
		boolean res = false;

		int _firstIndex = firstIndex;
		int _lastIndex = lastIndex;

		int per = getPeriod();
		int off = getOffset();
		if(off<0)
			off = 0;
		int offset = per + off;

		index0 = Math.max(index0, chart.getFirstIndex() - getOffset());
		index1 = Math.min(index1 + 50, chart.getLastIndex() - offset);

		if (index1 - index0 < 0)
			return false;

		// An empty cache is seeded with the single value at index1, so both bounds start there.
		if (values.size() == 0){
			float v = calculateUnit(index1);
			values.add(v);
			this.firstIndex = index1;
			lastIndex = firstIndex;
		}

		// Values newer than lastIndex are gathered from index1 down into tmp_values, then appended
		// in reverse. The vector stays in ascending index order.
		if (index1 > lastIndex) {
			dropCashe(index0, index1);
			float v;
			Vector<Float> tmp_values = new Vector<Float>();

			v = calculateUnit(index1);
			tmp_values.add(v);
			for (int i = index1 - 1; i > lastIndex; i--) {
				tmp_values.add(calculateUnit(i));
			}

			for (int i = tmp_values.size() - 1; i >= 0; i--)
				values.add(tmp_values.get(i));
		}

		float v = values.get(0);
		// Indexes below firstIndex are computed from firstIndex-1 downwards and each is inserted
		// at the front, so values[0] ends at index0.
		for(int i=firstIndex-1; i>=index0; i--) {
			v = calculateUnit(i);
			values.insertElementAt(v, 0);
		}

		while(lastIndex > chart.getLastIndex() - (getPeriod() + getOffset())) {
			deleteLastBar();
			lastIndex--;
		}

		firstIndex = Math.min(firstIndex, index0);
		lastIndex = Math.max(lastIndex, index1);

		res |= _firstIndex != firstIndex || _lastIndex != lastIndex;
		return res;
	}

	public int getPeriod(){ return period; }
	public int getColor(){ return color; }
	public int getStyle(){ return style; }
	public int getWidth(){ return width; }
	public void setPeriod(int value) {
		if(period == value)
			return;
		period = value;
		reset();
	}
	public void setColor(int value){ color = value; }
	public void setStyle(int value){ style = value; }
	public void setWidth(int value){ width = value; }
}
