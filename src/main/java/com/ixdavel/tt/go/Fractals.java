/*
 * Marks fractal highs and lows by combining two FractalsStream instances, one for the buy side and
 * one for the sell side, both reading from the parent chart. Range changes, new bars, quotes,
 * resets and type changes are forwarded to both streams. draw places an upward arrow above each
 * buy value and a downward arrow below each sell value. Type and colors are stored in
 * SharedPreferences under FType, colorBuy and colorSell.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;
import android.graphics.Point;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;

public class Fractals extends IChart {

    public int f_type = 0;
    public int colorBuy;
    public int colorSell;
    public boolean selected;
    float dp8;
    int dp2;
    public Fractals(IChart parent, IXProvider x, IYProvider y) {
        super(parent, x, y);

        chart_type = 14;
        resetColors();
        buy = new FractalsStream(parent, true);
        sell = new FractalsStream(parent, false);
        // Must follow creation of buy and sell because setFType forwards to them. f_type starts at
        // 0, so Standart differs and the streams are configured and reset here.
        setFType(FractalsStream.Standart);
        dp8 = xProvider.getDP(8);
        dp2 = (int) (xProvider.getDP(2));
    }

    FractalsStream buy;
    FractalsStream sell;

    public String getChartName() {
        return String.format(Common.locale, kernel.loadString(R.string.IDS_FRACTALS_FORMAT), Common.toString(getFType()));
    }

    public void loadStates(SharedPreferences settings) {
        // Current values act as defaults, and the keys match saveStates; chart_type is saved there
        // but not read back here.
        setFType(settings.getInt("FType", getFType()));
        setColorBuy(settings.getInt("colorBuy", getColorBuy()));
        setColorSell(settings.getInt("colorSell", getColorSell()));
    }

    public void saveStates(SharedPreferences settings) {
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("chart_type", chart_type);
            editor.putInt("FType", getFType());
            editor.putInt("colorBuy", getColorBuy());
            editor.putInt("colorSell", getColorSell());
            editor.commit();
        }
    }

    /**
     * This chart's generic value is the buy stream's value at the index.
     */
    public float getValue(int index) {
        return buy.getValue(index);
    }

    public boolean moveChart(int first_index, int last_index) {
        // Both results are taken before combining, so the sell stream is updated even when the buy
        // stream already reports a change.
        boolean res1 = buy.moveChart(first_index, last_index);
        boolean res2 = sell.moveChart(first_index, last_index);
        return res1 || res2;
    }

    public boolean addBar() {
        boolean res1 = buy.addBar();
        boolean res2 = sell.addBar();
        return res1 || res2;
    }

    public boolean onQuote() {
        boolean res1 = buy.onQuote();
        boolean res2 = sell.onQuote();
        return res1 || res2;
    }

    public boolean draw(Painter painter, int first_index, int last_index) {
        if (!super.draw(painter, first_index, last_index)) {
            return false;
        }

        // Marker size is at least 8 dp and grows with bar width. For size 10, a = (int)(0.7 * 5) =
        // 3 is the half-width and b = 7 the height, with a notch of b / 4 = 1 pixel.
        int size = Math.max(Math.round(dp8), xProvider.getBarWidth());

        int a = (int) Math.max(0.7*Math.round(size / 2), 1);
        int b = (int) Math.round(size * 0.7);

        for (int i = first_index; i <= last_index; i++) {
            float f = getBuyValue(i);
            if (!Common.Is_NL(f)) {
                // Buy markers sit dp2 above the value and point up; sell markers start 2 pixels
                // below it and point down.
                int y = yProvider.getY(f) - dp2;
                int x = xProvider.getX(i);

                // Five points close the outline: right corner, notch, left corner, tip, then back
                // to the right corner.
                Point[] points = {new Point(x + a, y), new Point(x, y - b / 4), new Point(x - a, y), new Point(x, y - b), new Point(x + a, y)};
                painter.drawPolyLine(points, 5, colorBuy, 1f, 0, colorBuy);
            }

            f = getSellValue(i);
            if (!Common.Is_NL(f)) {
                int y = yProvider.getY(f) + 2;
                int x = xProvider.getX(i);

                Point[] points = {new Point(x + a, y), new Point(x, y + b / 4), new Point(x - a, y), new Point(x, y + b), new Point(x + a, y)};
                painter.drawPolyLine(points, 5, colorSell, 1f, 0, colorSell);
            }
        }

        return true;
    }

    public void resetColors() {
        colorBuy = getDefaultColor(40);
        colorSell = getDefaultColor(41);
    }

    public float getMaxValue(int start, int end) {
        // Both extremes return the null rate marker for any range.
        return Common._TRATE_NULL_;
    }

    public float getMinValue(int start, int end) {
        return Common._TRATE_NULL_;
    }

    public boolean reset() {
        buy.reset();
        sell.reset();
        return true;
    }

    public int getFType() {
        return f_type;
    }

    public int getColorBuy() {
        return colorBuy;
    }

    public int getColorSell() {
        return colorSell;
    }

    public void setFType(int t) {
        // Setting the same type again is ignored, which avoids rescanning both streams.
        if (f_type == t)
            return;
        f_type = t;

        buy.setFType(f_type);
        sell.setFType(f_type);

        reset();
    }

    public void setColorBuy(int c) {
        colorBuy = c;
    }

    public void setColorSell(int c) {
        colorSell = c;
    }

    public float getBuyValue(int index) {
        return buy.getValue(index);
    }

    public float getSellValue(int index) {
        return sell.getValue(index);
    }

    public static final int eLineBuy = 0;
    public static final int eLineSell = 1;
    public static final int eLineCount = 2;
};
