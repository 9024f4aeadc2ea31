/*
 * Draws a bar chart for the current instrument and interval as a stack of DrawFrame panes that
 * share one time axis along the bottom and one value column on the right. Bar index 0 is the
 * newest bar at the right, and higher indexes run left into history. Every conversion between
 * index, time and x pixel goes through first_pos, scroll_pos, bar_width and bar_space, and the
 * frames reach these conversions through the IXProvider methods. Touches set chart_mode bits for
 * scrolling, splitter dragging, time scaling and price scaling, and each change ends in moveCharts
 * or redraw. Settings and frame layouts go to and from SharedPreferences in loadStates and
 * saveStates, and onReceiveData drives loading, quotes and new bars.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdavel.tt.IChangedState;
import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.IXProvider;
import com.ixdavel.tt.IYProvider;
import com.ixdavel.tt.Painter;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.WrapNew;
import com.ixdavel.tt.go.BarChart;
import com.ixdavel.tt.go.ChartFrame;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Passed to bar_chart as its X provider in loadStates, so the chart and every frame turn bar
 * indexes and times into pixels through this view's scroll and zoom state.
 */
public class ChartView extends View implements IXProvider {
    /**
     * Smallest height in pixels that either frame keeps while a splitter is dragged in
     * onTouchMove. It is used unscaled, unlike the density-based sizes set in settings_init.
     */
    public static final int FRAME_HEIGHT = 44;
    public static final int MOVE_SENSITIVE = 5;

    protected TTMain kernel;
    /**
     * Told by changedAutoScale. It stays null until setChangedStateListener is called, and then
     * nothing is notified.
     */
    IChangedState changedStateListener = null;

    /**
     * Refreshed in recalcTimeScale and on every eBar event. ToTimeLabel compares day, month and
     * year against it to choose the short "HH:MM" form.
     */
    CTTime today_time;
    Painter painter;

    /**
     * cursor_pos is the anchor of the current gesture and moves forward as scroll or scale steps
     * use up the finger's travel. cur_point is the latest raw touch point, and onCreateContextMenu
     * compares the two to tell a tap from a drag.
     */
    Point cursor_pos;
    Point cur_point;
    /**
     * The two frames on either side of the splitter being dragged. onTouchDown sets them when it
     * enters mode 1, and onTouchMove resizes both.
     */
    DrawFrame splitter_top_wnd;
    DrawFrame splitter_bottom_wnd;
    /**
     * Distance from the touch y to the top frame's bottom edge when the drag starts. It is kept so
     * the splitter moves with the finger instead of jumping to it.
     */
    int splitter_shift;
    /**
     * The whole view area in pixels, replaced in onSize when the view size changes. While its
     * height is 0, recalcDrawFrameSizes does nothing.
     */
    Rect client_rect;

    /**
     * values_width is the value column on the right and times_height the time axis strip at the
     * bottom. Both are reserved outside every frame rectangle, and the layout, hit tests and
     * visible range checks all subtract them.
     */
    int values_width;
    int times_height;
    protected int indent_width;
    int border_width;
    protected int period_height;
    protected int period_border;

    /**
     * splitter_height is the gap between stacked frames. splitter_sense is how far above and below
     * that gap a touch still grabs the splitter.
     */
    protected int splitter_height;
    protected int splitter_sense;

    protected int bar_width;     //	width of bar
    protected int bar_space;     //	space between bars

    /**
     * initFont sets this to the measured width of the widest time label plus 20 pixels.
     * recalcTimeStep divides it by the bar pitch so that labels do not overlap.
     */
    int cross_width;  // width of time window

    int price_scale;  // price scale step in pixels

    int time;

    /**
     * to write time over each time_step bar
     */
    int time_step;

    /**
     * Computed as client_rect.right minus values_width, a small gap and half a bar, and then minus
     * indent_width when indent_on is set. With width 1080, values_width 204, a gap of 6 and
     * bar_width 24, that gives 858, or 714 with a 144-pixel indent.
     */
    int first_pos;   // x position of the right bar without scroll_pos (first bar)
    /**
     * Both indexes are -1 while no bar is visible. recalcVisibleIndexes fills them and moveCharts
     * passes them to every frame.
     */
    int first_visible_index;  // will be first completely visible index
    int last_visible_index;   // will be last completely visible index
    /**
     * The bar whose time falls on a round boundary, found by recalcTimeScale. Time labels are
     * drawn at this index plus or minus multiples of time_step. onReceiveNewBar increments it so
     * it stays on the same bar, and getNiceIndex folds it back below time_step.
     */
    int nice_index;   // "simple" index

    /**
     * used to scroll bar_chart
     */
    int scroll_pos;
    /**
     * scroll_pos, declared above, is the pixel shift of the chart to the right, and 0 shows the
     * newest bar. scroll_time is the bar time at that shift; it is saved as "scroll_time" and used
     * to restore the position after history loads while autoscroll is off. Set_NL marks that no
     * position is kept.
     */
    protected CTTime scroll_time;
    /**
     * True while history is being fetched. During that time onDraw shows the loading text, and
     * onQuote and onReceiveNewBar ignore incoming data.
     */
    boolean loading;
    /**
     * The graph object the context menu was opened on. Commands 130 to 133 act on it, and
     * cancelContextMenu clears it.
     */
    IGraphObject gobject;

    BarChart bar_chart;
    public Vector<DrawFrame> draw_frames;
    DrawFrame current_frame;  // current selected frame
    /**
     * Holds bar_chart. loadStates creates it once and never removes it when other frames are
     * deleted, and current_frame falls back to it after deleteDrawFrame.
     */
    ChartFrame chart_frame;

    protected boolean simple_view;  // true for basic chart
    /**
     * Holds bit flags, as the inline comments in the touch code name them: 1 moves a splitter, 2
     * scales time, 4 scales price and 8 scrolls. onTouchEvent sets 16 for a two-finger pinch, and
     * 9 means splitter drag plus scroll.
     */
    int chart_mode;  // current mode
    /**
     * 0 means no autoscroll state is saved. Otherwise it is 1 or -1 and records whether autoscroll
     * was on before setChartMode switched it off for a gesture.
     */
    int autoscroll_prev;

    /**
     * Re-read from kernel.getQuote on currency or interval changes, on quote events and when
     * history completes.
     */
    float quote;

    protected boolean indent_on;
    protected int text_size;
    protected int lineWidth;
    protected int margin;
    protected boolean autoscroll;

    /**
     * crosshair/measurer mode
     */
    CrosshairMode crosshair;

    /**
     * Finger distances along x and y at the last applied pinch step. A pinch changes scale only
     * when the spread moves away from these values.
     */
    float delta_y;
    float delta_x;

    /**
     * bars/candles/lines
     */
    protected int bar_view;
    protected boolean show_grid;
    protected boolean show_orders;
    protected boolean show_positions;
    protected boolean show_periods;
    protected int marker_size;

    /**
     * Five parallel style tables of 34 slots, read with getColor, getWidth, getStyle,
     * getShowValues and getLevels. Each slot is saved under a key such as "colors_5" or
     * "levels_24".
     */
    protected int[] colors;
    protected int[] widths;
    protected int[] styles;
    protected boolean[] show_values;
    protected String[] levels;

    /**
     * Time in ms of the last throttled redraw. redraw(true) compares against it, and onTimer
     * resets it.
     */
    long tick_count;
    /**
     * Set when redraw(true) skips a paint inside the 500 ms window. onTimer then paints once and
     * clears it.
     */
    boolean do_redraw;

    enum CrosshairMode {
        nothing, crosshair, measurer
    }

    public enum TouchMode {
        eNothing, eTouchPressed, eContextRaised
    }

    /**
     * Goes from eNothing to eTouchPressed when a touch starts to act, and to eContextRaised once a
     * context menu is built. onTouchUp and onCommand put it back to eNothing.
     */
    public TouchMode touch_mode;
    /**
     * When true, onCreateContextMenu skips the graph-object hit test and builds the general menu
     * directly.
     */
    public boolean ctx_menu_from_btn;

