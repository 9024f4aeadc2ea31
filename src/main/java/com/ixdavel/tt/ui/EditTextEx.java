/*
 * An EditText that reports every selection change to one optional listener, passing itself as the
 * view, and can turn off copy and paste through a shared helper.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.ixdavel.tt.WrapNew;

public class EditTextEx extends EditText {
    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A single slot: setting a listener replaces the previous one, and null stops the callbacks.
     */
    private OnSelectionChangedListener listener = null;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(View view, int selStart, int selEnd);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Runs after the superclass call, so the widget has applied the new range before the
        // listener hears of it.
        if (listener != null) listener.onSelectionChanged(this, selStart, selEnd);
    }

    public void disableCopyAndPaste() {
        WrapNew.disableCopyAndPaste(this);
    }
}
