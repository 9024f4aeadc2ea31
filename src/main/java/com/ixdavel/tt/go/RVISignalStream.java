/*
 * For each index, computes a weighted mean of the parent's values at i..i+3 with weights 4, 3, 2,
 * 1 over 10. A null input yields 0.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

public class RVISignalStream extends IChart {

	public RVISignalStream(IChart chart) {
		super(chart, null, null);
	}

	@Override
	public float calculateUnit(int i) {
		if (chart == null)
			return Common._TRATE_NULL_;

		if (i < chart.getFirstIndex() || i > chart.getLastIndex() - getPeriod())
			return Common._TRATE_NULL_;

		float vi = chart.getValue(i);
		float vi1 = chart.getValue(i + 1);
		float vi2 = chart.getValue(i + 2);
		float vi3 = chart.getValue(i + 3);

		// Example: inputs 1, 2, 3, 4 give (4+6+6+4)/10 = 2.0.
		if (Common.Is_NL(vi) || Common.Is_NL(vi1) || Common.Is_NL(vi2) || Common.Is_NL(vi3))
			return 0;

		return (4 * vi + 3 * vi1 + 2 * vi2 + vi3) / 10;
	}

	@Override
	public int getPeriod() {
		return 3;
	}
}
