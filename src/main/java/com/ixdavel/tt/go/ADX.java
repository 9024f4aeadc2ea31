/*
 * Builds the ADX indicator as a chain of derived series over a price chart. Two ADXDIStream
 * instances turn each bar into plus and minus directional percentages, and two MovingAverage
 * instances smooth them. An ADXDevStream turns the smoothed pair into a spread percentage, and a
 * last MovingAverage smooths that into the ADX line. The three smoothed series are drawn as
 * polylines on a fixed 0 to 100 scale, each read shifted by the offset. Period and MA type are
 * kept identical on all three averages, and changing either, or the offset, resets every stage.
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
public class ADX extends IChart
//------------------------------------------------------------------------------
{
    //--------------------------------------------------------------------------
    ADXDIStream m_diPlus; // DI+
    ADXDIStream m_diMinus; // DI-
    MovingAverage m_maPlus; // MovAverage DI+
    MovingAverage m_maMinus; // MovAverage DI-
    ADXDevStream m_dev; // Deviation of DI streams
    MovingAverage m_maDev; // Deviation MA
    /**
     * Number of bars added to the index before each of the three series is read; it is kept here
     * rather than in the averages.
     */
    int offset;
    boolean selected;
    //--------------------------------------------------------------------------
    int colorDIp;
    int colorDIm;
    int colorADX;
    int styleDIp;
    int styleDIm;
    int styleADX;
    int widthDIp;
    int widthDIm;
    int widthADX;
    //--------------------------------------------------------------------------
    public ADX(IChart prev, IXProvider x, IYProvider y)
    {
        super(prev,x,y);
        chart_type = 10;
        // Both DI streams read the same source chart; only the flag differs, and it picks which
        // directional movement the stream reports.
        m_diPlus = new ADXDIStream(prev, true);
        m_diMinus = new ADXDIStream(prev, false);
        // The averages get no coordinate providers because they are only read through getValue,
        // and this class draws their lines itself.
        m_maPlus = new MovingAverage(m_diPlus, null, null);
        m_maMinus = new MovingAverage(m_diMinus, null, null);
        // m_dev reads the two smoothed DI series and also passes moveChart, addBar, onQuote and
        // reset on to them, which is why this class never calls m_maPlus or m_maMinus directly for
        // those.
        m_dev = new ADXDevStream(m_maPlus, m_maMinus);
        m_maDev = new MovingAverage(m_dev, null, null);

        // This runs after every stream exists because setPeriod writes the period into all three
        // averages and then resets the chain; it returns early if m_maPlus already has period 21.
        setPeriod(21);
        setOffset(0);
        setMAType(1);
        selected = false;
        resetColors();
        styleDIp = 0;
        styleDIm = 0;
        styleADX = 0;
        widthDIp = 1;
        widthDIm = 1;
        widthADX = 2;
    }
    //--------------------------------------------------------------------------
    @Override
    public String getChartName()
    {
        // The period is formatted into a localized resource string, so the default chart name
        // carries 21.
        return String.format(Common.locale, kernel.loadString(R.string.IDS_ADX_FORMAT),
			Common.toString(getPeriod()));
    }
    //--------------------------------------------------------------------------
    @Override
    public void loadStates(SharedPreferences sp)
    {
        // Each key falls back to the current value, so a missing key keeps that setting; setPeriod
        // and setMAType return early when nothing changes, while setOffset always resets.
        setPeriod(sp.getInt("period", getPeriod()));
        setOffset(sp.getInt("offset", getOffset()));
        setMAType(sp.getInt("maType", getMAType()));
        setColorDIp(sp.getInt("colorDIp", getColorDIp()));
        setColorDIm(sp.getInt("colorDIm", getColorDIm()));
        setColorADX(sp.getInt("colorADX", getColorADX()));
        setStyleDIp(sp.getInt("styleDIp", getStyleDIp()));
        setStyleDIm(sp.getInt("styleDIm", getStyleDIm()));
        setStyleADX(sp.getInt("styleADX", getStyleADX()));
        setWidthDIp(sp.getInt("widthDIp", getWidthDIp()));
        setWidthDIm(sp.getInt("widthDIm", getWidthDIm()));
        setWidthADX(sp.getInt("widthADX", getWidthADX()));
    }
    //-----------------------------------------------------------------------
    @Override
    public void saveStates(SharedPreferences sp)
    {
        //---------
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();

            // chart_type, which is 10 for this class, is written with the settings; loadStates
            // does not read it back.
            ed.putInt("chart_type", chart_type);
            ed.putInt("period", getPeriod());
            ed.putInt("offset", getOffset());
            ed.putInt("maType", getMAType());
            ed.putInt("colorDIp", getColorDIp());
            ed.putInt("colorDIm", getColorDIm());
            ed.putInt("colorADX", getColorADX());
            ed.putInt("styleDIp", getStyleDIp());
            ed.putInt("styleDIm", getStyleDIm());
            ed.putInt("styleADX", getStyleADX());
            ed.putInt("widthDIp", getWidthDIp());
            ed.putInt("widthDIm", getWidthDIm());
            ed.putInt("widthADX", getWidthADX());

            // commit writes synchronously and returns whether the write succeeded; the result is
            // not used here.
            ed.commit();
        }
    }
    //--------------------------------------------------------------------------
    public int getPeriod()
    {
        // m_maDev can answer for all three averages because setPeriod writes the same value to
        // each of them.
        return m_maDev.getPeriod();
    }
    //--------------------------------------------------------------------------
    public int getOffset()
    {
        return offset;
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean isHasWindow()
    {
        return true;
    }
    //--------------------------------------------------------------------------
    @Override
    public float getMaxValue(int iStart, int iEnd)
    {
        // The scale is fixed at 0 to 100 for every window, but moveChart is still called so the
        // streams are positioned on the requested range.
        moveChart(iStart, iEnd);
        return 100.f;
    }
    //--------------------------------------------------------------------------
    @Override
    public float getMinValue(int iStart, int iEnd)
    {
        moveChart(iStart, iEnd);
        return 0.f;
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean moveChart(int iStart, int iEnd)
    {
        boolean b0 = false, b1 = false, b2 = false, b3 = false;
        // Each smoothing stage needs period extra older bars beyond iEnd, plus the offset when it
        // is positive; with period 21 and offset 0, p0 is 21.
        int p0 = getPeriod() + Math.max(0, getOffset());

        // The DI streams get two stages of margin (iEnd + 42 in that example) because they feed
        // the DI averages, which feed m_dev, which feeds m_maDev; ADXDIStream.moveChart ignores
        // both arguments and takes its range from the source chart.
        b0 = m_diPlus.moveChart(chart.getFirstIndex(), p0 + iEnd + p0);
        b1 = m_diMinus.moveChart(chart.getFirstIndex(), p0 + iEnd + p0);
        // m_dev gets one stage of margin and passes the same range to the two DI averages; m_maDev
        // needs nothing beyond iEnd.
        b2 = m_dev.moveChart(chart.getFirstIndex(), p0 + iEnd);
        b3 = m_maDev.moveChart(chart.getFirstIndex(), iEnd);
        // Each stage is called into its own variable first, so the OR cannot skip any of them; the
        // result is true if any stage returned true.
        return (b0 || b1 || b2 || b3);
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean addBar()
    {
        boolean b0 = false, b1 = false, b2 = false, b3 = false;

        // The order matches moveChart: raw DI streams first, then the deviation stage, which also
        // updates the DI averages, then the ADX average.
        b0 = m_diPlus.addBar();
        b1 = m_diMinus.addBar();
        b2 = m_dev.addBar();
        b3 = m_maDev.addBar();
        return (b0 || b1 || b2 || b3);
    }
    //--------------------------------------------------------------------------
    @Override
    public void resetColors()
    {
        colorDIp = getDefaultColor(49);
        colorDIm = getDefaultColor(41);
        colorADX = getDefaultColor(50);
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean reset()
    {
        // Resetting m_dev also resets the two DI averages.
        m_diPlus.reset();
        m_diMinus.reset();
        m_dev.reset();
        m_maDev.reset();
        return true;
    }
    //--------------------------------------------------------------------------
    @Override
    public boolean onQuote()
    {
        boolean b0 = false, b1 = false, b2 = false, b3 = false;

        b0 = m_diPlus.onQuote();
        b1 = m_diMinus.onQuote();
        b2 = m_dev.onQuote();
        b3 = m_maDev.onQuote();
        return (b0 || b1 || b2 || b3);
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
        int i, ix = 0;
        float v0;
        //------------
        for (i = iStart; i <= iEnd; i++)
        {
            // Bars holding the null marker are left out of the point list, and ix counts the
            // points kept.
            v0 = getDIpValue(i);
            if (!Common.Is_NL(v0))
            {
                pt_list[ix].x = xProvider.getX(i);
                pt_list[ix++].y = yProvider.getY(v0);
            }
        }
        // The width setting multiplies the base lineWeight, so by default the ADX line gets twice
        // the weight of the DI lines.
        p.drawPolyLine(pt_list, ix, colorDIp, lineWeight * widthDIp, styleDIp);
        //------------
        ix = 0;
        for (i = iStart; i <= iEnd; i++)
        {
            v0 = getDImValue(i);
            if (!Common.Is_NL(v0))
            {
                pt_list[ix].x = xProvider.getX(i);
                pt_list[ix++].y = yProvider.getY(v0);
            }
        }
        p.drawPolyLine(pt_list, ix, colorDIm, lineWeight * widthDIm, styleDIm);
        //------------
        ix = 0;
        for (i = iStart; i <= iEnd; i++)
        {
            // getValue returns the ADX value itself, read from m_maDev with the offset applied.
            v0 = getValue(i);
            if (!Common.Is_NL(v0))
            {
                pt_list[ix].x = xProvider.getX(i);
                pt_list[ix++].y = yProvider.getY(v0);
            }
        }
        p.drawPolyLine(pt_list, ix, colorADX, lineWeight * widthADX, styleADX);
        //-----------
        return true;
    }
    //--------------------------------------------------------------------------
    public int getMAType()
    {
        return m_maDev.getMAType();
    }
    //--------------------------------------------------------------------------
    public int getColorDIp()
    {
        return colorDIp;
    }
    //--------------------------------------------------------------------------
    public int getColorDIm()
    {
        return colorDIm;
    }
    //--------------------------------------------------------------------------
    public int getColorADX()
    {
        return colorADX;
    }
    //--------------------------------------------------------------------------
    public int getStyleDIp()
    {
        return styleDIp;
    }
    //--------------------------------------------------------------------------
    public int getStyleDIm()
    {
        return styleDIm;
    }
    //--------------------------------------------------------------------------
    public int getStyleADX()
    {
        return styleADX;
    }
    //--------------------------------------------------------------------------
    public int getWidthDIp()
    {
        return widthDIp;
    }
    //--------------------------------------------------------------------------
    public int getWidthDIm()
    {
        return widthDIm;
    }
    //--------------------------------------------------------------------------
    public int getWidthADX()
    {
        return widthADX;
    }
    //--------------------------------------------------------------------------
    public void setPeriod(int v)
    {
        // Only m_maPlus is compared, because this method keeps all three averages equal; an
        // unchanged period leaves the chain untouched.
        if (m_maPlus.getPeriod() == v)
        {
            return;
        }
        m_maPlus.setPeriod(v);
        m_maMinus.setPeriod(v);
        m_maDev.setPeriod(v);
        reset();
    }
    //--------------------------------------------------------------------------
    public void setOffset(int v)
    {
        // Unlike setPeriod, this resets even when the offset is unchanged.
        offset = v;
        reset();
    }
    //--------------------------------------------------------------------------
    public void setMAType(int v)
    {
        if (m_maPlus.getMAType() == v)
        {
            return;
        }
        m_maPlus.setMAType(v);
        m_maMinus.setMAType(v);
        m_maDev.setMAType(v);
        reset();
    }
    //--------------------------------------------------------------------------
    public void setColorDIp(int v)
    {
        colorDIp = v;
    }
    //--------------------------------------------------------------------------
    public void setColorDIm(int v)
    {
        colorDIm = v;
    }
    //----------------------------------------------------------------------
    public void setColorADX(int v)
    {
        colorADX = v;
    }
    //--------------------------------------------------------------------------
    public void setStyleDIp(int v)
    {
        styleDIp = v;
    }
    //--------------------------------------------------------------------------
    public void setStyleDIm(int v)
    {
        styleDIm = v;
    }
    //--------------------------------------------------------------------------
    public void setStyleADX(int v)
    {
        styleADX = v;
    }
    //----------------------------------------------------------------------
    public void setWidthDIp(int v)
    {
        widthDIp = v;
    }
    //----------------------------------------------------------------------
    public void setWidthDIm(int v)
    {
        widthDIm = v;
    }
    //----------------------------------------------------------------------
    public void setWidthADX(int v)
    {
        widthADX = v;
    }
    //--------------------------------------------------------------------------
    public IChart getChart()
    {
        return chart;
    }
    //--------------------------------------------------------------------------
    float getDIpValue(int bar)
    {
        // Higher indexes are older bars (the DI stream reads bar + 1 as the previous bar), so a
        // positive offset shows an older value; with offset 2, bar 5 shows the value computed for
        // bar 7.
        bar += getOffset();
        return m_maPlus.getValue(bar);
    }
    //--------------------------------------------------------------------------
    float getDImValue(int bar)
    {
        bar += getOffset();
        return m_maMinus.getValue(bar);
    }
    //--------------------------------------------------------------------------
    @Override
    public float getValue(int bar)
    {
        bar += getOffset();
        return m_maDev.getValue(bar);
    }
    //--------------------------------------------------------------------------
    @Override
    public int getRatePrecision()
    {
        // Decimal digits come from the kernel's chart setting, not from this indicator's 0 to 100
        // range.
        return kernel.getChartDecDigCount();
    }
}
//------------------------------------------------------------------------------
