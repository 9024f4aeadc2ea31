package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

/**
 * Gator
 *
 */
public class Gator extends IChart{

    MovingAverage ma_ba, ma_ra, ma_ga; // the three Alligator moving averages
    int colorUp, colorDn;
    boolean selected;
    int widthUp, widthDn;

    /**
     * Initialize of chart
     *
     * @param kernel parent chart
     * @param xProvider
     * @param yProvider
     */
    public Gator(IChart kernel, IXProvider xProvider, IYProvider yProvider) {
        super(kernel, xProvider, yProvider);
        // Every setter called below runs reset(), which reads all three averages, so they must be
        // created before setMAType and setCalcType are called.
        chart_type = 16;
        selected = false;
        // The three averages default to periods 13, 8 and 5 with forward offsets of 8, 5 and 3.
        ma_ba = new MovingAverage(kernel, xProvider, yProvider, 13);
        ma_ba.setOffset(8);
        ma_ra = new MovingAverage(kernel, xProvider, yProvider, 8);
        ma_ra.setOffset(5);
        ma_ga = new MovingAverage(kernel, xProvider, yProvider, 5);
        ma_ga.setOffset(3);
        setMAType(2);
        setCalcType(5);
        // The colors are read back by draw() only, so their order against the averages does not
        // matter.
        resetColors();
        setWidthUp(1);
        setWidthDn(1);
    }

    /**
     *
     *
     * @return get data  precision
     */
        @Override
        public int getRatePrecision() {
            return kernel.getChartDecDigCount();
        }

    /**
     * Get name of chart
     *
     * @return name of chart
     */
    @Override
    public String getChartName() {
        // The periods are read from the averages on every call, so the name follows changes made
        // through the setters.
        return String.format(Common.locale, kernel.loadString(R.string.IDS_GATOR_FORMAT),
                Common.toString(getBAPeriod()), Common.toString(getRAPeriod()), Common.toString(getGAPeriod()));
    }

    /**
     * Load chart properties from SharedPreferences
     *
     * @return void
     */
    @Override
    public void loadStates(SharedPreferences sps) {
        // loads periods, offsets, types, colors and widths from sps
        setBAPeriod( sps.getInt("periodBA", getBAPeriod()) );
        setRAPeriod( sps.getInt("periodRA", getRAPeriod()) );
        setGAPeriod( sps.getInt("periodGA", getGAPeriod()) );

        setBAOffset( sps.getInt("offsetBA", getBAOffset()) );
        setRAOffset( sps.getInt("offsetRA", getRAOffset()) );
        setGAOffset( sps.getInt("offsetGA", getGAOffset()) );

        setMAType( sps.getInt("maType", getMAType()) );
        setCalcType( sps.getInt("calcType", getCalcType()) );

        setColorDn(sps.getInt("colorDn", getColorDn()));
        setColorUp(sps.getInt("colorUp", getColorUp()));

        setWidthUp(sps.getInt("widthUp", getWidthUp()));
        setWidthDn(sps.getInt("widthDn", getWidthDn()));
    }

    /**
     * Save chart properties in SharedPreferences
     *
     * @return void
     */
    @Override
    public void saveStates(SharedPreferences sps) {
        // save into sps periods, offsets, types, colors and widths
        if (sps != null) {
            SharedPreferences.Editor edit = sps.edit();
            // chart_type is written alongside the settings but loadStates never reads it back.
            edit.putInt("chart_type", chart_type);

            edit.putInt("periodBA", getBAPeriod());
            edit.putInt("periodRA", getRAPeriod());
            edit.putInt("periodGA", getGAPeriod());
            edit.putInt("offsetBA", getBAOffset());
            edit.putInt("offsetRA", getRAOffset());
            edit.putInt("offsetGA", getGAOffset());

            // Only the type and calc type of ma_ba are saved. This is enough because setMAType and
            // setCalcType always give all three averages the same value.
            edit.putInt("maType", getMAType());
            edit.putInt("calcType", getCalcType());

            edit.putInt("colorDn", getColorDn());
            edit.putInt("colorUp", getColorUp());
            edit.putInt("widthDn", getWidthDn());
            edit.putInt("widthUp", getWidthUp());

            edit.commit();
        }
    }

