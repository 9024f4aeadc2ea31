/*
 * For each index, gives series 0 minus series 4, divided by series 1 minus series 2 of the parent
 * chart. A null input or a zero span yields 0.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

public class RVStream extends IChart {

	public RVStream(IChart chart) {
		super(chart, null, null);
	}

	@Override
	public float calculateUnit(int i) {
		if (chart == null)
			return Common._TRATE_NULL_;

		if (i < chart.getFirstIndex() || i > chart.getLastIndex() - getPeriod())
			return Common._TRATE_NULL_;

		float maxV = chart.getValue(i, 1);
		float minV = chart.getValue(i, 2);
		float openV = chart.getValue(i, 4);
		float closeV = chart.getValue(i, 0);

		if (Common.Is_NL(maxV) || Common.Is_NL(minV) || Common.Is_NL(openV) || Common.Is_NL(closeV))
			return 0;

		// Example: series values 1 = 12, 2 = 8, 4 = 9, 0 = 11 give (11-9)/(12-8) = 0.5. A zero
		// span returns 0 to avoid division by zero.
		float diff = maxV - minV;
		if (diff != 0) {
			return (closeV - openV) / diff;
		} else
			return 0;
	}
}
