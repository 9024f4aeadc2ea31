/*
 * Finds fractal bars in one series of the parent chart and caches them as index and value pairs.
 * moveChart rebuilds the cache over the visible range plus 50 extra bars, and addBar rebuilds it
 * over the stored range. getValue answers from the cache by linear search. isUnit judges each bar:
 * the buy side needs a strict local high and the sell side a strict local low, with a run of equal
 * values allowed on the higher-index side. setFType sets how many bars each side checks.
 */
package com.ixdavel.tt.go;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.trans.Common;

import java.util.Vector;

public class FractalsStream extends IChart {

    public FractalsStream(IChart parent, boolean isBuy) {
        super(parent, null, null);
        this.isBuy = isBuy;
        items = new Vector<TUnit>();
        type = 0;
    }

    public class TUnit {
        public float value = 0;
        public int index = 0;

        /**
         * Ordering between units compares only the bar index and ignores the value.
         */
        public boolean equal(TUnit p) {
            return index == p.index;
        }

        public boolean less(TUnit p) {
            return index < p.index;
        }

        public boolean more(TUnit p) {
            return index > p.index;
        }
    };

    protected Vector<TUnit> items;

    protected boolean isBuy;
    protected int backward; // количество свечей слева
    protected int forward; // количество свечей "спереди"
    protected int type;

    /**
     * Linear search. Returns Common._TRATE_NULL_ when the index holds no fractal.
     */
    public float getValue(int index) {

        for (int i = 0; i < items.size(); i++) {
            TUnit p = items.get(i);
            if (p.index == index) {
                return p.value;
            }
        }

        return Common._TRATE_NULL_;
    }

    public boolean moveChart(int first_index, int last_index) {
        // The cache is reused only when both ends match the stored range, with the upper end
        // including the 50-bar margin.
        if (firstIndex == first_index && lastIndex == last_index + 50) {
            return false;
        }

        items.clear();
        firstIndex = first_index;
        lastIndex = last_index + 50;

        // Scanning runs from high to low index, so items end up in descending index order.
        for (int i = lastIndex; i >= firstIndex; i--) {
            if (isUnit(i)) {
                TUnit p = new TUnit();
                p.index = i;
                p.value = getBarValue(p.index);
                items.add(p);
            }
        }

        return true;
    }

    public boolean onQuote() {
        return false;
    }

    public boolean addBar() {
        if (lastIndex - firstIndex >= 0) {
            items.clear();
            // Rescans the stored range, extended by backward bars at the high end, without
            // changing firstIndex or lastIndex.
            for (int i = lastIndex + backward; i >= firstIndex; i--) {
                if (isUnit(i)) {
                    TUnit p = new TUnit();
                    p.index = i;
                    p.value = getBarValue(p.index);
                    items.add(p);
                }
            }
            return true;
        }
        return false;
    }

    public boolean reset() {
        items.clear();
        // Zeroing the range makes a later moveChart with any other range rebuild the list.
        firstIndex = lastIndex = 0;
        return true;
    }

    public void setFType(int t) {
        if (type == t) {
            return;
        }

        type = t;
        // Integer division gives Standart (5) backward 12 and forward 2, and Extended (7) backward
        // 13 and forward 3.
        backward = 10 + type / 2;
        forward = type / 2;

        reset();
    }

    public int getFType() {
        return type;
    }

    public boolean isUnit(int base) {
        float base_Value = getBarValue(base);

        if (Common.Is_NL(base_Value)) {
            return false;
        }

        // bars still to check on the left side
        int count = backward;
        // The backward side covers base+1, base+2 and so on; a null value anywhere in the window
        // rejects the bar.
        int b = base + 1;

        boolean equal = true;
        // bars remaining without the cap applied after a differing value
        int eq_backward = backward;
        while (count > 0) {
            float value = getBarValue(b);

            if (Common.Is_NL(value))
                return false;

            if (isBuy) {
                // Bars equal to the base are allowed while equal holds. The first differing bar
                // caps the remaining count at backward - equalSeqLen, which is 2 for Standart, and
                // after that each bar must be strictly lower. With base 1.5 and bars 1.5, 1.5,
                // 1.4, 1.3, the equal bars pass, 1.4 caps count to 2, and 1.4 and 1.3 complete a
                // buy fractal.
                if (equal && base_Value != value) {
                    if (count > backward - equalSeqLen) {
                        count = backward - equalSeqLen;
                    }

                    equal = false;
                } else if (!equal && base_Value == value) {
                    // Meeting the base value again restores what remains of the original budget,
                    // because eq_backward drops by one for each scanned bar.
                    count = eq_backward;
                    equal = true;
                }

                if ((equal && base_Value < value) || (!equal && base_Value <= value)) {
                    return false;
                }
            } else {
                if (equal && base_Value != value) {
                    if (count > backward - equalSeqLen) {
                        count = backward - equalSeqLen;
                    }

                    equal = false;
                } else if (!equal && base_Value == value) {
                    count = eq_backward;
                    equal = true;
                }

                // The sell side mirrors the buy checks with the comparisons reversed, so it needs
                // a strict local low.
                if ((equal && base_Value > value) || (!equal && base_Value >= value)) {
                    return false;
                }
            }

            count--;
            b++;
            eq_backward--;
        }

        b = base - 1;
        // The forward side, from base-1 down to base-forward, allows no ties: each bar must be
        // strictly below a buy base or strictly above a sell base.
        while (b >= base - forward) {
            float value = getBarValue(b);

            if (Common.Is_NL(value)) {
                return false;
            }

            if (isBuy) {
                if (base_Value <= value) {
                    return false;
                }
            } else {
                if (base_Value >= value) {
                    return false;
                }
            }
            b--;
        }

        return true;
    }

    public float getBarValue(int index) {
        if (chart == null) {
            return Common._TRATE_NULL_;
        }

        // The second argument is 1 for a buy stream and 2 for a sell stream; without a chart every
        // value is the null marker, so no bar qualifies.
        return chart.getValue(index, (isBuy) ? 1 : 2);
    }

    public static final int equalSeqLen = 10;

    public static final int Standart = 5;
    public static final int Extended = 7;
}
