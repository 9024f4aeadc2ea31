/*
 * Derives one bar's unit from the parent chart's values at i and i+1. In max mode the unit is the
 * excess of high(i) over high(i+1), in min mode the excess of low(i+1) over low(i), and it is 0
 * otherwise. For highs 12 and 10 the max unit is 2.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;

public class DeMStream extends IChart {
    public DeMStream(IChart parent, boolean is_max) {
        super(parent, null, null);
        m_isMax = is_max;
    }

    public int getPeriod() {
        return 1;
    }

    public float getHighValue(int i) {
        if (chart == null) {
            return 0.0f;
        }

        return chart.getValue(i, 1);
    }

    public float getLowValue(int i) {
        if (chart == null) {
            return 0.0f;
        }

        return chart.getValue(i, 2);
    }

    public float calculateUnit(int i) {
        if (m_isMax) {
            float h1 = getHighValue(i);
            float h2 = getHighValue(i + 1);
            if (h1 > h2) {
                return h1 - h2;
            }
            return 0.0f;
        } else {
            float l1 = getLowValue(i);
            float l2 = getLowValue(i + 1);
            if (l1 < l2) {
                return l2 - l1;
            }
            return 0.0f;
        }
    }

    boolean m_isMax;
}
