/*
 * Draws an acceleration histogram in which each bar's value is the Awesome oscillator minus a
 * 5-period MovingAverage of that oscillator. The oscillator object also holds the offset, MA type
 * and up and down colours, so this class forwards those settings to it and saves them. After every
 * reset, moveChart, addBar and onQuote, the visible index range is recomputed as the overlap of
 * both series' ranges, shortened by this chart's own period. Each bar is coloured by whether its
 * value rose or fell against the older bar.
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
public class Accelerator extends IChart
//------------------------------------------------------------------------------
{
    //--------
    Awesome m_AO; // Awesome Oscillator
    MovingAverage m_maAO; // MA of AO
    boolean selected;
    //--------------------------------------------------------------------------
    public Accelerator(IChart prev, IXProvider x, IYProvider y)
    {
        super(prev, x, y);
        chart_type = 13;
        //--------
        m_AO = new Awesome(prev, xProvider, y);
        // The average reads m_AO, so both series derive from the same oscillator; its period 5 and
        // calculation type 3 are set only here and are not saved.
        m_maAO = new MovingAverage(m_AO, xProvider, y);
        m_maAO.setPeriod(5);
        m_maAO.setCalcType(3);
        // setOffset and setMAType each call reset, which fills firstIndex and lastIndex before
        // first use.
        setOffset(0);
        setMAType(0);
        selected = false;
        resetColors();
    }
    //--------------------------------------------------------------------------
    @Override
    public String getChartName()
    {
        return kernel.loadString(R.string.IDS_ACCELERATOR_FORMAT);
    }
    //--------------------------------------------------------------------------
    @Override
    public int getRatePrecision()
    {
        return kernel.getChartDecDigCount();
    }
    //--------------------------------------------------------------------------
    @Override
    public void loadStates(SharedPreferences sp)
    {
        // Only the offset, MA type and two colours are restored; the average's period and
        // calculation type always come from the constructor.
        setOffset(sp.getInt("offset", getOffset()));
        setMAType(sp.getInt("maType", getMAType()));
        setColorUp(sp.getInt("colorUp", getColorUp()));
        setColorDn(sp.getInt("colorDn", getColorDn()));
    }
    //-----------------------------------------------------------------------
    @Override
    public void saveStates(SharedPreferences sp)
    {
        //---------
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("chart_type", chart_type);
            ed.putInt("offset", getOffset());
            ed.putInt("maType", getMAType());
            ed.putInt("colorUp", getColorUp());
            ed.putInt("colorDn", getColorDn());
            ed.commit();
        }
    }
    //--------------------------------------------------------------------------
    @Override
    public int getOffset()
    {
        // The offset is stored in m_AO, not in this class.
        return m_AO.getOffset();
    }
    //--------------------------------------------------------------------------
    @Override
    public float getValue(int bar)
    {
        float v0 = m_AO.getValue(bar);
        float v1 = m_maAO.getValue(bar);
        // A null marker in either series makes the bar null, so bars without a full average are
        // not drawn.
        return (Common.Is_NL(v0) || Common.Is_NL(v1) ? Common._TRATE_NULL_ : v0 - v1);
    }
    //--------------------------------------------------------------------------
    @Override
    public void resetColors()
    {
        setColorDn(getDefaultColor(40));
        setColorUp(getDefaultColor(41));
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean reset()
    {
        boolean b0 = false, b1 = false;
        b0 = m_AO.reset();
        b1 = m_maAO.reset();
        // firstIndex takes the later start and lastIndex the earlier end minus getPeriod(), so
        // only bars both series can supply are shown.
        firstIndex = Math.max(m_AO.getFirstIndex(), m_maAO.getFirstIndex());
        lastIndex = Math.min(m_AO.getLastIndex(), m_maAO.getLastIndex()) - getPeriod();
        return (b0 || b1);
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean moveChart(int iStart, int iEnd)
    {
        boolean b0 = false, b1 = false;
        // The oscillator needs the average's period and offset in extra older bars beyond the
        // average's own window; with average period 5, offset 0 and period p, it is moved to iEnd
        // + 5 + p while the average goes to iEnd + p.
        b0 = m_AO.moveChart(iStart, iEnd + m_maAO.getPeriod() + m_maAO.getOffset() + getPeriod());
        b1 = m_maAO.moveChart(iStart, iEnd + getPeriod());
        firstIndex = Math.max(m_AO.getFirstIndex(), m_maAO.getFirstIndex());
        lastIndex = Math.min(m_AO.getLastIndex(), m_maAO.getLastIndex()) - getPeriod();
        return (b0 || b1);
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean addBar()
    {
        boolean b0 = false, b1 = false;
        b0 = m_AO.addBar();
        b1 = m_maAO.addBar();
        firstIndex = Math.max(m_AO.getFirstIndex(), m_maAO.getFirstIndex());
        lastIndex = Math.min(m_AO.getLastIndex(), m_maAO.getLastIndex()) - getPeriod();
        return (b0 || b1);
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean onQuote()
    {
        boolean b0 = false, b1 = false;
        b0 = m_AO.onQuote();
        b1 = m_maAO.onQuote();
        firstIndex = Math.max(m_AO.getFirstIndex(), m_maAO.getFirstIndex());
        lastIndex = Math.min(m_AO.getLastIndex(), m_maAO.getLastIndex()) - getPeriod();
        return (b0 || b1);
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean draw(Painter p, int iStart, int iEnd)
    {
        // When the base draw returns false, nothing is drawn and false is returned.
        if (!super.draw(p, iStart, iEnd))
        {
            return false;
        }
        //--------
        int i = Math.min(iEnd, getLastIndex() - 1);

        //-------
        p.setSharpMode();
        // Each bar is a vertical line from the y of value 0 to the value's y, so negative values
        // hang below the zero line.
        int zero_level = yProvider.getY((float) 0.0);
        // value holds the older neighbour; on the first pass it is bar i + 1.
        float value = getValue(i + 1);
        float value0;
        for (; i >= iStart; i--)
        {
            value0 = getValue(i);
            if (!Common.Is_NL(value) && !Common.Is_NL(value0))
            {
                int x = xProvider.getX(i);
                int y = yProvider.getY(value0);
                // Example: older 0.5 and current 0.7 use the up colour, older 0.7 and current 0.5
                // use the down colour, and an equal value counts as up.
                if (value0 >= value)
                {
                    p.drawLine(x, zero_level, x, y, getColorUp(), lineWeight);
                }
                else
                {
                    p.drawLine(x, zero_level, x, y, getColorDn(), lineWeight);
                }
            }
            // This is carried over even when null, so the bar after a null one is skipped as well.
            value = value0;
        }
        //--------------------------
        return true;
    }
    //--------------------------------------------------------------------------
    public int getColorUp()
    {
        return m_AO.getColorUp();
    }
    //--------------------------------------------------------------------------
    public int getColorDn()
    {
        return m_AO.getColorDn();
    }
    //--------------------------------------------------------------------------
    public int getMAType()
    {
        return m_maAO.getMAType();
    }
    //--------------------------------------------------------------------------
    public void setOffset(int v)
    {
        // This always resets, even for an unchanged offset.
        m_AO.setOffset(v);
        reset();
    }
    //--------------------------------------------------------------------------
    public void setColorUp(int v)
    {
        m_AO.setColorUp(v);
    }
    //--------------------------------------------------------------------------
    public void setColorDn(int v)
    {
        m_AO.setColorDn(v);
    }
    //--------------------------------------------------------------------------
    public IChart getChart()
    {
        return chart;
    }
    //--------------------------------------------------------------------------
    public void setMAType(int v)
    {
        // The oscillator and its average get the same MA type before reset recomputes the range.
        m_AO.setMAType(v);
        m_maAO.setMAType(v);
        reset();
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean isHasWindow()
    {
        return true;
    }
}
//------------------------------------------------------------------------------
