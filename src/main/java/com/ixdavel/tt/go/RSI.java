/*
 * Builds a relative strength line from two helper streams. One holds per-bar rises of the parent
 * chart and the other holds falls, and each is smoothed by its own MovingAverage. getValue
 * combines the two averages into a 0 to 100 reading. Settings live mostly in ma_dn, with period,
 * offset and MA type copied to ma_up and calc type to both streams. moveChart, addBar, onQuote and
 * reset pass through all four objects in stream-then-average order.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class RSI extends IChart {

	MovingAverage ma_up;
	MovingAverage ma_dn;
	RSIDiffStream up;
	RSIDiffStream dn;
	boolean selected;

	/**
	 * Each setter below calls reset, so every configuration step discards any cached data in the
	 * four helper objects.
	 */
	public RSI(IChart chart, IXProvider _xprovider, IYProvider _yprovider) {
		super(chart, _xprovider, _yprovider);

		chart_type = 7;
		up = new RSIDiffStream(chart, true);
		dn = new RSIDiffStream(chart, false);
		ma_up = new MovingAverage(up, null, null, 14);
		ma_dn = new MovingAverage(dn, null, null, 14);

		setPeriod(14);
		setOffset(0);
		setMAType(2);
		setCalcType(0);
		selected = false;

		resetColors();

		setStyle(0);
		setWidth(1);
	}

	public void loadStates(SharedPreferences prefs) {
		setPeriod(prefs.getInt("period", getPeriod()));
		setOffset(prefs.getInt("offset", getOffset()));
		setMAType(prefs.getInt("maType", getMAType()));
		setCalcType(prefs.getInt("calcType", getCalcType()));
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
		editor.putInt("offset", getOffset());
		editor.putInt("maType", getMAType());
		editor.putInt("calcType", getCalcType());
		editor.putInt("color", getColor());
		editor.putInt("style", getStyle());
		editor.putInt("width", getWidth());
		editor.commit();
	}

	public String getChartName() {
		return String.format(Common.locale, kernel.loadString(R.string.IDS_RSI_FORMAT), Common.toString(getPeriod()));
	}

	public boolean isHasWindow() {
		return true;
	}

	/**
	 * Example: an up average of 2 and a down average of 1 give 100 - 100/(1+2) = 66.67. A null
	 * average or a zero down average yields the null marker instead of a division by zero.
	 */
	public float getValue(int i) {
		float v1 = ma_up.getValue(i);
		float v2 = ma_dn.getValue(i);
		if (Common.Is_NL(v1) || Common.Is_NL(v2) || v2 == 0)
			return Common._TRATE_NULL_;
		return 100 - (float)100/(1+(v1/v2));
	}

	/**
	 * The diff streams are extended by period plus the non-negative offset beyond index1, and the
	 * averages by one more. This leaves the averages enough source bars ahead of each requested
	 * index.
	 */
	public boolean moveChart(int index0, int index1) {

		int  per = getPeriod();
		int off = getOffset();
		if (off < 0)
			off = 0;
		int offset = per + off;

		boolean res = false;
		res |= up.moveChart(index0, index1 + offset);
		res |= dn.moveChart(index0, index1 + offset);
		res |= ma_up.moveChart(index0, index1 + offset + 1);
		res |= ma_dn.moveChart(index0, index1 + offset + 1);

		return res;
	}

	public boolean addBar() {
		boolean res = false;
		res |= up.addBar();
		res |= dn.addBar();
		res |= ma_up.addBar();
		res |= ma_dn.addBar();
		return res;
	}

	public boolean onQuote() {
		boolean res = false;
		res |= up.onQuote();
		res |= dn.onQuote();
		res |= ma_up.onQuote();
		res |= ma_dn.onQuote();
		return res;
	}

	/**
	 * The scale is fixed at 0 to 100. moveChart is still called here and in getMinValue, so the
	 * caches cover the range before drawing reads them.
	 */
	public float getMaxValue(int index0, int index1) {
		moveChart(index0, index1);
		return 100;
	}

	public float getMinValue(int index0, int index1) {
		moveChart(index0, index1);
		return 0;
	}

	public int getRatePrecision() {
		return 0;
	}

	public boolean draw(Painter p, int index0, int index1) {
		if (!super.draw(p, index0, index1))
			return false;
		float lw = lineWeight * getWidth();
		int k = 0;

		for (; index0 <= index1; index0++) {
			float value = getValue(index0);
			if (value != Common._TRATE_NULL_) {
				pt_list[k].x = xProvider.getX(index0);
				pt_list[k].y = yProvider.getY(value);
				k++;
			}
		}
		// Color and style are read from ma_dn, which stores the line's appearance settings.
		p.drawPolyLine(pt_list, k, getColor(), lw, getStyle());
		return true;
	}

	public void resetColors() {
		setColor(getDefaultColor(41));
	}

	public boolean reset() {
		up.reset();
		dn.reset();
		ma_up.reset();
		ma_dn.reset();

		return true;
	}

	
	/**
	 * Getters read ma_dn or the dn stream. ma_up and up only mirror the calculation settings, and
	 * their color, style and width are never set here.
	 */
	public int getMAType() {
		return ma_dn.getMAType();
	}

	public void setMAType(int value) {
		ma_dn.setMAType(value);
		ma_up.setMAType(value);
		reset();
	}

	public int getCalcType() {
		return dn.getCalcType();
	}

	public void setCalcType(int value) {
		dn.setCalcType(value);
		up.setCalcType(value);
		reset();
	}

	public int getPeriod() {
		return ma_dn.getPeriod();
	}

	public int getOffset() {
		return ma_dn.getOffset();
	}

	public int getColor() {
		return ma_dn.getColor();
	}

	public int getStyle() {
		return ma_dn.getStyle();
	}

	public int getWidth() {
		return ma_dn.getWidth();
	}

	/**
	 * Both averages receive the same period so the up and down values stay comparable, and reset
	 * drops the now invalid caches.
	 */
	public void setPeriod(int value) {
		ma_dn.setPeriod(value);
		ma_up.setPeriod(value);
		reset();
	}

	public void setOffset(int value) {
		ma_dn.setOffset(value);
		ma_up.setOffset(value);
		reset();
	}

	/**
	 * Appearance settings go to ma_dn only, because every appearance getter reads from there.
	 */
	public void setColor(int value) {
		ma_dn.setColor(value);
	}

	public void setStyle(int value) {
		ma_dn.setStyle(value);
	}

	public void setWidth(int value) {
		ma_dn.setWidth(value);
	}
}
