/*
 * Draws a draggable horizontal level line whose price is held in points[0].value. The line spans
 * the plot area across its full width, and a value label is drawn to the right of it. Picking and
 * dragging use only the vertical screen distance. hitTest records the start of a drag, and move
 * then shifts the line by the pointer's movement since that hit, turning pixels back into a value
 * through setPoint. Colors, width and style are read from xProvider slots 20 and 21, and
 * applyChanges writes them back to the same slots.
 */
package com.ixdavel.tt.go;

import android.graphics.Point;
import android.graphics.Rect;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

/**
 * Horizontal line
 *
 */
public class HorzlineObject extends IGraphObject {

    /**
     * Screen point of the line and touch point, both captured by hitTest; move adds the drag delta
     * to int_point.y.
     */
    Point int_point, last_point;
    /**
     * Constructor of an object

     * @param kernel main application instance
     * @param xProvider
     * @param yProvider
     */
    public HorzlineObject(TTMain kernel, IXProvider xProvider, IYProvider yProvider) {
        super(kernel, xProvider, yProvider);
        color = xProvider.getColor(20);
        text_color = xProvider.getColor(21);
        width = xProvider.getWidth(20);
        style = xProvider.getStyle(20);
        type = 1;
        int_point = new Point();
        last_point = new Point();
    }

    /**
     * Get a name of object
     *
     * @return name of object
     */
    @Override
    public String getName() {
        return String.format(Common.locale, "%s (%s)", kernel.loadString(R.string.IDS_CHART_GOBJECT_HORIZONTAL),
                Common.toString(points[0].value, yProvider.getRatePrecision()));
    }

    @Override
    public void resetColors() {
        color = xProvider.getColor(20);
        text_color = xProvider.getColor(21);
    }

    /**
     * Draw the figure
     *
     * @param painter a painter for bypass low level functions
     */
    @Override
    public boolean draw(Painter painter) {
        if (!super.draw(painter)) {
            return false;
        }
        float DEFAULTWIDTH = lineWeight * width;
        // draw line and its focus highlight
        if (!Common.Is_NL(points[0].value)) {
            int y = yProvider.getY(points[0].value);
            // The line is skipped unless it lies at least 5 px inside the plot: with top 0 and
            // bottom 400, y must be 5..395, otherwise draw returns false.
            if (y >= yProvider.getRect().top + 5 && y <= yProvider.getRect().bottom - 5 ) {
                // The wider halo is drawn first so the normal line covers its middle, leaving a
                // lineWeight-wide rim on each side.
                if (isSelected()) {
                    painter.drawLine(yProvider.getRect().left, y, yProvider.getRect().right, y,
                        xProvider.getDefaultColor(70), DEFAULTWIDTH + lineWeight * 2.0F,
                                style);
                }
                painter.drawLine(yProvider.getRect().left, y, yProvider.getRect().right, y,
                        color, DEFAULTWIDTH, style);
            }
            else
                return false;

        }
        // Also reached when the level is NL, so nothing is drawn but true is returned.
        return true;
    }

    /**
     * Drows the figure of values
     *
     * @param painter a painter for bypass low level functions
     */
    @Override
    public boolean drawLevel(Painter painter) {
        if (!super.drawLevel(painter))  {
            return false;
        }
        if (!Common.Is_NL(points[0].value)) {
            Point point;
            int y = yProvider.getY(points[0].value);
            if (y >= yProvider.getRect().top + 5 && y <= yProvider.getRect().bottom - 5 ){
                if (isSelected()) {
                    // Selection markers are circles of marker size centred on the left and right
                    // ends of the line.
                    int size = xProvider.getMarkerSize();
                    int half = size / 2;
                    point = new Point(yProvider.getRect().left, y);
                    painter.drawEllipse(point.x - half, point.y - half, point.x + half, point.y + half,
                            xProvider.getDefaultColor(70), lineWeight, style);
                    point.x = yProvider.getRect().right;
                    painter.drawEllipse(point.x - half, point.y - half, point.x + half, point.y + half,
                            xProvider.getDefaultColor(70), lineWeight, style);
                }
                // The label starts 6 px right of the plot and is getTimesHeight() tall, centred on
                // y but clamped inside the plot: y=100 with height 20 gives rows 90..110.
                Rect rect = new Rect(yProvider.getRect().right + 6, Math.max(yProvider.getRect().top + 1, y - xProvider.getTimesHeight() / 2),
                        yProvider.getRect().right + 6 + xProvider.getValuesWidth() - 3, Math.min(yProvider.getRect().bottom - 1, y + xProvider.getTimesHeight() / 2));
                painter.drawSquare(rect, color);
                rect.bottom--;
                painter.drawText(Common.toString(points[0].value, yProvider.getRatePrecision(), true), rect,
                        36, text_color);
                return true;

            }
            else
                return false;
        }
        else
            return true;
    }

    @Override
    public boolean hitTest(Point point) {
        // Only a selected line can be grabbed; a hit moves the state to ePreMove and saves the
        // reference points that move uses.
        if (!isSelected()) {
            return false;
        }
        int y = yProvider.getY(points[0].value);
        if (Math.abs(point.y - y) < xProvider.getSenseSize()) {
            state = TObjState.ePreMove;
            int_point = getPoint();
            last_point = point;
            return true;
        } else return false;
    }

    @Override
    public boolean isTarget(Point point) {

        // Unlike hitTest, this ignores selection and changes no state.
        int y = yProvider.getY(points[0].value);
        return Math.abs(point.y - y) < xProvider.getSenseSize();
    }

    @Override
    public void next() {
        // Toggles between complete and moving; any other state is left unchanged.
        if (state == TObjState.eComplete) {
            state = TObjState.eMovePoint1;
        } else if (state == TObjState.eMovePoint1) {
            state = TObjState.eComplete;
        }
    }

    @Override
    public boolean setPoint(Point point) {
        // Screen x becomes a time and y becomes a value, so the level snaps to what the pixel maps
        // to.
        return setPointValue(0, new SPoint(xProvider.getTime(point.x), yProvider.getValue(point.y)));
    }

    public void setLevel(float level) {
        points[0].value = level;
        // Time comes from pixel x 0, and next() then advances the state.
        points[0].tm = xProvider.getTime(0);
        next();
    }

    @Override
    public void move(Point point) {
        // last_point stays at the touch from hitTest, so the delta is total: int_point.y 200,
        // touch 210, pointer now 230 gives y=220.
        if (last_point.equals(point)) {
            return;
        }
        Point new_point = getPoint();
        int y = int_point.y + (point.y - last_point.y);
        // Skips the update and redraw when the drag leaves the line on the same pixel row.
        if (new_point.y == y) {
            return;
        }
        state = TObjState.eMove;
        new_point.y = y;
        setPoint(new_point);
        xProvider.redraw(false);
    }

    @Override
    public void resize(Point point) {
        // Resizing is treated as moving, since the only coordinate the line has is its level.
        move(point);
    }

    /**
     * Get point
     *
     * @return point
     */
    public Point getPoint() {
        return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
    }

    @Override
    public void applyChanges() {
        xProvider.setColor(20, color);
        xProvider.setColor(21, text_color);
        xProvider.setWidth(20, width);
        xProvider.setStyle(20, style);
    }
}
