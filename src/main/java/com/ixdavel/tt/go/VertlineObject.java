/*
 * Draws a user-placed vertical line on a price chart at the bar of its single anchor point, and
 * lets the user drag it sideways. The constructor and resetColors read line and label colors from
 * provider slots 26 and 27, and applyChanges writes the edited color, width and style back to
 * those slots. draw paints the line, and drawLevel paints a time label in the time-axis strip with
 * end markers when the line is selected. Dragging takes the order hitTest, then move or resize:
 * hitTest records the start positions that move measures its offset from.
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

public class VertlineObject extends IGraphObject {
    /**
     * Anchor position in pixels captured by hitTest; move adds the drag offset to its x.
     */
    Point int_point;
    /**
     * Touch position captured by hitTest, used as the origin of the drag offset.
     */
    Point last_point;

    public VertlineObject(TTMain kernel, IXProvider iXProvider, IYProvider iYProvider) {
        super(kernel, iXProvider, iYProvider);
        color = this.xProvider.getColor(26);
        text_color = this.xProvider.getColor(27);
        width = this.xProvider.getWidth(26);
        style = this.xProvider.getStyle(26);
        type = 5;
        this.int_point = new Point();
        this.last_point = new Point();
    }

    @Override
    public String getName() {
        // Label is the localized object name followed by the short form of the anchor time.
        return String.format(Common.locale, "%s (%s)", this.kernel.loadString(R.string.IDS_CHART_GOBJECT_VERTICAL), Common.toStringShort(this.points[0].tm, true, false));
    }

    @Override
    public void resetColors() {
        this.color = this.xProvider.getColor(26);
        this.text_color = this.xProvider.getColor(27);
    }

    @Override
    public boolean draw(Painter painter) {
        if (!super.draw(painter)) {
            return false;
        }
        float f = ((float) this.width) * this.lineWeight;
        // An anchor whose value is the null marker is not drawn, but the method still reports
        // success.
        if (!Common.Is_NL(this.points[0].value)) {
            float x = (float) this.xProvider.getX(this.bar_index[0]);
            // Lines within 5 pixels of either side of the plot area are skipped and report false.
            if (((int) x) < this.yProvider.getRect().left + 5 || ((int) x) > this.yProvider.getRect().right - 5) {
                return false;
            }
            // The highlight is painted first and two line-weights wider, so the normal line lies
            // on top and the highlight shows as a border.
            if (isSelected()) {
                painter.drawLine(x, (float) this.yProvider.getRect().top, x, (float) this.yProvider.getRect().bottom, this.xProvider.getDefaultColor(70), f + (this.lineWeight * 2.0f), this.style);
            }
            painter.drawLine(x, (float) this.yProvider.getRect().top, x, (float) this.yProvider.getRect().bottom, this.color, f, this.style);
        }
        return true;
    }

    @Override
    public boolean drawLevel(Painter painter) {
        if (!super.drawLevel(painter)) {
            return false;
        }
        if (!Common.Is_NL(this.points[0].value)) {
            int x = this.xProvider.getX(this.bar_index[0]);
            if (x < this.yProvider.getRect().left + 5 || x > this.yProvider.getRect().right - 5) {
                return false;
            }
            // Label box width comes from measuring a sample day, weekday and time string, plus 8
            // pixels of padding.
            int width = painter.getTextBounds("00 WWW 00:00").width() + 8;
            if (isSelected()) {
                // Half the marker size, so each circle is centred on the line's top or bottom end.
                int markerSize = xProvider.getMarkerSize() / 2;
                Point point = new Point(x, yProvider.getRect().top);
                painter.drawEllipse(point.x - markerSize, point.y - markerSize, markerSize + point.x, markerSize + point.y, this.xProvider.getDefaultColor(70), this.lineWeight, this.style);
                point.y = yProvider.getRect().bottom;
                painter.drawEllipse(point.x - markerSize, point.y - markerSize, markerSize + point.x, markerSize + point.y, this.xProvider.getDefaultColor(70), this.lineWeight, this.style);
            }
            // Box sits in the time-axis strip at the bottom of the x-provider area, centred on the
            // line, with 2 pixels of space above and 1 below.
            Rect rect = new Rect(x - (width / 2), (this.xProvider.getRect().bottom - this.xProvider.getTimesHeight()) + 2, (width / 2) + x, this.xProvider.getRect().bottom - 1);
            painter.drawSquare(rect, this.color);
            painter.drawText(Common.toCrossTimeLabel(this.points[0].tm, 1), rect, 37, this.text_color);
        }
        return true;
    }

    @Override
    public boolean hitTest(Point point) {
        if (!isSelected()) {
            return false;
        }
        // Only a selected line can be grabbed, and only when the touch is closer horizontally than
        // the sense size; the y coordinate is ignored.
        if (Math.abs(point.x - this.xProvider.getX(this.bar_index[0])) >= this.xProvider.getSenseSize()) {
            return false;
        }
        this.state = TObjState.ePreMove;
        this.int_point = getPoint();
        this.last_point = point;
        return true;
    }

    @Override
    public boolean isTarget(Point point) {
        return Math.abs(point.x - this.xProvider.getX(this.bar_index[0])) < this.xProvider.getSenseSize();
    }

    /**
     * Toggles between complete and moving the first point; any other state is left unchanged.
     */
    @Override
    public void next() {
        if (this.state == TObjState.eComplete) {
            this.state = TObjState.eMovePoint1;
        } else if (this.state == TObjState.eMovePoint1) {
            this.state = TObjState.eComplete;
        }
    }

    @Override
    public boolean setPoint(Point point) {
        // Converts pixel coordinates to a time and a value before storing them as anchor 0.
        return setPointValue(0, new SPoint(this.xProvider.getTime(point.x), this.yProvider.getValue(point.y)));
    }

    @Override
    public void move(Point point) {
        if (this.last_point.equals(point)) {
            return;
        }
        Point point2 = getPoint();
        // New x is the start x plus the horizontal drag distance; for example start x 100, touch
        // start 50 and touch now 70 give x 120.
        int i = this.int_point.x + (point.x - this.last_point.x);
        // Re-anchors and redraws only when the target x differs from the current one; the y is
        // kept.
        if (point2.x != i) {
            this.state = TObjState.eMove;
            point2.x = i;
            setPoint(point2);
            this.xProvider.redraw(false);
        }
    }

    @Override
    public void resize(Point point) {
        move(point);
    }

    public Point getPoint() {
        return new Point(this.xProvider.getX(this.bar_index[0]), this.yProvider.getY(this.points[0].value));
    }

    @Override
    public void applyChanges() {
        this.xProvider.setColor(26, this.color);
        this.xProvider.setColor(27, this.text_color);
        this.xProvider.setWidth(26, this.width);
        this.xProvider.setStyle(26, this.style);
    }
}
