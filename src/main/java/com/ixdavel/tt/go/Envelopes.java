/*
 * Draws moving-average envelopes. One MovingAverage over the parent supplies the centre line, and
 * the upper and lower bands are that average scaled by 1 plus and minus deviation percent. Period,
 * offset, MA type and calculation type are forwarded to that average, while the three colours, the
 * shared style and width, and the deviation are kept here. The vertical range widens the average's
 * own range by the same factors, and changing the deviation resets the average.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

// Moving Average Envelopes
public class Envelopes extends IChart {
    public Envelopes(IChart parent, IXProvider x, IYProvider y) {
        super(parent, x, y);
        chart_type = 4;
        ma = new MovingAverage(parent, x, y);
        setPeriod(21);
        setOffset(0);
        setMAType(0);
        setCalcType(0);
        // Assigned directly, so construction does not call reset; the value is a percentage, so
        // 0.30 means 0.3 percent.
        deviation = 0.30f;
        selected = false;
        style = 0;
        width = 1;
        resetColors();
    }

    /**
     * Missing keys keep current values; setDeviation resets the average only when the loaded
     * deviation differs.
     */
    public void loadStates(SharedPreferences sp) {
        setPeriod(sp.getInt("period", getPeriod()));
        setOffset(sp.getInt("offset", getOffset()));
        setMAType(sp.getInt("maType", getMAType()));
        setCalcType(sp.getInt("calcType", getCalcType()));
        setColorDn(sp.getInt("colorDn", getColorDn()));
        setColorMA(sp.getInt("colorMA", getColorMA()));
        setColorUp(sp.getInt("colorUp", getColorUp()));
        setStyle(sp.getInt("style", getStyle()));
        setWidth(sp.getInt("width", getWidth()));
        setDeviation(sp.getFloat("deviation", getDeviation()));
    }

    public void saveStates(SharedPreferences sp) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("chart_type", chart_type);

            editor.putInt("period", getPeriod());
            editor.putInt("offset", getOffset());
            editor.putInt("maType", getMAType());
            editor.putInt("calcType", getCalcType());
            editor.putInt("colorDn", getColorDn());
            editor.putInt("colorMA", getColorMA());
            editor.putInt("colorUp", getColorUp());
            editor.putInt("style", getStyle());
            editor.putInt("width", getWidth());

            editor.putFloat("deviation", getDeviation());

            editor.commit();
        }
    }

    public String getChartName() {
        return String.format(Common.locale, kernel.loadString(R.string.IDS_ENVELOPES_FORMAT),
                Common.toString(getPeriod()), Common.toString(getDeviation(), 2));
    }

    /**
     * getValue and getMAValue both return the centre line.
     */
    public float getValue(int i) {
        return ma.getValue(i);
    }

    public float getMAValue(int i) {
        return ma.getValue(i);
    }

    /**
     * A null average passes through unchanged. For an average of 200 and deviation 0.30 the upper
     * band is 200 × 1.003 = 200.6; the product is computed in double and narrowed back to float by
     * the compound assignment.
     */
    public float getUpValue(int i) {
        float range = ma.getValue(i);
        if(!Common.Is_NL(range))
            range *= ((100.0 + getDeviation()) / 100.0);
        return range;
    }

    /**
     * Mirrors getUpValue with the factor 1 − deviation/100; the same example gives 199.4.
     */
    public float getDnValue(int i) {
        float range = ma.getValue(i);
        if(!Common.Is_NL(range))
            range *= ((100.0 - getDeviation()) / 100.0);
        return range;
    }

    public boolean moveChart(int first, int delta) {
        return ma.moveChart(first, delta);
    }

    public boolean addBar() {
        return ma.addBar();
    }

    public boolean onQuote() {
        return ma.onQuote();
    }

    /**
     * Scaling the average's maximum by the upper factor gives the top of the upper band, so the
     * band stays inside the axis range; a null result is returned unchanged.
     */
    public float getMaxValue(int first, int last) {
        float range = ma.getMaxValue(first, last);
        if(!Common.Is_NL(range))
            range *= ((100.0 + getDeviation()) / 100.0);
        return range;
    }

    /**
     * The bottom of the range is the average's minimum scaled by the lower factor.
     */
    public float getMinValue(int first, int last)
    {
        float range = ma.getMinValue(first, last);
        if(!Common.Is_NL(range))
            range *= ((100.0 - getDeviation()) / 100.0);
        return range;
    }

    /**
     * The three passes each refill pt_list from index 0 and skip null values. They draw the lower
     * band, the average and the upper band in that order, each in its own colour but with one
     * shared thickness and style.
     */
    public boolean draw(Painter painter, int first, int last) {
        if (!super.draw(painter, first, last)) {
            return false;
        }

        float thickness = lineWeight * width;

        int j = 0;
        for (int i = first; i <= last; i++) {
            float v = getDnValue(i);
            if (v != Common._TRATE_NULL_) {
                pt_list[j].x = xProvider.getX(i);
                pt_list[j].y = yProvider.getY(v);
                j++;
            }
        }

        painter.drawPolyLine(pt_list, j, colorDn, thickness, style);

        j = 0;
        for (int i = first; i <= last; i++) {
            float v = getMAValue(i);
            if (v != Common._TRATE_NULL_) {
                pt_list[j].x = xProvider.getX(i);
                pt_list[j].y = yProvider.getY(v);
                j++;
            }
        }
        painter.drawPolyLine(pt_list, j, colorMA, thickness, style);

        j = 0;
        for (int i = first; i <= last; i++) {
            float v = getUpValue(i);
            if (v != Common._TRATE_NULL_) {
                pt_list[j].x = xProvider.getX(i);
                pt_list[j].y = yProvider.getY(v);
                j++;
            }
        }
        painter.drawPolyLine(pt_list, j, colorUp, thickness, style);
        return true;
    }

    /**
     * All three lines start with the same default colour.
     */
    public void resetColors() {
        setColorDn(getDefaultColor(40));
        setColorUp(getDefaultColor(40));
        setColorMA(getDefaultColor(40));
    }

    /**
     * Only the wrapped average holds computed state, so resetting it resets the indicator.
     */
    public boolean reset() {
        return ma.reset();
    }

    public int getMAType() {
        return ma.getMAType();
    }

    public int getCalcType() {
        return ma.getCalcType();
    }

    public int getPeriod() {
        return ma.getPeriod();
    }

    public int getOffset() {
        return ma.getOffset();
    }

    //Colors
    public int getColorDn() {
        return colorDn;
    }

    public int getColorMA() {
        return colorMA;
    }

    public int getColorUp() {
        return colorUp;
    }

    //Styles
    public int getStyle() {
        return style;
    }

    //Widths
    public int getWidth() { return width; }

    public float getDeviation() {
        return deviation;
    }

    public void setMAType(int value) {
        ma.setMAType(value);
    }

    public void setCalcType(int value) {
        ma.setCalcType(value);
    }

    public void setPeriod(int value) {
        ma.setPeriod(value);
    }

    public void setOffset(int value) {
        ma.setOffset(value);
    }

    //Colors
    public void setColorDn(int c) {
        this.colorDn = c;
    }

    public void setColorMA(int c) {
        this.colorMA = c;
    }

    public void setColorUp(int c) {
        this.colorUp = c;
    }

    //Styles
    public void setStyle(int s) {
        this.style = s;
    }

    //Widths
    public void setWidth(int w) {
        this.width = w;
    }

    /**
     * An equal value returns early; otherwise the value is stored and reset() clears the wrapped
     * average.
     */
    public void setDeviation(float value) {
        if (deviation == value) { return; }

        deviation = value;
        reset();
    }

    MovingAverage ma;
    int colorDn, colorMA, colorUp;
    int style;
    int width;
    float deviation;
    boolean selected;
}
