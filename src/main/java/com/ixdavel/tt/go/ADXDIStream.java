/*
 * Computes one directional indicator per bar, on demand, from the high, low and close prices of
 * the source chart: the plus or minus directional movement as a percentage of the true range.
 * Nothing is stored, and every getValue call recomputes the value from the bar and the one after
 * it.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;

//------------------------------------------------------------------------------
public class ADXDIStream extends IChart
//------------------------------------------------------------------------------
{
    boolean m_isPlus;
    //--------
    public ADXDIStream(IChart chart, boolean isPlus)
    {
        super(chart, null, null);
        m_isPlus = isPlus;
    }
    //--------------------------------------------------------------------------
    public float GetBarValue(int bar, int type)
    {
        // Without a source chart every price reads as 0, which makes tr 0 and so gives a result of
        // 0.
        return (chart == null ? 0 : chart.getValue(bar, type));
    }
    //--------------------------------------------------------------------------
    @Override
    public float calculateUnit(int bar)
    {
        //--------
        float hi1, hi0;
        float lo1, lo0;
        float cl1;
        float dm_p = 0, dm_m = 0;
        float tr, tr1;
        //--------
        hi0 = GetBarValue(bar, 1);
        lo0 = GetBarValue(bar, 2);
        hi1 = GetBarValue(bar + 1, 1);
        lo1 = GetBarValue(bar + 1, 2);
        cl1 = GetBarValue(bar + 1, 0);
        //--------
        dm_p = (hi0 > hi1 ? hi0 - hi1 : 0);
        dm_m = (lo1 > lo0 ? lo1 - lo0 : 0);
        if (dm_p < dm_m)
        {
            dm_p = 0;
        }
        else if (dm_m < dm_p)
        {
            dm_m = 0;
        }
        else
        {
            dm_p = dm_m = 0;
        }
        //--------
        tr = Math.max(hi0 - lo0, hi0 - cl1);
        tr1 = cl1 - lo0;
        tr = Math.max(tr, tr1);
        //--------
        return (tr == 0 ? 0 : (m_isPlus ? dm_p / tr : dm_m / tr) * 100);
    }
    //--------------------------------------------------------------------------
    @Override
    public float getValue(int bar, int price)
    {
        return calculateUnit(bar);
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean moveChart(int iStart, int iEnd)
    {
        firstIndex = chart.getFirstIndex();
        // The newest-numbered bar is excluded because calculateUnit reads bar + 1; both arguments
        // are ignored and false is always returned.
        lastIndex = chart.getLastIndex() - 1;
        return false;
    }
}
//------------------------------------------------------------------------------
