/*
 * Computes the DeMarker ratio from two DeMStream series, one of high increases and one of low
 * decreases, each smoothed by a moving average that shares one period and offset. The value is the
 * smoothed max divided by the sum of both. A volume stream with its own 8-period average is
 * carried alongside, and that average also holds the line colour, style and width. moveChart,
 * addBar, onQuote and reset are each forwarded to all six components.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

// DeMarker Oscillator
public class DeMarker extends IChart {
    public DeMarker(IChart parent, IXProvider x, IYProvider y) {
        super(parent, x, y);
        chart_type = 19;
        deMax = new DeMStream(parent, true);
        deMin = new DeMStream(parent, false);
        maDeMax = new MovingAverage(deMax, null, null, 14);
        maDeMin = new MovingAverage(deMin, null, null, 14);
        volume = new VolumeStream(parent);
        maVolume = new MovingAverage(volume, xProvider, yProvider, 8, 0);
        setPeriod(14);
        setOffset(0);
        selected = false;
        resetColors();
        setStyle(0);
        setWidth(1);
    }

    public boolean isHasWindow() { return true; }

    /**
     * Each key falls back to the current value, so a missing key keeps the constructor defaults.
     */
    public void loadStates(SharedPreferences sp) {
        setPeriod(sp.getInt("period", getPeriod()));
        setOffset(sp.getInt("offset", getOffset()));
        setColor(sp.getInt("color", getColor()));
        setStyle(sp.getInt("style", getStyle()));
        setWidth(sp.getInt("width", getWidth()));
    }

    /**
     * A null store is ignored; chart_type is written with the settings, and commit writes
     * synchronously.
     */
    public void saveStates(SharedPreferences sp) {
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("chart_type", chart_type);

            editor.putInt("period", getPeriod());
            editor.putInt("offset", getOffset());
            editor.putInt("color", getColor());
            editor.putInt("style", getStyle());
            editor.putInt("width", getWidth());

            editor.commit();
        }
    }

    public String getChartName() {
        return String.format(Common.locale, kernel.loadString(R.string.IDS_DEM_FORMAT),
                Common.toString(getPeriod()));
    }

    /**
     * Shows one more decimal digit than the chart's own precision.
     */
    public int getRatePrecision() { return kernel.getChartDecDigCount() + 1; }

    /**
     * Returns the null marker if either average is unavailable and 0 when their sum is zero; for
     * demax 0.6 and demin 0.2 the value is 0.6 / 0.8 = 0.75.
     */
    public float getValue(int i) {
        float demax = maDeMax.getValue(i);
        float demin = maDeMin.getValue(i);
        if (Common.Is_NL(demax) || Common.Is_NL(demin)) {
            return Common._TRATE_NULL_;
        }

        float d = demax + demin;
        if (d != 0.0f) {
            return demax / d;
        } else {
            return 0.0f;
        }
    }

    public double getVolume(int i) {
        return maVolume.getValue(i);
    }

    public boolean moveChart(int first, int delta) {
        // Each result is stored before combining so that all six calls run; a direct || chain
        // would stop at the first true.
        boolean ret1, ret2, ret3, ret4, ret5, ret6;
        // Only a positive offset widens the margin. With period 14, offset 0 and the volume
        // average at its initial period 8, the streams move by delta + 15, their averages by delta
        // + 14, the volume stream by delta + 23 and its average by delta + 15.
        int period = getPeriod() + Math.max(0, getOffset());
        ret1 = deMax.moveChart(first, delta + period + 1);
        ret2 = deMin.moveChart(first, delta + period + 1);
        ret3 = maDeMax.moveChart(first, delta + period);
        ret4 = maDeMin.moveChart(first, delta + period);
        ret5 = volume.moveChart(first, delta + period + maVolume.getPeriod() + 1);
        ret6 = maVolume.moveChart(first, delta + period + 1);
        return ret1 || ret2 || ret3 || ret4 || ret5 || ret6;
    }

    public boolean addBar() {
        boolean ret1 = deMax.addBar();
        boolean ret2 = deMin.addBar();
        boolean ret3 = maDeMax.addBar();
        boolean ret4 = maDeMin.addBar();
        boolean ret5 = volume.addBar();
        boolean ret6 = maVolume.addBar();
        return ret1 || ret2 || ret3 || ret4 || ret5 || ret6;
    }

    public boolean onQuote() {
        boolean ret1 = deMax.onQuote();
        boolean ret2 = deMin.onQuote();
        boolean ret3 = maDeMax.onQuote();
        boolean ret4 = maDeMin.onQuote();
        boolean ret5 = volume.onQuote();
        boolean ret6 = maVolume.onQuote();
        return ret1 || ret2 || ret3 || ret4 || ret5 || ret6;
    }

    /**
     * super still runs, but its result is discarded and the scale is fixed to 0..1.
     */
    public float getMaxValue(int first, int last) {
        super.getMaxValue(first, last);
        return 1.0f;
    }

    public float getMinValue(int first, int last) {
        super.getMinValue(first, last);
        return 0.0f;
    }

    public boolean draw(Painter painter, int first, int last) {
        if (!super.draw(painter, first, last)) {
            return false;
        }

        float thickness = lineWeight * getWidth();

        // Bars holding the null marker are skipped, so the polyline joins the points on both sides
        // of a gap and j counts only stored points.
        int j = 0;
        for (int i = first; i <= last; i++) {
            float v = getValue(i);
            if (v != Common._TRATE_NULL_) {
                pt_list[j].x = xProvider.getX(i);
                pt_list[j].y = yProvider.getY(v);
                j++;
            }
        }

        painter.drawPolyLine(pt_list, j, getColor(), thickness, getStyle());
        return true;
    }

    //Colors
    public int getColor() {
        return maVolume.getColor();
    }

    public void setColor(int value) {
        maVolume.setColor(value);
    }

    public void resetColors() {
        setColor(getDefaultColor(45));
    }

    public boolean reset() {
        deMax.reset();
        deMin.reset();
        maDeMax.reset();
        maDeMin.reset();
        volume.reset();
        maVolume.reset();
        return true;
    }

    /**
     * The setters give maDeMin the same period and offset, so reading maDeMax is enough.
     */
    public int getPeriod() {
        return maDeMax.getPeriod();
    }

    public int getOffset() {
        return maDeMax.getOffset();
    }

    public int getStyle() { return maVolume.getStyle(); }

    public int getWidth() { return maVolume.getWidth(); }

    public void setPeriod(int value) {
        maDeMax.setPeriod(value);
        maDeMin.setPeriod(value);
    }

    public void setOffset(int value) {
        maDeMax.setOffset(value);
        maDeMin.setOffset(value);
    }

    public void setStyle(int value) {
        maVolume.setStyle(value);
    }

    public void setWidth(int value) {
        maVolume.setWidth(value);
    }

    MovingAverage maDeMax, maDeMin;
    DeMStream deMax, deMin;
    boolean selected;
    VolumeStream volume;
    MovingAverage maVolume;
}
