/*
 * Presents the wrapped chart's per-bar volume as a value series. Each overridden update runs the
 * base behavior, then copies the first and last visible indexes from the wrapped chart so this
 * series always covers the same window.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

public class VolumeStream extends IChart {
    public VolumeStream(IChart iChart) {
        super(iChart, null, null);
    }

    @Override
    public boolean moveChart(int i, int i2) {
        boolean moveChart = super.moveChart(i, i2);
        this.firstIndex = this.chart.getFirstIndex();
        this.lastIndex = this.chart.getLastIndex();
        return moveChart;
    }

    @Override
    public boolean addBar() {
        boolean addBar = super.addBar();
        this.firstIndex = this.chart.getFirstIndex();
        this.lastIndex = this.chart.getLastIndex();
        return addBar;
    }

    @Override
    public boolean onQuote() {
        boolean onQuote = super.onQuote();
        this.firstIndex = this.chart.getFirstIndex();
        this.lastIndex = this.chart.getLastIndex();
        return onQuote;
    }

    @Override
    public boolean reset() {
        boolean reset = super.reset();
        this.firstIndex = this.chart.getFirstIndex();
        this.lastIndex = this.chart.getLastIndex();
        return reset;
    }

    @Override
    public float getValue(int i) {
        // A volume of exactly zero is replaced, so it is not plotted as a real zero.
        double volume = this.chart.getVolume(i);
        // bars without volume get a marker value
        return volume != 0.0d ? (float) volume : Common._TRATE_NULL_;
    }
}
