/*
 * Lets the user review and reorder the indicators drawn on the chart, and hands a tapped row's
 * chart to kernel.editIndicator. Rows are rebuilt from kernel.chartView.draw_frames, one per chart
 * in each frame's chart_list, frame by frame, and each row keeps a reference to its IChart. A
 * drag-and-drop list reports drops and removals to DragNDropAdapter through the listener fields. A
 * drop changes the frame order or a frame's chart order in the chart view itself, and the rows
 * then follow. The adapter field must exist before onInitDialog runs, so onCreate creates it
 * first.
 */
package com.ixdavel.tt.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.trans.Common;

import java.util.ArrayList;

public class IndicatorsEditDlg extends CustomDialog {
    /**
     * Set by onDelete; onReceiveData cancels it together with this dialog on total disconnection.
     */
    public CustomDialog childDlg; //Диалог, поверх которого показываем другой диалог

    /**
     * Passes theme 0 when the context's isTabled flag is set, and the context's getThemeId(true)
     * result otherwise.
     */
    public IndicatorsEditDlg(TTMain context) {
        super(context, context.isTabled ? 0 : context.getThemeId(true));
    }

    ListView indicatorList;
    Button btnAdd;
    Button btnDelete;
    TextView stcTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.indicators_edit_dlg);

        stcTitle = (TextView) findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // The title view stays visible unless isTabled is set on an SDK below M; in that one case
        // it is hidden, and only the window title from setTitle remains.
        if (!kernel.isTabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stcTitle.setVisibility(View.VISIBLE);
        } else {
            stcTitle.setVisibility(View.GONE);
        }

        indicatorList = (ListView) findViewById(R.id.indicatorList);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnDelete = (Button) findViewById(R.id.btnDelete);

        // Created before onInitDialog, which fills it.
        adapter = new DragNDropAdapter();
        indicatorList.setAdapter(adapter);

        // A tap hands the row's chart and this dialog to kernel.editIndicator.
        indicatorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem li = (ListItem) adapter.getItem(position);
                kernel.editIndicator(li.chart, IndicatorsEditDlg.this);
            }
        });

        // Drag, drop and removal only work when the layout supplies a DragNDropListView; with a
        // plain ListView the rows can only be tapped.
        if (indicatorList instanceof DragNDropListView) {
            ((DragNDropListView) indicatorList).setDropListener(mDropListener);
            ((DragNDropListView) indicatorList).setRemoveListener(mRemoveListener);
            ((DragNDropListView) indicatorList).setDragListener(mDragListener);
            ((DragNDropListView) indicatorList).setIsRTL(kernel.isRTL());
        }

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdd();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDelete();
            }
        });

        // Fills the title and the rows once all views and listeners are set up.
        onInitDialog();
    }

    DragNDropAdapter adapter;

    /**
     * Rebuilds the rows from the current draw frames, in frame order and then chart_list order; a
     * frame with an empty chart_list adds no row. Reassigning the adapter makes the list show the
     * new rows.
     */
    public void onInitDialog() {
        // The caption resource is a format string that gets the name of the chart's currency.
        stcTitle.setText(String.format(Common.locale,
                kernel.loadString(R.string.IDS_EDIT_INDICATORS_CAPTION),
                kernel.storage.getCurrencyName(kernel.chart_currency)));
        setTitle(stcTitle.getText());
        adapter.clearItems();
        for (int j = 0; j < kernel.chartView.draw_frames.size(); j++) {
            DrawFrame df = kernel.chartView.draw_frames.get(j);
            if (df.chart_list.size() > 0) {
                IChart ch = df.chart_list.get(0);
                adapter.addItem(new ListItem(ch.getChartName(), ch));
                for (int i = 1; i < df.chart_list.size(); i++) {
                    ch = df.chart_list.get(i);
                    adapter.addItem(new ListItem(ch.getChartName(), ch));
                }
            }
        }
        indicatorList.setAdapter(adapter);
    }

    @Override
    public boolean onReceiveData(Common.ClOperType operType, int s1, int s2, long v1, long v2, String s3, String s4, String s5, String s6) {
        switch (operType) {
            case eTotalDisconnected:
                if (childDlg != null)
                    childDlg.cancel();
                this.cancel();
                break;
        }
        return true;
    }

    /**
     * Read by the drop and remove listeners, which act only when this is a DragNDropAdapter.
     */
    protected ListAdapter getListAdapter() {
        return adapter;
    }

    protected ListView getListView() {
        return indicatorList;
    }

    /**
     * Closes this dialog before showing IndicatorsAddDlg. When the add dialog is dismissed, the
     * rows are rebuilt as in onInitDialog, except that the first chart of each frame is named by
     * kernel.getIndicatorName of its chart_type instead of by getChartName.
     */
    public void onAdd() {
        dismiss();
        IndicatorsAddDlg dlg = new IndicatorsAddDlg(kernel);

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                adapter.clearItems();
                for (int j = 0; j < kernel.chartView.draw_frames.size(); j++) {
                    DrawFrame df = kernel.chartView.draw_frames.get(j);
                    if (df.chart_list.size() > 0) {
                        IChart ch = df.chart_list.get(0);
                        adapter.addItem(new ListItem(kernel.getIndicatorName(ch.chart_type), ch));
                        for (int i = 1; i < df.chart_list.size(); i++) {
                            ch = df.chart_list.get(i);
                            adapter.addItem(new ListItem(ch.getChartName(), ch));
                        }
                    }
                }
                indicatorList.setAdapter(adapter);
            }
        });
        dlg.show();
    }

    /**
     * Same rebuild as onInitDialog, without touching the title; onDrop calls it after moving a
     * whole frame.
     */
    public void onEdit() {
        adapter.clearItems();
        for (int j = 0; j < kernel.chartView.draw_frames.size(); j++) {
            DrawFrame df = kernel.chartView.draw_frames.get(j);
            if (df.chart_list.size() > 0) {
                IChart ch = df.chart_list.get(0);
                adapter.addItem(new ListItem(ch.getChartName(), ch));
                for (int i = 1; i < df.chart_list.size(); i++) {
                    ch = df.chart_list.get(i);
                    adapter.addItem(new ListItem(ch.getChartName(), ch));
                }
            }
        }
        indicatorList.setAdapter(adapter);
    }

    /**
     * Shows IndicatorsDeleteDlg as a child and rebuilds the rows when it is dismissed.
     */
    public void onDelete() {
        childDlg = new IndicatorsDeleteDlg(kernel);
        childDlg.isChild = true;
        childDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                adapter.clearItems();
                // Becomes true when any chart after the first in a frame, or the last chart of a
                // frame, has a getChartType() other than 0. Example: a single frame holding one
                // chart of type 0 leaves it false, so this dialog is dismissed. One more chart of
                // type 3 in that frame sets it at i = 1, and the list is refreshed instead.
                boolean needClose = false;
                adapter.clearItems();
                for (int j = 0; j < kernel.chartView.draw_frames.size(); j++) {
                    DrawFrame df = kernel.chartView.draw_frames.get(j);
                    if (df.chart_list.size() > 0) {
                        IChart ch = df.chart_list.get(0);
                        adapter.addItem(new ListItem(ch.getChartName(), ch));
                        for (int i = 1; i < df.chart_list.size(); i++) {
                            ch = df.chart_list.get(i);
                            adapter.addItem(new ListItem(ch.getChartName(), ch));
                            if (ch.getChartType() != 0)
                                needClose = true;
                        }
                        if (ch.getChartType() != 0)
                            needClose = true;
                    }
                }
                // Без индикаторов диалог закрывается
                if (needClose) {
                    indicatorList.setAdapter(adapter);
                } else {
                    dismiss();
                }
            }
        });
        childDlg.showDialog();
    }

    /**
     * Holds the rows in display order and applies drags both to the rows and to the chart view's
     * frames.
     */
    public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

        /**
         * Positions in this list match the positions the list view reports, so getItemId returns
         * the position.
         */
        private ArrayList<ListItem> items = new ArrayList<ListItem>();

        public void clearItems() {
            items.clear();
        }

        public void addItem(ListItem item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ListItem item = (ListItem) getItem(position);
            ViewHolder holder = null;
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                holder = new ViewHolder();

                v = inflater.inflate(R.layout.dragitem, parent, false);
                holder.text = (TextView) v.findViewById(R.id.text1);

                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.text.setText(item.toString());
            holder.isMainChart = (item.chart.chart_type == 0);

            if (item.chart.isHasWindow()) {
                v.setPadding(0, 0, 0, 0);
                holder.text.setPadding(0, 0, 0, 0);
            } else {
                v.setPadding(18, 0, 18, 0);
                holder.text.setPadding(18, 0, 18, 0);
            }

            // setTextSize with one argument is in scaled pixels, so type 0 rows get 24 sp;
            // onStopDrag compares against this 24 sp value.
            if (item.chart.chart_type == 0)
                holder.text.setTextSize(24);
            else
                holder.text.setTextSize(20);

            return v;
        }

        /**
         * Drops only the row; the draw frames are not changed. Out-of-range positions are ignored.
         */
        public void onRemove(int which) {
            if (which < 0 || which >= items.size())
                return;

            items.remove(which);
        }

        /**
         * Applies a dragged row dropped onto another row's position.
         */
        public void onDrop(int from, int to) {
            ListItem source = items.get(from);
            ListItem target = items.get(to);
            // Rows whose getChartType() is 0 can neither be moved nor serve as a drop target.
            if (source.chart.getChartType() == 0 || target.chart.getChartType() == 0)
                return;

            // A chart with its own window can only change places with another such chart, and a
            // chart without one can only move within the same Y provider.
            if (source.chart.isHasWindow() != target.chart.isHasWindow())
                return;

            if (!source.chart.isHasWindow())
                if (source.chart.getYProvider() != target.chart.getYProvider())
                    return;

            // The moved chart's Y provider is used as a DrawFrame, both for the frame move and for
            // the in-frame reorder.
            DrawFrame sf = (DrawFrame) source.chart.getYProvider();
            // Different providers can only reach here for two charts with windows, so the whole
            // source frame is moved in draw_frames. Example: frames [A, B, C] with a row of C
            // dropped on a row of A give fromIndex 2 and toIndex 0. Removing index 2 leaves [A,
            // B], and inserting at 0 gives [C, A, B].
            if (source.chart.getYProvider() != target.chart.getYProvider()) {
                int fromIndex = -1, toIndex = -1;
                for (int i = 0; i < kernel.chartView.draw_frames.size(); i++) {
                    DrawFrame tf = kernel.chartView.draw_frames.get(i);
                    if (tf == source.chart.getYProvider())
                        fromIndex = i;
                    if (tf == target.chart.getYProvider())
                        toIndex = i;
                    if (fromIndex >= 0 && toIndex >= 0)
                        break;
                }
                kernel.chartView.draw_frames.remove(fromIndex);
                kernel.chartView.draw_frames.add(toIndex, sf);
                // Frame sizes are recalculated because the frame order changed.
                kernel.chartView.recalcDrawFrameSizes();
                kernel.chartView.redraw();
                // Every row of the moved frame moves with it, so the rows are rebuilt.
                onEdit();
                return;
            } else {
                // The target index is taken before the source is removed. Example: chart_list [m,
                // a, b, c] with c dropped on a gives toPos 1. Removing c leaves [m, a, b], and
                // inserting at 1 gives [m, c, a, b].
                int toPos = sf.chart_list.indexOf(target.chart);
                sf.chart_list.remove(sf.chart_list.indexOf(source.chart));
                sf.chart_list.add(toPos, source.chart);
            }
            kernel.chartView.redraw();

            // The rows are moved the same way as the charts, so both orders match.
            items.remove(from);
            items.add(to, source);
        }

    }

    /**
     * One row: the text shown and the chart it stands for.
     */
    public class ListItem {
        String name;
        IChart chart;

        public ListItem(String name, IChart chart) {
            this.name = name;
            this.chart = chart;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Cached on each inflated row view through setTag, so getView finds the text view without a
     * lookup.
     */
    static class ViewHolder {
        TextView text;
        boolean isMainChart;
    }

    /**
     * Forwards drops to the adapter, then invalidateViews redraws the visible rows in the new
     * order.
     */
    private DropListener mDropListener =
            new DropListener() {
                public void onDrop(int from, int to) {
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof DragNDropAdapter) {
                        ((DragNDropAdapter) adapter).onDrop(from, to);
                        getListView().invalidateViews();
                    }
                }
            };

    /**
     * Forwards removals the same way as drops.
     */
    private RemoveListener mRemoveListener =
            new RemoveListener() {
                public void onRemove(int which) {
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof DragNDropAdapter) {
                        ((DragNDropAdapter) adapter).onRemove(which);
                        getListView().invalidateViews();
                    }
                }
            };


    /**
     * Highlights the row being dragged and restores it afterwards; defaultBackgroundColor carries
     * the row's colour from onStartDrag to onStopDrag.
     */
    private DragListener mDragListener =
            new DragListener() {
                int backgroundColor = 0xe0103010;
                int defaultBackgroundColor;

                public void onDrag(int x, int y, ListView listView) {
                }

                // The row view is hidden and given the drag background; its image1 view, if the
                // layout has one, is hidden too.
                public void onStartDrag(View itemView) {
                    itemView.setVisibility(View.INVISIBLE);
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);
                    ImageView iv = (ImageView) itemView.findViewById(R.id.image1);
                    if (iv != null) iv.setVisibility(View.INVISIBLE);
                }

                public void onStopDrag(View itemView) {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                    ImageView iv = (ImageView) itemView.findViewById(R.id.image1);
                    // The image stays hidden for rows whose text is exactly 24 sp in pixels, which
                    // getView sets for chart type 0 only, and is shown for all other rows.
                    if (iv != null) {
                        TextView tv = (TextView) itemView.findViewById(R.id.text1);
                        boolean isMain = tv.getTextSize() == TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                                24, tv.getResources().getDisplayMetrics());
                        iv.setVisibility(isMain ? View.INVISIBLE : View.VISIBLE);
                    }
                }

            };


}
