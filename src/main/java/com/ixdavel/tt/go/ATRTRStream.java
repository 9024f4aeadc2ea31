/*
 * Computes the true range of each bar from the source chart's high, low and close prices. It
 * returns the null marker when there is no source chart or the bar is out of range.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

//------------------------------------------------------------------------------
public class ATRTRStream extends IChart
//------------------------------------------------------------------------------
{
    public ATRTRStream(IChart prev)
    {
        super(prev, null, null);
    }
    @Override
    public float calculateUnit(int bar)
    {
        if (chart == null)
        {
            return Common._TRATE_NULL_;
        }
        //--------
        if (bar < 0 || bar > chart.getLastIndex() - getPeriod())
        {
            return Common._TRATE_NULL_;
        }
        //--------
        float result = chart.getValue(bar, 1);
        float hi = chart.getValue(bar, 1);
        float lo = chart.getValue(bar, 2);
        // The reference close is the previous (older) bar's; the oldest bar has none and uses its own.
        float cl = chart.getValue(bar + 1, 0);
        if (Common.Is_NL(cl))
            cl = chart.getValue(bar, 0);
        if (!Common.Is_NL(hi) && !Common.Is_NL(lo) && !Common.Is_NL(cl))
        {
            float hl, hc, lc;
            hl = hi - lo;
            hc = Math.abs(cl - hi);
            lc = Math.abs(cl - lo);
            // Example: high 10, low 8 and reference close 11 give 2, 1 and 3, so the true range is
            // 3.
            result = Math.max(hl, Math.max(hc, lc));
        }
        return result;
    }
}
//------------------------------------------------------------------------------
