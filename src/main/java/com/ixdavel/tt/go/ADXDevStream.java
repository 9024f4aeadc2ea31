/*
 * Turns the smoothed plus and minus DI series into a spread percentage for each bar, 100 * |plus -
 * minus| / (plus + minus). It passes every positioning, update and reset call to both averages
 * before running its own base step.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;

//------------------------------------------------------------------------------
public class ADXDevStream extends IChart
//------------------------------------------------------------------------------
{
    MovingAverage m_dp;
    MovingAverage m_dm;
    public ADXDevStream(MovingAverage dp, MovingAverage dm)
    {
        super(dp, null, null);
        m_dp = dp;
        m_dm = dm;
    }
    @Override
    public boolean moveChart(int iStart, int iEnd)
    {
        // The base step runs only when both averages return true; a false from m_dp ends the call
        // before m_dm is moved.
        if (!m_dp.moveChart(iStart, iEnd) ||
            !m_dm.moveChart(iStart, iEnd))
        {
            return false;
        }
        return super.moveChart(iStart, iEnd);
    }
    @Override
    public boolean addBar()
    {
        if (!m_dp.addBar() || !m_dm.addBar())
        {
            return false;
        }
        return super.addBar();
    }
    @Override
    public boolean onQuote()
    {
        if (!m_dp.onQuote() || !m_dm.onQuote())
        {
            return false;
        }
        return super.onQuote();
    }
    @Override
    public boolean reset()
    {
        m_dp.reset();
        m_dm.reset();
        return super.reset();
    }
    @Override
    public float calculateUnit(int bar)
    {
        double d = 0;
        double depend_p = 0;
        double depend_m = 0;
        //--------
        depend_p = m_dp.getValue(bar);
        depend_m = m_dm.getValue(bar);
        d = depend_p + depend_m;
        // When both averages are zero the result is 0, so no division by zero occurs.
        if (d == 0)
        {
            return 0;
        }
        // Example: plus 30 and minus 10 give 100 * 20 / 40 = 50.
        d = 100 * Math.abs(depend_p - depend_m) / d;
        return (float) d;
    }
}
//------------------------------------------------------------------------------