    /**
     * Get value of chart for index. If value is NL then return NL
     *
     * @param index - bar index
     * @return value for index
     */
    @Override
    public float getValue(int index) {
        // return value of the upper histogram
        return getValue1(index);
    }

    /**
     * Get upper histogram value (|BA - RA|) for index. If value is NL then return NL
     *
     * @param index - bar index
     * @return value for index
     */
    public float getValue1(int index) {
        float vbull = ma_ba.getValue(index);
        float vbear = ma_ra.getValue(index);
        // Both averages need a value at this index. If either is missing, the fixed value in the
        // else branch is returned.
        if (!Common.Is_NL(vbull) && !Common.Is_NL(vbear) ) {
            return Math.abs(vbull - vbear);
        } else {
            return Common._TRATE_NULL_;
        }
    }

    /**
     * Get lower histogram value (-|RA - GA|) for index. If value is NL then return NL
     *
     * @param index - bar index
     * @return value for index
     */
    public float getValue2(int index) {
        float vbull = ma_ra.getValue(index);
        float vbear = ma_ga.getValue(index);
        if (!Common.Is_NL(vbull) && !Common.Is_NL(vbear) ) {
            // The sign is forced negative so this histogram always lies below zero, while
            // getValue1 always lies at or above it.
            return -Math.abs(vbull - vbear);
        } else {
            return Common._TRATE_NULL_;
        }
    }

    /**
     * Get max value of chart for range
     *
     * @param startIndex start index
     * @param endIndex   end index
     * @return max value of chart for range
     */
    @Override
    public float getMaxValue(int startIndex, int endIndex) {

        // If no bar in the range has both values, this starting value is returned unchanged.
        float result = Common._TRATE_NULL_;
        boolean first = true;
        moveChart(startIndex, endIndex);
        for (int i=startIndex; i<=endIndex; i++) {
            float tempBULL = getValue1(i);
            float tempBEAR = getValue2(i);

            // A bar counts only when both histograms have a value there.
            if (!Common.Is_NL(tempBULL) && !Common.Is_NL(tempBEAR)) {
                if (first) {
                    result = Math.max(tempBULL, tempBEAR);
                    first = false;
                }
                else {
                    result = Math.max(result, Math.max(tempBULL, tempBEAR));
                }
            }
        }

        return result;
    }

    /**
     * Get min value of chart for range
     *
     * @param startIndex start index
     * @param endIndex   end index
     * @return min value of chart for range
     */
    @Override
    public float getMinValue(int startIndex, int endIndex) {
        // As in getMaxValue, this start value is returned when no bar in the range qualifies.
        float result = Common._TRATE_NULL_;
        boolean first = true;
        moveChart(startIndex, endIndex);
        for (int i=startIndex; i<=endIndex; i++) {
            float tempBULL = getValue1(i);
            float tempBEAR = getValue2(i);

            if (!Common.Is_NL(tempBULL) && !Common.Is_NL(tempBEAR)) {
                if (first) {
                    result = Math.min(tempBULL, tempBEAR);
                    first = false;
                }
                else {
                    result = Math.min(result, Math.min(tempBULL, tempBEAR));
                }
            }
        }

        return result;
    }

    /**
     * Move of chart from start value to end value. If chart was changed then return true.
     *
     * @param startIndex start bar index
     * @param endIndex   end bar index
     * @return true if changed
     */
    @Override
    public boolean moveChart(int startIndex, int endIndex) {
        // move all moving averages and change first and last index
        int deep = Math.max(ma_ba.getPeriod(), Math.max(ma_ra.getPeriod(), ma_ga.getPeriod())) + getPeriod();
        boolean ba = ma_ba.moveChart(startIndex, endIndex + deep);
        boolean ra = ma_ra.moveChart(startIndex, endIndex + deep);
        boolean ga = ma_ga.moveChart(startIndex, endIndex + deep);
        // The valid range is where all three averages overlap, shortened by getPeriod() at the
        // end. The same two lines are repeated in addBar, onQuote and reset.
        firstIndex = Math.max(ma_ba.getFirstIndex(), Math.max(ma_ra.getFirstIndex(), ma_ga.getFirstIndex()));
        lastIndex = Math.min(ma_ba.getLastIndex(), Math.min(ma_ra.getLastIndex(), ma_ga.getLastIndex())) - getPeriod();
        // The result is true if any of the three averages changed.
        return ba || ra || ga;
    }

