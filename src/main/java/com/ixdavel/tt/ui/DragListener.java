/*
 * Callbacks for dragging views over a ListView: start, each move with coordinates, stop.
 */
package com.ixdavel.tt.ui;

import android.view.View;
import android.widget.ListView;

public interface DragListener
    {
    public void onStartDrag(View v);
    public void onDrag(int x, int y, ListView list);
    public void onStopDrag(View v);
    }
