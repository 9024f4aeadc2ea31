/*
 * Builds the average true range indicator by smoothing an ATRTRStream with a MovingAverage. Almost
 * everything is handed to that average: period, offset, MA type, calculation type, colour, style
 * and width are stored there, and drawing, scale and values are taken from it. This class only
 * keeps the two stages in step for moveChart, addBar, onQuote and reset, and saves and restores
 * the average's settings.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

//------------------------------------------------------------------------------
public class ATR extends IChart
//------------------------------------------------------------------------------
{
    //--------
    MovingAverage m_ma;
    /**
     * Gives the true range of each bar read from the source chart; m_ma is its only reader here.
     */
    ATRTRStream m_tr;
    boolean selected;
    //--------
    public ATR(IChart prev, IXProvider x, IYProvider y)
    {
        super(prev, x, y);
        chart_type = 18;
        //--------
        m_tr = new ATRTRStream(prev);
        // Unlike in ADX, the average gets the coordinate providers because it draws the line
        // itself.
        m_ma = new MovingAverage(m_tr, xProvider, y);
        //--------
        setPeriod(14);
        setOffset(0);
        setMAType(0);
        setCalcType(0);
        selected = false;
        resetColors();
        setStyle(0);
        setWidth(1);
    }
    //--------
    @Override
    public String getChartName()
    {
        return String.format(Common.locale, kernel.loadString(R.string.IDS_ATR_FORMAT), Common.toString(getPeriod()));
    }
    //--------
    @Override
    public void loadStates(SharedPreferences sp)
    {
        // Missing keys fall back to the current value, so loading a partial set keeps the other
        // settings.
        setPeriod(sp.getInt("period", getPeriod()));
        setOffset(sp.getInt("offset", getOffset()));
        setMAType(sp.getInt("maType", getMAType()));
        setCalcType(sp.getInt("calcType", getCalcType()));
        setColor(sp.getInt("color", getColor()));
        setStyle(sp.getInt("style", getStyle()));
        setWidth(sp.getInt("width", getWidth()));
    }
    //-----------------------------------------------------------------------
    @Override
    public void saveStates(SharedPreferences sp)
    {
        //---------
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();

            // chart_type 18 is written with the settings.
            ed.putInt("chart_type", chart_type);
            ed.putInt("period", getPeriod());
            ed.putInt("offset", getOffset());
            ed.putInt("maType", getMAType());
            ed.putInt("calcType", getCalcType());
            ed.putInt("color", getColor());
            ed.putInt("style", getStyle());
            ed.putInt("width", getWidth());

            ed.commit();
        }
    }
    //--------
    public int getPeriod()
    {
        return m_ma.getPeriod();
    }
    @Override
    public int getOffset()
    {
        return m_ma.getOffset();
    }
    @Override
    public float getValue(int bar)
    {
        // No offset is added here; any shift is left to m_ma, which holds the offset.
        return m_ma.getValue(bar);
    }
    @Override
    public float getMaxValue(int iStart, int iEnd)
    {
        return m_ma.getMaxValue(iStart, iEnd);
    }
    @Override
    public float getMinValue(int iStart, int iEnd)
    {
        return m_ma.getMinValue(iStart, iEnd);
    }
    @Override
    public boolean draw(Painter p, int iStart, int iEnd)
    {
        // After drawing, the index range is copied from the average, so getFirstIndex and
        // getLastIndex report the drawn range.
        boolean retval = m_ma.draw(p, iStart, iEnd);
        firstIndex = m_ma.getFirstIndex();
        lastIndex = m_ma.getLastIndex();
        return retval;
    }
    //--------
    @Override
    public boolean moveChart(int iStart, int iEnd)
    {
        boolean b0 = false, b1 = false;
        // Both stages are extended by the period plus any positive offset, so the average has
        // enough older bars; with period 14 and offset 0, iEnd grows by 14.
        int p0 = getPeriod() + Math.max(0, getOffset());
        b0 = m_tr.moveChart(iStart, p0 + iEnd);
        b1 = m_ma.moveChart(iStart, p0 + iEnd);
        return (b0 || b1);
    }
    //--------
    @Override
    public void resetColors()
    {
        setColor(getDefaultColor(45));
    }
    @Override
    public boolean reset()
    {
        // The true range stream is reset before the average that reads it.
        m_tr.reset();
        m_ma.reset();
        return true;
    }
    @Override
    public boolean addBar()
    {
        boolean b0 = false, b1 = false;
        // The source runs first, then the average, and both calls always run before their results
        // are combined.
        b0 = m_tr.addBar();
        b1 = m_ma.addBar();
        return (b0 || b1);
    }
    @Override
    public boolean onQuote()
    {
        boolean b0 = false, b1 = false;
        b0 = m_tr.onQuote();
        b1 = m_ma.onQuote();
        return (b0 || b1);
    }
    //--------------------------------------------------------------------------
    @Override
    public int getRatePrecision()
    {
        return kernel.getChartDecDigCount();
    }
    //--------
    public int getMAType()
    {
        return m_ma.getMAType();
    }
    public int getCalcType()
    {
        return m_ma.getCalcType();
    }
    public int getColor()
    {
        return m_ma.getColor();
    }
    public int getStyle()
    {
        return m_ma.getStyle();
    }
    public int getWidth()
    {
        return m_ma.getWidth();
    }
    public void setPeriod(int v)
    {
        m_ma.setPeriod(v);
    }
    public void setOffset(int v)
    {
        m_ma.setOffset(v);
    }
    public void setMAType(int v)
    {
        m_ma.setMAType(v);
    }
    public void setCalcType(int v)
    {
        m_ma.setCalcType(v);
    }
    public void setColor(int v)
    {
        m_ma.setColor(v);
    }
    public void setStyle(int v)
    {
        m_ma.setStyle(v);
    }
    public void setWidth(int v)
    {
        m_ma.setWidth(v);
    }
    public IChart getChart()
    {
        return chart;
    }
    @Override
    public boolean isHasWindow()
    {
        return true;
    }
}
//------------------------------------------------------------------------------