    /**
     * Add a new bar. If chart was changed then return true. Use in quote processing.
     *
     * @return true if chart was changed
     */
    @Override
    public boolean addBar() {

        // add bar to all averages and change first and last index
        boolean ba = ma_ba.addBar();
        boolean ra = ma_ra.addBar();
        boolean ga = ma_ga.addBar();
        firstIndex = Math.max(ma_ba.getFirstIndex(), Math.max(ma_ra.getFirstIndex(), ma_ga.getFirstIndex()));
        lastIndex = Math.min(ma_ba.getLastIndex(), Math.min(ma_ra.getLastIndex(), ma_ga.getLastIndex())) - getPeriod();
        return ba || ra || ga;
    }

    /**
     * Processing new quote. If value was produced then return true.
     * Use when tick is received.
     *
     * @return true if chart value was changed
     */
    @Override
    public boolean onQuote() {


        // process data for all averages and change first and last index
        boolean ba = ma_ba.onQuote();
        boolean ra = ma_ra.onQuote();
        boolean ga = ma_ga.onQuote();
        firstIndex = Math.max(ma_ba.getFirstIndex(), Math.max(ma_ra.getFirstIndex(), ma_ga.getFirstIndex()));
        lastIndex = Math.min(ma_ba.getLastIndex(), Math.min(ma_ra.getLastIndex(), ma_ga.getLastIndex())) - getPeriod();
        return ba || ra || ga;
    }

    /**
     * Drawes the chart
     *
     * @param painter a painter for bypass low level functions
     * @param startIndex start bar index
     * @param endIndex   end bar indexe
     * @return true if chart was drawed
     */
    @Override
    public boolean draw(Painter painter, int startIndex, int endIndex) {
        if (!super.draw(painter, startIndex, endIndex)) {
            return false;
        }
        // draw both histograms from the last bar back to the first one

        int startDraw = Math.min(endIndex, getLastIndex() - 1);

        float prevBULL = getValue1(startDraw + 1);
        float prevBEAR = getValue2(startDraw + 1);
        float currValue;
        int x;
        // Both histograms are drawn as vertical lines starting from the zero level.
        int y1 = yProvider.getY(0.0F);
        int y2;
        int f;

        f = startDraw;

        while (f >= startIndex ) {

            currValue = getValue1(f);
            x = xProvider.getX(f);

            // A bar is drawn only if it and the bar at f + 1 both have values. A gap at f + 1
            // therefore hides bar f.
            if (!Common.Is_NL(prevBULL) && !Common.Is_NL(currValue)) {
                y2 = yProvider.getY(currValue);
                // The magnitudes are compared, so the lower histogram gets colorUp when it grows
                // more negative.
                if (Math.abs(currValue) >= Math.abs(prevBULL)) {
                    painter.drawLine(x, y1, x, y2, colorUp, lineWeight * widthUp, 0);
                } else {
                    painter.drawLine(x, y1, x, y2, colorDn, lineWeight * widthDn, 0);
                }
            }

            currValue = getValue2(f);
            if (!Common.Is_NL(prevBEAR) && !Common.Is_NL(currValue)) {
                y2 = yProvider.getY(currValue);
                if (Math.abs(currValue) >= Math.abs(prevBEAR)) {
                    painter.drawLine(x, y1, x, y2, colorUp, lineWeight * widthUp, 0);
                } else {
                    painter.drawLine(x, y1, x, y2, colorDn, lineWeight * widthDn, 0);
                }
            }
            // These become the comparison values for bar f - 1 on the next pass.
            prevBULL = getValue1(f);
            prevBEAR = getValue2(f);
            f --;
        }


        return true;
    }