    /**
     * A null layout means the full chart: the view goes into the parent's chart_frame layout, uses
     * the unselect button and leaves simple mode. Any other layout gets the simple chart, which
     * has no extra frames, orders or positions. Every helper object is created before loadStates
     * runs, because loadStates builds the chart frame and the view calls the layout code.
     */
    public ChartView(TTMain parent, RelativeLayout layout) {
        super(parent);

        kernel = parent;
        today_time = new CTTime();
        painter = new Painter(kernel);
        cursor_pos = new Point();
        cur_point = new Point();
        splitter_top_wnd = null;
        splitter_bottom_wnd = null;
        client_rect = new Rect();
        draw_frames = new Vector<DrawFrame>();
        simple_view = true;

        // Only the full chart finds btnUnselect, so the button code below and in
        // gobjectSelectChanged does nothing in simple view.
        if (layout == null) {
            layout = (RelativeLayout) parent.findViewById(R.id.chart_frame);
            btnUnselect = (Button) parent.findViewById(R.id.btnUnselect);
            simple_view = false;
        }
        // Adding at index 0 puts the chart first in the layout's drawing order, so later children
        // draw over it.
        layout.addView(this, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        chart_mode = 0;
        touch_mode = TouchMode.eNothing;
        ctx_menu_from_btn = false;
        first_pos = 0;
        first_visible_index = -1;
        last_visible_index = -1;
        nice_index = 0;
        loading = false;
        bar_chart = null;
        current_frame = null;
        chart_frame = null;
        quote = Common.Set_NL(quote);
        autoscroll_prev = 0;

        tick_count = 0;
        do_redraw = false;
        // The comparator and the label rectangle are made once here and reused on every currency
        // dialog and every onDraw.
        comparator = new CurrComparator();
        trc = new Rect(0, 0, 0, 0);

        // start_period starts at -1, the same value getTimeByIndex returns when there are no bars.
        // drawPeriods returns early until periodsInit sets a valid start.
        start_period = new CTTime(-1);
        periods = new Vector<TPeriod>();

        if (btnUnselect != null) {
            // Clears the selected flag on every object in every frame and repaints.
            btnUnselect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    for(int i = 0; i < draw_frames.size(); i++) {
                        DrawFrame draw_frame = kernel.chartView.draw_frames.get(i);
                        for(int j = 0; j < draw_frame.gobject_list.size(); j++) {
                            IGraphObject gobject = draw_frame.gobject_list.get(j);
                            gobject.setSelected(false);
                        }
                    }
                    redraw();
                }

            });
        }

        // loadStates must run before the button colors are set: it creates the chart frame,
        // applies saved settings and may reset colors when the scheme changed.
        loadStates();

        if (btnUnselect != null) {
            btnUnselect.setBackgroundColor(getDefaultColor(19));
            btnUnselect.setTextColor(getDefaultColor(20));
        }
    }

    /**
     * Every size is a dp value times density, where density is densityDpi / 160. At 480 dpi the
     * density is 3.0, which gives times_height 72, values_width 204, lineWidth 3 and
     * splitter_height round(3.15) + 2 = 5.
     */
    void settings_init() {
        DisplayMetrics metrics = new DisplayMetrics();
        kernel.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses densityDpi rather than DisplayMetrics.density, so the scale follows the display's
        // dpi bucket.
        float density = metrics.densityDpi / 160.0f;

        times_height = Math.round(24.0f * density);
        values_width = Math.round(68.0f * density);
        indent_width = Math.round(48.0f * density);
        splitter_height = Math.round(1.05f * density) + 2;
        splitter_sense = Math.round(16.0f * density);
        marker_size = Math.round(14.5f * density);
        price_scale = Math.round(3.65f * density);
        border_width = Math.round(1.75f * density);
        lineWidth = Math.round(1.05f * density);
        period_height = Math.round(3.0f * density);
        period_border = Math.round(1.0f * density);
        margin = Math.round(1.05f * density);

        // A step of 8 line widths: with lineWidth 3, bar_width is 24 and bar_space is one line
        // width, 3, so the pitch is 27 pixels.
        recalcBarWidth(8);

        autoscroll = true;
        crosshair = CrosshairMode.nothing;
        bar_view = 1;
        text_size = Math.round(13.0f * density);
        show_grid = true;
        show_orders = true;
        show_positions = true;
        show_periods = true;
        indent_on = true;

        // A fresh NL time means no saved scroll position, so the chart starts at the newest bar.
        scroll_time = new CTTime();
        scroll_time.Set_NL();

        init_colors();
    }

    void settings_reset() {
        settings_init();
    }

    public int getDefaultColor(int id) {
        return kernel.getDefaultColor(id);
    }

    /**
     * Fills all 34 color slots from kernel default color ids. Several slots share an id, for
     * example slots 18, 19, 22 and 23.
     */
    void set_default_colors() {
        colors[0]  = getDefaultColor(0);
        colors[1]  = getDefaultColor(15);
        colors[2]  = getDefaultColor(9);
        colors[3]  = getDefaultColor(8);
        colors[4]  = getDefaultColor(7);

        colors[5]  = getDefaultColor(14);
        colors[6]  = getDefaultColor(16);

        colors[7]  = getDefaultColor(18);
        colors[8]  = getDefaultColor(0);
        colors[9]  = getDefaultColor(1);
        colors[10] = getDefaultColor(3);
        colors[11] = getDefaultColor(2);
        colors[12] = getDefaultColor(4);

        colors[13] = getDefaultColor(6);
        colors[14] = getDefaultColor(10);
        colors[15] = getDefaultColor(11);

        colors[16] = getDefaultColor(12);
        colors[17] = getDefaultColor(13);

        colors[18] = getDefaultColor(71);
        colors[19] = getDefaultColor(71);
        colors[20] = getDefaultColor(72);
        colors[21] = getDefaultColor(74);
        colors[22] = getDefaultColor(71);
        colors[23] = getDefaultColor(71);
        colors[24] = getDefaultColor(73);
        colors[25] = getDefaultColor(73);
        colors[26] = getDefaultColor(72);
        colors[27] = getDefaultColor(74);
        colors[28] = getDefaultColor(73);
        colors[29] = getDefaultColor(73);
        colors[30] = getDefaultColor(73);
        colors[31] = getDefaultColor(73);
        colors[32] = getDefaultColor(73);
        colors[33] = getDefaultColor(73);

    }

    /**
     * Recreates all five tables, so any custom values are lost until loadStates reads them again.
     * Only slots 18 to 33 get an explicit width, style, show flag and levels string; slots 0 to 17
     * keep Java defaults of 0, false and null.
     */
    void init_colors() {
        colors = new int[34];

        //fill with default colors
        set_default_colors();

        // Gives slots 18 to 33 a default width of 1.
        widths = new int[34];
        widths[18] = 1;
        widths[19] = 1;
        widths[20] = 1;
        widths[21] = 1;
        widths[22] = 1;
        widths[23] = 1;
        widths[24] = 1;
        widths[25] = 1;
        widths[26] = 1;
        widths[27] = 1;
        widths[28] = 1;
        widths[29] = 1;
        widths[30] = 1;
        widths[31] = 1;
        widths[32] = 1;
        widths[33] = 1;

        styles = new int[34];
        styles[18] = 0;
        styles[19] = 0;
        styles[20] = 0;
        styles[21] = 0;
        styles[22] = 0;
        styles[23] = 0;
        styles[24] = 0;
        styles[25] = 0;
        styles[26] = 0;
        styles[27] = 0;
        styles[28] = 0;
        styles[29] = 0;
        styles[30] = 0;
        styles[31] = 0;
        styles[32] = 0;
        styles[33] = 0;

        show_values = new boolean[34];
        show_values[18] = false;
        show_values[19] = false;
        show_values[20] = false;
        show_values[21] = false;
        show_values[22] = false;
        show_values[23] = false;
        show_values[24] = false;
        show_values[25] = false;
        show_values[26] = false;
        show_values[27] = false;
        show_values[28] = false;
        show_values[29] = false;
        show_values[30] = false;
        show_values[31] = false;
        show_values[32] = false;
        show_values[33] = false;

        // Builds a levels string of "value:flag" pairs joined by ";". Each value is a ratio
        // formatted by Common.toString with 3 digits. The first eight ratios get flag 1 and the
        // last three get flag 0.
        StringBuilder fibo = new StringBuilder();
        fibo.append(String.format(Locale.ENGLISH, "%s:1",
                Common.toString(0.0, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:1",
                Common.toString(0.236, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:1",
                Common.toString(0.382, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:1",
                Common.toString(0.5, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:1",
                Common.toString(0.618, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:1",
                Common.toString(0.764, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:1",
                Common.toString(1.0, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:1",
                Common.toString(1.382, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:0",
                Common.toString(1.618, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:0",
                Common.toString(2.618, 3)));
        fibo.append(String.format(Locale.ENGLISH, ";%s:0",
                Common.toString(4.236, 3)));

        // Only slots 24 and 25 get the ratio list; the other slots from 18 to 33 get an empty
        // string.
        levels = new String[34];
        levels[18] = "";
        levels[19] = "";
        levels[20] = "";
        levels[21] = "";
        levels[22] = "";
        levels[23] = "";
        levels[24] = fibo.toString();
        levels[25] = fibo.toString();
        levels[26] = "";
        levels[27] = "";
        levels[28] = "";
        levels[29] = "";
        levels[30] = "";
        levels[31] = "";
        levels[32] = "";
        levels[33] = "";
    }

    /**
     * Resets only the colors, for this view and every frame; widths, styles and levels stay. It
     * saves right away and recolors the unselect button, which takes its colors from the kernel
     * defaults rather than the colors table.
     */
    public void resetColors() {
        set_default_colors();
        for (int i = 0; i < draw_frames.size(); i++) {  // for all frames
            DrawFrame frame = draw_frames.get(i);
            frame.resetColors();
        }
        saveStates();

        if(btnUnselect != null) {
            btnUnselect.setBackgroundColor(getDefaultColor(19));
            btnUnselect.setTextColor(getDefaultColor(20));
        }

        invalidate();
    }

    public void openContextMenu() {
        kernel.openContextMenu(this);
    }

    /**
     * Rebuilds the chart for the current login and currency. It removes frames, creates the chart
     * frame once, resets settings to defaults and then overlays saved preferences. That order
     * matters: resetSettings reaches settings_init, which recreates the style tables, so loading
     * preferences before it would lose them. The delete flag controls whether objects and extra
     * frames are dropped first.
     */
    public void loadStates(boolean delete) {
        current_frame = null;

        if (delete) {
            // delete all frames except the chart frame
            for (int i = 0; i < draw_frames.size(); ) {
                DrawFrame draw_frame = draw_frames.get(i);
                draw_frame.deleteAllObjects();

                // i advances only when a frame is kept, because remove(i) shifts the next frame
                // into slot i. Every frame, including the chart frame, loses its graph objects.
                if (chart_frame == null || draw_frame != chart_frame)
                    draw_frames.remove(i);
                else i++;
            }

            recalcDrawFrameSizes();
        }

        // chart_frame stays null only before the first call. Later calls reuse the same BarChart
        // and ChartFrame.
        if (chart_frame == null) {  // creating at first time only
            bar_chart = new BarChart(kernel);

            chart_frame = new ChartFrame(kernel,this);
            chart_frame.setBarChart(bar_chart);

            addDrawFrame(chart_frame);
        }

        current_frame = chart_frame;

        gobjectSelectChanged();

        // Reads the quote, resets all settings to defaults and resets every frame, so the
        // preference reads below start from clean values.
        resetSettings();

        chart_frame.setCaption("");

        // Links the bar chart to this view for x conversions and to the chart frame for y
        // conversions.
        bar_chart.setXProvider(this);
        bar_chart.setYProvider(chart_frame);

        current_frame = chart_frame;
        chart_mode = 0;
        time_step = 10;
        scroll_pos = 0;

        // Nothing is read until a currency is chosen. In that case the defaults from resetSettings
        // stay and only first_pos and the font are updated below.
        if (!Common.Is_NL(getCurrency())) {
            SharedPreferences login_pref = kernel.getLoginPreferences();

            if (login_pref != null) {
                indent_width = login_pref.getInt("indent_width", indent_width);
                indent_on = login_pref.getBoolean("indent_on", indent_on);
                show_grid = login_pref.getBoolean("show_grid", show_grid);
                bar_view = login_pref.getInt("bar_view", bar_view);
                show_periods = login_pref.getBoolean("show_periods", show_periods);
                // The "bar_width_dp" key wins; the older "bar_width" key is read only when it is
                // missing.
                if (login_pref.contains("bar_width_dp"))
                    bar_width = login_pref.getInt("bar_width_dp", bar_width);
                else if (login_pref.contains("bar_width"))
                    bar_width = Math.round(login_pref.getInt("bar_width", bar_width));
                // bar_space is always derived from bar_width; it is never read back from the
                // stored "bar_space_dp".
                recalcBarSpace();
                // Scrolling and order or position settings are read only for the full chart. The
                // simple chart keeps autoscroll on and never shows orders or positions.
                if (!simple_view) {
                    autoscroll = login_pref.getBoolean("autoscroll", autoscroll);
                    scroll_time.put(login_pref.getInt("scroll_time", scroll_time.get()));
                    show_orders = login_pref.getBoolean("show_orders", show_orders);
                    show_positions = login_pref.getBoolean("show_positions", show_positions);
                }

                // A slot with no stored key keeps the default that init_colors gave it.
                for (int i = 0; i < 34; i++) {
                    colors[i] = login_pref.getInt(
                            String.format(Locale.ENGLISH, "colors_%d", i),
                            colors[i]);
                    widths[i] = login_pref.getInt(
                            String.format(Locale.ENGLISH, "widths_%d", i),
                            widths[i]);
                    styles[i] = login_pref.getInt(
                            String.format(Locale.ENGLISH, "styles_%d", i),
                            styles[i]);
                    show_values[i] = login_pref.getBoolean(
                            String.format(Locale.ENGLISH, "show_values_%d", i),
                            show_values[i]);
                    levels[i] = login_pref.getString(
                            String.format(Locale.ENGLISH, "levels_%d", i),
                            levels[i]);
                }
            }

            SharedPreferences user_pref = kernel.getChartPreferences("COMMON");
            if (user_pref != null) {
                // The interval is read per chart only when kernel.chart_interval_per_cur is set;
                // otherwise the kernel's current interval stays.
                if (kernel.chart_interval_per_cur)
                    kernel.chart_interval = user_pref.getInt("chart_interval", kernel.chart_interval);

                if (!simple_view) {  //for simple mode draw frames are not allowed
                    // Frames are stored as FRAME_0 up to FRAME_(frame_count - 1), in stacking
                    // order. Tags at or beyond the stored count are not read.
                    int frame_count = user_pref.getInt("frame_count", 0);
                    for (int i = 0; i < frame_count; i++) {
                        String tag = String.format(Locale.ENGLISH, "FRAME_%d", i);
                        SharedPreferences frame_pref = kernel.getChartPreferences(tag);
                        if (frame_pref != null) {
                            // A missing "isChartFrame" flag counts as true, so the entry loads
                            // into the existing chart frame. Other entries create new DrawFrames.
                            boolean is_chart = frame_pref.getBoolean("isChartFrame", true);
                            if (is_chart)
                                chart_frame.loadStates(frame_pref,tag);
                            else {
                                DrawFrame frame = new DrawFrame(kernel,this);
                                frame.loadStates(frame_pref,tag);
                                // Passing false appends the frame with the height share it loaded,
                                // without rescaling the others. recalcDrawFrameSizes then lays
                                // them out once.
                                addDrawFrame(frame,false);
                            }
                        }
                    }
                }

                recalcDrawFrameSizes();

                // When the stored scheme differs from kernel.chart_scheme, all colors go back to
                // the new scheme's defaults, and the scheme is stored so this runs only once per
                // change.
                String scheme = user_pref.getString("chart_scheme", kernel.chart_scheme);
                if (!scheme.equals(kernel.chart_scheme)) { // scheme changed: reset colors and store the new scheme
                    resetColors();
                    SharedPreferences.Editor editor = user_pref.edit();
                    editor.putString("chart_scheme", kernel.chart_scheme);
                    editor.commit();
                }
                redraw();
            }
        }

        // The same formula as in setIndent. onSize uses bar_space + 2 in place of the 6 once the
        // view has a size.
        first_pos = client_rect.right - values_width - 6 - bar_width / 2;
        if (indent_on) first_pos -= indent_width;

        initFont();
    }

    public void loadStates() {
        loadStates(true);
    }

    /**
     * Writes to two preference sets: the login set, and the chart sets "COMMON" and "FRAME_i". The
     * simple chart writes only indent_width, bar_view and the interval, so the full chart's other
     * settings are not overwritten.
     */
    public void saveStates(boolean save_graph) {
        // Nothing is saved while no currency is selected.
        if (Common.Is_NL(getCurrency())) return;

        // Simple view branch.
        if (simple_view) {
            // in simple view mode save indent and bar view into profile preferences
            SharedPreferences login_pref = kernel.getLoginPreferences();
            if (login_pref != null) {
                SharedPreferences.Editor editor = login_pref.edit();
                editor.putInt("indent_width", indent_width)
                        .putInt("bar_view", bar_view);
                editor.commit();
            }

            // and the interval into common user options
            SharedPreferences user_pref = kernel.getChartPreferences("COMMON");
            if (user_pref != null) {
                SharedPreferences.Editor editor = user_pref.edit();
                editor.putInt("chart_interval", kernel.chart_interval);
                editor.commit();
            }
        } else {
            // save per profile options
            SharedPreferences login_pref = kernel.getLoginPreferences();
            // The full chart stores every view setting, including bar_space_dp, although
            // loadStates derives bar_space from bar_width.
            if (login_pref != null) {
                SharedPreferences.Editor editor = login_pref.edit();
                editor.putInt("indent_width", indent_width)
                        .putInt("bar_width_dp", bar_width)
                        .putInt("bar_space_dp", bar_space)
                        .putBoolean("indent_on", indent_on)
                        .putInt("text_size", text_size)
                        .putInt("bar_view", bar_view)
                        .putBoolean("autoscroll", autoscroll)
                        .putInt("scroll_time", scroll_time.get())
                        .putBoolean("show_grid", show_grid)
                        .putBoolean("show_orders", show_orders)
                        .putBoolean("show_positions", show_positions)
                        .putBoolean("show_periods", show_periods);

                // All 34 slots of the five style tables are stored under indexed keys that match
                // the reads in loadStates.
                for (int i = 0; i < 34; i++) {
                    editor.putInt(
                            String.format(Locale.ENGLISH, "colors_%d", i),
                            colors[i]);
                    editor.putInt(
                            String.format(Locale.ENGLISH, "widths_%d", i),
                            widths[i]);
                    editor.putInt(
                            String.format(Locale.ENGLISH, "styles_%d", i),
                            styles[i]);
                    editor.putBoolean(
                            String.format(Locale.ENGLISH, "show_values_%d", i),
                            show_values[i]);
                    editor.putString(
                            String.format(Locale.ENGLISH, "levels_%d", i),
                            levels[i]);
                }

                editor.commit();
            }

            // save common user options
            SharedPreferences user_pref = kernel.getChartPreferences("COMMON");
            // frame_count tells loadStates how many FRAME_i tags to read back, and chart_scheme
            // lets it detect a scheme change.
            if (user_pref != null) {
                SharedPreferences.Editor editor = user_pref.edit();
                editor.putInt("chart_interval", kernel.chart_interval);
                if (!simple_view)  //for simple mode draw frames are not allowed
                    editor.putInt("frame_count", draw_frames.size());
                editor.putString("chart_scheme", kernel.chart_scheme);
                editor.commit();
            }

            // Frame i is stored under tag FRAME_i in the current stacking order, so a reload
            // rebuilds the frames in the same order.
            if (!simple_view) {  //for simple mode draw frames are not allowed
                // save frame options
                for (int i = 0; i < draw_frames.size(); i++) {
                    String tag = String.format(Locale.ENGLISH, "FRAME_%d", i);
                    SharedPreferences frame_pref = kernel.getChartPreferences(tag);
                    if (frame_pref != null) {
                        DrawFrame frame = draw_frames.get(i);
                        frame.saveStates(frame_pref,tag,simple_view);
                    }
                }
            }
        }
    }

    /**
     * Writes nothing while kernel.login_changed is set.
     */
    public void saveStates() {
        if (kernel.login_changed) return;
        saveStates(true);
    }

    /**
     * Full reinitialization. initFont overwrites the cross_width of 50 with the measured label
     * width. Each frame reinitializes too, and the view repaints at the end.
     */
    public void initSettings() {
        settings_init();

        cross_width = 50;
        time_step = 10;

        initFont();

        for (int i = 0; i < draw_frames.size(); i++)
            draw_frames.get(i).initSettings();

        redraw();
    }

    /**
     * Returns to the default settings of settings_init and resets every frame, without touching
     * saved preferences. It runs inside loadStates before the stored values are applied.
     */
    public void resetSettings() {
        quote = kernel.getQuote(getCurrency());
        chart_mode = 0;

        settings_reset();

        for (int i = 0; i < draw_frames.size(); i++)
            draw_frames.get(i).resetSettings();

        initFont();
        redraw();
    }

    /**
     * Returns scrolling, the crosshair mode and price autoscale to their start state and saves
     * them at once. In simple view only the chart frame's state is written back; the full chart
     * writes every frame under its FRAME_i tag.
     */
    public void resetLogonSettings() {
        scroll_pos = 0;
        scroll_time.Set_NL();
        autoscroll = true;
        crosshair = CrosshairMode.nothing;

        updateAutoscrollButton();
        updateCrosshairButton();

        // autoscale in price
        setPriceAutoscale(true);

        for (int i = 0; i < draw_frames.size(); i++) {
            DrawFrame frame = draw_frames.get(i);
            frame.setAutoScale(true);   //autoscale price

            String tag = String.format(Locale.ENGLISH, "FRAME_%d", i);
            SharedPreferences frame_pref = kernel.getChartPreferences(tag);
            // A frame's state is saved only if a preference set exists for its tag.
            if (frame_pref != null && (frame == chart_frame || !simple_view))
                frame.saveStates(frame_pref,tag,simple_view);
        }

        // Writes only the layout and scroll keys. Colors and other options stored by saveStates
        // stay as they are.
        SharedPreferences login_pref = kernel.getLoginPreferences();
        if (login_pref != null) {
            SharedPreferences.Editor editor = login_pref.edit();
            editor.putInt("indent_width", indent_width)
                    .putInt("bar_width_dp", bar_width)
                    .putInt("bar_space_dp", bar_space)
                    .putBoolean("autoscroll", autoscroll)
                    .putInt("scroll_time", scroll_time.get());
            editor.commit();
        }
    }

    /**
     * Used when the interval changes: turns autoscroll back on and autoscales every frame.
     */
    public void resetSettingsByInterval() {
        setAutoscroll(true);
        // autoscale in frames
        for (int i = 0; i < draw_frames.size(); i++)
            draw_frames.get(i).setAutoScale(true);
        redraw();
    }

    public IChart getBarChart() {
        return bar_chart;
    }

    /**
     * Entering any non-zero mode from 0 records the autoscroll state in autoscroll_prev and turns
     * autoscroll off. Moving between non-zero modes, such as 8 to 9, keeps the recorded value.
     * Returning to 0 restores it. While a gesture mode is active, onReceiveNewBar takes the
     * non-autoscroll path and shifts scroll_pos.
     */
    public void setChartMode(int mode) {
        // Records the state only on the first non-zero mode, so a second gesture mode cannot
        // overwrite the saved value with the already-cleared flag.
        if (mode != 0 && autoscroll_prev == 0) {
            autoscroll_prev = autoscroll ? 1 : -1;
            autoscroll = false;
        }
        chart_mode = mode;
        // autoscroll is assigned directly before setAutoscroll is called, and autoscroll_prev
        // returns to 0 so the next gesture can record again.
        if (mode == 0 && autoscroll_prev != 0) {
            boolean autoscroll_next = autoscroll_prev == 1;
            autoscroll = autoscroll_next;
            autoscroll_prev = 0;
            setAutoscroll(autoscroll_next);
        }
    }

    public int getChartMode() {
        return chart_mode;
    }

    public int getCurrency() {
        return kernel.chart_currency;
    }

    public float getQuote() {
        return quote;
    }

    public int getBarView() {
        return bar_view;
    }

    public Rect getRect() {
        return client_rect;
    }

    public int getColor(int idx) {
        return colors[idx];
    }

    public void setColor(int idx, int clr) {
        colors[idx] = clr;
    }

    public int getWidth(int idx) {
        return widths[idx];
    }

    public void setWidth(int idx, int pt) {
        widths[idx] = pt;
    }

    public int getStyle(int idx) {
        return styles[idx];
    }

    public void setStyle(int idx, int style) {
        styles[idx] = style;
    }

    public boolean getShowValues(int idx) {
        return show_values[idx];
    }

    public void setShowValues(int idx, boolean show) {
        show_values[idx] = show;
    }

    public String getLevels(int idx) {
        return levels[idx];
    }

    public void setLevels(int idx, String levels) {
        this.levels[idx] = levels;
    }

    public int getFirstVisibleIndex() {
        return first_visible_index;
    }

    public int getLastVisibleIndex() {
        return last_visible_index;
    }


    /**
     * Stores the reduced value as well as returning it. For example, nice_index 23 with time_step
     * 10 becomes 3, still a label position, since labels repeat every time_step bars.
     */
    public int getNiceIndex() {
        nice_index %= time_step;
        return nice_index;
    }

    /**
     * Turns an x pixel into the nearest bar index. It divides the distance from bar 0's x by the
     * pitch and adds one when the remainder passes half a pitch. With first_pos 714, scroll 0 and
     * pitch 27, x = 650 gives a distance of 64, remainder 10, so index 2. x = 640 gives 74,
     * remainder 20, so index 3. Right of bar 0 the distance is negative, division truncates toward
     * zero and nothing is added.
     */
    public int getIndex(int x) {
        return ((first_pos + scroll_pos - x) % (bar_width + bar_space) > (bar_width + bar_space) / 2)
                ? (first_pos + scroll_pos - x) / (bar_width + bar_space) + 1
                : (first_pos + scroll_pos - x) / (bar_width + bar_space);
    }

    // this function returns the nearest index to the specified time
    public int getIndex(CTTime time) {
        if (bar_chart.isEmpty()) return 0;
        int i = 0;
        CTTime t;

        t = getTimeByIndex(0);
        // Future side: the loop steps into negative indexes until a bar time passes the target,
        // and then steps back one.
        if (time.get() > t.get()) {
            while (getTimeByIndex(--i).get() <= time.get()) ;
            return i + 1;
        } else
            while (getTimeByIndex(i).get() > time.get()) ++i;
        return i;
    }

    // this function returns the proximal index to the specified time
    // for future times it calculates index by dividing the difference
    // between future and last indexes
    public int getIndexSmart(CTTime time) {
        if (bar_chart.isEmpty())
            return 65535;

        CTTime first = getTimeByIndex(bar_chart.getFirstIndex());
        CTTime last = getTimeByIndex(bar_chart.getLastIndex());

        // first is the time of bar_chart.getFirstIndex(), the newest end. A later time gives an
        // index before it, which can be negative.
        if (time.isMore(first))
            return bar_chart.getFirstIndex() - CTTime.GetDiff_Slow(time, first) / (60 * getInterval());
        else if (time.isLessOrEqual(last)) {
            return bar_chart.getLastIndex() + CTTime.GetDiff_Slow(last, time) / (60 * getInterval());
        } else for (int i = bar_chart.getFirstIndex(); i <= bar_chart.getLastIndex(); i++)
            if (getTimeByIndex(i).isLessOrEqual(time))
                return i;

        return 65535;
    }

    /**
     * Inverse of getIndex. With first_pos 714, scroll_pos 0 and pitch 27, index 2 sits at 714 - 54
     * = 660. Indexes below 0 fall to the right of bar 0.
     */
    public int getX(int index) {
        return first_pos + scroll_pos - index * (bar_width + bar_space);
    }

    /**
     * Like getIndex(CTTime), except that on the history side it keeps the last index whose time is
     * still at or after the target. With bars at 100, 90 and 80, a time of 85 lands on the bar at
     * 90, index 1, where getIndex returns 2.
     */
    public int getX(CTTime time) {
        if (bar_chart.isEmpty()) return 0;
        CTTime t;
        int i = 0;

        t = getTimeByIndex(0);
        if (time.get() > t.get()) {
            while (getTimeByIndex(--i).get() <= time.get()) ;
            i++;
        } else {
            // max follows the newest-to-oldest walk and ends on the oldest bar that is not earlier
            // than the target time.
            int max = 0;

            while (getTimeByIndex(i).get() >= time.get())
                max = i++;

            i = max;
        }

        return getX(i);
    }

    /**
     * Snaps x to the bar position at or to the left of it. The Java remainder is negative when x
     * lies right of bar 0, so both branches move left. With bar 0 at 714 and pitch 27, x = 700
     * snaps to 687 and x = 720 snaps to 714.
     */
    public int getRealX(int old_x) {
        int id = first_pos + scroll_pos - old_x;
        int remainder = id % (bar_width + bar_space);

        // An exact multiple of the pitch already sits on a bar.
        if (remainder == 0)
            return old_x;
        else if (remainder < 0)
            return old_x + remainder;
        else
            return old_x - (bar_width + bar_space - remainder);
    }

    /**
     * Snaps x to the nearest bar position; a distance of exactly half a pitch or less goes toward
     * bar 0's side. With bar 0 at 714 and pitch 27, x = 705 gives 714, x = 700 gives 687 and x =
     * 720 gives 714.
     */
    public int getProximalX(int x) {
        int id;
        if (x < (first_pos + scroll_pos)) {
            id = first_pos + scroll_pos - x;
            if (id % (bar_width + bar_space) <= (bar_width + bar_space) / 2)
                return x + (id % (bar_width + bar_space));
            else
                return x + ((id % (bar_width + bar_space)) - (bar_width + bar_space));
        } else {
            id = x - (first_pos + scroll_pos);
            if (id % (bar_width + bar_space) <= (bar_width + bar_space) / 2)
                return x - (id % (bar_width + bar_space));
            else
                return x - ((id % (bar_width + bar_space)) - (bar_width + bar_space));
        }
    }

    /**
     * Time of the bar nearest x, extrapolated past the loaded range.
     */
    public CTTime getTime(int x) {
        return getTimeByIndex(getIndex(x));
    }

    public int getTimeStep() {
        return time_step;
    }

    public int getTimesHeight() {
        return times_height;
    }

    public int getValuesWidth() {
        return values_width;
    }

    public int getSenseSize() {
        return splitter_sense;
    }

    public int getMarkerSize() {
        return marker_size;
    }

    public int getBarWidth() {
        return bar_width;
    }

    public int getBarSpace() {
        return bar_space;
    }

    public int getPriceScale() {
        return price_scale;
    }

    // converts value in dp to value in pixels
    public float getDP(float dp) { // dp is value in dp
        DisplayMetrics metrics = kernel.getResources().getDisplayMetrics();
        float px = dp * metrics.density;
        return Math.round(px);
    }

    public int getPeriodHeight() {
        return period_height;
    }

    public int getPeriodBorder() {
        return period_border;
    }

    public int getCrossWidth() {
        return cross_width;
    }

    public boolean isShowGrid() {
        return show_grid;
    }

    /**
     * The simple chart never shows orders or positions, whatever flag is stored.
     */
    public boolean isShowOrders() {
        return !simple_view && show_orders;
    }

    public boolean isShowPositions() {
        return !simple_view && show_positions;
    }

    public boolean isShowPeriods() {
        return show_periods;
    }

    /**
     * With too_fast set, calls within 500 ms of the last throttled paint only set do_redraw, and
     * onTimer paints later. For example, a paint at t = 1000 ms sets tick_count to 1000, and a
     * call at 1300 is deferred. Plain redraw() paints at once and leaves tick_count alone.
     */
    public void redraw(boolean too_fast) {
        if (too_fast) {
            long newTime = System.currentTimeMillis();
            // A tick_count of 0 means no throttled paint has happened yet, so the first call
            // always paints.
            if (tick_count != 0 && Math.abs(newTime - tick_count) < 500) {
                do_redraw = true;
                return;
            } else {
                tick_count = newTime;
                do_redraw = false;
            }
        }

        // The actual repaint is done through the Painter.
        painter.redraw();
    }

    public void redraw() {
        redraw(false);
    }

    public boolean addDrawFrame(IYProvider yprovider) {
        return addDrawFrame(yprovider, true);
    }

    /**
     * The caller must pass a DrawFrame; the cast fails for any other IYProvider. With do_redraw
     * set, the new frame gets 1 / (n + 2) of the height, where n is the new frame count, and every
     * older frame shrinks by the complementary factor so the shares still add to 1. Adding a
     * second frame gives 0.25 and 0.75; a third gives 0.2, 0.6 and 0.2. With do_redraw false the
     * frame keeps the share it already has.
     */
    public boolean addDrawFrame(IYProvider yprovider, boolean do_redraw) {
        DrawFrame draw_frame = (DrawFrame) yprovider;
        draw_frames.add(draw_frame);

        // set correct size of new frame
        if (do_redraw) {
            // A lone frame takes the whole height.
            if (draw_frames.size() == 1)
                draw_frame.setInitHeight(1);
            else {
                draw_frame.setInitHeight(1.0 / (draw_frames.size() + 2));

                for (int i = 0; i < draw_frames.size() - 1; i++) {
                    DrawFrame frame = draw_frames.get(i);
                    frame.setInitHeight(frame.getInitHeight() * (1 - 1.0 / (draw_frames.size() + 2)));
                }
            }

            recalcDrawFrameSizes();
            redraw();
        }

        return true;
    }

    /**
     * Removes the given frame, drops any crosshair object on it and sets the crosshair mode back
     * to nothing. The removed height goes to the remaining frames in proportion. It returns false
     * when the frame is not in the list.
     */
    public boolean deleteDrawFrame(IYProvider yprovider) {
        DrawFrame ptr;
        double remainingSize, ratio;
        boolean deleted = false;
        double deletedHeight = ((DrawFrame) yprovider).getInitHeight();

        for (int i = 0; i < draw_frames.size(); i++) {
            ptr = draw_frames.get(i);

            if (yprovider == ptr) {
                // remove crosshair on removing the frame
                for (IGraphObject o_ptr : ptr.gobject_list) {
                    if (o_ptr.is_crosshair()) {
                        ptr.deleteObject(o_ptr);
                        crosshair = CrosshairMode.nothing;
                        updateCrosshairButton();
                        break;
                    }
                }

                draw_frames.remove(i);
                deleted = true;

                current_frame = chart_frame;
            }
        }

        if (!deleted) return deleted;

        // 1 + h / (1 - h) equals 1 / (1 - h), which grows the remaining shares back to a total of
        // 1. Deleting 0.2 from 0.6, 0.2 and 0.2 gives a ratio of 1.25, so the first frame becomes
        // 0.75.
        ratio = 1.0 + deletedHeight / (1.0 - deletedHeight);
        remainingSize = 1.0;

        for (int i = 0; i < draw_frames.size(); i++) {
            ptr = draw_frames.get(i);

            // The last frame takes whatever remains, so rounding cannot leave the total away from
            // 1.
            if (i == draw_frames.size() - 1)
                ptr.setInitHeight(remainingSize);
            else {
                ptr.setInitHeight(ptr.getInitHeight() * ratio);
                remainingSize -= ptr.getInitHeight();
            }
        }

        recalcDrawFrameSizes();
        redraw();

        return true;
    }

    /**
     * Inside the loaded range it returns the stored bar time in a new CTTime. Past the oldest bar
     * it starts from the last bar's time and shifts it back by the extra bars. Before the first
     * index it shifts bar 0's time forward by -index bars. For example, interval 60 with index -2
     * gives bar 0's time plus 7200. An interval outside the switch gets no shift, and an empty
     * chart gives CTTime(-1).
     */
    public CTTime getTimeByIndex(int index) {
        CTTime time = new CTTime(-1);

        if (bar_chart.isEmpty()) return time;

        // Index 5 past a last index of 100 becomes index 105, which leaves 5 bars to shift from
        // the last bar.
        if (index >= bar_chart.getFirstIndex()) {
            if (index <= bar_chart.getLastIndex())
                return new CTTime(bar_chart.getBarTime(index));
            else {
                // index now counts only the bars beyond the last one.
                index -= bar_chart.getLastIndex();
                time = new CTTime(bar_chart.getBarTime(bar_chart.getLastIndex()));
            }
        } else
            time = new CTTime(bar_chart.getBarTime(0));

        // Each case shifts by index times the bar length of that interval. Positive indexes move
        // back in time and negative ones forward.
        switch (getInterval()) {
            case 1:
                time.Shift(index * -60);
                break;
            case 5:
                time.Shift(index * -300);
                break;
            case 15:
                time.Shift(index * -900);
                break;
            case 30:
                time.Shift(index * -1800);
                break;
            case 60:
                time.Shift(index * -3600);
                break;
            case 240:
                time.Shift(index * -14400);
                break;
            case 1440:
                time.Shift(index * -86400);
                break;
            case 10080:
                time.Shift(index * -604800);
                break;
        }

        return time;
    }

    public DrawFrame getChartFrame() {
        return chart_frame;
    }


    /**
     * Lays the frames out from top to bottom inside the view. The view is inset by lineWidth +
     * margin at the top and left, and the value column and time axis are taken out. Each frame
     * gets its share of the remaining height after the splitter gaps. Example: at 1080 x 1500 and
     * density 3 the area runs from 6 to 1427, 1421 pixels, or 1416 after one 5-pixel splitter. A
     * 0.75 share then spans 6 to 1068, and the second frame starts at 1073.
     */
    void recalcDrawFrameSizes() {
        Rect rect;

        // No layout is done before onSize has given the view a size.
        if (client_rect.height() == 0) return;

        // The copy keeps client_rect unchanged while the bounds are trimmed.
        rect = new Rect(client_rect);
        rect.top += lineWidth + margin;
        rect.left += lineWidth + margin;
        rect.bottom -= 1;
        rect.right -= 1;

        // reserve bounds for times and values
        rect.right -= values_width;
        rect.bottom -= times_height;

        // Shares are taken from the height left after the splitter gaps, so the frames and gaps
        // together fill the area.
        int height = rect.bottom - rect.top;
        if (draw_frames.size() > 1)
            height -= splitter_height * (draw_frames.size() - 1);

        Rect temp = new Rect(rect);
        int top = temp.top;

        DrawFrame ptr;
        double remainingSize = 1.0;

        for (int i = 0; i < draw_frames.size(); i++) {
            ptr = draw_frames.get(i);

            rect.top = top;
            // The cast truncates, so small pixel losses build up. The last frame below takes up
            // that slack.
            rect.bottom = rect.top + (int) (height * ptr.getInitHeight());

            // The last frame always reaches down to the time axis and takes the remaining share.
            // This corrects both rounding loss and shares that do not add to 1.
            if (i == draw_frames.size() - 1) { // change last frame's bottom size
                rect.bottom = client_rect.bottom - times_height;
                ptr.setInitHeight(remainingSize);
            }

            ptr.setRect(rect);
            top = rect.bottom + splitter_height;

            remainingSize -= ptr.getInitHeight();
        }
    }

    /**
     * Smallest multiple of round_to that is at least step, and never less than round_to. For
     * example, 3 with 12 gives 12 and 13 with 12 gives 24. Both callers pass a positive round_to,
     * which keeps the loop finite.
     */
    int roundTimeStep(int step, int round_to) {
        for (int t = round_to; ; t += round_to)
            if (t >= step)
                return t;
    }

    /**
     * Picks how many bars lie between time labels so a label of cross_width pixels fits, which is
     * cross_width / pitch + 1. Minute intervals round it to multiples of 15, other intraday
     * intervals to multiples of 12, and D1 and W1 use it as is. For example, cross_width 200 and
     * pitch 27 give 8, which rounds to 12 on M5. Returns true when the step changed.
     */
    boolean recalcTimeStep() {
        int old_step = time_step;

        switch (getInterval()) {
            case 1:
                time_step = roundTimeStep(cross_width / (bar_width + bar_space) + 1, 15);
                break;
            case 5:
                time_step = roundTimeStep(cross_width / (bar_width + bar_space) + 1, 12);
                break;
            case 15:
                time_step = roundTimeStep(cross_width / (bar_width + bar_space) + 1, 12);
                break;
            case 30:
                time_step = roundTimeStep(cross_width / (bar_width + bar_space) + 1, 12);
                break;
            case 60:
                time_step = roundTimeStep(cross_width / (bar_width + bar_space) + 1, 12);
                break;
            case 240:
                time_step = roundTimeStep(cross_width / (bar_width + bar_space) + 1, 12);
                break;
            case 1440:
                // Daily and weekly steps are not rounded.
                time_step = cross_width / (bar_width + bar_space) + 1;
                break;
            case 10080:
                time_step = cross_width / (bar_width + bar_space) + 1;
                break;
        }

        return old_step != time_step;
    }


    /**
     * Finds nice_index, the first bar among indexes below 30 whose time falls on a round boundary
     * for the interval. That is a quarter hour on M1, a full hour on M5, and for M15 to H1
     * midnight or fixed hours. H4, D1 and W1 also require time.get() minus pos times the
     * interval's bar shift to reach a given bound. If no bar matches, nice_index stays 0. It then
     * recomputes time_step and refreshes today_time.
     */
    void recalcTimeScale() {
        CTTime time;
        today_time = new CTTime();
        today_time.GetCurTTime(kernel.time_offset);

        nice_index = 0;
        boolean time_found = false;
        // The search covers at most 30 bars from the newest and stops at the last loaded one.
        for (int pos = bar_chart.getFirstIndex(); pos < 30 && pos <= bar_chart.getLastIndex(); pos++) {
            time = bar_chart.getBarTime(pos);

            switch (getInterval()) {
                case 1:
                    if (time.GetMinute() == 0 ||
                            time.GetMinute() == 15 ||
                            time.GetMinute() == 30 ||
                            time.GetMinute() == 45) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
                case 5:
                    if (time.GetMinute() == 0) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
                case 15:
                    if (time.GetMinute() == 0 && (
                            time.GetHour() == 0 ||
                                    time.GetHour() == 6 ||
                                    time.GetHour() == 12 ||
                                    time.GetHour() == 18)) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
                case 30:
                    if (time.GetMinute() == 0 && (
                            time.GetHour() == 0 || time.GetHour() == 12)) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
                case 60:
                    if (time.GetMinute() == 0 && time.GetHour() == 0) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
                case 240:
                    // Same bar shift per index as getTimeByIndex uses for 240.
                    if (time.GetMinute() == 0 && time.GetHour() == 0 && time.get() - pos * 14400 >= 172800) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
                case 1440:
                    if (time.GetMinute() == 0 && time.GetHour() == 0 && time.get() - pos * 86400 >= 1296000) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
                case 10080:
                    if (time.GetMinute() == 0 && time.GetHour() == 0 && time.get() - pos * 604800 >= 2592000) {
                        nice_index = pos;
                        time_found = true;
                    }
                    break;
            }

            if (time_found) break;
        }

        recalcTimeStep();
    }

    /**
     * An index range for one period stripe, with first always less than or equal to second. For
     * example, TPeriod(5, 2) stores first 2 and second 5.
     */
    public class TPeriod {
        public int first;
        public int second;
        public TPeriod(int f, int s) {
            if (s >= f) {
                first = f;
                second = s;
            } else {
                first = s;
                second = f;
            }
        }
    }

    /**
     * periodsInit fills periods with every other period boundary range, and drawPeriods paints
     * them as stripes along the top of the time axis. onReceiveNewBar shifts them by one through
     * periodsAddBar.
     */
    CTTime start_period;
    Vector<TPeriod> periods;

    /**
     * Rebuilds the period stripes. It starts at start_period, which is the oldest loaded bar's
     * time cut back to the start of its period. From there it walks toward newer bars down to 100
     * before the first visible index, and toward older ones up to 300 past the last visible index.
     * Each time arePeriodsEqual reports a change, a boundary is cut, and only every second range
     * is stored, so stripes alternate with gaps.
     */
    void periodsInit() {
        CTTime t1 = getTimeByIndex(0);
        if (!t1.valid()) return;

        // The last index is the oldest loaded bar.
        start_period.put(bar_chart.getBarTime(bar_chart.getLastIndex()).get());
        start_period.SetSecond(0);
        start_period.SetMinute(0);

        // Minute, second and, for longer intervals, hour are cleared, and D1 and W1 go back to the
        // first day of the first month. Other intervals keep only the minute and second cleared.
        switch (getInterval()) {
            case 1:
                break;
            case 5:
                break;
            case 15:
                break;
            case 30:
                start_period.SetHour(0);
                break;
            case 60:
                start_period.SetHour(0);
                break;
            case 240:
                start_period.SetHour(0);
                break;
            case 1440:
                start_period.SetHour(0);
                start_period.SetMDay(1);
                start_period.SetMonth(1);
                break;
            case 10080:
                start_period.SetHour(0);
                start_period.SetMDay(1);
                start_period.SetMonth(1);
                break;
        }

        periods.clear();

        int s, e;
        // start_period is not later than the oldest bar, so this normally takes the extrapolating
        // branch of getIndexSmart, which lands at or past the last loaded index.
        s = getIndexSmart(start_period);
        CTTime t = getTimeByIndex(s);
        e = s;
        boolean b = true;
        CTTime p;
        p = new CTTime();
        // Walks toward newer bars. With s = 50 and period changes at 40, 28 and 16, it stores
        // TPeriod(50, 40), skips 40 to 28, and stores TPeriod(28, 16).
        for (int i = s; i >= getFirstVisibleIndex() - 100; i--) {
            t1 = getTimeByIndex(i);
            p.put(t1.get());
            // A cut is also forced one bar right of the first visible index, so the stripe ends
            // there as well.
            if (!arePeriodsEqual(p, t) || i == getFirstVisibleIndex() - 1) {
                if (b)
                    periods.add(new TPeriod(e, i));
                b = !b;
                e = i;
            }

            t.put(p.get());
        }

        // Second walk, toward older bars from s + 1. The end index is also forced as a cut so the
        // last range gets closed.
        t = getTimeByIndex(s);
        b = true;
        for (int i = s + 1; i <= getLastVisibleIndex() + 300; i++) {
            t1 = getTimeByIndex(i);
            p.put(t1.get());

            // The range stored is from i - 1 back to s, and s then moves to the new boundary.
            if (!arePeriodsEqual(p, t) || i == getLastVisibleIndex() + 300) {
                if (b)
                    periods.add(new TPeriod(i - 1, s));
                b = !b;
                s = i - 1;
            }
            t.put(p.get());
        }
    }

    /**
     * A new bar becomes index 0 and every older bar's index goes up by one, so each stored range
     * shifts by one to stay on the same bars.
     */
    void periodsAddBar() {
        for (TPeriod p : periods) {
            p.first++;
            p.second++;
        }
    }

    /**
     * Finds the first and last index whose bar x lies inside the plot. The first pass walks from
     * nice_index toward older bars, with higher indexes and smaller x, until the left edge; only
     * indexes 0 and up inside the right limit count. The second pass walks from nice_index - 1
     * toward the right edge. It has no check for index 0, so the range can go below 0 when the
     * indent leaves room right of bar 0. Returns true when either bound changed.
     */
    boolean recalcVisibleIndexes() {
        int index = getNiceIndex();
        int old_first_visible_index = first_visible_index;
        int	old_last_visible_index = last_visible_index;

        first_visible_index = -1;
        last_visible_index = -1;

        // getX shrinks as index grows, so the loop always reaches the left edge and stops.
        while (true) {
            int x = getX(index);
            if (x <= client_rect.left + 2) break;

            if (x <= client_rect.right - values_width - 3 && index >= 0) {
                if (first_visible_index == -1)
                    first_visible_index = index;

                last_visible_index = index;
            }

            index++;
        }

        // edge cases
        index = getNiceIndex();
        // Right-hand pass, starting just newer than nice_index.
        index--;
        while (true) {
            int x = getX(index);
            if (x >= client_rect.right - values_width - 1) break;

            if (x > client_rect.left + 1) {
                if (last_visible_index == -1)
                    last_visible_index = index;

                first_visible_index = index;
            }

            index--;
        }

        // moveCharts uses this result to decide whether the frames need a new visible range.
        return (old_first_visible_index != first_visible_index ||
                old_last_visible_index != last_visible_index);
    }

    /**
     * Registers a new bar at index 0. It returns false only when the chart is empty or loading,
     * and true otherwise, whether or not it repainted.
     */
    boolean onReceiveNewBar() {
        if (bar_chart.isEmpty() || loading) return false;

        // The bar that was nice_index now sits one index higher, so the label grid stays on the
        // same times.
        nice_index++;
        boolean ret = false;

        // With autoscroll on, the view stays on the newest bar. Without it, scroll_pos grows by
        // one pitch so the bars on screen keep their pixel positions. The repaint then happens
        // only if bar 0 is visible.
        if (autoscroll) {
            scroll_pos = 0;
            ret = true;

            recalcVisibleIndexes();
        } else {
            // With pitch 27 and scroll_pos 270, the new value is 297, still 10 whole bars of
            // offset relative to the grown data.
            scroll_pos += bar_width + bar_space;

            // update scroll_time
            scroll_time = getTimeByIndex(scroll_pos / (bar_width + bar_space));

            recalcVisibleIndexes();
            // Bar 0's x is checked against the plot to see whether the new bar is on screen.
            int x = getX(0);
            if (x >= client_rect.left && x <= client_rect.right - values_width)
                ret = true;
        }

        // update
        for (int i = 0; i < draw_frames.size(); i++)
            if (draw_frames.get(i).addBar())
                ret = true;

        // Period stripes shift with the bars so they stay on the same times.
        periodsAddBar();

        if (ret) redraw();

        return true;
    }

    /**
     * Passes the quote to every frame. Returns true if any frame asked to repaint, so the eQuote
     * handler can throttle its redraw.
     */
    boolean onQuote() {
        if (bar_chart.isEmpty() || loading) return false;

        boolean ret = false;

        // update
        for (int i = 0; i < draw_frames.size(); i++)
            if (draw_frames.get(i).onQuote())
                ret = true;

        return ret;
    }

    /**
     * Sorts currency ids by their names in kernel.storage for the instrument dialog of command
     * 100.
     */
    CurrComparator comparator;

    /**
     * Looks up both ids in kernel.storage and compares the currency names as strings. The sentinel
     * 0 is appended after sorting in onCommand, so it never reaches this comparator.
     */
    public class CurrComparator implements Comparator<Integer> {
        public int compare(Integer a, Integer b) {
            Storage.TCurrency o1 = kernel.storage.getCurrency(a);
            Storage.TCurrency o2 = kernel.storage.getCurrency(b);
            return o1.name.compareTo(o2.name);
        }
    }

    /**
     * A single rectangle reused for every time label in onDraw; only its left and right change per
     * label.
     */
    Rect trc;

    /**
     * Intraday intervals give "HH:MM" for today and "DD.MM HH:MM" for other days. D1 and W1 always
     * give "DD.MM". Any other interval, or an NL time, gives an empty string.
     */
    public String ToTimeLabel(CTTime time) {
        if (Common.Is_NL(time))
            return "";

        // "Today" means the same day, month and year as today_time, which recalcTimeScale and eBar
        // events keep current.
        boolean today = time.GetMDay() == today_time.GetMDay() &&
                time.GetMonth() == today_time.GetMonth() &&
                time.GetYear() == today_time.GetYear();

        switch (getInterval()) {
            case 1:
                if (today)
                    return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                            time.GetHour(), time.GetMinute());
                else
                    return String.format(Locale.ENGLISH, "%1$02d.%2$02d %3$02d:%4$02d",
                            time.GetMDay(), time.GetMonth(), time.GetHour(), time.GetMinute());
            case 5:
                if (today)
                    return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                            time.GetHour(), time.GetMinute());
                else
                    return String.format(Locale.ENGLISH, "%1$02d.%2$02d %3$02d:%4$02d",
                            time.GetMDay(), time.GetMonth(), time.GetHour(), time.GetMinute());
            case 15:
                if (today)
                    return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                            time.GetHour(), time.GetMinute());
                else
                    return String.format(Locale.ENGLISH, "%1$02d.%2$02d %3$02d:%4$02d",
                            time.GetMDay(), time.GetMonth(), time.GetHour(), time.GetMinute());
            case 30:
                if (today)
                    return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                            time.GetHour(), time.GetMinute());
                else
                    return String.format(Locale.ENGLISH, "%1$02d.%2$02d %3$02d:%4$02d",
                            time.GetMDay(), time.GetMonth(), time.GetHour(), time.GetMinute());
            case 60:
                if (today)
                    return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                            time.GetHour(), time.GetMinute());
                else
                    return String.format(Locale.ENGLISH, "%1$02d.%2$02d %3$02d:%4$02d",
                            time.GetMDay(), time.GetMonth(), time.GetHour(), time.GetMinute());
            case 240:
                if (today)
                    return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                            time.GetHour(), time.GetMinute());
                else
                    return String.format(Locale.ENGLISH, "%1$02d.%2$02d %3$02d:%4$02d",
                            time.GetMDay(), time.GetMonth(), time.GetHour(), time.GetMinute());
            // Daily and weekly labels never show the time of day.
            case 1440:
                return String.format(Locale.ENGLISH, "%1$02d.%2$02d",
                        time.GetMDay(), time.GetMonth());
            case 10080:
                return String.format(Locale.ENGLISH, "%1$02d.%2$02d",
                        time.GetMDay(), time.GetMonth());

            default:
                return "";
        }// end switch
    }

    // Converts number to month name starts with 1
    String getMonthForInt(int num) {
        String month = "wrong";
        // Short month names come from the US locale, so the labels do not change with the device
        // language. For example, 3 gives "Mar", and anything outside 1 to 12 gives "wrong".
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
        String[] months = dfs.getShortMonths();
        if (num >= 1 && num <= 12) {
            month = months[num - 1];
        }
        return month;
    }

    /**
     * When the flag is false, the label is short: "HH:MM" for intraday and "DD Mon" for D1 and W1.
     * When it is true, the label adds day and month to intraday times and the four-digit year to
     * daily ones. onDraw passes true for the first label and for each label where the day, or on
     * D1 and W1 the year, changes.
     */
    public String toTimeLabel(CTTime time, boolean today) {
        if (Common.Is_NL(time))
            return "";

        String month = getMonthForInt(time.GetMonth());

        switch (getInterval()) {
            case 1:
            case 5:
            case 15:
            case 30:
            case 60:
            case 240:
                // The flag is tested negated, so false selects the short form.
                if (!today)
                    return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                            time.GetHour(), time.GetMinute());
                else
                    return String.format(Locale.ENGLISH, "%1$02d %2$s %3$02d:%4$02d",
                            time.GetMDay(), month, time.GetHour(), time.GetMinute());

            case 1440:
            case 10080:
                if (!today)
                    return String.format(Locale.ENGLISH, "%1$02d %2$s", time.GetMDay(), month);
                else
                    return String.format(Locale.ENGLISH, "%1$02d %2$s %3$04d",
                            time.GetMDay(), month, time.GetYear());

            default:
                return "";
        }// end switch
    }

    public String toCrossTimeLabel(CTTime time) {
        return Common.toCrossTimeLabel(time, getInterval());
    }

    /**
     * Sets the text size in the Painter and measures a template as wide as the longest label
     * toTimeLabel can make for the interval. That width plus 20 becomes cross_width. The frames
     * are then laid out again, since the Painter's font has changed.
     */
    void initFont() {
        painter.initFont(text_size);

        // Intraday uses a day, month and time template; D1 and W1 use a day, month and year
        // template.
        Rect r = painter.getTextBounds((getInterval() < 1440) ? "00 WWW 00:00" : "00 WWW 0000");
        cross_width = r.width() + 20;
        recalcDrawFrameSizes();
    }

    public void resetCharts() {
        for (int i = 0; i < draw_frames.size(); i++)   // for all frames
            draw_frames.get(i).resetCharts();
    }

    /**
     * True only when the kernel is connected, a currency is set, no load is running and the chart
     * frame exists. Every enable check and tool setter depends on it.
     */
    public boolean getReady() {
        if (!kernel.isConnected())
            return false;
        if (Common.Is_NL(getCurrency()))
            return false;
        if (loading)
            return false;
        if (chart_frame == null)
            return false;
        return true;
    }

    /**
     * Recomputes the visible range and hands it to each frame's moveChart. It repaints if the
     * range changed or any frame asked to. The return value tells callers such as onTouchMove
     * whether a repaint already happened, so they can call redraw only when it did not.
     */
    public boolean moveCharts() {
        if (bar_chart.isEmpty()) return false;

        boolean redraw_need = recalcVisibleIndexes();

        for (int i = 0; i < draw_frames.size(); i++)   // for all frames
            if (draw_frames.get(i).moveChart(first_visible_index, last_visible_index))
                redraw_need = true;

        // A false return means nothing was repainted.
        if (redraw_need) {
            redraw();
            return true;
        }
        return false;
    }


    public void drawCrosshair(Painter dc) {
        // draw crosshair only at the last moment
        for (Iterator<DrawFrame> it = draw_frames.iterator(); it.hasNext(); ) {
            DrawFrame frame = it.next();
            for (Iterator<IGraphObject> o = frame.gobject_list.iterator(); o.hasNext(); ) {
                IGraphObject ptr = o.next();
                if (ptr.is_crosshair()) {
                    ptr.draw(dc);
                }
            }
        }
    }

    /**
     * The caption is the currency name plus ", " and the interval's label string. An interval
     * outside the switch gets the name alone.
     */
    public void setChartFrameTitle() {
        int interval = getInterval();

        StringBuilder title = new StringBuilder();
        title.append(kernel.storage.getCurrencyName(getCurrency()));

        switch (interval) {
            case 1:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_M1));
                break;
            case 5:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_M5));
                break;
            case 15:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_M15));
                break;
            case 30:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_M30));
                break;
            case 60:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_H1));
                break;
            case 240:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_H4));
                break;
            case 1440:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_D1));
                break;
            case 10080:
                title.append(", ");
                title.append(kernel.loadString(R.string.IDS_CHART_INTERVAL_W1));
                break;
        }

        chart_frame.setCaption(title.toString());
    }

    /**
     * setLoading comes first so the frames reset and the loading text shows before the kernel
     * sends history. The later eGraphHistory events then end the load through setLoading(false).
     */
    public void loadChart() {
        setLoading();
        scroll_pos = 0;
        setChartFrameTitle();
        kernel.loadChart(getCurrency(), getInterval());
    }

    /**
     * The simple chart has no autoscroll or crosshair buttons, so both update methods return at
     * once.
     */
    public void updateAutoscrollButton() {
        if (simple_view) return;

        if (isAutoscrollOn())
            kernel.autoscrollButton.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.yellow_button));
        else kernel.autoscrollButton.setBackgroundDrawable(null);
    }

    public void updateCrosshairButton() {
        if (simple_view) return;

        if (isCrosshairOn() || isMeasurerOn())
            kernel.crosshairButton.setBackgroundDrawable(
                    kernel.getResources().getDrawable(R.drawable.yellow_button));
        else kernel.crosshairButton.setBackgroundDrawable(null);
    }

    /**
     * Turning it off deletes the first crosshair object (type 9) found. Turning it on converts an
     * existing measurer (type 10) into a crosshair at the measurer's first point, or creates a new
     * crosshair on current_frame. Only the first matching object is handled before returning.
     */
    public void setCrosshair(boolean crossOn) {
        if (!isCrosshairEnable()) return;
        crosshair = crossOn ? CrosshairMode.crosshair : CrosshairMode.nothing;
        updateCrosshairButton();
        // The crosshair mode is set before this branch and the button updated, even if no object
        // is found to delete.
        if (!crossOn) {
            // remove crosshair object (type 9)
            for (DrawFrame frame : draw_frames)
                for (IGraphObject o : frame.gobject_list)
                    if (o.type == 9) {
                        frame.deleteObject(o);
                        redraw();
                        return;
                    }
            return;
        } else
            // replace measurer object (type 10) with crosshair
            for (DrawFrame frame : draw_frames)
                for (IGraphObject o : frame.gobject_list)
                    if (o.type == 10) {
                        frame.setCrosshair(o.points[0]);
                        frame.deleteObject(o);
                        redraw();
                        return;
                    }

        // Reached only when no measurer existed to convert.
        current_frame.setCrosshair();
    }

    /**
     * Mirrors setCrosshair with the two object types swapped: a crosshair is converted into a
     * measurer at its first point, or a new measurer is created.
     */
    public void setMeasurer(boolean measurerOn) {
        if (!isMeasurerEnable()) return;
        crosshair = measurerOn ? CrosshairMode.measurer : CrosshairMode.nothing;
        updateCrosshairButton();
        if (!measurerOn) {
            // remove measurer object (type 10)
            for (DrawFrame frame : draw_frames)
                for (IGraphObject o : frame.gobject_list)
                    if (o.type == 10) {
                        frame.deleteObject(o);
                        redraw();
                        return;
                    }
            return;
        } else
            // replace crosshair object (type 9) with measurer
            for (DrawFrame frame : draw_frames)
                for (IGraphObject o : frame.gobject_list)
                    if (o.type == 9) {
                        frame.setMeasurer(o.points[0]);
                        frame.deleteObject(o);
                        redraw();
                        return;
                    }

        current_frame.setMeasurer();
    }

    /**
     * Each tool setter here needs getReady and chart mode 0. It turns show_gobjects on so the new
     * object is visible, starts the tool on current_frame and updates the unselect button;
     * setFibonacci skips that last step.
     */
    public void setTrendline() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setTrendline();
        gobjectSelectChanged();
    }

    public void setTrendlineRay() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setTrendlineRay();
        gobjectSelectChanged();
    }


    public void setHorizontalLevel() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setHorizontalLevel();
        gobjectSelectChanged();
    }

    public void setChannel() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setChannel();
        gobjectSelectChanged();
    }

    public void setChannelRay() {
        if (!getReady()) return;
        if (chart_mode != 0) return;

        kernel.show_gobjects = true;
        current_frame.setChannelRay();
        gobjectSelectChanged();
    }

    public void setFibonacci() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setFibonacciRay();
    }

    public void setFibonacciExt() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setFibonacciExt();
        gobjectSelectChanged();
    }

    public void setVerticalLevel() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setVerticalLevel();
        gobjectSelectChanged();
    }

    public void setRectangle() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setRectangle();
        gobjectSelectChanged();
    }

    public void setTriangle() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setTriangle();
        gobjectSelectChanged();
    }

    public void setOval() {
        if (!getReady()) return;
        if (chart_mode != 0) return;
        kernel.show_gobjects = true;
        current_frame.setOval();
        gobjectSelectChanged();
    }

    /**
     * Toggles loading once; repeated calls with the same value return early. Both directions reset
     * every frame's chart. On finishing it re-anchors the bar chart and recomputes nice_index and
     * time_step. It then sets the visible range through moveCharts, rebuilds graph objects and
     * period stripes and repaints. periodsInit needs the visible indexes, and those need
     * nice_index, hence this order.
     */
    public void setLoading(boolean do_loading) {
        if (do_loading == loading) return;
        loading = do_loading;

        for (int i = 0; i < draw_frames.size(); i++)   // for all frames
            draw_frames.get(i).resetCharts();

        // Starting a load only repaints to show the loading text.
        if (loading)
            redraw();  // loading started -> just redraw
        else {  // finished
            // Puts the bar chart back at index 0 before the time scale is computed from its bars.
            bar_chart.moveChart(0, 0);
            recalcTimeScale();
            moveCharts();

            for (int i = 0; i < draw_frames.size(); i++)
                draw_frames.get(i).initGraphObjects();

            // Runs after moveCharts, because its walk limits come from the visible indexes.
            periodsInit();

            redraw();  // update graphics
        }
    }

    public void setLoading() {
        setLoading(true);
    }

    /**
     * Switches the chart to another currency. It returns false without changes when the id is NL,
     * the kernel is offline, a load or gesture is running, there is no chart frame, or the id is
     * already shown. Otherwise it saves settings, clears the old bars, reloads the preferences and
     * requests new history.
     */
    public boolean setCurrency(int currency) {
        if (Common.Is_NL(currency))
            return false;
        if (!kernel.isConnected())
            return false;
        if (loading)
            return false;
        if (chart_frame == null)
            return false;
        if (chart_mode != 0)
            return false;
        if (getCurrency() == currency)
            return false;

        // Runs while kernel.chart_currency still holds the old id, so the settings are saved for
        // the chart being left.
        saveStates(false);   // save current settings

        kernel.chart_currency = currency;
        // The id is also added to kernel.curr_ids.
        kernel.curr_ids.add(currency);


        // The old bars are cleared from storage before the chart frame's chart reloads its state.
        kernel.storage.clearGraphBars();

        if (chart_frame != null)
            chart_frame.chart.loadStates(null);

        // The crosshair and measurer are switched off before loadStates, while chart_frame and the
        // old frames still exist.
        quote = kernel.getQuote(getCurrency());
        chart_mode = 0;

        // reset crosshair/measurer modes
        setCrosshair(false);
        setMeasurer(false);

        // load new preferences
        loadStates();

        // Scrolls back to the newest bar and resets the time scale before the load begins.
        scrollToMarket();

        // autoscale frames
        for (int i = 0; i < draw_frames.size(); i++)
            draw_frames.get(i).setAutoScale(true);

        // load new chart history
        loadChart();

        return true;
    }

    /**
     * For the currency already shown, it only reloads settings and redraws, without fetching new
     * history.
     */
    public boolean setCurrencyDirectly(int id) {
        if (getCurrency() != id) return setCurrency(id);
        reloadStates();
        return true;
    }

    /**
     * Follows the same rebuild order as the end of setLoading(false): settings first, then time
     * scale, visible range, graph objects and periods. It also autoscales the current frame,
     * scrolls to the market and refreshes the title.
     */
    public void reloadStates() {
        loadStates();
        setPriceAutoscale(true);
        scrollToMarket();
        setChartFrameTitle();
        bar_chart.moveChart(0, 0);
        recalcTimeScale();
        moveCharts();

        for (int i = 0; i < draw_frames.size(); i++)
            draw_frames.get(i).initGraphObjects();

        periodsInit();

        redraw();  // update graphics
    }

    /**
     * Returns false when the chart is not ready, a gesture is running, or the interval is
     * unchanged. Otherwise it saves the settings, switches kernel.chart_interval and reloads
     * history.
     */
    public boolean setInterval(int interval) {
        if (!isCurrencyEnable()) return false;
        if (interval == getInterval()) return false;

        saveStates(false);   // save current settings

        kernel.chart_interval = interval;
        quote = kernel.getQuote(getCurrency());
        chart_mode = 0;

        // Label width depends on the interval, since D1 and W1 use a year instead of a time, so
        // cross_width is measured again before the scroll is reset.
        initFont();

        scrollToMarket();

        // autoscale frames
        for (int i = 0; i < draw_frames.size(); i++)
            draw_frames.get(i).setAutoScale(true);

        // load new chart history
        loadChart();

        return true;
    }

    /**
     * Toggles the empty space right of the newest bar by moving first_pos, then updates the
     * visible range.
     */
    public void setIndent(boolean enable) {
        if (!isIndentEnable()) return;
        if (indent_on == enable) return;

        indent_on = enable;
        // The same first_pos formula as in loadStates.
        first_pos = client_rect.right - values_width - 6 - bar_width / 2;
        if (indent_on) first_pos -= indent_width;

        moveCharts();
    }

    /**
     * Only acts on a real change while the chart is ready and idle. Turning autoscroll on jumps
     * back to the newest bar; turning it off keeps the current position.
     */
    public void setAutoscroll(boolean enable) {
        if (!isAutoscrollEnable()) return;
        if (autoscroll == enable) return;

        autoscroll = enable;

        updateAutoscrollButton();

        // scroll_time is cleared so a later history load does not restore the old position.
        if (autoscroll && scroll_pos != 0) {
            scroll_pos = 0;
            scroll_time.Set_NL();
            recalcTimeScale();
        }

        moveCharts();
    }

    /**
     * bar_view 0, 1 and 2 mean bars, candles and lines, as isBarsView, isCandlesView and
     * isLinesView show. There is no repaint before the chart frame exists.
     */
    public void setBarsView() {
        if (!isBarsViewEnable()) return;
        if (bar_view == 0) return;
        bar_view = 0;
        if (chart_frame != null) redraw();
    }

    public void setCandlesView() {
        if (!isCandlesViewEnable()) return;
        if (bar_view == 1) return;
        bar_view = 1;
        if (chart_frame != null) redraw();
    }

    public void setLinesView() {
        if (!isLinesViewEnable()) return;
        if (bar_view == 2) return;
        bar_view = 2;
        if (chart_frame != null) redraw();
    }

    public int getInterval() {
        return kernel.chart_interval;
    }

    /**
     * Moves to the newest bar without changing autoscroll, and recomputes the label grid and
     * visible range.
     */
    public void scrollToMarket() {
        scroll_pos = 0;
        scroll_time.Set_NL();
        recalcTimeScale();
        moveCharts();
    }

    public void setShowGrid(boolean show) {
        if (!isShowGridEnable()) return;
        if (show_grid == show) return;

        show_grid = show;
        redraw();
    }

    public void setShowOrders(boolean show) {
        if (!isShowOrdersEnable()) return;
        if (show_orders == show) return;

        show_orders = show;
        redraw();
    }

    public void setShowPositions(boolean show) {
        if (!isShowPositionsEnable()) return;
        if (show_positions == show) return;

        show_positions = show;
        redraw();
    }

    public void setShowPeriods(boolean show) {
        if (!isShowPeriodsEnable()) return;
        if (show_periods == show) return;

        show_periods = show;
        redraw();
    }

    public void increaseTimeScale() {
        increaseTimeScale(true);
    }

    /**
     * Widens bars by one lineWidth step while keeping the same number of bars scrolled. scroll_pos
     * is turned into whole bars before the pitch changes and back again after. Example: pitch 27
     * and scroll_pos 270 give 10 bars. Step 9 then gives bar_width 27 and bar_space 6, a pitch of
     * 33, so scroll_pos becomes 330. With do_recalc false the caller can apply several steps and
     * recalc once.
     */
    public void increaseTimeScale(boolean do_recalc) {
        if (!getReady()) return;
        if (!canIncreaseTimeScale()) return;

        // Integer division drops any partial bar of offset.
        int scroll_bars = scroll_pos / (bar_width + bar_space);
        recalcBarWidth(getTimeScaleStep() + 1);
        // Uses bar_space + 2 as the gap, as onSize does, instead of the 6 used in loadStates and
        // setIndent.
        first_pos = client_rect.right - values_width - bar_space - 2 - bar_width / 2;
        if (indent_on) first_pos -= indent_width;
        scroll_pos = scroll_bars * (bar_width + bar_space);
        scroll_time = getTimeByIndex(scroll_pos / (bar_width + bar_space));

        // onTouchMove and the pinch code pass false while applying several steps, then call
        // recalcTimeStep and moveCharts once.
        if (do_recalc) {
            recalcTimeStep();
            moveCharts();
        }
    }

    /**
     * 20 line widths is the widest bar.
     */
    public boolean canIncreaseTimeScale() {
        return getTimeScaleStep() < 20;
    }

    /**
     * Bar width in lineWidth units, rounded up: 24 with lineWidth 3 gives 8. Widths beyond 20
     * units fall back to 5.
     */
    int getTimeScaleStep() {
        for (int i = 1; i <= 20; i++)
            if (bar_width <= lineWidth * i)
                return i;
        // Reached only when bar_width is wider than 20 lineWidths.
        return 5;
    }

    /**
     * Bar width is always a whole number of line widths, and the space follows from the same step.
     */
    void recalcBarWidth(int step) {
        bar_width = lineWidth * step;
        recalcBarSpace(step);
    }

    /**
     * The gap grows with the bar: none up to step 3, one line width for 4 to 8, two for 9 to 13,
     * three for 14 to 18 and four above.
     */
    void recalcBarSpace(int step) {
        if (step <= 3)
            bar_space = 0;
        else if (step <= 8)
            bar_space = lineWidth;
        else if (step <= 13)
            bar_space = lineWidth * 2;
        else if (step <= 18)
            bar_space = lineWidth * 3;
        else
            bar_space = lineWidth * 4;
    }

    /**
     * Same table as recalcBarSpace(int), with the step found by truncating bar_width / lineWidth.
     * This matters for widths loaded from preferences that are not exact multiples: 25 with
     * lineWidth 3 gives step 8 and a space of 3.
     */
    void recalcBarSpace() {
        // Truncating division, so a partial line width counts toward the lower step.
        int step = bar_width / lineWidth;
        if (step <= 3)
            bar_space = 0;
        else if (step <= 8)
            bar_space = lineWidth;
        else if (step <= 13)
            bar_space = lineWidth * 2;
        else if (step <= 18)
            bar_space = lineWidth * 3;
        else
            bar_space = lineWidth * 4;
    }

    public void decreaseTimeScale() {
        decreaseTimeScale(true);
    }

    /**
     * Mirror of increaseTimeScale, one step narrower.
     */
    public void decreaseTimeScale(boolean do_recalc) {
        if (!getReady()) return;
        if (!canDecreaseTimeScale()) return;

        int scroll_bars = scroll_pos / (bar_width + bar_space);
        recalcBarWidth(getTimeScaleStep() - 1);
        first_pos = client_rect.right - values_width - bar_space - 2 - bar_width / 2;
        if (indent_on) first_pos -= indent_width;
        scroll_pos = scroll_bars * (bar_width + bar_space);
        scroll_time = getTimeByIndex(scroll_pos / (bar_width + bar_space));

        if (do_recalc) {
            recalcTimeStep();
            moveCharts();
        }
    }

    /**
     * One line width is the narrowest bar.
     */
    public boolean canDecreaseTimeScale() {
        return getTimeScaleStep() > 1;
    }


    /**
     * Both price scale buttons change only the selected frame, by +0.2 or -0.2.
     */
    public void increasePriceScale() {
        if (current_frame != null) current_frame.changePriceScale(0.2);
    }

    public boolean canIncreasePriceScale() {
        if (current_frame == null) return false;
        return current_frame.canIncreaseScale();
    }

    public void decreasePriceScale() {
        if (current_frame != null) current_frame.changePriceScale(-0.2);
    }

    public boolean canDecreasePriceScale() {
        if (current_frame == null) return false;
        return current_frame.canDecreaseScale();
    }

    /**
     * Touches only current_frame; resetSettingsByInterval and setCurrency set autoscale on every
     * frame.
     */
    public void setPriceAutoscale(boolean enable) {
        // set autoscale for the current frame only
        if (current_frame != null) current_frame.setAutoScale(enable);
    }


    public boolean isCrosshairOn() {
        return crosshair == CrosshairMode.crosshair;
    }

    public boolean isMeasurerOn() {
        return crosshair == CrosshairMode.measurer;
    }

    public boolean isIndentOn() {
        return indent_on;
    }

    public boolean isAutoscrollOn() {
        return autoscroll;
    }

    public boolean isBarsView() {
        return (bar_view == 0);
    }

    public boolean isCandlesView() {
        return (bar_view == 1);
    }

    public boolean isLinesView() {
        return (bar_view == 2);
    }

    public boolean isPriceAutoscaleOn() {
        return current_frame != null && current_frame.isAutoScale();
    }

    /**
     * Passes an autoscale change on to the listener when one is set.
     */
    public void changedAutoScale() {
        if (changedStateListener != null)
            changedStateListener.onChangedState();
    }

    public void setChangedStateListener(IChangedState listener) {
        changedStateListener = listener;
    }

    /**
     * Each of the enable checks below requires getReady and chart mode 0, so menu items and
     * setters stay disabled during a load or while a gesture is active. The scale checks add the
     * matching can-check, and the price autoscale check needs a current frame.
     */
    public boolean isCurrencyEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isCrosshairEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isMeasurerEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isIndentEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isAutoscrollEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isScrollToMarketEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isBarsViewEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isCandlesViewEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isLinesViewEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isIncreaseTimeScaleEnable() {
        return (getReady() && canIncreaseTimeScale() && chart_mode == 0);
    }

    public boolean isDecreaseTimeScaleEnable() {
        return (getReady() && canDecreaseTimeScale() && chart_mode == 0);
    }

    public boolean isIncreasePriceScaleEnable() {
        return (getReady() && canIncreasePriceScale() && chart_mode == 0);
    }

    public boolean isDecreasePriceScaleEnable() {
        return (getReady() && canDecreasePriceScale() && chart_mode == 0);
    }

    public boolean isPriceAutoscaleEnable() {
        return (getReady() && current_frame != null && chart_mode == 0);
    }

    public boolean isShowGridEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isShowOrdersEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isShowPositionsEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isShowPeriodsEnable() {
        return (getReady() && chart_mode == 0);
    }

    public boolean isNewIndicatorEnable() {
        return (getReady() && chart_mode == 0);
    }


    /**
     * Decides what a press starts and stores it in chart_mode. Right of the plot and above the
     * time axis it starts price scaling, mode 4, and makes the frame under the finger current. In
     * the time axis it starts time scaling, mode 2. Otherwise, when idle, it may grab a splitter,
     * mode 1. Then it lets frames take the press, selects the touched frame and adds the scroll
     * bit 8 for a press inside the plot. pt.x can be changed in place.
     */
    public void onTouchDown(Point pt) {
        if (bar_chart.isEmpty()) return;

        // Only the first call per touch acts. onTouchEvent may call it again on each move.
        if (touch_mode != TouchMode.eNothing)
            return;

        touch_mode = TouchMode.eTouchPressed;
        cursor_pos = new Point(pt);
        cur_point = new Point(pt);

        // Touches in the value column beside a frame start price scaling for that frame.
        if (pt.x > client_rect.right - values_width && pt.y <= client_rect.bottom - times_height ) {
            setChartMode(4); // CHART_MODE_SCALE_PRICE;
            for (int i = 0; i < draw_frames.size(); i++) {
                DrawFrame frame = draw_frames.get(i);
                Rect rect = frame.getRect();

                if (pt.y >= rect.top && pt.y <= rect.bottom) {
                    if (current_frame != frame) {
                        current_frame = frame;
                        redraw();
                    }
                    break;
                }

            }
            return;
        } else if (pt.y > client_rect.bottom - times_height && pt.x <= client_rect.right - values_width) {
            // The anchor is snapped to a bar position so the time scale steps are measured from a
            // bar.
            cursor_pos.x = getRealX(pt.x);
            setChartMode(2); // CHART_MODE_SCALE_TIME;
            return;
        }

        // Splitters are only looked for when no other mode started; adjacent frames t and t + 1
        // share each splitter.
        if (chart_mode == 0) // CHART_MODE_NONE
            // Find splitter which fits cursor position

            for (int t = 0; t < draw_frames.size() - 1; t++) {
                DrawFrame top_frame = draw_frames.get(t);
                DrawFrame bottom_frame = draw_frames.get(t + 1);
                // The grab zone reaches splitter_sense pixels above the top frame's bottom and
                // below the bottom frame's top.
                int top_bound = top_frame.getRect().bottom - splitter_sense;
                int bottom_bound = bottom_frame.getRect().top + splitter_sense;

                if (pt.y >= top_bound && pt.y <= bottom_bound) {
                    splitter_top_wnd = top_frame;
                    splitter_bottom_wnd = bottom_frame;
                    // The offset is kept so the drag moves the splitter by the finger's travel
                    // only.
                    splitter_shift = pt.y - top_frame.getRect().bottom;
                    setChartMode(1); // CHART_MODE_MOVE_SPLIT
                    break;
                }
            }


        // find frame which fits cursor position

        for (int i = 0; i < draw_frames.size(); i++) {
            DrawFrame ptr = draw_frames.get(i);
            // The first frame that takes the press stops the search, so a graph object tool gets
            // the point before any scrolling starts.
            if (ptr.onTouchDown(pt))
                break;
        }

        // draw it selected

        for (int i = 0; i < draw_frames.size(); i++) {
            DrawFrame ptr = draw_frames.get(i);

            // The touched frame becomes current and is repainted with the current-frame border.
            if (current_frame != ptr && Common.ptInRect(ptr.getRect(), pt)) {
                current_frame = ptr;
                redraw();
                break;
            }
        }

        // The scroll bit combines with a splitter grab as mode 9. In the value column the x check
        // fails and no scrolling starts.
        if (chart_mode == 0 || chart_mode == 1) {  // CHART_MODE_NONE || CHART_MODE_MOVE_SPLIT
            pt.x = getRealX(pt.x);
            cursor_pos = new Point(pt);

            if (pt.x <= client_rect.right - values_width) {
                // setChartMode turns autoscroll off here, so new bars do not pull the view while
                // the user drags.
                setChartMode(chart_mode | 8);  // CHART_MODE_SCROLL;
            }
        }

    }

    /**
     * Applies one pointer position to the active mode. Price scaling, time scaling and splitter
     * dragging each handle the point and return, except that after a splitter drag the frames and
     * then scrolling still get the point. Scrolling moves scroll_pos by snapped x steps, and the
     * value axis moves too when the current frame is not autoscaled.
     */
    public void onTouchMove(Point pt) {
        if (touch_mode != TouchMode.eTouchPressed)
            return;

        // A repeated point is ignored, so replayed history samples at the same position do
        // nothing.
        if(cur_point.equals(pt.x,pt.y)) return;

        cur_point = new Point(pt);

        // Dragging up makes delta_y positive and zooms in: 50 pixels up gives +0.5. Autoscale on
        // the frame is switched off first so the manual scale stays.
        if (chart_mode == 4 && current_frame != null) { // CHART_MODE_SCALE_PRICE
            if (cursor_pos.y != pt.y) {
                // The anchor moves with every step, so each call applies only the new travel.
                setPriceAutoscale(false);
                int delta_y = cursor_pos.y - pt.y;
                cursor_pos.y = pt.y;
                current_frame.changePriceScale(delta_y * 0.01);
            }
            return;
        }
        else if (chart_mode == 2) { // CHART_MODE_SCALE_TIME
            if (cursor_pos.x != pt.x) {
                // Each full 10 pixels of leftward drag is one zoom-in step, and rightward drag
                // zooms out: 25 pixels left gives 2 steps. Shorter moves truncate to 0 and the
                // anchor stays, so small moves add up.
                int step = (cursor_pos.x - pt.x) / 10;
                if( step != 0 ) {
                    if( step > 0 ) {
                        if( canIncreaseTimeScale() ) {
                            for( int i = 1; i <= step; i++ ) increaseTimeScale( false );
                            recalcTimeStep();
                            moveCharts();
                        }
                    }
                    else {
                        if( canDecreaseTimeScale() ) {
                            for( int i = 1; i <= -step; i++) decreaseTimeScale( false );
                            recalcTimeStep();
                            moveCharts();
                        }
                    }
                    // The anchor moves only after at least one step was taken.
                    cursor_pos = pt;
                }
            }
            return;
        }
        else if ((chart_mode & 1) == 1) { // CHART_MODE_MOVE_SPLIT
            if (cursor_pos.y != pt.y) {
                Rect top_rect = new Rect(splitter_top_wnd.getRect());
                Rect bottom_rect = new Rect(splitter_bottom_wnd.getRect());

                // A drag that would leave either frame shorter than FRAME_HEIGHT only clamps that
                // frame. The frame rectangles are not updated in those two branches.
                if (pt.y - splitter_shift < top_rect.top + FRAME_HEIGHT)
                    top_rect.bottom = Math.min(top_rect.bottom, top_rect.top + FRAME_HEIGHT);
                else if (pt.y + (splitter_height - splitter_shift) > bottom_rect.bottom - FRAME_HEIGHT)
                    bottom_rect.top = Math.max(bottom_rect.top, bottom_rect.bottom - FRAME_HEIGHT);
                else {
                    top_rect.bottom = pt.y - splitter_shift;
                    splitter_top_wnd.setRect(top_rect);
                    bottom_rect.top = pt.y + (splitter_height - splitter_shift);
                    splitter_bottom_wnd.setRect(bottom_rect);
                }

                // The anchor follows the finger even when the move was clamped.
                cursor_pos.y = pt.y;

                // Turns the new pixel heights back into shares, so a later recalcDrawFrameSizes
                // keeps the split the user dragged.
                Rect rect = new Rect(client_rect);
                rect.bottom -= times_height;
                rect.right -= values_width;
                int height = rect.bottom - rect.top;
                if (draw_frames.size() > 1)
                    height -= splitter_height * (draw_frames.size() - 1);

                for (int i = 0; i < draw_frames.size(); i++) {
                    DrawFrame frame = draw_frames.get(i);
                    Rect frame_rect = new Rect(frame.getRect());
                    // Each frame's share is its pixel height over the height left after the
                    // splitters.
                    frame.setInitHeight((double) (frame_rect.bottom - frame_rect.top) / height);
                }

                invalidate();
            }
        }

        for (int i = 0; i < draw_frames.size(); i++)  // for all frames
            if (draw_frames.get(i).onTouchMove(pt))
                break;

        // Mode 8 or 9: scroll by whole bars, since both points are snapped with getRealX.
        if ((chart_mode & 8) == 8) { // CHART_MODE_SCROLL
            boolean do_boost = false;
            pt.x = getRealX(pt.x);

            if (cursor_pos.x != pt.x) {
                int delta_x = pt.x - cursor_pos.x;
                int new_pos = scroll_pos + delta_x;

                // Scrolling past the newest bar stops at 0, and autoscroll stays as setChartMode
                // left it.
                if (new_pos < 0) {
                    scroll_pos = 0;
                    cursor_pos.x = pt.x;
                } else {
                    // The old values are kept so a move past the oldest bar can be undone
                    // completely.
                    int scroll_pos_old = scroll_pos;
                    int cursor_pos_old = cursor_pos.x;
                    CTTime scroll_time_old = new CTTime(scroll_time);

                    scroll_pos += delta_x;
                    cursor_pos.x = pt.x;
                    // scroll_time follows the new position so a later reload can restore it.
                    scroll_time = getTimeByIndex(scroll_pos / (bar_width + bar_space));

                    // do not scroll beyond the last bar
                    if (getX(bar_chart.getLastIndex()) >= client_rect.right - values_width) {
                        // The oldest bar would reach the value column, so this step is undone and
                        // the method returns before the value axis moves.
                        scroll_pos = scroll_pos_old;
                        cursor_pos.x = cursor_pos_old;
                        scroll_time.put(scroll_time_old.get());
                        return;
                    }
                }
                do_boost = true;
            }

            // Vertical drag moves the price range only when the frame is not autoscaled. The value
            // difference between the old and new y is applied as a scroll.
            if (cursor_pos.y != pt.y && !current_frame.isAutoScale()) {
                float old_val = current_frame.getValue(cursor_pos.y);
                float pt_val = current_frame.getValue(pt.y);
                current_frame.scroll(old_val - pt_val);
                cursor_pos = pt;
                do_boost = true;
            }

            // moveCharts repaints only when the visible range changed. A plain redraw covers a
            // shift inside the same range.
            if (do_boost)
                if (!moveCharts())
                    redraw();
        }

    }

    /**
     * Ends the gesture. touch_mode is cleared first, even for an empty chart, so the next press is
     * accepted.
     */
    public void onTouchUp(Point pt) {
        touch_mode = TouchMode.eNothing;
        if (bar_chart.isEmpty()) return;

        // Scaling and splitter gestures end here and never reach the frames.
        if (chart_mode == 4) { // CHART_MODE_SCALE_PRICE
            setChartMode( 0 ); // CHART_MODE_NONE
            return;
        } else if (chart_mode == 2) { // CHART_MODE_SCALE_TIME
            setChartMode( 0 ); // CHART_MODE_NONE
            // A negative anchor makes onCreateContextMenu skip graph-object hit testing after a
            // time scale drag.
            cursor_pos.set(-1, -1);
            return;
        } else if (chart_mode == 1) {  // CHART_MODE_MOVE_SPLIT
            setChartMode( 0 ); // CHART_MODE_NONE
            return;
        }

        for (int i = 0; i < draw_frames.size(); i++)   // for all frames
            if (draw_frames.get(i).onTouchUp(pt))
                return;

        // Mode 8 and 9 end here when no frame took the release. This restores autoscroll through
        // setChartMode.
        setChartMode( 0 ); // CHART_MODE_NONE
    }

    /**
     * Called at the start of every onDraw. Layout is recomputed only when the view size changed
     * since the last call. Returns false while the width is 0 so that nothing is painted.
     */
    public boolean onSize() {
        boolean ret;
        int w = getWidth();
        int h = getHeight();

        // On a size change the painter resizes, first_pos moves to the new right edge, and the
        // frames, visible range and period stripes are rebuilt in that order.
        if (w != client_rect.width() || h != client_rect.height()) {
            client_rect = new Rect(0, 0, w, h);
            painter.resize(this);
            // Uses the same gap as the time scale methods: bar_space + 2.
            first_pos = client_rect.right - values_width - (bar_space + 2) - bar_width / 2;
            if (indent_on) first_pos -= indent_width;
            recalcDrawFrameSizes();
            moveCharts();
            periodsInit();
        }

        // The result is based on the stored rectangle, so a view that already had a size keeps
        // returning true.
        ret = client_rect.width() != 0;

        return ret;
    }

    /**
     * Two pointers while idle, scrolling or pinching go to the pinch code. Everything else goes
     * through the single-pointer flow, which calls onTouchDown lazily, only once the finger has
     * moved 5 pixels. A short tap never enters a gesture mode, and a long press can still reach
     * the context menu.
     */
    public boolean onTouchEvent(MotionEvent event) {
        Point pt;

        // WrapNew wraps the pointer-count and masked-action calls of MotionEvent.
        if (WrapNew.getPointerCount(event) == 2 ) {
            // A splitter drag or a scale drag already in progress ignores a second finger.
            if (chart_mode == 8 || chart_mode == 0 || chart_mode == 16) {
                switch (WrapNew.getActionMasked(event)) {
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        delta_x = Math.abs( WrapNew.getX(event, 0) - WrapNew.getX(event, 1) );
                        delta_y  = Math.abs( WrapNew.getY(event, 0) - WrapNew.getY(event, 1) );
                        // chart_mode is assigned directly, not through setChartMode, so
                        // autoscroll_prev is not touched here.
                        chart_mode = 16;
                        return true;
                    }

                    default:
                        if (chart_mode == 16) {
                            float x = Math.abs( WrapNew.getX(event, 0) - WrapNew.getX(event, 1));
                            float y = Math.abs( WrapNew.getY(event, 0) - WrapNew.getY(event, 1));

                            if (delta_x != x) {
                                // Each 20 pixels of change in horizontal spread is one time scale
                                // step, spreading zooms in, and 45 pixels gives 2 steps. The cast
                                // truncates toward zero, so smaller changes give 0 and delta_x
                                // stays until they add up.
                                int step = (int) ((x - delta_x) * 0.05);
                                if (step > 0) {
                                    if(canIncreaseTimeScale()) {
                                        for (int i = 1; i <= step; i++) increaseTimeScale(false);
                                        recalcTimeStep();
                                        moveCharts();
                                    }
                                    // The baseline moves even when the scale limit blocked the
                                    // steps.
                                    delta_x = x;
                                } else if (step < 0) {
                                    if(canDecreaseTimeScale()) {
                                        for (int i = 1; i <= -step; i++) decreaseTimeScale(false);
                                        recalcTimeStep();
                                        moveCharts();
                                    }
                                    delta_x = x;
                                }
                            }

                            if (delta_y != y) {
                                setPriceAutoscale(false);
                                // Vertical spread changes the price scale by 0.005 per pixel,
                                // after autoscale is switched off.
                                current_frame.changePriceScale((y - delta_y) * 0.005);
                                delta_y = y;
                            }
                            return true;
                        }
                        break;
                }
                // A two-finger event not taken above goes to the base View.
                return super.onTouchEvent(event);
            }
        }

        // Single-pointer flow. Down only records the points and lets frames claim the touch; move
        // enters a gesture after 5 pixels; up ends it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cursor_pos = new Point((int) event.getX(), (int) event.getY());
                cur_point = new Point((int) event.getX(), (int) event.getY());
                {
                    // touch_mode becomes eTouchPressed only if a frame claimed the press. An
                    // unclaimed press stays eNothing, so the later onTouchDown call can still act.
                    boolean in_frame = false;
                    for (Iterator<DrawFrame> it = draw_frames.iterator(); it.hasNext(); ) {
                        DrawFrame frame = it.next();
                        if (frame.onTouchDown(cursor_pos))
                        {
                            in_frame = true;
                            break;
                        }
                    }
                    if( in_frame )
                        touch_mode = TouchMode.eTouchPressed;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // No gesture starts after a context menu was raised.
                if (touch_mode != TouchMode.eContextRaised) {
                    if (Math.abs(cursor_pos.x - (int) event.getX()) < 5 &&
                            Math.abs(cursor_pos.y - (int) event.getY()) < 5) {
                        break;
                    }

                    // Starts the gesture at the press point, not the current one, so the first
                    // move applies the full travel. When a frame already claimed the press,
                    // touch_mode is eTouchPressed and this returns at once.
                    onTouchDown(cursor_pos);

                    // Historical samples are the positions batched into this one MotionEvent.
                    final int historySize = event.getHistorySize();
                    if (historySize == 0) {
                        pt = new Point((int) event.getX(), (int) event.getY());
                        onTouchMove(pt);
                    } else {
                        // Historical samples are replayed in order so fast drags do not skip
                        // scroll or scale steps. The current position is handled after them.
                        for (int i = 0; i < historySize; i++) {
                            pt = new Point((int) event.getHistoricalX(i), (int) event.getHistoricalY(i));
                            onTouchMove(pt);
                        }
                        pt = new Point((int) event.getX(), (int) event.getY());
                        onTouchMove(pt);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // A tap without movement never called onTouchDown, so it runs here before
                // onTouchUp, letting frames see a press and a release.
                if (touch_mode == TouchMode.eNothing)
                    onTouchDown(cursor_pos);

                pt = new Point((int) event.getX(), (int) event.getY());
                onTouchUp(pt);
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Paints in layers: background, loading or empty text, period stripes, time labels, frames,
     * the current frame border, level labels and finally any crosshair or measurer, so that it
     * stays on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // onSize also updates the layout before painting, and painting is skipped while the view
        // has no width.
        if (!onSize()) return;

        painter.beginPaint(canvas);
        // Fills the whole view with color 0 first, since nothing else covers the whole area.
        painter.drawSquare(client_rect, getColor(0));

        // During a load only the loading text is drawn, in color 1 using the Painter's load font,
        // which is switched back afterwards.
        if (loading) {
            painter.setLoadFont();
            String t = kernel.loadString(R.string.IDS_LOADING_TEXT);
            painter.drawText(t, client_rect, 37, getColor(1));
            painter.setOriginFont();

        } else {
            if (bar_chart.isEmpty()) {
                painter.setLoadFont();
                String t = kernel.loadString(R.string.IDS_EMPTY_TEXT);
                painter.drawText(t, client_rect, 37, getColor(1));
                painter.setOriginFont();
            } else {
                // Stripes are drawn before the labels so the text is not covered.
                drawPeriods();

                // draw time steps
                painter.setTextColor(getColor(1));

                // Label positions start at nice_index and repeat every time_step bars in both
                // directions while they fall inside the plot. This keeps the labels on round
                // times.
                Vector<Integer> indexes = new Vector<Integer>();
                int index = getNiceIndex();

                while (true) {
                    int x = getX(index);
                    if (x <= client_rect.left + 2) break;

                    if (x <= client_rect.right - values_width - 3)
                        indexes.add(index);

                    index += getTimeStep();
                }

                // Second pass, toward the newest bar and the future side.
                index = getNiceIndex();
                index -= getTimeStep();

                while (true) {
                    int x = getX(index);
                    if (x >= client_rect.right - values_width - 1) break;

                    if (x > client_rect.left + 1)
                        indexes.add(index);

                    index -= getTimeStep();
                }

                // Sorting and then drawing from the highest index means labels are drawn oldest
                // first, from left to right, so the day-change test below compares neighbors.
                Collections.sort(indexes);

                // time holds the last label that got the long form; it starts invalid so the first
                // label always gets it.
                CTTime time = new CTTime(-1);
                // The labels sit below the period stripe with a 5-pixel gap.
                trc.top = client_rect.bottom - times_height + period_height + period_border + 5;
                trc.bottom = client_rect.bottom;

                // same is true when this label starts a new day, or a new year on D1 and W1,
                // relative to the last long label. toTimeLabel then adds the date part.
                for( int i = indexes.size() - 1; i >= 0; i-- ) {
                    int idx = indexes.get( i );
                    CTTime time2 = getTimeByIndex( idx );
                    boolean same = false;

                    // Only the day of month is compared for intraday intervals. Two labels on the
                    // same day of different months would therefore share the short form.
                    if( time.valid() ) {
                        switch( getInterval() ) {
                            case 1440:
                            case 10080:
                                if( time2.ttime.year != time.ttime.year ) {
                                    time.put( time2.get() );
                                    same = true;
                                }
                                break;
                            default:
                                if( time2.ttime.mday != time.ttime.mday ) {
                                    time.put( time2.get() );
                                    same = true;
                                }
                                break;
                        }
                    }
                    else {
                        time.put( time2.get() );
                        same = true;
                    }

                    // The label's left edge sits at the bar's x and it spans cross_width pixels.
                    trc.left = getX( idx );
                    trc.right = trc.left + cross_width;
                    painter.drawText(toTimeLabel(time2,same), trc, 32, getColor(1));
                }

                // Every frame draws its own content before the border and level labels are drawn
                // over it.
                for (int i = 0; i < draw_frames.size(); i++) {  // for all frames
                    DrawFrame frame = draw_frames.get(i);
                    frame.draw(painter);
                }

                painter.setTextColor(getColor(1));

                // The border marks current_frame, the target of the price scale buttons and new
                // drawing tools.
                if (current_frame != null)    // draw borders for current frame
                    painter.drawRectangle(current_frame.getRect(), current_frame.getColor(4), border_width);

                for (int i = 0; i < draw_frames.size(); i++)   // for all frames
                    draw_frames.get(i).drawLevels(painter);

                // The crosshair is drawn last so it stays above frames and level labels.
                if (isCrosshairOn() || isMeasurerOn())  // if crosshair is on
                    drawCrosshair(painter);
            }
        }
        painter.endPaint();
    }

    /**
     * Moves a time by one period of the current interval: an hour for M1 to M15, a day for M30 to
     * H4, a week for D1 and three months for W1. Other intervals leave it unchanged. The
     * conversion goes through java.util.Date, so seconds of the input are dropped.
     */
    CTTime shiftPeriod(CTTime time, boolean forward){
        Calendar c = Calendar.getInstance();
        // The Date constructor takes the year minus 1900 and a 0-based month; the return line adds
        // these offsets back.
        c.setTime(new Date(time.GetYear()-1900,time.GetMonth()-1,time.GetMDay(),time.GetHour(),time.GetMinute()));
        switch (kernel.chart_interval) {
            case 1:
            case 5:
            case 15:
                c.add(Calendar.HOUR_OF_DAY,forward?1:-1);
                break;
            case 30:
            case 60:
            case 240:
                c.add(Calendar.DAY_OF_YEAR,forward?1:-1);
                break;
            case 1440:
                c.add(Calendar.WEEK_OF_YEAR,forward?1:-1);
                break;
            case 10080:
                c.add(Calendar.MONTH,forward?3:-3);
                break;
        }
        java.util.Date d = c.getTime();
        return new CTTime(d.getYear()+1900,d.getMonth()+1,d.getDate(),d.getHours(),d.getMinutes(),d.getSeconds());
    }

    /**
     * Two times share a period when they match on year, month, day and hour for M1 to M15, on the
     * day for M30 to H4, on year and week of year for D1, and on year and ttime.month / 3 for W1.
     * Any other interval treats all times as equal. This is the rule periodsInit uses to cut
     * stripes.
     */
    boolean arePeriodsEqual(CTTime t1, CTTime t2){
        switch (kernel.chart_interval) {
            case 1:
            case 5:
            case 15:
                if (t1.ttime.year != t2.ttime.year) return false;
                if (t1.ttime.month != t2.ttime.month) return false;
                if (t1.ttime.mday != t2.ttime.mday) return false;
                if (t1.ttime.hour != t2.ttime.hour) return false;
                break;
            case 30:
            case 60:
            case 240:
                if (t1.ttime.year != t2.ttime.year) return false;
                if (t1.ttime.month != t2.ttime.month) return false;
                if (t1.ttime.mday != t2.ttime.mday) return false;
                break;
            case 1440:
                if (t1.ttime.year != t2.ttime.year) return false;
                // Week numbers come from a Calendar in the default locale, so the week start
                // follows the device settings.
                Calendar c = Calendar.getInstance();
                java.util.Date d1 = new Date(t1.GetYear()-1900,t1.GetMonth()-1,t1.GetMDay(),t1.GetHour(),t1.GetMinute());
                java.util.Date d2 = new Date(t2.GetYear()-1900,t2.GetMonth()-1,t2.GetMDay(),t2.GetHour(),t2.GetMinute());
                c.setTime(d1);
                int i1 = c.get(Calendar.WEEK_OF_YEAR);
                c.setTime(d2);
                int i2 = c.get(Calendar.WEEK_OF_YEAR);
                if (i1 != i2) return false;
                break;
            case 10080:
                if (t1.ttime.year != t2.ttime.year) return false;
                // Integer division by 3 puts months into groups of three.
                if (t1.ttime.month / 3 != t2.ttime.month / 3 ) return false;
                break;
        }
        // Times not separated by the checks above count as one period.
        return true;
    }

    /**
     * Paints one stripe from bar i0 to bar i1, clipped to the plot, across the top of the time
     * axis. Nothing is drawn when odd is false. The caller passes the larger index first, so x0 is
     * the left end.
     */
    void drawPeriod(int i0, int i1, boolean odd) {
        if (!odd) return;

        // The stripe stops one pixel short of the value column.
        int right = client_rect.right - values_width - 1;
        int left = client_rect.left;
        int x0, x1, y0, y1;

        x0 = getX(i0);
        x1 = getX(i1);

        // A stripe entirely outside the plot is skipped.
        if (x0 <= right && x1 >= left) {
            y0 = client_rect.bottom - times_height;
            y1 = y0 + period_height + period_border;

            x0 = Math.max(left, x0);
            x1 = Math.min(right, x1);
            painter.drawSquare(x0, y0, x1, y1, getColor(3));
        }
    }

    /**
     * Draws an outlined strip across the top of the time axis, filled with the bottom frame's
     * color 0, then paints every stored period range in color 3. Nothing is drawn while periods
     * are off, bars are missing or periodsInit has not set a valid start.
     */
    protected void drawPeriods() {   // draw periods
        if( !isShowPeriods() ) return;
        if( bar_chart.isEmpty() ) return;

        if(!start_period.valid()) return;

        int b_color = getColor(0);

        // The strip takes its fill color from the lowest frame so it blends with the frame above
        // it.
        DrawFrame frame = draw_frames.lastElement();
        if( frame != null )
            b_color = frame.getColor( 0 );

        // The outline uses color 3 and period_border as its width.
        painter.drawRectangle(
                client_rect.left, client_rect.bottom - times_height,
                client_rect.right - values_width, client_rect.bottom - times_height + period_height + period_border,
                getColor(3), period_border, 0, b_color );

        // second is passed before first so the higher index, the left end, comes first.
        for (TPeriod period : periods) drawPeriod(period.second, period.first, true);
    }

    /**
     * Builds the long-press menu. While connected, a touch on a graph object gives the object
     * menu, commands 130 to 135, and a touch on a crosshair gives no menu. A touch that already
     * started a gesture also gives none. Otherwise the general chart menu is built from the enable
     * checks. The color scheme item is added whenever the kernel is offline or the chart is
     * enabled.
     */
    public void onCreateContextMenu(IconContextMenu menu, View v) {
        if (v != this) return;

        Resources res = kernel.getResources();

        // Offline only the color scheme item is offered.
        if (kernel.isConnected()) {
            // cursor_pos is negative after a time scale drag or cancelContextMenu, which skips the
            // object search.
            if (!ctx_menu_from_btn && cursor_pos.x >= 0 && cursor_pos.y >= 0) {
                gobject = null;

                // A long press within 5 pixels of its start completes any object still being moved
                // or placed, so the menu does not open over a half-finished edit.
                if (Math.abs(cursor_pos.x - cur_point.x) < 5 &&
                        Math.abs(cursor_pos.y - cur_point.y) < 5) {
                    for (DrawFrame frame : draw_frames)
                        if (frame.gobject != null && (frame.gobject.isMove() || frame.gobject.isPreMove())) {
                            frame.gobject.setCompleted();
                            frame.gobject = null;
                        }
                }

                // Touching the crosshair gives no menu at all.
                for (DrawFrame frame : draw_frames)   // no menu when a crosshair is touched
                    for (IGraphObject o_ptr : frame.gobject_list)
                        if (o_ptr.isTarget(cur_point) && isCurrencyEnable() && o_ptr.is_crosshair())
                            return;

                // Objects are searched from the end of each list, so the last added object wins
                // when several overlap. Only completed non-crosshair objects qualify.
                for (DrawFrame frame : draw_frames)   // try to find gobject
                    for (int i = frame.gobject_list.size() - 1; i >= 0; i--) {
                        IGraphObject o_ptr = frame.gobject_list.get(i);
                        if (o_ptr.isCompleted() && o_ptr.isTarget(cur_point) && ! o_ptr.is_crosshair() &&
                                isCurrencyEnable()) {
                            gobject = o_ptr;
                            if( !o_ptr.isSelected() ) {
                                menu.addItem(res, R.string.IDS_CHART_GOBJECT_SELECT,-1, 130);
                            }else {
                                menu.addItem(res, R.string.IDS_CHART_GOBJECT_UNSELECT,-1, 131);
                            }
                            menu.addItem(res, R.string.IDS_CHART_GOBJECT_PROPERTY,-1, 132);
                            menu.addItem(res, R.string.IDS_CHART_GOBJECT_DELETE,-1, 133);
                            menu.addItem(res, R.string.IDS_CHART_GOBJECT_DELETE_SELECTED,-1, 134);
                            menu.addItem(res, R.string.IDS_CHART_GOBJECT_DELETE_ALL,-1, 135);

                            // Marks the menu as raised so onTouchEvent starts no gesture while it
                            // is open.
                            ctx_menu_from_btn = false;
                            touch_mode = TouchMode.eContextRaised;
                            return;
                        }
                    }

            }

            // A press that already started a gesture or was claimed by a frame gets no general
            // menu.
            if (touch_mode != TouchMode.eNothing)
                return;

            ctx_menu_from_btn = false;
            touch_mode = TouchMode.eContextRaised;
            if (isCurrencyEnable()) {
                menu.addItem(res, R.string.IDS_CHART_INSTRUMENTS,R.drawable.icon_99_m, 100);
                menu.addItem(res, R.string.IDS_CHART_INDICATORS,R.drawable.icon_43_m, 126);
                menu.addItem(res, R.string.IDS_CHART_GOBJECTS,  R.drawable.icon_44_m, 127);
                menu.addSeparator();

                menu.addItem(res, R.string.IDS_CHART_INTERVALS, R.drawable.icon_313_m, 105);
                menu.addItem(res, R.string.IDS_CHART_TYPES,     R.drawable.icon_314_m, 101);
                menu.addSeparator();
            }
            if (isCrosshairEnable()) {
                menu.addItem(res, R.string.IDS_CHART_CROSSHAIR, isCrosshairOn() ?
                        android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 114);
            }
            if (isMeasurerEnable()) {
                menu.addItem(res, R.string.IDS_CHART_MEASURER, isMeasurerOn() ?
                        android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 120);
            }
            if (isCrosshairEnable() || isMeasurerEnable()) {
                menu.addSeparator();
            }

            if (isIndentEnable()) {
                menu.addItem(res, R.string.IDS_CHART_INDENT, isIndentOn() ?
                        android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 115);
            }
            if (isAutoscrollEnable()) {
                menu.addItem(res, R.string.IDS_CHART_AUTOSCROLL, isAutoscrollOn() ?
                        android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 117);
            }
            if (isScrollToMarketEnable()) {
                menu.addItem(res, R.string.IDS_CHART_SCROLLTOMARKET,  -1, 118);
            }
            if (isPriceAutoscaleEnable()) {
                menu.addItem(res, R.string.IDS_CHART_AUTOPRICESCALE, isPriceAutoscaleOn() ?
                        android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 123);
            }

            if (isShowPositionsEnable() || isShowOrdersEnable() || isShowGridEnable() || isShowPeriodsEnable()) {
                menu.addSeparator();
                if( isShowPositionsEnable() )
                    menu.addItem( res, R.string.IDS_CHART_SHOW_POSITIONS   , isShowPositions() ?
                            android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 124 );
                if( isShowOrdersEnable() )
                    menu.addItem( res, R.string.IDS_CHART_SHOW_ORDERS      , isShowOrders() ?
                            android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 125 );

                if( isShowGridEnable() )
                    menu.addItem( res, R.string.IDS_CHART_SHOW_GRID   , isShowGrid() ?
                            android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 116 );

                if( isShowPeriodsEnable() )
                    menu.addItem( res, R.string.IDS_CHART_SHOW_PERIODS   , isShowPeriods() ?
                            android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 119 );
            }
        }

        // A chart that is connected but busy gets no color scheme item.
        if (!kernel.isConnected() || isCurrencyEnable()) {
            menu.addSeparator();
            menu.addItem(res, R.string.IDS_CHART_COLOR_SCHEME_CHANGE,R.drawable.icon_327_m, 48 );
        }
    }

    /**
     * Resets the touch state after the menu closes without a choice. The far-negative cursor makes
     * the next onCreateContextMenu skip the object search until a new touch sets cursor_pos.
     */
    public void cancelContextMenu() {
        touch_mode = TouchMode.eNothing;
        gobject = null;
        // Any negative value fails the check in onCreateContextMenu.
        cursor_pos.x = -16000;
        cursor_pos.y = -16000;
    }

    /**
     * Set only for the full chart, so every use is guarded by a null check.
     */
    protected Button btnUnselect = null;

    /**
     * Shows the unselect button only when objects are visible, the chart is enabled and at least
     * one object anywhere is selected. While objects are hidden the button is invisible but its
     * enabled state still follows isCurrencyEnable.
     */
    public void gobjectSelectChanged(){
        if(btnUnselect== null ) return;

        boolean is_selected=false;

        // With objects hidden the selection scan is skipped.
        if( !kernel.show_gobjects ) {
            btnUnselect.setVisibility(View.INVISIBLE);
            btnUnselect.setEnabled( isCurrencyEnable() );
            return;
        }

        // The labeled break stops both loops at the first selected object.
        gotselection:
        for(int j = 0; j < draw_frames.size(); j++) {
            DrawFrame draw_frame = draw_frames.get(j);
            for(int k = draw_frame.gobject_list.size() - 1; k >= 0; k--) {
                IGraphObject gobject = draw_frame.gobject_list.get(k);
                if(gobject.isSelected()) {
                    is_selected = true;
                    break gotselection;
                }
            }
        }
        final boolean visible = isCurrencyEnable() && is_selected;
        btnUnselect.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        btnUnselect.setEnabled( visible );
    }

    /**
     * Opens the drawing tools dialog. The list and show or hide items appear only when some frame
     * has a non-crosshair object. Each item uses its own string resource id as the menu id, so the
     * listener switches on the same constants.
     */
    public void editGraphObjects() {
        if (!isCurrencyEnable())	//Check chart enabled
            return;

        // check if there are graphic objects on the frame
        boolean are_gobj = false;

        for (DrawFrame frame : draw_frames)   // try to find gobject
            for (IGraphObject o_ptr : frame.gobject_list)
                if (!o_ptr.is_crosshair()) {
                    are_gobj = true;
                    break;
                }

        IconContextMenu menu = new IconContextMenu(kernel,0);
        Resources res = kernel.getResources();
        // The hide item always uses IDS_CHART_GOBJECT_HIDE as its id, even when its text says
        // show, so one case toggles both ways.
        if (are_gobj) {
            menu.addItem(res,R.string.IDS_CHART_GOBJECT_LIST,-1,R.string.IDS_CHART_GOBJECT_LIST);
            menu.addSeparator();
            menu.addItem(res,kernel.loadString(kernel.show_gobjects?R.string.IDS_CHART_GOBJECT_HIDE:R.string.IDS_CHART_GOBJECT_SHOW),-1,R.string.IDS_CHART_GOBJECT_HIDE);
            menu.addSeparator();
        }
        menu.addItem(res,R.string.IDS_CHART_GOBJECT_TRENDLINE,-1,R.string.IDS_CHART_GOBJECT_TRENDLINE);
        menu.addItem(res,R.string.IDS_CHART_GOBJECT_TRENDLINE_RAY,-1,R.string.IDS_CHART_GOBJECT_TRENDLINE_RAY);
        menu.addItem(res,R.string.IDS_CHART_GOBJECT_HORIZONTAL,-1,R.string.IDS_CHART_GOBJECT_HORIZONTAL);
        menu.addItem(res,R.string.IDS_CHART_GOBJECT_VERTICAL,-1,R.string.IDS_CHART_GOBJECT_VERTICAL);
        menu.addItem(res,R.string.IDS_CHART_GOBJECT_CHANNEL,-1,R.string.IDS_CHART_GOBJECT_CHANNEL);
        menu.addItem(res,R.string.IDS_CHART_GOBJECT_CHANNEL_RAY,-1,R.string.IDS_CHART_GOBJECT_CHANNEL_RAY);
        menu.addItem(res,R.string.IDS_CHART_GOBJECT_FIBONACCI,-1,R.string.IDS_CHART_GOBJECT_FIBONACCI);
        menu.addItem(res, R.string.IDS_CHART_GOBJECT_FIBONACCI_EXT,-1,R.string.IDS_CHART_GOBJECT_FIBONACCI_EXT);
        menu.addItem(res, R.string.IDS_CHART_GOBJECT_RECTANGLE,-1,R.string.IDS_CHART_GOBJECT_RECTANGLE);
        menu.addItem(res, R.string.IDS_CHART_GOBJECT_TRIANGLE,-1,R.string.IDS_CHART_GOBJECT_TRIANGLE);
        menu.addItem(res, R.string.IDS_CHART_GOBJECT_OVAL,-1,R.string.IDS_CHART_GOBJECT_OVAL);

        // The dialog is created before the listener is set and shown at the end.
        Dialog dialog = menu.createMenu("");
        menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            public void onClick(int menuId) {
                switch( menuId ) {
                    case R.string.IDS_CHART_GOBJECT_LIST:{   // show gobject list
                        GObjectListDlg dlg = new GObjectListDlg(kernel);
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                redraw();
                            }
                        });
                        dlg.show();
                    }break;
                    case R.string.IDS_CHART_GOBJECT_HIDE:{
                        kernel.show_gobjects = ! kernel.show_gobjects;
                        gobjectSelectChanged();
                        redraw();
                    }break;
                    case R.string.IDS_CHART_GOBJECT_TRENDLINE:
                        setTrendline();
                        break;
                    case R.string.IDS_CHART_GOBJECT_TRENDLINE_RAY:
                        setTrendlineRay();
                        break;
                    case R.string.IDS_CHART_GOBJECT_HORIZONTAL:
                        setHorizontalLevel();
                        break;
                    case R.string.IDS_CHART_GOBJECT_VERTICAL:
                        setVerticalLevel();
                        break;
                    case R.string.IDS_CHART_GOBJECT_CHANNEL:
                        setChannel();
                        break;
                    case R.string.IDS_CHART_GOBJECT_CHANNEL_RAY:
                        setChannelRay();
                        break;
                    case R.string.IDS_CHART_GOBJECT_FIBONACCI:
                        setFibonacci();
                        break;
                    case R.string.IDS_CHART_GOBJECT_FIBONACCI_EXT:
                        setFibonacciExt();
                        break;
                    case R.string.IDS_CHART_GOBJECT_RECTANGLE:
                        setRectangle();
                        break;
                    case R.string.IDS_CHART_GOBJECT_TRIANGLE:
                        setTriangle();
                        break;
                    case R.string.IDS_CHART_GOBJECT_OVAL:
                        setOval();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation and then deletes either the selected objects or all objects in every
     * frame. The button and the view repaint only if something was deleted.
     */
    public void deleteGraphObjects( final boolean sel_only ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
        builder.setMessage( kernel.loadString(sel_only ?
                R.string.IDS_GOBJECT_DELETE_CONFIRM : R.string.IDS_GOBJECT_DELETE_CONFIRM_ALL ))
                .setCancelable(true)
                .setPositiveButton(kernel.getResources().getString(R.string.IDS_YES),
                        new DialogInterface.OnClickListener(){
                            public void onClick( DialogInterface dialog,int id ) {
                                // This local do_redraw shadows the field of the same name, so the
                                // throttle flag is not changed.
                                boolean do_redraw = false;

                                for( int i = 0; i < draw_frames.size(); i++ ) {
                                    DrawFrame frame = draw_frames.get(i);

                                    for( int j = 0; j < frame.gobject_list.size(); j++ ) {
                                        IGraphObject ptr = frame.gobject_list.get(j);

                                        // j steps back after a successful deleteObject(j), so the
                                        // same position is checked again.
                                        if( ( ptr.isSelected() || ! sel_only ) && frame.deleteObject(j)) {
                                            do_redraw = true;
                                            j--;
                                        }
                                    }
                                }

                                if( do_redraw ) {
                                    gobjectSelectChanged();
                                    redraw();
                                }
                                dialog.dismiss();
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs a menu command by id. touch_mode is reset at the end for every id, including unknown
     * ones, so the next touch is accepted after any menu choice.
     */
    public void onCommand(int commandId) {
        switch (commandId) {
            // The graph-object tools dialog; the tools guard themselves with getReady and chart
            // mode 0.
            case 127:{   // graphic objects menu
                editGraphObjects();
                break;
            }

            case 114:   //show crosshair
                setCrosshair(!isCrosshairOn());
                break;

            case 120:  // show measurer
                setMeasurer(!isMeasurerOn());
                break;

            case 115:   //Left indent
                setIndent(!isIndentOn());
                break;

            case 117:   // autoscroll
                setAutoscroll(!isAutoscrollOn());
                break;

            case 118: //To live market
                scrollToMarket();
                break;

            case 100: //Set Currency
            {
                // Lists subscribed currencies sorted by name, plus a final "more" entry that opens
                // the full instrument browser. The current currency is preselected.
                if (isCurrencyEnable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                    final Vector<Integer> ids = new Vector<Integer>();

                    // Only subscribed currencies are offered.
                    for (Storage.TCurrency currency : kernel.storage.currencies.values()) {
                        if( !currency.isSubscribed() ) continue;
                        ids.add(currency.id);
                    }

                    Collections.sort( ids, comparator );
                    // 0 is appended after sorting and marks the "more" entry at the end of the
                    // list.
                    ids.add(0);

                    CharSequence[] toshow = new CharSequence[ids.size()];

                    int cur = -1;
                    for (int i = 0; i < ids.size(); i++) {
                        // The entry for id 0 shows the "more currencies" text.
                        if(ids.get(i)==0)
                            toshow[i] = kernel.loadString(R.string.IDS_MORE_CURRENCIES);
                        else {
                            Storage.TCurrency currency = kernel.storage.getCurrency(ids.get(i));
                            if( !currency.isSubscribed() ) continue;

                            toshow[i] = currency.name;
                            if (kernel.chart_currency == currency.id)
                                cur = i;
                        }
                    }

                    // the cur - preselected element of the list
                    builder.setTitle(kernel.loadString(R.string.IDS_CHART_INSTRUMENTS));
                    builder.setSingleChoiceItems(toshow, cur,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    int cur = ids.get(item);
                                    // Id 0 opens CurrenciesBrowserDlg in select mode, and
                                    // setCurrency runs on dismiss if an id was chosen there. Any
                                    // other id switches at once.
                                    if (cur == 0) { // show the complete instrument panel
                                        final CurrenciesBrowserDlg dlg =
                                                new CurrenciesBrowserDlg();
                                        Bundle args = new Bundle();
                                        args.putBoolean("select_mode", true);
                                        args.putBoolean("dontProcessOnDismiss",true);
                                        dlg.setArguments(args);
                                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            public void onDismiss(DialogInterface dialog) {
                                                dlg.onDismiss();
                                                // An idCurrency of 0 means the browser closed
                                                // without a choice.
                                                if( dlg.idCurrency != 0) {
                                                    setCurrency( dlg.idCurrency );
                                                }
                                            }
                                        });
                                        dlg.show(kernel.getSupportFragmentManager(), "CurrenciesBrowserDlg");
                                    } else
                                        setCurrency(cur);
                                }// end onClick
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            break;

            case 101: // chart type
            {
                if (isCurrencyEnable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                    CharSequence[] toshow = new CharSequence[3];
                    toshow[0] = kernel.loadString(R.string.IDS_CHART_TYPE_BARS);
                    toshow[1] = kernel.loadString(R.string.IDS_CHART_TYPE_CANDLES);
                    toshow[2] = kernel.loadString(R.string.IDS_CHART_TYPE_LINES);

                    // cur stays -1, so no item is preselected, when bar_view holds none of the
                    // three values.
                    int cur = -1;
                    if (isBarsView())
                        cur = 0;
                    else if (isCandlesView())
                        cur = 1;
                    else if (isLinesView())
                        cur = 2;

                    builder.setTitle(kernel.loadString(R.string.IDS_CHART_TYPES));
                    builder.setSingleChoiceItems(toshow, cur,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    switch (item) {
                                        case 0:
                                            setBarsView();
                                            break;
                                        case 1:
                                            setCandlesView();
                                            break;
                                        case 2:
                                            setLinesView();
                                            break;
                                    }// end switch
                                }// end onClick
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            break;

            case 105: //Set interval
            {
                if (isCurrencyEnable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                    CharSequence[] toshow = new CharSequence[8];
                    toshow[0] = kernel.loadString(R.string.IDS_CHART_INTERVAL_M1);
                    toshow[1] = kernel.loadString(R.string.IDS_CHART_INTERVAL_M5);
                    toshow[2] = kernel.loadString(R.string.IDS_CHART_INTERVAL_M15);
                    toshow[3] = kernel.loadString(R.string.IDS_CHART_INTERVAL_M30);
                    toshow[4] = kernel.loadString(R.string.IDS_CHART_INTERVAL_H1);
                    toshow[5] = kernel.loadString(R.string.IDS_CHART_INTERVAL_H4);
                    toshow[6] = kernel.loadString(R.string.IDS_CHART_INTERVAL_D1);
                    toshow[7] = kernel.loadString(R.string.IDS_CHART_INTERVAL_W1);

                    // Maps the interval in minutes to its list position; an unknown interval
                    // leaves nothing preselected.
                    int cur = -1;
                    switch (getInterval()) {
                        case 1:
                            cur = 0;
                            break;
                        case 5:
                            cur = 1;
                            break;
                        case 15:
                            cur = 2;
                            break;
                        case 30:
                            cur = 3;
                            break;
                        case 60:
                            cur = 4;
                            break;
                        case 240:
                            cur = 5;
                            break;
                        case 1440:
                            cur = 6;
                            break;
                        case 10080:
                            cur = 7;
                            break;
                    }

                    builder.setTitle(kernel.loadString(R.string.IDS_CHART_INTERVALS));
                    builder.setSingleChoiceItems(toshow, cur,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    switch (item) {
                                        case 0:
                                            setInterval(1);
                                            break;
                                        case 1:
                                            setInterval(5);
                                            break;
                                        case 2:
                                            setInterval(15);
                                            break;
                                        case 3:
                                            setInterval(30);
                                            break;
                                        case 4:
                                            setInterval(60);
                                            break;
                                        case 5:
                                            setInterval(240);
                                            break;
                                        case 6:
                                            setInterval(1440);
                                            break;
                                        case 7:
                                            setInterval(10080);
                                            break;
                                    }// end switch
                                }// end onClick
                            }
                    );
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            break;
            case	124:	setShowPositions(!isShowPositions());	break;
            case	125:	setShowOrders(!isShowOrders());		break;
            case	116:	setShowGrid(!isShowGrid());		break;
            case	119:	setShowPeriods(!isShowPeriods());	break;
            // Commands 124, 125, 116, 119 and 123 each toggle one display flag; their setters
            // check the enable state themselves.
            case	123: setPriceAutoscale(!isPriceAutoscaleOn()); break;
            case	126: if (isCurrencyEnable()) kernel.editIndicators(true); break;

            case 49: {  // instrument properties
                if (isCurrencyEnable()) {
                    kernel.showInstrumentProperty(getCurrency());
                }
            }
            break;

            // Commands 130 to 133 act on the object found when the menu opened and do nothing if
            // it is null.
            case 130:	{  // select gobject
                if( gobject == null ) break;
                gobject.setSelected(true); redraw();
                break; }
            case 131:	{  // unselect gobject;
                if( gobject == null ) break;
                gobject.setSelected( false ); redraw();
                break; }
            case 132:	{  // edit gobject
                if( gobject == null ) break;
                kernel.editGObject(gobject);
                break; }

            // Deletion stops at the first frame that holds and deletes the object.
            case 133:	{  // delete gobject
                if( gobject == null ) break;
                for( int i = 0; i < draw_frames.size(); i++ )
                    if( draw_frames.get(i).deleteObject(gobject)) break;

                gobjectSelectChanged();
                redraw();
                break; }
            case 134:	deleteGraphObjects( true );	break; // delete all selected gobjects
            case 135:	deleteGraphObjects( false );	break;

            default: break;
        }// end switch (id)

        // Runs after every command, including ones that only open a dialog.
        touch_mode = TouchMode.eNothing;
    }

    /**
     * Performs the repaint that redraw(true) deferred. It restarts the 500 ms window by setting
     * tick_count and does nothing while offline or when no redraw is pending.
     */
    public void onTimer() {
        if (!kernel.isConnected()) return;

        // Timer ticks with nothing pending do no painting.
        if (!do_redraw) return;

        tick_count = System.currentTimeMillis();
        do_redraw = false;

        painter.redraw();
    }

    /**
     * The shorter overloads fill the missing parameters with 0 and empty strings.
     */
    public void onReceiveData(Common.ClOperType op, int currency) {
        onReceiveData(op, currency, 0, 0, "", "");
    }

    public void onReceiveData(Common.ClOperType op, int currency, long param1, String param2, String param3) {
        onReceiveData(op, currency, param1, 0, param2, param3);
    }

    /**
     * Reacts to kernel events. Disconnects reset the charts, a new login reloads settings, history
     * events drive loading, quotes and bars update the chart, and order or position changes
     * repaint it. Only events for the shown currency affect the chart.
     */
    public void onReceiveData(Common.ClOperType op, int currency, long param1, long param2, String param3, String param4) {
        switch (op) {
            // The charts are reset, but graph objects and the crosshair stay.
            case eDisconnected:
                resetCharts();
                gobjectSelectChanged();
                redraw();
                break;
            // A full disconnect also removes the crosshair object, clears every selection and
            // saves the settings.
            case eTotalDisconnected: {
                for (DrawFrame frame : draw_frames)
                {
                    for (IGraphObject ptr : frame.gobject_list)
                        if (ptr.is_crosshair()) {
                            frame.deleteObject(ptr);
                            crosshair = CrosshairMode.nothing;
                            break;
                        }
                    for (IGraphObject ptr : frame.gobject_list)
                        ptr.selected = false;
                }
                resetCharts();
                gobjectSelectChanged();
                updateCrosshairButton();
                saveStates();
                redraw();
                break;
            }
            // Settings are reloaded only when the login changed. The unselect button is refreshed
            // in either case.
            case eAuthorized: {
                if (kernel.login_changed) {
                    loadStates();
                    gobjectSelectChanged();
                }
                gobjectSelectChanged();
                break;
            }
            // History for the shown currency is requested again.
            case eGraphHistoryInit:
                if (currency == getCurrency()) loadChart();
                break;
            case eGraphHistory:
                // param2 == 1 ends the load after the quote is refreshed and, with autoscroll off,
                // the scroll position is restored from scroll_time. param1 == 1 also ends the
                // load, without those steps.
                if (param2 == 1) {
                    quote = kernel.getQuote(getCurrency());
                    if (!autoscroll && !Common.Is_NL(scroll_time)) {
                        int index = bar_chart.getIndex(scroll_time);
                        // An index past kernel.chart_depths - 1 falls back to the newest bar.
                        if (index > kernel.chart_depths - 1) index = 0;

                        scroll_pos = index * (bar_width + bar_space);
                    }
                	setLoading(false);
                } else if (param1 == 1) setLoading(false);
                break;

            // Quotes for other currencies, or before the chart frame exists, are ignored. During a
            // load only the quote value is stored.
            case eQuote:
                if (currency == getCurrency() && chart_frame != null) {
                    quote = kernel.getQuote(getCurrency());
                    if (!loading) {
                        boolean do_redraw = onQuote();

                        // With autoscroll on, a chart that was scrolled away snaps back to the
                        // newest bar.
                        if (autoscroll && scroll_pos != 0) {
                            scroll_pos = 0;
                            if (!moveCharts()) do_redraw = true;
                        } else {
                            // Without a scroll jump, the quote repaints whenever bar 0 is valid,
                            // since the newest bar changes with the price.
                            if( bar_chart.getBar(0).valid() ) do_redraw = true;
                        }

                        // Throttled redraw: at most one paint per 500 ms, with onTimer painting
                        // any redraw that was skipped.
                        if (do_redraw)
                            redraw(true); // too many quotes per second slow the chart down
                    }
                }
                break;

            // The event must match the shown currency and also, through the id packed in param1,
            // both currency and interval.
            case eBar:
                if (currency == getCurrency() && chart_frame != null) {
                    // Common.ParseBigID1 and ParseBigID2 unpack the currency id and interval from
                    // param1.
                    int currency_id = Common.ParseBigID1(param1);
                    int interval = Common.ParseBigID2(param1);

                    if (currency_id != getCurrency() ||
                            interval != getInterval()) return;

                    // Refreshes today's date so time labels switch to the short form correctly
                    // after midnight.
                    today_time.GetCurTTime(kernel.time_offset);

                    // A new bar is added only when bar 0 is valid.
                    if( bar_chart.getBar(0).valid() ) onReceiveNewBar();
                }
                break;

            // Order and position changes repaint only when not loading, param2 is 0 and the
            // currency matches.
            case eDeleteOrder:
            case eSetOrder:
            case eChangeOrder:
            case eChangeTSOrder:
            case eDeletePosition:
            case eOpenPositions:
                // The plain redraw repaints at once, without throttling.
                if( !loading && param2 == 0 && currency == getCurrency() )
                    redraw();
                break;
        }
    }
}
