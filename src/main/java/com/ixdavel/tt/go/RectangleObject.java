/*
 * Implements a chart rectangle that is defined by two anchor points, each held as a time and value
 * pair in points[] with a matching bar_index. draw converts both anchors to screen coordinates and
 * paints the rectangle, plus markers and a highlighted outline when the object is selected.
 * hitTest picks a drag mode by checking the corners first and then the four edges, and it records
 * the corner positions and pointer position at that moment. move and resize then rebuild the
 * anchors from that recording plus the pointer's offset, so hitTest must run before a drag.
 * applyChanges writes the current appearance back to the provider.
 */
package com.ixdavel.tt.go;

import android.graphics.Point;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class RectangleObject extends IGraphObject {
    /**
     * Screen positions of corner 1 and corner 2, recorded by hitTest; move and resize offset
     * these, not the live corners, so repeated drag events do not add up.
     */
    Point[] int_points;
    /**
     * Pointer position recorded by hitTest, used as the origin of the drag offset.
     */
    Point last_point;

    public RectangleObject(TTMain kernel, IXProvider xProvider, IYProvider yProvider) {
        super(kernel, xProvider, yProvider);
        // The appearance defaults are read from the provider under the same keys that applyChanges
        // later writes back.
        this.color = xProvider.getColor(28);
        this.text_color = xProvider.getColor(29);
        this.width = xProvider.getWidth(28);
        this.style = xProvider.getStyle(28);
        this.type = 6;
        this.int_points = new Point[2];
        this.int_points[0] = new Point();
        this.int_points[1] = new Point();
        this.last_point = new Point();
    }

    @Override
    public String getName() {
        // Label is the localized object name followed by the short form of the first anchor's
        // time.
        return String.format(Common.locale, "%s (%s)", new Object[]{this.kernel.loadString(R.string.IDS_CHART_GOBJECT_RECTANGLE), Common.toStringShort(this.points[0].tm, true, false)});
    }

    @Override
    public void resetColors() {
        // Reloads only the two colors; width and style are kept.
        this.color = this.xProvider.getColor(28);
        this.text_color = this.xProvider.getColor(29);
    }

    @Override
    public boolean draw(Painter painter) {
        if (!super.draw(painter)) {
            return false;
        }
        // Stays at (0,0) when the first anchor is empty, yet the rectangle is still drawn from it
        // if the second anchor is set.
        Point point1 = new Point();
        Point point2 = new Point();
        // Line width scaled by the display weight, for example lineWeight 1.5 and width 2 give 3.
        float scaled_width = this.lineWeight * this.width;
        int dx = this.xProvider.getMarkerSize() / 2;
        if (!this.points[0].isEmpty()) {
            point1.x = this.xProvider.getX(this.bar_index[0]);
            point1.y = this.yProvider.getY(this.points[0].value);
            if (isSelected()) {
                painter.drawEllipse(point1.x - dx, point1.y - dx, point1.x + dx, point1.y + dx, this.xProvider.getDefaultColor(70), this.lineWeight, this.style);
            }
        }
        if (!this.points[1].isEmpty()) {
            point2.x = this.xProvider.getX(this.bar_index[1]);
            point2.y = this.yProvider.getY(this.points[1].value);
            if (isSelected()) {
                painter.drawEllipse(point2.x - dx, point2.y - dx, point2.x + dx, point2.y + dx, this.xProvider.getDefaultColor(70), this.lineWeight, this.style);
                // The highlight lines are the diagonal and then the four edges, drawn at
                // 2*lineWeight plus the normal width (6 with the figures above). Because they are
                // painted before drawRectangle, they show as a wider halo under the rectangle.
                painter.drawLine(point1.x, point1.y, point2.x, point2.y, this.xProvider.getDefaultColor(70), (this.lineWeight * 2.0f) + scaled_width, this.style);
                painter.drawLine(point1.x, point1.y, point2.x, point1.y, this.xProvider.getDefaultColor(70), (this.lineWeight * 2.0f) + scaled_width, this.style);
                painter.drawLine(point2.x, point1.y, point2.x, point2.y, this.xProvider.getDefaultColor(70), (this.lineWeight * 2.0f) + scaled_width, this.style);
                painter.drawLine(point2.x, point2.y, point1.x, point2.y, this.xProvider.getDefaultColor(70), (this.lineWeight * 2.0f) + scaled_width, this.style);
                painter.drawLine(point1.x, point2.y, point1.x, point1.y, this.xProvider.getDefaultColor(70), (this.lineWeight * 2.0f) + scaled_width, this.style);
            }
            // Drawn only once the second anchor exists, so a half-placed object shows at most a
            // marker.
            painter.drawRectangle(point1.x, point1.y, point2.x, point2.y, this.color, scaled_width, this.style, this.text_color);
        }
        return true;
    }

    @Override
    public boolean hitTest(Point pt) {
        // Unselected objects never grab the pointer here; isTarget is the check that ignores
        // selection.
        if (!isSelected()) {
            return false;
        }
        Point segment_end = new Point(this.xProvider.getX(this.bar_index[0]), this.yProvider.getY(this.points[0].value));
        Point p2 = new Point(this.xProvider.getX(this.bar_index[1]), this.yProvider.getY(this.points[1].value));
        // A zero-length segment tests closeness to a single corner. Corners are tested before
        // edges, since every corner also lies on two edges and would otherwise start a
        // whole-object move.
        if (isNearToSegment(segment_end, segment_end, pt)) {
            this.state = IGraphObject.TObjState.eMovePoint1;
            this.int_points[0] = getPoint1();
            this.int_points[1] = getPoint2();
            this.last_point = pt;
            return true;
        } else if (isNearToSegment(p2, p2, pt)) {
            this.state = IGraphObject.TObjState.eMovePoint2;
            this.int_points[0] = getPoint1();
            this.int_points[1] = getPoint2();
            this.last_point = pt;
            return true;
        } else {
            // p3 and p4 are the two remaining corners, so the four edge tests go around the
            // outline: p1 to p3 to p2 to p4 and back to p1.
            Point p3 = new Point(p2.x, segment_end.y);
            Point p4 = new Point(segment_end.x, p2.y);
            if (isNearToSegment(segment_end, p3, pt)) {
                this.state = IGraphObject.TObjState.ePreMove;
                this.int_points[0] = getPoint1();
                this.int_points[1] = getPoint2();
                this.last_point = pt;
                return true;
            } else if (isNearToSegment(p3, p2, pt)) {
                this.state = IGraphObject.TObjState.ePreMove;
                this.int_points[0] = getPoint1();
                this.int_points[1] = getPoint2();
                this.last_point = pt;
                return true;
            } else if (isNearToSegment(p2, p4, pt)) {
                this.state = IGraphObject.TObjState.ePreMove;
                this.int_points[0] = getPoint1();
                this.int_points[1] = getPoint2();
                this.last_point = pt;
                return true;
            } else {
                if (!isNearToSegment(p4, segment_end, pt)) {
                    return false;
                }
                this.state = IGraphObject.TObjState.ePreMove;
                this.int_points[0] = getPoint1();
                this.int_points[1] = getPoint2();
                this.last_point = pt;
                return true;
            }
        }
    }

    /**
     * Same hit order as hitTest but works whether selected or not. A hit reports a target without
     * changing state or the snapshot.
     */
    @Override
    public boolean isTarget(Point pt) {
        Point segment_end = new Point(this.xProvider.getX(this.bar_index[0]), this.yProvider.getY(this.points[0].value));
        Point p2 = new Point(this.xProvider.getX(this.bar_index[1]), this.yProvider.getY(this.points[1].value));
        if (isNearToSegment(segment_end, segment_end, pt)) {
            return true;
        } else if (isNearToSegment(p2, p2, pt)) {
            return true;
        } else if (isNearToSegment(segment_end, new Point(p2.x, segment_end.y), pt) || isNearToSegment(new Point(p2.x, segment_end.y), p2, pt) || isNearToSegment(p2, new Point(segment_end.x, p2.y), pt) || isNearToSegment(new Point(segment_end.x, p2.y), segment_end, pt)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void next() {
        // Other states are left unchanged; a completed object goes back to moving its second
        // corner.
        if (this.state == IGraphObject.TObjState.eComplete) {
            this.state = IGraphObject.TObjState.eMovePoint2;
        } else if (this.state == IGraphObject.TObjState.eMovePoint1 || this.state == IGraphObject.TObjState.eMovePoint2) {
            this.state = IGraphObject.TObjState.eComplete;
        }
    }

    @Override
    public boolean setPoint(Point point) {
        // Only the two corner-dragging states accept a point; in any other state the point is
        // refused and nothing changes.
        switch (this.state) {
            case eMovePoint1:
                return setPoint1(point);
            case eMovePoint2:
                return setPoint2(point);
            default:
                return false;
        }
    }

    @Override
    public void move(Point point) {
        // Skips events where the pointer has not moved from where the drag began.
        if (!this.last_point.equals(point)) {
            Point point1 = getPoint1();
            Point point2 = getPoint2();
            Point old_point1 = new Point();
            Point old_point2 = new Point();
            // Both corners get the same offset from the hit-time snapshot. For example, with a
            // snapshot of (100,50) and (200,120), a start at (150,80) and the pointer at (160,70),
            // the offset (10,-10) gives (110,40) and (210,110) before the x values pass through
            // getProximalX.
            old_point1.x = this.int_points[0].x + (point.x - this.last_point.x);
            old_point1.y = this.int_points[0].y + (point.y - this.last_point.y);
            old_point2.x = this.int_points[1].x + (point.x - this.last_point.x);
            old_point2.y = this.int_points[1].y + (point.y - this.last_point.y);
            old_point1.x = this.xProvider.getProximalX(old_point1.x);
            old_point2.x = this.xProvider.getProximalX(old_point2.x);
            // Updates and redraws only if a corner would actually change; the state becomes eMove,
            // and the boolean results of the two setters are not checked.
            if (!(point1.equals(old_point1) && point2.equals(old_point2))) {
                this.state = IGraphObject.TObjState.eMove;
                setPoint1(old_point1);
                setPoint2(old_point2);
                this.xProvider.redraw(false);
            }
        }
    }

    @Override
    public void resize(Point point) {
        if (!this.last_point.equals(point)) {
            // Only the corner chosen by hitTest moves; in other states resize does nothing.
            if (this.state == IGraphObject.TObjState.eMovePoint1) {
                Point point1 = getPoint1();
                Point old_point = new Point();
                old_point.x = this.int_points[0].x + (point.x - this.last_point.x);
                old_point.y = this.int_points[0].y + (point.y - this.last_point.y);
                old_point.x = this.xProvider.getProximalX(old_point.x);
                // Redraws only when the corner changed and setPoint1 accepted the new value.
                if (!point1.equals(old_point) && setPoint1(old_point)) {
                    this.xProvider.redraw(false);
                }
            } else if (this.state == IGraphObject.TObjState.eMovePoint2) {
                Point point2 = getPoint2();
                Point old_point2 = new Point();
                old_point2.x = this.int_points[1].x + (point.x - this.last_point.x);
                old_point2.y = this.int_points[1].y + (point.y - this.last_point.y);
                old_point2.x = this.xProvider.getProximalX(old_point2.x);
                if (!point2.equals(old_point2) && setPoint2(old_point2)) {
                    this.xProvider.redraw(false);
                }
            }
        }
    }

    public boolean setPoint1(Point point) {
        // Converts screen x to a time and screen y to a value, then stores them as anchor 0
        // through setPointValue.
        return setPointValue(0, new IGraphObject.SPoint(this.xProvider.getTime(point.x), this.yProvider.getValue(point.y)));
    }

    public boolean setPoint2(Point point) {
        return setPointValue(1, new IGraphObject.SPoint(this.xProvider.getTime(point.x), this.yProvider.getValue(point.y)));
    }

    public Point getPoint1() {
        // Screen x comes from the stored bar index and not from the time, so it follows the bar
        // mapping that is current.
        return new Point(this.xProvider.getX(this.bar_index[0]), this.yProvider.getY(this.points[0].value));
    }

    public Point getPoint2() {
        return new Point(this.xProvider.getX(this.bar_index[1]), this.yProvider.getY(this.points[1].value));
    }

    @Override
    public void applyChanges() {
        // Saves under the same keys the constructor reads, so new rectangles start with these
        // settings.
        this.xProvider.setColor(28, this.color);
        this.xProvider.setColor(29, this.text_color);
        this.xProvider.setWidth(28, this.width);
        this.xProvider.setStyle(28, this.style);
    }
}
