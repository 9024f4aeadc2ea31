/*
 * Draws and drags a crosshair anchored to one chart point, which is stored as a bar index and a
 * value and turned into pixels through the x and y providers on each use. draw paints a horizontal
 * line with a value box at the right and a vertical line with a time label at the bottom, each
 * only when its coordinate lies inside the plot. hitTest picks one of three handles and records
 * the anchor and the pointer. move and resize then add the pointer travel since that grab to the
 * recorded anchor and store the result through setPoint.
 */
package com.ixdavel.tt.go;

import android.graphics.Point;
import android.graphics.Rect;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class CrosshairObject extends IGraphObject {
    public CrosshairObject(TTMain main, IXProvider x, IYProvider y) {
        super(main, x, y);
        type = 9;
        int_points = new Point[1];
        int_points[0] = new Point();
        last_point = new Point();
    }

    public boolean draw(Painter painter) {
        if (!super.draw(painter)) {
            return false;
        }

        // Bit 0x01 marks a drawn horizontal line and bit 0x02 a drawn vertical one; the centre
        // marker needs both.
        int x_exist = 0;
        int top = xProvider.getRect().top + Math.round(xProvider.getDP(1.05f)) + 1;
        int bottom = xProvider.getRect().bottom - xProvider.getTimesHeight();
        int left = xProvider.getRect().left + Math.round(xProvider.getDP(1.05f)) + 1;
        int right = yProvider.getRect().right;

        int x_center = xProvider.getX(bar_index[0]);
        int y_center = yProvider.getY(points[0].value);
        int r = xProvider.getMarkerSize() / 2;

        // An inset copy of the plot rectangle decides visibility; an anchor outside it skips that
        // line, its edge marker and its label.
        Rect chart_rect = new Rect(yProvider.getRect());
        chart_rect.inset(1, 1);

        if (y_center >= chart_rect.top && y_center <= chart_rect.bottom) {
            x_exist |= 0x01;
            painter.drawLine(left, y_center, right, y_center, xProvider.getColor(6),
                    lineWeight, 0);

            painter.drawEllipse(right - r, y_center - r, right + r, y_center + r,
                    xProvider.getDefaultColor(70), lineWeight, 0);

            // The value box starts 6 pixels right of the plot, is getTimesHeight tall around the
            // line, and is clamped one pixel inside the y area; with y_center 5, top 0 and height
            // 20 it spans 1 to 15, not -5 to 15.
            Rect vt_value_border_rect = new Rect(right + 6,
                    Math.max(yProvider.getRect().top + 1, y_center - xProvider.getTimesHeight() / 2),
                    right + 6 + xProvider.getValuesWidth() - 3,
                    Math.min(yProvider.getRect().bottom - 1, y_center + xProvider.getTimesHeight() / 2));

            painter.drawSquare(vt_value_border_rect, xProvider.getColor(6));
            vt_value_border_rect.bottom -= 1;
            painter.drawText(yProvider.toLabel(points[0].value),
                    vt_value_border_rect,
                    36,
                    xProvider.getColor(7));
        }

        if (x_center >= chart_rect.left && x_center <= chart_rect.right) {
            x_exist |= 0x02;
            painter.drawLine(x_center, top, x_center, bottom, xProvider.getColor(6),
                    lineWeight, 0);

            painter.drawEllipse(x_center - r, yProvider.getRect().bottom - r,
                    x_center + r, yProvider.getRect().bottom + r,
                    xProvider.getDefaultColor(70), lineWeight, 0);

            // The time label is getCrossWidth wide and centred on the line. It runs from 4 pixels
            // plus the period row height and border below the line's bottom end to one pixel above
            // the x area's bottom.
            Rect hz_time_border_rect = new Rect(x_center - (xProvider.getCrossWidth() / 2),
                    bottom + (4 + xProvider.getPeriodHeight() + xProvider.getPeriodBorder()),
                    x_center + (xProvider.getCrossWidth() / 2),
                    xProvider.getRect().bottom - 1);

            painter.drawText(Common.toCrossTimeLabel(points[0].tm, 1), hz_time_border_rect,
                    37,
                    xProvider.getColor(7), xProvider.getColor(6));
        }

        if ((x_exist & 0x01) == 0x01 && (x_exist & 0x02) == 0x02) {
            painter.drawEllipse(x_center - r, y_center - r, x_center + r, y_center + r,
                    xProvider.getDefaultColor(70), lineWeight, 0);
        }
        return true;
    }

    /**
     * Handles are tested in order (intersection, right-edge marker, bottom-edge marker), so the
     * intersection wins where they overlap; each is passed as both ends of a zero-length segment.
     * A hit sets the state that selects the resize branch and saves the anchor pixel and the
     * pointer as the base for later deltas.
     */
    public boolean hitTest(Point pt) {
        Point p1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
        if (isNearToSegment(p1, p1, pt)) {
            state = TObjState.eMovePoint1;
            int_points[0] = getPoint();
            last_point = pt;
            return true;
        }

        Point p2 = new Point(yProvider.getRect().right, p1.y);
        if (isNearToSegment(p2, p2, pt)) {
            state = TObjState.eMovePoint2;
            int_points[0] = getPoint();
            last_point = pt;
            return true;
        }

        Point p3 = new Point(p1.x, yProvider.getRect().bottom);
        if (isNearToSegment(p3, p3, pt)) {
            state = TObjState.eMovePoint3;
            int_points[0] = getPoint();
            last_point = pt;
            return true;
        }
        return false;
    }

    /**
     * Accepts the same handles, but only an intersection hit changes the state and the grab
     * snapshot; the edge handles return true and leave both as they were.
     */
    public boolean isTarget(Point pt) {
        Point p1 = new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
        if (isNearToSegment(p1, p1, pt)) {
            state = TObjState.eMovePoint1;
            int_points[0] = getPoint();
            last_point = pt;
            return true;
        }

        Point p2 = new Point(yProvider.getRect().right, p1.y);
        if (isNearToSegment(p2, p2, pt)) {
            return true;
        }

        Point p3 = new Point(p1.x, yProvider.getRect().bottom);
        if (isNearToSegment(p3, p3, pt)) {
            return true;
        }
        return false;
    }

    /**
     * Any state other than these two is left unchanged.
     */
    public void next() {
        if (state == TObjState.eComplete) {
            state = TObjState.eMovePoint1;
        } else if (state == TObjState.eMovePoint1) {
            state = TObjState.eComplete;
        }
    }

    public boolean setPoint(Point pt) {
        return setPointValue(0,
                new SPoint(xProvider.getTime(pt.x), yProvider.getValue(pt.y)));
    }

    /**
     * last_point is not updated here, so each call adds the whole travel since the grab to the
     * saved anchor. Anchor (100,50), grab (110,60) and pointer (130,70) give (120,60) before x is
     * snapped to a bar; y is not snapped.
     */
    public void move(Point pt) {
        if (last_point.equals(pt)) {
            return;
        }

        Point old_pt = getPoint();
        Point new_pt = new Point();
        new_pt.x = int_points[0].x + (pt.x - last_point.x);
        new_pt.y = int_points[0].y + (pt.y - last_point.y);
        new_pt.x = xProvider.getProximalX(new_pt.x);
        if (!old_pt.equals(new_pt)) {
            state = TObjState.eMove;
            setPoint(new_pt);
            xProvider.redraw(false);
        }
    }

    /**
     * The intersection handle moves both coordinates, the right-edge handle only y and the
     * bottom-edge handle only x. Moved coordinates are clamped to the inset plot, and a redraw
     * happens only if setPoint succeeds on a changed point.
     */
    public void resize(Point pt) {
        if (last_point.equals(pt)) { return; }

        int height = xProvider.getBarSpace() + xProvider.getBarWidth();
        Rect cr = new Rect(yProvider.getRect());
        cr.inset(1, 1);
        if (state == TObjState.eMovePoint1) {
            Point old_pt = getPoint();
            Point new_pt = new Point();
            new_pt.x = int_points[0].x + (pt.x - last_point.x);
            new_pt.y = int_points[0].y + (pt.y - last_point.y);
            if (new_pt.x >= cr.right) {
                new_pt.x = cr.right;
            }
            if (new_pt.x <= cr.left) {
                new_pt.x = cr.left;
            }
            if (new_pt.y >= cr.bottom) {
                new_pt.y = cr.bottom;
            }
            if (new_pt.y <= cr.top) {
                new_pt.y = cr.top;
            }
            // If snapping pushes x past the right edge, it is pulled back by bar space plus bar
            // width.
            new_pt.x = xProvider.getProximalX(new_pt.x);
            if (new_pt.x > cr.right) {
                new_pt.x -= height;
            }
            if (!old_pt.equals(new_pt) && setPoint(new_pt)) {
                xProvider.redraw(false);
            }
        } else if (state == TObjState.eMovePoint2) {
            Point old_pt = getPoint();
            Point new_pt = new Point(old_pt);
            new_pt.y = int_points[0].y + (pt.y - last_point.y);
            if (new_pt.y >= cr.bottom) {
                new_pt.y = cr.bottom;
            }
            if (new_pt.y <= cr.top) {
                new_pt.y = cr.top;
            }
            if (!old_pt.equals(new_pt) && setPoint(new_pt)) {
                xProvider.redraw(false);
            }
        } else if (state == TObjState.eMovePoint3) {
            Point old_pt = getPoint();
            Point new_pt = new Point(old_pt);
            new_pt.x = int_points[0].x + (pt.x - last_point.x);
            if (new_pt.x >= cr.right) {
                new_pt.x = cr.right;
            }
            if (new_pt.x <= cr.left) {
                new_pt.x = cr.left;
            }
            new_pt.x = xProvider.getProximalX(new_pt.x);
            if (new_pt.x > cr.right) {
                new_pt.x -= height;
            }
            if (!old_pt.equals(new_pt) && setPoint(new_pt)) {
                xProvider.redraw(false);
            }
        }
    }

    public Point getPoint() {
        return new Point(xProvider.getX(bar_index[0]), yProvider.getY(points[0].value));
    }

    /**
     * Anchor pixel saved at grab time; move and resize add pointer deltas to entry 0.
     */
    Point[] int_points;
    /**
     * Pointer position at grab time, the origin of those deltas.
     */
    Point last_point;
}