    @Override
    public void resetColors() {
        setColorDn(getDefaultColor(40));
        setColorUp(getDefaultColor(41));
    }

    /**
     * Reset all values of chart and reset indexes. Use for change properties.
     *
     * @return true if values were reset sucsessful
     */
    @Override
    public boolean reset() {
        ma_ba.reset();
        ma_ra.reset();
        ma_ga.reset();
        // Calling reset() is the only thing that brings firstIndex and lastIndex up to date after
        // a period, offset or type change.
        firstIndex = Math.max(ma_ba.getFirstIndex(), Math.max(ma_ra.getFirstIndex(), ma_ga.getFirstIndex()));
        lastIndex = Math.min(ma_ba.getLastIndex(), Math.min(ma_ra.getLastIndex(), ma_ga.getLastIndex())) - getPeriod();
        return true;
    }

    /**
     * Get period of the BA moving average
     *
     * @return BA period
     */
    public int getBAPeriod() {
        return ma_ba.getPeriod();
    }

    /**
     * Get period of the RA moving average
     *
     * @return RA period
     */
    public int getRAPeriod() {
        return ma_ra.getPeriod();
    }

    public int getGAPeriod() {
        return ma_ga.getPeriod();
    }

    public int getBAOffset() {
        return ma_ba.getOffset();
    }

    public int getRAOffset() {
        return ma_ra.getOffset();
    }

    public int getGAOffset() {
        return ma_ga.getOffset();
    }

    /**
     * Get type of moving averages
     *
     * @return type of moving averages
     */
    public int getMAType() {
        return ma_ba.getMAType();
    }

    /**
     * Get calculation type
     *
     * @return calc type
     */
    public int getCalcType() {
        return ma_ba.getCalcType();
    }

    public int getColorUp() {
        return colorUp;
    }

    public int getColorDn() {
        return colorDn;
    }

    public int getWidthUp() {
        return widthUp;
    }

    public int getWidthDn() {
        return widthDn;
    }

    /**
     * Set period of the BA moving average
     *
     * @param period
     */
    public void setBAPeriod(int period) {
        ma_ba.setPeriod(period);
        reset();

    }

       public void setRAPeriod(int period) {
        ma_ra.setPeriod(period);
          reset();
    }

    public void setGAPeriod(int period) {
        ma_ga.setPeriod(period);
        reset();
    }

    public void setBAOffset(int value) {
        ma_ba.setOffset(value);
        reset();
    }

        public void setRAOffset(int value) {
            ma_ra.setOffset(value);
            reset();
        }

    public void setGAOffset(int value) {
        ma_ga.setOffset(value);
        reset();
    }

    /**
     * Set type for moving averages
     *
     * @param type
     */
    public void setMAType(int type) {
        ma_ba.setMAType(type);
        ma_ra.setMAType(type);
        ma_ga.setMAType(type);
        reset();
    }

    /**
     * Set calc type for chart
     *
     * @param calcType
     */
    public void setCalcType(int calcType) {
        ma_ba.setCalcType(calcType);
        ma_ra.setCalcType(calcType);
        ma_ga.setCalcType(calcType);
        reset();
    }

    public void setColorDn(int color) {
        colorDn = color;
    }

    public void setColorUp(int color) {
        colorUp = color;
    }

    public void setWidthDn(int value) {
        widthDn = value;
    }

    public void setWidthUp(int value) {
        widthUp = value;
    }

    public float getBaValue(int index) {
        return ma_ba.getValue(index);
    }

    public float getRaValue(int index) {
        return ma_ra.getValue(index);
    }

    public float getGaValue(int index) {
        return ma_ga.getValue(index);
    }

    /**
     * Get minimum period for chart
     *
     * @return minimum period for chart
     */
    @Override
    public int getPeriod() {
        // This value shortens lastIndex by one and adds one bar to the depth in moveChart.
        return 1;
    }
    @Override
    // we need add window for this chart
    public boolean isHasWindow() {
        return true;
    }
}
