package com.ixdavel.tt.ui;

import android.text.InputFilter;
import android.text.Spanned;

import com.ixdavel.tt.trans.Common;

public class VolumeTextWatcher {
    /**
     * Lets an edit through only when the text it would leave is empty or a decimal number, written
     * as the app writes volumes (Common.cDigit between digit groups, Common.cDecimal).
     */
    public static class NumericFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            result = result.replace(String.valueOf(Common.cDigit), "").replace(Common.cDecimal, '.');
            return result.matches("\\d*\\.?\\d*") ? null : "";
        }
    }
}
