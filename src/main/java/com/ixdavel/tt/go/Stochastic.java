/*
 * Computes a stochastic indicator as a chain of three streams: a base stream of 0–100 readings
 * over the parent chart, a quick moving average of that base, and a slow moving average of the
 * quick line. Each lifecycle call (moveChart, addBar, onQuote, reset) is passed along the chain in
 * base, quick, slow order, so every stream is updated after the one it reads from. Settings live
 * in the streams themselves, and setters that change the calculation reset the whole chain. draw
 * plots the quick and slow lines in their own window with a fixed 0–100 scale.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class Stochastic extends IChart {
    StochasticBaseStream base;
    MovingAverage quick;
    boolean selected;
    MovingAverage slow;

    public Stochastic(IChart pchart, IXProvider x, IYProvider y) {
        super(pchart, x, y);
        this.chart_type = 8;
        // Quick reads from base and slow reads from quick, which fixes the update order used
        // throughout.
        this.base = new StochasticBaseStream(pchart);
        this.quick = new MovingAverage(this.base, x, y);
        this.slow = new MovingAverage(this.quick, x, y);
        // Every period setter resets all three streams, so the defaults are applied one after
        // another, each with a reset.
        setPeriodQuick(5);
        setPeriodSlow(3);
        setPeriodBase(3);
        setOffset(0);
        setMAType(0);
        this.selected = false;
        resetColors();
        setStyleQuick(0);
        setStyleSlow(1);
        setWidthQuick(1);
        setWidthSlow(1);
    }

    public String getChartName() {
        return String.format(Common.locale, this.kernel.loadString(R.string.IDS_STOCHASTIC_FORMAT), new Object[]{Common.toString(getPeriodBase()), Common.toString(getPeriodQuick()), Common.toString(getPeriodSlow())});
    }

    public void loadStates(SharedPreferences pref) {
        // Each key falls back to the current setting, so a missing key keeps what is set now.
        // Every period, offset and MA-type setter resets the chain again.
        setPeriodQuick(pref.getInt("periodQuick", getPeriodQuick()));
        setPeriodSlow(pref.getInt("periodSlow", getPeriodSlow()));
        setPeriodBase(pref.getInt("periodBase", getPeriodBase()));
        setOffset(pref.getInt("offset", getOffset()));
        setMAType(pref.getInt("maType", getMAType()));
        setColorQuick(pref.getInt("colorQuick", getColorQuick()));
        setColorSlow(pref.getInt("colorSlow", getColorSlow()));
        setStyleQuick(pref.getInt("styleQuick", getStyleQuick()));
        setStyleSlow(pref.getInt("styleSlow", getStyleSlow()));
        setWidthQuick(pref.getInt("widthQuick", getWidthQuick()));
        setWidthSlow(pref.getInt("widthSlow", getWidthSlow()));
    }

    public void saveStates(SharedPreferences pref) {
        // A null preferences object is ignored. commit writes synchronously and its boolean result
        // is not checked.
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            // chart_type is stored along with the settings but is not read back by loadStates.
            editor.putInt("chart_type", this.chart_type);
            editor.putInt("periodQuick", getPeriodQuick());
            editor.putInt("periodSlow", getPeriodSlow());
            editor.putInt("periodBase", getPeriodBase());
            editor.putInt("offset", getOffset());
            editor.putInt("maType", getMAType());
            editor.putInt("colorQuick", getColorQuick());
            editor.putInt("colorSlow", getColorSlow());
            editor.putInt("styleQuick", getStyleQuick());
            editor.putInt("styleSlow", getStyleSlow());
            editor.putInt("widthQuick", getWidthQuick());
            editor.putInt("widthSlow", getWidthSlow());
            editor.commit();
        }
    }

    public float getValue(int bar) {
        // The quick line is reported as the chart value.
        return getQValue(bar);
    }

    public float getMaxValue(int first, int last) {
        // Brings the streams up to date and then returns the fixed upper bound of the scale.
        moveChart(first, last);
        return 100.0f;
    }

    public float getMinValue(int first, int last) {
        moveChart(first, last);
        return 0.0f;
    }

    public boolean moveChart(int first_index, int count) {
        // every stream is moved, so no short-circuit here
        boolean base_moved = this.base.moveChart(first_index, (this.quick.getPeriod() + Math.max(0, getOffset())) + count + (this.slow.getPeriod() + Math.max(0, getOffset())));
        boolean quick_moved = this.quick.moveChart(first_index, this.slow.getPeriod() + Math.max(0, getOffset()) + count);
        boolean slow_moved = this.slow.moveChart(first_index, count);
        return base_moved || quick_moved || slow_moved;
    }

    public boolean addBar() {
        // Each stream is advanced before the results are combined, so a true from base does not
        // stop quick or slow from advancing.
        boolean base_added = this.base.addBar();
        boolean quick_added = this.quick.addBar();
        boolean slow_added = this.slow.addBar();
        return base_added || quick_added || slow_added;
    }

    public boolean onQuote() {
        // Same pattern as addBar: all three streams see the quote, and the result is true if any
        // of them changed.
        boolean base_changed = this.base.onQuote();
        boolean quick_changed = this.quick.onQuote();
        boolean slow_changed = this.slow.onQuote();
        return base_changed || quick_changed || slow_changed;
    }

    public boolean draw(Painter painter, int first_index, int last_index) {
        int i;
        float value;
        if (!super.draw(painter, first_index, last_index)) {
            return false;
        }
        float w = this.lineWeight * ((float) getWidthQuick());
        int c = 0;
        // Bars whose value is the empty marker are skipped and c counts only the kept points, so
        // the polyline joins across gaps. pt_list is reused for both lines.
        for (i = first_index; i <= last_index; i++) {
            value = getQValue(i);
            if (!Common.Is_NL(value)) {
                this.pt_list[c].y = this.yProvider.getY(value);
                this.pt_list[c].x = this.xProvider.getX(i);
                c++;
            }
        }
        painter.drawPolyLine(this.pt_list, c, getColorQuick(), w, getStyleQuick());
        w = this.lineWeight * ((float) getWidthSlow());
        c = 0;
        // Second pass refills the same point list from the start for the slow line.
        for (i = first_index; i <= last_index; i++) {
            value = getSValue(i);
            if (!Common.Is_NL(value)) {
                this.pt_list[c].y = this.yProvider.getY(value);
                this.pt_list[c].x = this.xProvider.getX(i);
                c++;
            }
        }
        painter.drawPolyLine(this.pt_list, c, getColorSlow(), w, getStyleSlow());
        return true;
    }

    public void resetColors() {
        setColorQuick(getDefaultColor(51));
        setColorSlow(getDefaultColor(41));
    }

    public boolean reset() {
        // Streams are reset in chain order, and the method always reports success.
        this.base.reset();
        this.quick.reset();
        this.slow.reset();
        return true;
    }

    public int getPeriodQuick() {
        return this.quick.getPeriod();
    }

    public int getPeriodSlow() {
        return this.slow.getPeriod();
    }

    public int getPeriodBase() {
        return this.base.getPeriod();
    }

    public int getOffset() {
        // The offset is kept only in the base stream.
        return this.base.getOffset();
    }

    public int getMAType() {
        // The MA type is read from quick, while setMAType writes it to both averages so they stay
        // the same.
        return this.quick.getMAType();
    }

    public int getColorQuick() {
        return this.quick.getColor();
    }

    public int getColorSlow() {
        return this.slow.getColor();
    }

    public int getStyleQuick() {
        return this.quick.getStyle();
    }

    public int getStyleSlow() {
        return this.slow.getStyle();
    }

    public int getWidthQuick() {
        return this.quick.getWidth();
    }

    public int getWidthSlow() {
        return this.slow.getWidth();
    }

    public void setPeriodQuick(int period) {
        this.quick.setPeriod(period);
        reset();
    }

    public void setPeriodSlow(int period) {
        this.slow.setPeriod(period);
        reset();
    }

    public void setPeriodBase(int period) {
        this.base.setPeriod(period);
        reset();
    }

    public void setOffset(int offset) {
        this.base.setOffset(offset);
        reset();
    }

    public void setMAType(int ma_type) {
        this.quick.setMAType(ma_type);
        this.slow.setMAType(ma_type);
        reset();
    }

    public void setColorQuick(int color) {
        // Color, style and width setters only change appearance and do not reset the streams.
        this.quick.setColor(color);
    }

    public void setColorSlow(int color) {
        this.slow.setColor(color);
    }

    public void setStyleQuick(int style) {
        this.quick.setStyle(style);
    }

    public void setStyleSlow(int style) {
        this.slow.setStyle(style);
    }

    public void setWidthQuick(int width) {
        this.quick.setWidth(width);
    }

    public void setWidthSlow(int width) {
        this.slow.setWidth(width);
    }

    public float getQValue(int bar) {
        return this.quick.getValue(bar);
    }

    public float getSValue(int bar) {
        return this.slow.getValue(bar);
    }

    public int getRatePrecision() {
        // Values are shown with no decimal places.
        return 0;
    }

    public boolean isHasWindow() {
        return true;
    }
}
