/*
 * A ListView whose rows can be dragged from a grip zone in the trailing quarter of the list width.
 * A down touch in that zone turns on drag mode, records the touched position and shows a bitmap
 * copy of the row in a floating window. Move events reposition that window. Any other action
 * removes the window and reports the start and end positions to the drop listener. While drag mode
 * is on, every event is consumed here and never reaches the ListView's own scrolling and clicking.
 * The optional drag listener is told when a drag starts, on each move and when it stops.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    ImageView mDragView;
    /**
     * Set to true only by a down touch in the grip zone and cleared when the gesture ends; while
     * true, the ListView's own touch handling is skipped.
     */
    boolean mDragMode;
    int mStartPosition;
    int mEndPosition;
    /**
     * Vertical distance used to place the floating image; it combines the touch point's offset
     * within the row with the list's offset on the screen (see the down case).
     */
    int mDragPointOffset;
    DropListener mDropListener;
    RemoveListener mRemoveListener;
    DragListener mDragListener;
    /**
     * Chooses which edge holds the grip zone: the left quarter when true, the right quarter
     * otherwise.
     */
    boolean mIsRTL;
    GestureDetector mGestureDetector;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    public void setIsRTL(boolean isRTL) {
        mIsRTL = isRTL;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // && binds tighter than ||, so this reads as (LTR and right quarter) or (RTL and left
            // quarter). The math is integer: a width of 401 gives 401/4*3 = 300, so an LTR drag
            // starts for x > 300 and an RTL drag for x < 100.
            if (!mIsRTL && x > getWidth() / 4 * 3 || mIsRTL && x < getWidth() / 4)
                mDragMode = true;
        }

        if (!mDragMode)
            return super.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                mStartPosition = position;
                if (position != INVALID_POSITION) {
                    int first = getFirstVisiblePosition();
                    int index = position - first;
                    View item = getChildAt(index);
                    mDragPointOffset = y - item.getTop();
                    int rawY = (int) ev.getRawY();
                    // Example: touch y 150 in a row whose top is 120 gives 30; with rawY 400 the
                    // list sits 250 px down the screen, so the offset becomes 30 - 250 = -220. The
                    // overlay's y is then 150 + 220 = 370, the row's top in screen terms, which
                    // keeps the grabbed point under the finger.
                    mDragPointOffset = mDragPointOffset - (rawY - y);
                    // startDrag builds the overlay first; the drag call right after places it and
                    // fires the first onDrag.
                    startDrag(index, y);
                    drag(0, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                drag(0, y);
                break;
            // Up, cancel and every other action end the drag. A release outside any row, or a
            // start outside one, gives INVALID_POSITION, and then no drop is reported.
            default:
                mDragMode = false;
                mEndPosition = pointToPosition(x, y);
                // The index is recomputed from the current first visible position, so getChildAt
                // gives the start row's current view, or null once it has scrolled out of range.
                stopDrag(mStartPosition - getFirstVisiblePosition());
                if (mDropListener != null && mStartPosition != INVALID_POSITION && mEndPosition != INVALID_POSITION)
                    mDropListener.onDrop(mStartPosition, mEndPosition);
                break;
        }
        // Consuming the event keeps the ListView from scrolling or clicking under the drag.
        return true;
    }

    /**
     * Callers here always pass x as 0, so the overlay moves only vertically. Nothing happens until
     * startDrag has set mDragView, and onDrag receives the list-relative y with a null view.
     */
    private void drag(int x, int y) {
        if (mDragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
            layoutParams.x = x;
            layoutParams.y = y - mDragPointOffset;
            Context context = getContext();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.updateViewLayout(mDragView, layoutParams);
            if (mDragListener != null)
                mDragListener.onDrag(x, y, null);
        }
    }

    private void startDrag(int index, int y) {
        // Removes any overlay left from an earlier gesture, so at most one floating image is
        // attached to the window manager.
        stopDrag(index);

        View item = getChildAt(index);
        // With no child at this index, no overlay is created, and later drag and stop calls do
        // nothing.
        if (item == null) return;
        item.setDrawingCacheEnabled(true);
        if (mDragListener != null)
            mDragListener.onStartDrag(item);
        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = y - mDragPointOffset;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not touchable and not focusable, so touches pass through the overlay to this list and
        // keep driving the drag.
        layoutParams.flags =
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setImageBitmap(bitmap);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, layoutParams);
        mDragView = v;
    }

    /**
     * With no overlay the whole call does nothing, including the listener call; otherwise the
     * listener is told first, then the image is hidden, detached and its drawable released.
     */
    private void stopDrag(int index) {
        if (mDragView != null) {
            if (mDragListener != null)
                mDragListener.onStopDrag(getChildAt(index));
            mDragView.setVisibility(GONE);
            Context context = getContext();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
    }

}
