/*
 * Combines three MovingAverage lines over the same parent chart into one indicator, with default
 * periods 13, 8 and 5 shifted by offsets 8, 5 and 3. moveChart, addBar, reset and onQuote are
 * forwarded to all three children. After each of these except onQuote, the indicator's own
 * firstIndex and lastIndex become the overlap of the children's ranges. The MA type and calc type
 * are applied to all three together, while period, offset, color, style and width belong to each
 * line separately. Every setting is saved to and restored from SharedPreferences under per-line
 * keys.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class Alligator extends IChart {

	boolean selected;

	/**
	 * Each child keeps its own cached values and range; this class stores none of its own.
	 */
	MovingAverage ma_ba, ma_ra, ma_ga;

	public Alligator(IChart chart, IXProvider xProvider, IYProvider yProvider) {
		super(chart, xProvider, yProvider);

		this.chart_type = 15;

		selected = false;

		ma_ba = new MovingAverage(chart, xProvider, yProvider, 13);
		ma_ba.setOffset(8);
		ma_ba.setStyle(0);
		ma_ba.setWidth(1);

		ma_ra = new MovingAverage(chart, xProvider, yProvider, 8);
		ma_ra.setOffset(5);
		ma_ra.setStyle(0);
		ma_ra.setWidth(1);

		ma_ga = new MovingAverage(chart, xProvider, yProvider, 5);
		ma_ga.setOffset(3);
		ma_ga.setStyle(0);
		ma_ga.setWidth(1);

		// Must follow creation of the three children, since resetColors dereferences each of them.
		this.resetColors();
		// The shared types go to all three children once they exist.
		setMAType(2);
		setCalcType(5);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String getChartName() {
		// The name shows the three periods in ba, ra, ga order.
		return String.format(Common.locale, kernel.loadString(R.string.IDS_ALLIGATOR_FORMAT),
				Common.toString(getBAPeriod()), Common.toString(getRAPeriod()), Common.toString(getGAPeriod()));
	}

	@Override
	public void loadStates(SharedPreferences settings) {
		// Periods and offsets are restored first, then types, colors, styles and widths; each
		// getter serves as the default, so a missing key keeps the current value.
		setBAPeriod(settings.getInt("periodBA", getBAPeriod()));
		setRAPeriod(settings.getInt("periodRA", getRAPeriod()));
		setGAPeriod(settings.getInt("periodGA", getGAPeriod()));

		setBAOffset(settings.getInt("offsetBA", getBAOffset()));
		setRAOffset(settings.getInt("offsetRA", getRAOffset()));
		setGAOffset(settings.getInt("offsetGA", getGAOffset()));

		setMAType(settings.getInt("maType", getMAType()));
		setCalcType(settings.getInt("calcType", getCalcType()));

		setBAColor(settings.getInt("colorBA", getBAColor()));
		setRAColor(settings.getInt("colorRA", getRAColor()));
		setGAColor(settings.getInt("colorGA", getGAColor()));

		setBAStyle(settings.getInt("styleBA", getBAStyle()));
		setRAStyle(settings.getInt("styleRA", getRAStyle()));
		setGAStyle(settings.getInt("styleGA", getGAStyle()));

		setBAWidth(settings.getInt("widthBA", getBAWidth()));
		setRAWidth(settings.getInt("widthRA", getRAWidth()));
		setGAWidth(settings.getInt("widthGA", getGAWidth()));
	}

	@Override
	public void saveStates(SharedPreferences settings) {
		// A null settings object is ignored; seventeen keys plus chart_type go out in one commit.
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("chart_type", chart_type);
			prefEditor.putInt("periodBA", getBAPeriod());
			prefEditor.putInt("periodRA", getRAPeriod());
			prefEditor.putInt("periodGA", getGAPeriod());
			prefEditor.putInt("offsetBA", getBAOffset());
			prefEditor.putInt("offsetRA", getRAOffset());
			prefEditor.putInt("offsetGA", getGAOffset());
			prefEditor.putInt("maType", getMAType());
			prefEditor.putInt("calcType", getCalcType());
			prefEditor.putInt("colorBA", getBAColor());
			prefEditor.putInt("colorRA", getRAColor());
			prefEditor.putInt("colorGA", getGAColor());
			prefEditor.putInt("styleBA", getBAStyle());
			prefEditor.putInt("styleRA", getRAStyle());
			prefEditor.putInt("styleGA", getGAStyle());
			prefEditor.putInt("widthBA", getBAWidth());
			prefEditor.putInt("widthRA", getRAWidth());
			prefEditor.putInt("widthGA", getGAWidth());

			prefEditor.commit();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public float getValue(int index) {
		// The indicator's own value is the ba line; the other two are reached through getRaValue
		// and getGaValue.
		return ma_ba.getValue(index);
	}

	@Override
	public float getMaxValue(int fromIndex, int toIndex) {

		// The vertical range has to fit all three lines, so max and min are taken across every
		// child over the same span.
		return Math.max(ma_ba.getMaxValue(fromIndex, toIndex),
				Math.max(ma_ra.getMaxValue(fromIndex, toIndex), ma_ga.getMaxValue(fromIndex, toIndex)));
	}

	@Override
	public float getMinValue(int fromIndex, int toIndex) {
		return Math.min(ma_ba.getMinValue(fromIndex, toIndex),
				Math.min(ma_ra.getMinValue(fromIndex, toIndex), ma_ga.getMinValue(fromIndex, toIndex)));
	}

	@Override
	public boolean moveChart(int fromIndex, int toIndex) {
		boolean ret = false;
		// Unlike ||, the |= operator evaluates every call, so each child still moves after another
		// reports a change.
		ret |= ma_ba.moveChart(fromIndex, toIndex);
		ret |= ma_ra.moveChart(fromIndex, toIndex);
		ret |= ma_ga.moveChart(fromIndex, toIndex);

		// The own range is the intersection, the latest first index to the earliest last index:
		// child ranges 0..90, 3..95 and 5..97 give 5..90.
		super.firstIndex = Math.max(ma_ba.getFirstIndex(),
				Math.max(ma_ra.getFirstIndex(), ma_ga.getFirstIndex()));
		super.lastIndex = Math.min(ma_ba.getLastIndex(),
				Math.min(ma_ra.getLastIndex(), ma_ga.getLastIndex()));
		return ret;
	}

	@Override
	public boolean addBar() {
		boolean ret = false;
		ret |= ma_ba.addBar();
		ret |= ma_ra.addBar();
		ret |= ma_ga.addBar();

		super.firstIndex = Math.max(ma_ba.getFirstIndex(),
				Math.max(ma_ra.getFirstIndex(), ma_ga.getFirstIndex()));
		super.lastIndex = Math.min(ma_ba.getLastIndex(),
				Math.min(ma_ra.getLastIndex(), ma_ga.getLastIndex()));
		return ret;
	}

	@Override
	public boolean onQuote() {

		boolean ret = false;
		// Unlike moveChart and addBar, this leaves the own range unchanged.
		ret |= ma_ba.onQuote();
		ret |= ma_ra.onQuote();
		ret |= ma_ga.onQuote();

		return ret;
	}

	@Override
	public boolean draw(Painter canvas, int indexStart, int indexStop) {
		// Each child draws itself with its own settings; the result reported is the ra line's.
		if (!super.draw(canvas, indexStart, indexStop))
			return false;

		ma_ba.draw(canvas, indexStart, indexStop);
		boolean ret = ma_ra.draw(canvas, indexStart, indexStop);
		ma_ga.draw(canvas, indexStart, indexStop);
		return ret;
	}

	@Override
	public void resetColors() {
		// Colors live in the children, so this overwrites any colors loaded earlier.
		ma_ba.setColor(this.getDefaultColor(42));
		ma_ra.setColor(this.getDefaultColor(41));
		ma_ga.setColor(this.getDefaultColor(40));

	}

	@Override
	public boolean reset() {
		// Children are reset first so the range read back below reflects their cleared state; the
		// result is always true.
		ma_ba.reset();
		ma_ra.reset();
		ma_ga.reset();

		super.firstIndex = Math.max(ma_ba.getFirstIndex(),
				Math.max(ma_ra.getFirstIndex(), ma_ga.getFirstIndex()));
		super.lastIndex = Math.min(ma_ba.getLastIndex(),
				Math.min(ma_ra.getLastIndex(), ma_ga.getLastIndex()));
		return true;
	}

	/**
	 * Per-line getters read straight from the matching child.
	 */
	public int getBAPeriod() {
		return ma_ba.getPeriod();
	}

	public int getRAPeriod() {
		return ma_ra.getPeriod();
	}

	public int getGAPeriod() {
		return ma_ga.getPeriod();
	}

	public int getBAOffset() {
		return ma_ba.getOffset();
	}

	public int getRAOffset() {
		return ma_ra.getOffset();
	}

	public int getGAOffset() {
		return ma_ga.getOffset();
	}

	/**
	 * The shared types are read from the ba line alone, which matches the others as long as they
	 * are set only through setMAType and setCalcType.
	 */
	public int getMAType() {
		return ma_ba.getMAType();
	}

	public int getCalcType() {
		return ma_ba.getCalcType();
	}

	public int getBAColor() {
		return ma_ba.getColor();
	}

	public int getRAColor() {
		return ma_ra.getColor();
	}

	public int getGAColor() {
		return ma_ga.getColor();
	}

	public int getBAStyle() {
		return ma_ba.getStyle();
	}

	public int getRAStyle() {
		return ma_ra.getStyle();
	}

	public int getGAStyle() {
		return ma_ga.getStyle();
	}

	public int getBAWidth() {
		return ma_ba.getWidth();
	}

	public int getRAWidth() {
		return ma_ra.getWidth();
	}

	public int getGAWidth() {
		return ma_ga.getWidth();
	}

	/**
	 * Period and offset setters change one child only; the indicator's own range catches up on the
	 * next moveChart, addBar or reset.
	 */
	public void setBAPeriod(int period) {
		ma_ba.setPeriod(period);
	}

	public void setRAPeriod(int period) {
		ma_ra.setPeriod(period);
	}

	public void setGAPeriod(int period) {
		ma_ga.setPeriod(period);
	}

	public void setBAOffset(int offset) {
		ma_ba.setOffset(offset);
	}

	public void setRAOffset(int offset) {
		ma_ra.setOffset(offset);
	}

	public void setGAOffset(int offset) {
		ma_ga.setOffset(offset);
	}

	/**
	 * Applied to all three so the lines share one averaging method.
	 */
	public void setMAType(int type) {
		ma_ba.setMAType(type);
		ma_ra.setMAType(type);
		ma_ga.setMAType(type);
	}

	public void setCalcType(int type) {
		ma_ba.setCalcType(type);
		ma_ra.setCalcType(type);
		ma_ga.setCalcType(type);
	}

	/**
	 * Color, style and width setters change one line each and leave every index range as it is.
	 */
	public void setBAColor(int color) {
		ma_ba.setColor(color);
	}

	public void setRAColor(int color) {
		ma_ra.setColor(color);
	}

	public void setGAColor(int color) {
		ma_ga.setColor(color);
	}

	public void setBAStyle(int style) {
		ma_ba.setStyle(style);
	}

	public void setRAStyle(int style) {
		ma_ra.setStyle(style);
	}

	public void setGAStyle(int style) {
		ma_ga.setStyle(style);
	}

	public void setBAWidth(int width) {
		ma_ba.setWidth(width);
	}

	public void setRAWidth(int width) {
		ma_ra.setWidth(width);
	}

	public void setGAWidth(int width) {
		ma_ga.setWidth(width);
	}

	/**
	 * Unlike getValue, these expose the ra and ga lines as well as ba.
	 */
	public float getBaValue(int index) {
		return ma_ba.getValue(index);
	}

	public float getRaValue(int index) {
		return ma_ra.getValue(index);
	}

	public float getGaValue(int index) {
		return ma_ga.getValue(index);
	}
}
