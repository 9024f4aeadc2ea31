/*
 * Builds a two-line indicator from a chain of streams. RVStream gives a per-bar ratio, rvi
 * averages it over the period, RVISignalStream weights four consecutive rvi values, and ma_rvi and
 * ma_signal smooth each with a 4-bar average. Only those last two draw, and they hold the colors,
 * styles and widths. moveChart, addBar, onQuote and reset run through the chain from source to
 * output. Each upstream stage is extended further past index1, so later stages have inputs.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class RVI extends IChart {

	RVStream				rv;
	MovingAverage	rvi;
	RVISignalStream	signal;
	MovingAverage	ma_rvi;
	MovingAverage	ma_signal;
	boolean									selected;

	public RVI(IChart chart, IXProvider _xprovider, IYProvider _yprovider) {
		super(chart, _xprovider, _yprovider);
		chart_type = 20;
		rv = new RVStream(chart);
		rvi = new MovingAverage(rv, null, null, 10);
		signal = new RVISignalStream(rvi);
		ma_rvi = new MovingAverage(rvi, _xprovider, _yprovider, 4);
		ma_signal = new MovingAverage(signal, _xprovider, _yprovider, 4);
		resetColors();
		setStyleRVI(0);
		setStyleSignal(0);
		setWidthRVI(1);
		setWidthSignal(1);
		// setPeriod comes last and calls reset, which discards anything cached while the earlier
		// settings were applied.
		setPeriod(10);
		selected = false;
	}

	@Override
	public void loadStates(SharedPreferences prefs) {
		setPeriod(prefs.getInt("period", getPeriod()));
		setColorRVI(prefs.getInt("colorRVI", getColorRVI()));
		setColorSignal(prefs.getInt("colorSignal", getColorSignal()));
		setStyleRVI(prefs.getInt("styleRVI", getStyleRVI()));
		setStyleSignal(prefs.getInt("styleSignal", getStyleSignal()));
		setWidthRVI(prefs.getInt("widthRVI", getWidthRVI()));
		setWidthSignal(prefs.getInt("widthSignal", getWidthSignal()));
	}

	@Override
	public void saveStates(SharedPreferences prefs) {
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("chart_type", chart_type);
		editor.putInt("period", getPeriod());
		editor.putInt("colorRVI", getColorRVI());
		editor.putInt("colorSignal", getColorSignal());
		editor.putInt("styleRVI", getStyleRVI());
		editor.putInt("styleSignal", getStyleSignal());
		editor.putInt("widthRVI", getWidthRVI());
		editor.putInt("widthSignal", getWidthSignal());
		editor.commit();
	}

	@Override
	public int getRatePrecision() {
		return kernel.getChartDecDigCount();
	}

	@Override
	public String getChartName() {
		return String.format(Common.locale, kernel.loadString(R.string.IDS_RVI_FORMAT), Common.toString(getPeriod()));
	}

	@Override
	public boolean isHasWindow() {
		return true;
	}

	@Override
	public float getValue(int i) {
		return getSignalValue(i);
	}

	public float getSignalValue(int i) {
		return ma_signal.getValue(i);
	}

	public float getRVIValue(int i) {
		return ma_rvi.getValue(i);
	}

	@Override
	public boolean moveChart(int index0, int index1) {
		boolean res = false;
		// Extra bars past index1 are requested from each upstream stage. The signal stage reads
		// three indexes ahead and averages reach further back, so rv and rvi get 8 more and signal
		// 4 more.
		res |= rv.moveChart(index0, getPeriod() + index1 + 8);
		res |= rvi.moveChart(index0, index1 + 8);
		res |= signal.moveChart(index0, index1 + 4);
		res |= ma_rvi.moveChart(index0, index1);
		res |= ma_signal.moveChart(index0, index1);
		return res;
	}

	@Override
	public boolean addBar() {
		boolean res = false;
		res |= rv.addBar();
		res |= rvi.addBar();
		res |= signal.addBar();
		res |= ma_rvi.addBar();
		res |= ma_signal.addBar();
		return res;
	}

	@Override
	public boolean onQuote() {
		boolean res = false;
		res |= rv.onQuote();
		res |= rvi.onQuote();
		res |= signal.onQuote();
		res |= ma_rvi.onQuote();
		res |= ma_signal.onQuote();
		return res;
	}

	/**
	 * Scans both smoothed lines over the range and ignores null values. The first non-null value
	 * seeds the maximum, and the result stays the null marker if every value is null. getMinValue
	 * mirrors this.
	 */
	@Override
	public float getMaxValue(int index0, int index1) {
		moveChart(index0, index1);
		float maxV = Common._TRATE_NULL_;
		boolean is_first = true;

		for (; index0 <= index1; index0++) {
			float v = getRVIValue(index0);
			if (!Common.Is_NL(v)) {
				if (is_first == true) {
					maxV = v;
					is_first = false;
				} else {
					if (v > maxV)
						maxV = v;
				}
			}
			v = getSignalValue(index0);
			if (!Common.Is_NL(v)) {
				if (is_first == true) {
					maxV = v;
					is_first = false;
				} else {
					if (v > maxV)
						maxV = v;
				}
			}
		}

		return maxV;
	}

	@Override
	public float getMinValue(int index0, int index1) {
		moveChart(index0, index1);
		float minV = Common._TRATE_NULL_;

		boolean is_first = true;

		for (; index0 <= index1; index0++) {
			float v = getRVIValue(index0);
			if (!Common.Is_NL(v)) {
				if (is_first == true) {
					minV = v;
					is_first = false;
				} else {
					if (v < minV)
						minV = v;
				}
			}
			v = getSignalValue(index0);
			if (!Common.Is_NL(v)) {
				if (is_first == true) {
					minV = v;
					is_first = false;
				} else {
					if (v < minV)
						minV = v;
				}
			}
		}

		return minV;
	}

	@Override
	public boolean draw(Painter p, int index0, int index1) {
		boolean res = false;

		res |= ma_rvi.draw(p, index0, index1);
		res |= ma_signal.draw(p, index0, index1);
		return res;
	}

	@Override
	public void resetColors() {
		setColorRVI(getDefaultColor(40));
		setColorSignal(getDefaultColor(41));
	}

	@Override
	public boolean reset() {
		rv.reset();
		rvi.reset();
		signal.reset();
		ma_rvi.reset();
		ma_signal.reset();
		return true;
	}

	@Override
	public int getPeriod() {
		return rvi.getPeriod();
	}

	public int getColorRVI() {
		return ma_rvi.getColor();
	}

	public int getColorSignal() {
		return ma_signal.getColor();
	}

	public int getStyleRVI() {
		return ma_rvi.getStyle();
	}

	public int getStyleSignal() {
		return ma_signal.getStyle();
	}

	public int getWidthRVI() {
		return ma_rvi.getWidth();
	}

	public int getWidthSignal() {
		return ma_signal.getWidth();
	}

	/**
	 * Only rvi uses the configurable period. The two 4-bar smoothing averages keep their fixed
	 * length.
	 */
	public void setPeriod(int value) {
		rvi.setPeriod(value);
		reset();
	}

	public void setColorRVI(int value) {
		ma_rvi.setColor(value);
	}

	public void setColorSignal(int value) {
		ma_signal.setColor(value);
	}

	public void setStyleRVI(int value) {
		ma_rvi.setStyle(value);
	}

	public void setStyleSignal(int value) {
		ma_signal.setStyle(value);
	}

	public void setWidthRVI(int value) {
		ma_rvi.setWidth(value);
	}

	public void setWidthSignal(int value) {
		ma_signal.setWidth(value);
	}
}
