/*
 * Produces, for each index, the one-step change between parent series calcType at i+offset and at
 * i+offset+1. Only rises are kept when isUp is set, and only falls otherwise. The other direction
 * gives 0. Changing the offset or the calc type resets cached values.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

public class RSIDiffStream extends IChart {

	boolean isUp;
	int calcType;
	int offset;

	public RSIDiffStream(IChart chart, boolean _isUp) {
		super(chart, null, null);
		isUp = _isUp;
		setCalcType(0);
		setOffset(0);
	}

	/**
	 * The type argument is ignored; this stream has only one series.
	 */
	public float getValue(int i, int type) {
		return getValue(i);
	}

	public float calculateUnit(int i) {

		if(chart == null)
			return Common._TRATE_NULL_;
		// getPeriod returns 1, so the upper bound leaves room for the i+offset+1 read below.
		if (i+offset<chart.getFirstIndex() || i+offset>chart.getLastIndex()-getPeriod())
			return Common._TRATE_NULL_;
		float curV = chart.getValue(i+offset,calcType);
		
		float nextV = chart.getValue(i+offset+1,calcType);

		// A null input gives 0 rather than the null marker, so an average over this stream still
		// receives a value.
		if(Common.Is_NL(curV) || Common.Is_NL(nextV))
			return 0;

		// Example: curV 105 and nextV 102 give 3 on the up stream and 0 on the down stream.
		if (isUp)
			return curV > nextV ? curV - nextV : 0;
		return curV < nextV ? nextV - curV : 0;
	}

	public int getPeriod() {
		return 1;
	}

	public int getOffset() {
		return offset;
	}

	public int getCalcType() {
		return calcType;
	}

	public void setOffset(int value) {
		if (offset == value)
			return;

		offset = value;
		reset();
	}

	public void setCalcType(int value) {
		if (calcType == value)
			return;

		calcType = value;
		reset();
	}

}
