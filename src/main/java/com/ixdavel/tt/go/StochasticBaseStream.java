/*
 * Produces the base stochastic reading for a bar as a 0–100 position of one parent value (channel
 * 0) between the minimum of channel 2 and the maximum of channel 1, taken over a window of
 * period+1 bars starting at index+offset. 50 is returned whenever the reading cannot be formed.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

public class StochasticBaseStream extends IChart {
    int offset;
    int period;

    public StochasticBaseStream(IChart pchart) {
        super(pchart, null, null);
        this.period = 3;
        this.offset = 0;
    }

    public float calculateUnit(int index) {
        // Without a parent chart every bar reads as the midpoint 50.
        if (this.chart == null) {
            return 50.0f;
        }
        int i;
        // starts as the empty marker, so the first valid value is taken as is
        float low_min = Common._TRATE_NULL_;
        int pos = index + this.offset;
        // The window runs from pos to pos+period inclusive, so it must fit at or before the
        // parent's last index.
        if (pos < 0 || pos > this.chart.getLastIndex() - getPeriod()) {
            return 50.0f;
        }
        for (i = pos; i <= this.period + pos; i++) {
            float value = this.chart.getValue(i, 2);
            if (!Common.Is_NL(value)) {
                if (Common.Is_NL(low_min)) {
                    low_min = value;
                } else {
                    low_min = Math.min(low_min, value);
                }
            }
        }
        float high_max = Common._TRATE_NULL_;
        for (i = pos; i <= this.period + pos; i++) {
            float value = this.chart.getValue(i, 1);
            if (!Common.Is_NL(value)) {
                if (Common.Is_NL(high_max)) {
                    high_max = value;
                } else {
                    high_max = Math.max(high_max, value);
                }
            }
        }
        float val = this.chart.getValue(pos, 0);
        // Also covers the case where both extremes stayed at the empty marker. With a low of 10, a
        // high of 20 and a value of 15, the result is 50.
        if (high_max == low_min || Common.Is_NL(val)) {
            return 50.0f;
        }
        return ((val - low_min) / (high_max - low_min)) * 100.0f;
    }

    public int getPeriod() {
        return this.period;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setPeriod(int period) {
        // Resets only on an actual change, so setting the same period again keeps the computed
        // data.
        if (this.period != period) {
            this.period = period;
            reset();
        }
    }

    public void setOffset(int offset) {
        if (this.offset != offset) {
            this.offset = offset;
            reset();
        }
    }
}
