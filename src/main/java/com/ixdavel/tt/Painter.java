/*
 * Draws shapes, lines and text onto a Canvas that is handed in by beginPaint, using one shared
 * Paint that every drawing call reconfigures. beginPaint must come before any drawing call; until
 * then each call returns without drawing. Most calls set the pen first through setPen, so color,
 * style, dash effect and stroke width carry over from one call to the next unless they are set
 * again. clipArea and restoreArea wrap canvas save and restore and must be called in pairs. resize
 * stores the View that redraw later invalidates.
 */
package com.ixdavel.tt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class Painter {

    /**
     * Pen styles for setPen. PS_SOLID selects FILL style with no path effect; the two dashed
     * styles select STROKE with a dash pattern built in the constructor.
     */
    public static final int PS_SOLID    = 0;
    public static final int PS_DASH     = 1;
    public static final int PS_DASH_DOT = 2;

    /**
     * DT_LEFT is zero, so left alignment is simply the absence of DT_CENTER; drawText tests only
     * the DT_CENTER and DT_VCENTER bits.
     */
    public static final int DT_LEFT         = 0x00000000;   //Left-justifies text.
    public static final int DT_CENTER       = 0x00000001;   //Centers text horizontally in the rectangle.
    public static final int DT_RIGHT        = 0x00000002;   //Right-justifies text.

    public static final int DT_TOP          = 0x00000000;   //Top Aligned.
    public static final int DT_VCENTER      = 0x00000004;   //Center text vertically in middle of rectangle.
    public static final int DT_BOTTOM       = 0x00000008;   //Bottom Aligned.

    public static final int DT_SINGLELINE   = 0x00000020;
    /**
     * Combined flag sets, for example TEXT_CENTER = 0x04|0x01|0x20 = 0x25 and TEXT_SIMPLE = 0x20.
     */
    public static final int TEXT_SIMPLE = DT_TOP|DT_SINGLELINE|DT_LEFT;

    public static final int TEXT_LEFT       = DT_VCENTER|DT_LEFT|DT_SINGLELINE;
    public static final int TEXT_CENTER     = DT_VCENTER|DT_CENTER|DT_SINGLELINE;

    public static final int TEXT_LEFT_TOP       = DT_TOP|DT_LEFT|DT_SINGLELINE;
    public static final int TEXT_LEFT_BOTTOM    = DT_BOTTOM|DT_LEFT|DT_SINGLELINE;

    /**
     * Both stay null until resize and beginPaint are called; canvas is checked by every drawing
     * method, and view only by redraw.
     */
    private View view = null;
    private Canvas canvas = null;
    private Paint paint = new Paint();
    private DashPathEffect dashPath;
    private DashPathEffect dashDotPath;
    /**
     * Base text size in pixels; setOriginFont and restoreFont return to it, and drawText uses it
     * for top alignment.
     */
    private int text_size;

    public Paint getPaint(){
        return this.paint;
    }

    /**
     * Measures the ink bounds at the Paint's current text size, so the result depends on whether
     * the base size or the larger load size is active; text must not be null.
     */
    public Rect getTextBounds(String text){
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * Leaves the Paint with anti-aliasing off, no path effect and a text size of 13.
     */
    public Painter(TTMain ttMain) {

        setOriginFont();
        paint.setPathEffect(null);
        setSharpMode();

        float padding2  = ttMain.getResources().getDimension(R.dimen.padding2);
        float padding5  = ttMain.getResources().getDimension(R.dimen.padding5);
        float padding30 = ttMain.getResources().getDimension(R.dimen.padding30);

        // The dash pattern draws padding5 and skips padding2; the dash-dot pattern draws
        // padding30, skips padding5, draws padding2, skips padding5, and then repeats. Both start
        // half a segment into the pattern.
        dashPath = new DashPathEffect(new float[]{padding5, padding2}, padding2/2);
        dashDotPath = new DashPathEffect(new float[]{padding30, padding5, padding2, padding5}, padding30/2);

        text_size = 13;
        paint.setTextSize(text_size);
    }

    public void resize(View view) {
        this.view = view;
    }

    public void beginPaint(Canvas canvas) {
        this.canvas = canvas;
    }

    public void endPaint() {

    }

    /**
     * Saves the canvas state before clipping so that the next restoreArea removes exactly this
     * clip.
     */
    public void clipArea(Rect clipRect) {
        canvas.save();
        canvas.clipRect(clipRect);
    }

    public void restoreArea(){
        canvas.restore();
    }

    /**
     * Color and stroke width are always set. A penStyle other than the three constants leaves the
     * style and path effect from the previous call.
     */
    public void setPen(int color, float width, int penStyle) {

        paint.setColor(color);
        switch(penStyle) {
            case PS_SOLID:
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                break;
            case PS_DASH:
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(dashPath);
                break;
            case PS_DASH_DOT:
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(dashDotPath);
                break;
        }
        paint.setStrokeWidth(width);
    }

    public void setTextColor(int textColor) {
        paint.setColor(textColor);
    }

    public void restorePen() {
    }

    /**
     * Changes the base size as well as the current size, so later restoreFont calls return to this
     * value.
     */
    public void initFont(int size) {
        this.text_size = size;
        paint.setTextSize(size);
    }

    public void setOriginFont() {
        paint.setTextSize(text_size);
    }

    /**
     * Raises the size 12 px above the base size, for example 13 to 25, until restoreFont is
     * called.
     */
    public void setLoadFont() {
        paint.setTextSize(text_size + 12);
    }

    public void restoreFont() {
        setOriginFont();
    }

    public void redraw() {
        // Does nothing before resize has supplied a View.
        if (view == null) return;
        view.invalidate();
    }

    /**
     * "Blur" mode is anti-aliasing on; sharp mode is anti-aliasing off.
     */
    public boolean isBlurMode() {
        return this.paint.isAntiAlias();
    }

    public void setBlurMode(boolean blur_mode) {
        this.paint.setAntiAlias(blur_mode);
    }

    public void setBlurMode() {
        this.paint.setAntiAlias(true);
    }

    public void setSharpMode() {
        this.paint.setAntiAlias(false);
    }

    /**
     * Keeps coordinates inside the box from -8000 to 8000 before drawing. A line with both ends
     * beyond the same edge is dropped. A vertical or horizontal line has its ends clamped. Any
     * other line is clipped against each edge in turn, with tmp_y holding the working y of the
     * first endpoint. Example: (-10000, 0) to (0, 1000) meets x = -8000 at y = 1000*2000/10000 =
     * 200, so it becomes (-8000, 200) to (0, 1000). The other three edge tests fall outside the
     * segment, and y1 is set back from tmp_y.
     */
    public void drawLine(float x1, float y1, float x2, float y2,
                         int color, float line_width, int penStyle) {

        if (canvas == null) return;

        if ((x1 < -8000 && x2 < -8000) || (x1 > 8000 && x2 > 8000)) return;
        if ((y1 < -8000 && y2 < -8000) || (y1 > 8000 && y2 > 8000)) return;

        if (x1 == x2) {
            if (y1 < -8000) y1 = -8000;
            else if (y1 > 8000) y1 = 8000;
            if (y2 < -8000) y2 = -8000;
            else if (y2 > 8000) y2 = 8000;
        } else if (y1 == y2) {
            if (x1 < -8000) x1 = -8000;
            else if (x1 > 8000) x1 = 8000;
            if (x2 < -8000) x2 = -8000;
            else if (x2 > 8000) x2 = 8000;
        } else {

            // clip against x = -8000
            float tmp_y = (y2 - y1) * (-8000 - x1)/(x2 - x1) + y1;
            // The intersection counts only if it lies inside the box and between the segment's two
            // y values, which means it falls on the segment itself.
            if (!(tmp_y > 8000) && !(tmp_y < -8000) && !(tmp_y > Math.max(y1, y2)) && !(tmp_y < Math.min(y1, y2))) {
                if (x1 < x2) {
                    x1 = -8000;
                } else {
                    y2 = tmp_y;
                    x2 = -8000;
                    tmp_y = y1;
                }
            } else {
                // No crossing at the left edge, so the working y keeps the original start.
                tmp_y = y1;
            }

            // clip against x = 8000
            float tmp_y2 = (y2 - tmp_y) * (8000 - x1)/(x2 - x1) + tmp_y;
            if (!(tmp_y2 > 8000) && !(tmp_y2 < -8000) && !(tmp_y2 > Math.max(tmp_y, y2)) && !(tmp_y2 < Math.min(tmp_y, y2))) {
                if (x1 < x2) {
                    y2 = tmp_y2;
                    x2 = 8000;
                } else {
                    tmp_y = tmp_y2;
                    x1 = 8000;
                }
            }

            // clip against y = -8000
            float tmp_x = (x2 - x1) * (-8000 - tmp_y)/(y2 - tmp_y) + x1;
            if (!(tmp_x > 8000) && !(tmp_x < -8000) && !(tmp_x > Math.max(x1, x2)) && !(tmp_x < Math.min(x1, x2))) {
                if (tmp_y < y2) {
                    x1 = tmp_x;
                    tmp_y = -8000;
                } else {
                    x2 = tmp_x;
                    y2 = -8000;
                }
            }

            // clip against y = 8000
            tmp_x = (x2 - x1) * (8000 - tmp_y)/(y2 - tmp_y) + x1;
            if (!(tmp_x > 8000) && !(tmp_x < -8000) && !(tmp_x > Math.max(x1, x2)) && !(tmp_x < Math.min(x1, x2))) {
                if (tmp_y < y2) {
                    x2 = tmp_x;
                    y2 = 8000;
                    y1 = tmp_y;
                } else {
                    x1 = tmp_x;
                    y1 = 8000;
                }
            } else {
                // No crossing at the bottom edge, so the working y becomes the final y1.
                y1 = tmp_y;
            }

        }

        setPen(color, line_width, penStyle);
        // The dashed styles are drawn as a Path and the solid style with drawLine. Both cap the
        // end point at 8000 from above only.
        if (penStyle != 0) {
            Path path = new Path();
            path.moveTo(x1, y1);
            path.lineTo(Math.min(8000, x2), Math.min(8000, y2));
            canvas.drawPath(path, paint);
        } else {
            canvas.drawLine(x1, y1, Math.min(8000, x2), Math.min(8000, y2), paint);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color) {
        drawLine(x1, y1, x2, y2, color, 1, PS_SOLID);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color, float line_width) {
        drawLine(x1, y1, x2, y2, color, line_width, PS_SOLID);
    }


    /**
     * Joins the first points_count points in order: moveTo for the first and lineTo for each later
     * one. The path is left open. points_count must not exceed the array length; 0 draws an empty
     * path.
     */
    public void drawPolyLine(Point[] points, int points_count, int color, float line_width,
                                int penStyle) {
        if (canvas == null) return;

        setPen(color, line_width, penStyle);

        Path path = new Path();

        boolean first = true;
        for (int i = 0; i < points_count; i++) {
            if (first) {
                path.moveTo(points[i].x, points[i].y);
                first = false;
            } else
                path.lineTo(points[i].x, points[i].y);
        }

        // Forced to STROKE after setPen, because PS_SOLID would otherwise fill the shape enclosed
        // by the path.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }


    /**
     * Paints the shape enclosed by the path in fill_color first, then strokes the outline in color
     * over it. The pen style applies to both passes.
     */
    public void drawPolyLine(Point[] points, int points_count, int color, float line_width,
                                int penStyle, int fill_color) {
        if (canvas == null) return;

        setPen(fill_color, line_width, penStyle);

        Path path = new Path();

        boolean first = true;
        for (int i = 0; i < points_count; i++) {
            if (first) {
                path.moveTo(points[i].x, points[i].y);
                first = false;
            } else
                path.lineTo(points[i].x, points[i].y);
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, paint);

        setPen(color, line_width, penStyle);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    public void drawPolyLine(Point[] points, int points_count, int color) {
        drawPolyLine(points, points_count, color, 1, PS_SOLID);
    }

    /**
     * Fills the rectangle and strokes a 1 px border in the same color.
     */
    public void drawSquare(float x1, float y1, float x2, float y2, int color) {

        if (canvas == null) return;
        setPen(color, 1, PS_SOLID);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(x1, y1, x2, y2, paint);
    }

    public void drawSquare(Rect rect, int color) {
        drawSquare(rect.left, rect.top, rect.right, rect.bottom, color);
    }

    public void drawRectangle(float x1, float y1, float x2, float y2, int color) {

        if (canvas == null) return;
        setPen(color, 1, PS_SOLID);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x1, y1, x2, y2, paint);
    }

    public void drawRectangle(float x1, float y1, float x2, float y2, int color, float stroke) {

        if (canvas == null) return;
        setPen(color, stroke, PS_SOLID);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x1, y1, x2, y2, paint);
    }

    /**
     * Swaps corners so (x1,y1) is top-left, for example (10,20)-(5,2) becomes (5,2)-(10,20). The
     * fill is always solid and drawn first; the outline with the chosen pen style goes on top.
     */
    public void drawRectangle(float x1, float y1, float x2, float y2, int color, float stroke,
                              int pen_style, int fill_color) {

        if (canvas == null) return;

        if (x2 < x1) {
            float x_tmp = x2; x2 = x1; x1 = x_tmp;
        }
        if (y2 < y1) {
            float y_tmp = y2; y2 = y1; y1 = y_tmp;
        }

        setPen(fill_color, 1, PS_SOLID);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(x1, y1, x2, y2, paint);

        setPen(color, stroke, pen_style);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x1, y1, x2, y2, paint);
    }

    public void drawRectangle(Rect rect, int color) {

        drawRectangle(rect.left, rect.top, rect.right, rect.bottom, color);
    }

    public void drawRectangle(Rect rect, int color, int stroke) {

        if (canvas == null) return;
        setPen(color, stroke, PS_SOLID);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    /**
     * Strokes the oval inscribed in the given box.
     */
    public void drawEllipse(float x1, float y1, float x2, float y2, int color, float line_width,
                            int penStyle) {
        if (canvas == null) return;
        setPen(color, line_width, penStyle);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(new RectF(x1, y1, x2, y2), paint);
    }

    /**
     * Same corner normalization and fill-then-outline order as the filled drawRectangle.
     */
    public void drawEllipse(float x1, float y1, float x2, float y2, int color,
                               float line_width, int penStyle, int fill_color) {

        if (canvas == null) return;

        if (x2 < x1) {
            float x_tmp = x2; x2 = x1; x1 = x_tmp;
        }
        if (y2 < y1) {
            float y_tmp = y2; y2 = y1; y1 = y_tmp;
        }

        setPen(fill_color, 1, PS_SOLID);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawOval(new RectF(x1, y1, x2, y2), paint);

        setPen(color, line_width, penStyle);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(new RectF(x1, y1, x2, y2), paint);
    }

    public void drawEllipse(float x1, float y1, float x2, float y2, int color) {
        drawEllipse(x1, y1, x2, y2, color, 1, PS_SOLID);
    }

    public void drawEllipse(Rect rect, int color, float line_width, int penStyle) {
        if (canvas == null) return;
        setPen(color, line_width, penStyle);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(new RectF(rect.left, rect.top, rect.right, rect.bottom), paint);
    }

    public void drawEllipse(Rect rect, int color) {
        drawEllipse(rect, color, 1, PS_SOLID);
    }

    /**
     * Paints the background rectangle, then the text over it.
     */
    public void drawText(String text, Rect rect, int text_flags,
                         int text_color, int background_color) {

        if (canvas == null) return;
        drawSquare(rect, background_color);
        drawText(text, rect, text_flags, text_color);
    }

    /**
     * Places the text baseline inside rect. With DT_VCENTER, y = top + (height + textHeight)/2;
     * for top 0, height 40 and text height 10 the baseline is 25. Otherwise y = top + text_size -
     * 3, which is 10 for size 13. With DT_CENTER, x = left + (width - textWidth)/2; for width 100
     * and text width 40 that gives left + 30.
     */
    public void drawText(String text, Rect rect, int text_flags, int text_color) {

        if (canvas == null) return;

        setPen(text_color, 1, PS_SOLID);
        paint.setStyle(Paint.Style.FILL);

        Rect rect_text = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect_text);

        int x = rect.left;
        int y = rect.top;

        if ((text_flags & DT_VCENTER) != 0) {
            y = rect.top + (rect.height() + rect_text.height())/2;
        } else {
            y = rect.top + text_size - 3;
        }

        if ((text_flags & DT_CENTER) != 0) {
            x = rect.left + (rect.width() - rect_text.width())/2;
        }

        // Turns anti-aliasing off on the shared Paint, and it stays off for later drawing calls.
        setSharpMode();
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Fills with the RGB inverse of color at alpha 80 of 255, for example 0x102030 gives (239,
     * 223, 207). It does not call setPen, so the stroke width and path effect from the last pen
     * remain on the Paint.
     */
    public void drawRectangleGrayed(float x1, float y1, float x2, float y2, int color) {

        if (canvas == null) return;

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = 255 - red;
        green = 255 - green;
        blue = 255 - blue;

        int gray_color = Color.argb(80, red, green, blue);

        paint.setColor(gray_color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x1, y1, x2, y2, paint);
    }

}
