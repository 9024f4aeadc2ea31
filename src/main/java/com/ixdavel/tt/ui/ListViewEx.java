/*
 * Adds to ListView a single optional listener that is told of each size change after ListView has
 * handled it.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewEx extends ListView {
    private OnSizeChangedListener listener = null;
    
    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public ListViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ListViewEx(Context context) {
        super(context);
    }
    
    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; null stops the calls.
     */
    public void setOnSizeChanged(OnSizeChangedListener listener){
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener runs only after super.onSizeChanged has handled the new size.
        if(listener != null)
            listener.onSizeChanged(w, h, oldw, oldh);
    }
}
