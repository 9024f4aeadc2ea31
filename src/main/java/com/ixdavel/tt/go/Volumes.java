/*
 * Plots per-bar volume as vertical bars rising from a zero baseline in its own window. Each bar's
 * color and width depend on whether its volume is at least that of the bar at the next higher
 * index. Up and down colors and widths are kept in fields, restored by loadStates and written by
 * saveStates under matching keys.
 */
package com.ixdavel.tt.go;

import android.content.SharedPreferences;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;

public class Volumes extends IChart {
    int colorDn;
    int colorUp;
    int widthDn;
    int widthUp;

    @Override
    public float getMinValue(int i, int i2) {
        // The value scale always starts at zero, so the bars share a common baseline.
        return 0.0f;
    }

    @Override
    public int getRatePrecision() {
        return 0;
    }

    @Override
    public boolean isHasWindow() {
        return true;
    }

    public Volumes(IChart iChart, IXProvider iXProvider, IYProvider iYProvider) {
        super(iChart, iXProvider, iYProvider);
        this.chart_type = 27;
        // Colors come from defaults 40 and 41; both widths start at 1 until loadStates overrides
        // them.
        resetColors();
        this.widthUp = 1;
        this.widthDn = 1;
    }

    @Override
    public String getChartName() {
        return this.kernel.loadString(R.string.IDS_VOLUMES_FORMAT);
    }

    @Override
    public void loadStates(SharedPreferences sharedPreferences) {
        // Each stored setting falls back to the current field value when its key is absent.
        setColorUp(sharedPreferences.getInt("colorUp", getColorUp()));
        setColorDn(sharedPreferences.getInt("colorDn", getColorDn()));
        setWidthUp(sharedPreferences.getInt("widthUp", getWidthUp()));
        setWidthDn(sharedPreferences.getInt("widthDn", getWidthDn()));
    }

    @Override
    public void saveStates(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // The chart type is saved along with the colors and widths; commit writes the edits
            // synchronously.
            edit.putInt("chart_type", this.chart_type);
            edit.putInt("colorUp", getColorUp());
            edit.putInt("colorDn", getColorDn());
            edit.putInt("widthUp", getWidthUp());
            edit.putInt("widthDn", getWidthDn());
            edit.commit();
        }
    }

    @Override
    public float getValue(int i) {
        return (float) this.chart.getVolume(i);
    }

    @Override
    public void resetColors() {
        setColorUp(getDefaultColor(40));
        setColorDn(getDefaultColor(41));
    }

    @Override
    public boolean draw(Painter painter, int i, int i2) {
        if (!super.draw(painter, i, i2)) {
            return false;
        }
        // Starts one below the last index so that index min + 1 always exists for the first
        // comparison.
        int min = Math.min(i2, getLastIndex() - 1);
        float value = getValue(min + 1);
        float barWidth = this.xProvider.getBarWidth() + this.xProvider.getBarSpace();
        int y = this.yProvider.getY(0.0f);
        while (min >= i) {
            float value2 = getValue(min);
            // A bar is skipped when it or its higher-index neighbor has zero volume; the loop
            // still moves on to the next bar.
            if (!(value2 == 0.0f || value == 0.0f)) {
                int x = this.xProvider.getX(min);
                int y2 = this.yProvider.getY(value2);
                // For example, volume 500 at this bar and 300 at the next gives the up color; 300
                // against 500 gives the down color.
                if (Math.abs(value2) >= Math.abs(value)) {
                    // Ends at least one pixel above the baseline so even a tiny volume is visible,
                    // and the width is capped at bar width plus spacing.
                    painter.drawLine((float) x, (float) y, (float) x, (float) Math.min(y2, y - 1), this.colorUp, Math.min(((float) this.widthUp) * this.lineWeight, barWidth), 0);
                } else {
                    painter.drawLine((float) x, (float) y, (float) x, (float) Math.min(y2, y - 1), this.colorDn, Math.min(((float) this.widthDn) * this.lineWeight, barWidth), 0);
                }
            }
            min--;
            // The current bar's volume becomes the comparison value for the bar below it.
            value = value2;
        }
        return true;
    }

    public int getColorUp() {
        return this.colorUp;
    }

    public int getColorDn() {
        return this.colorDn;
    }

    public void setColorUp(int i) {
        this.colorUp = i;
    }

    public void setColorDn(int i) {
        this.colorDn = i;
    }

    public int getWidthUp() {
        return this.widthUp;
    }

    public int getWidthDn() {
        return this.widthDn;
    }

    public void setWidthUp(int i) {
        this.widthUp = i;
    }

    public void setWidthDn(int i) {
        this.widthDn = i;
    }
}
