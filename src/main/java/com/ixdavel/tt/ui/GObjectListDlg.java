/*
 * Shows a dialog listing the chart's graphic objects, except crosshairs, under one header row per
 * draw frame. A row's tick is the object's own selected flag, so ticking a box selects that object
 * on the chart. Each change recounts the ticked rows to relabel and enable the delete button.
 * After a confirmation, Delete removes the ticked objects from their frames. It then either closes
 * the dialog or rebuilds the list, and asks the main screen to refresh selection and redraw.
 * Tapping an object's name opens a property dialog for its type, and an accepted edit is written
 * back before the list is rebuilt.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavel.tt.IChart;
import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.trans.Common;

import java.util.Vector;

public class GObjectListDlg extends CustomDialog {
	TextView stcTitle;
	ListView gobjectList;
	Button btnSelectAll;
	Button btnUnselectAll;
	Button btnDelete;
	Button btnCancel;
	ListAdapter adapter;

	public GObjectListDlg(TTMain parent) {
		super(parent, parent.isTabled ? 0 : parent.getThemeId(true));
		// The adapter is created here, before onCreate, so buildList and the button handlers
		// always find it; its items stay empty until buildList runs.
		adapter = new ListAdapter(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gobject_list_dlg);

		stcTitle = (TextView) findViewById(R.id.stcTitle);
		// Copies the layout's title into the window title; onInitDialog later replaces both with
		// the object-list string.
		setTitle(stcTitle.getText());
		// The in-layout title is hidden only when the parent reports isTabled on API levels below
		// 23.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < 23 ? View.GONE : View.VISIBLE);

		gobjectList = (ListView) findViewById(R.id.indicatorList);
		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnUnselectAll = (Button) findViewById(R.id.btnUnselectAll);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Header rows have no object and are skipped. Each setChecked call recounts the
				// whole list, so n objects cause n recounts.
				for (int i = 0; i < adapter.getCount(); i++) {
					ListItem item = (ListItem) adapter.getItem(i);
					if (item.gobject != null)
						item.setChecked(true);
				}
				// Setting the adapter again makes the list rebuild its rows, so every checkbox
				// shows the new selection.
				gobjectList.setAdapter(adapter);
			}
		});
		btnUnselectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < adapter.getCount(); i++) {
					ListItem item = (ListItem) adapter.getItem(i);
					if (item.gobject != null)
						item.setChecked(false);
				}
				gobjectList.setAdapter(adapter);
			}
		});
		// Stays disabled until onChangeItemChecked finds at least one ticked row.
		btnDelete.setEnabled(false);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			// Keeps the outer dialog, because inside the nested alert listener `this` is the
			// listener.
			final GObjectListDlg mainDialog = GObjectListDlg.this;

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
				builder.setMessage(kernel.loadString(R.string.IDS_GOBJECT_DELETE_CONFIRM)).setCancelable(true)
						.setPositiveButton(kernel.getResources().getString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// Becomes true when any object row is left unticked, meaning at
								// least one object survives the delete.
								boolean modified = false;

								// Example: a frame holds A (ticked) and B (unticked); A is deleted
								// from the frame recorded in its row, B sets modified, and the
								// list is rebuilt showing only B. If every object is ticked,
								// modified stays false and the dialog is cancelled.
								for (int i = 0; i < adapter.getCount(); i++) {
									ListItem item = (ListItem) adapter.getItem(i);
									if (item.gobject != null) {
										if (item.isChecked() && item.gobject != null)
											item.frame.deleteObject(item.gobject);
										else
											modified = true;
									}
								}
								dialog.dismiss();
								// close the list when no objects remain, otherwise rebuild it
								if (!modified)
									mainDialog.cancel();
								else
									mainDialog.buildList();
								// Runs after either branch, because the deleted objects may have
								// been selected and must vanish from the chart.
								kernel.gobjectSelectChanged();
								kernel.chartView.redraw();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redraws before closing, so selection changes made through the checkboxes show on
				// the chart.
				kernel.chartView.redraw();
				GObjectListDlg.this.cancel();
			}
		});
		// Runs last, because buildList needs gobjectList and btnDelete to be found already.
		onInitDialog();
	}

	public void onInitDialog() {
		setTitle(kernel.loadString(R.string.IDS_CHART_GOBJECT_LIST));
		stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_LIST));
		buildList();
	}

	public void buildList() {
		// Rebuilds from scratch each time; get(0) expects every frame to hold at least one chart,
		// whose name labels the header row.
		adapter.items.clear();
		for (DrawFrame frame: kernel.chartView.draw_frames) {
			IChart chart = frame.chart_list.get(0);
			adapter.items.add(new ListItem(chart.getChartName(), frame, null, this));
			// Example: frame 1 holds a trendline and a crosshair, and frame 2 holds nothing; the
			// rows become header 1, trendline, header 2.
			for (IGraphObject gobj: frame.gobject_list) {
				if (gobj.is_crosshair())
					continue;
				adapter.items.add(new ListItem(gobj.getName(), frame, gobj, this));
			}
		}
		gobjectList.setAdapter(adapter);
		// Objects may already be selected on the chart, so the button is synced to that selection
		// right away.
		onChangeItemChecked();
	}

	public void onChangeItemChecked() {
		// Header rows always report unticked, so only objects are counted.
		int cnt = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			ListItem item = (ListItem) adapter.getItem(i);
			if (item.isChecked())
				cnt++;
		}
		if (cnt == 0) {
			btnDelete.setText(kernel.loadString(R.string.IDS_DELETE));
			btnDelete.setEnabled(false);
		}
		else {
			// With 3 ticked rows, the IDS_DELETE_COUNT format is filled with "3" under
			// Common.locale.
			btnDelete.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DELETE_COUNT), Common.toString(cnt)));
			btnDelete.setEnabled(true);
		}
	}

	/**
	 * Chooses an editor from the object's type values 0 to 8; any other value opens nothing. Every
	 * branch loads the object's properties into the dialog and shows it. Only when its result is 1
	 * on dismiss are the properties written back and the list rebuilt, so a changed name appears.
	 */
	public void editGObject(final IGraphObject gobject) {
		switch (gobject.type) {
		case 0:
		{
			TrendlineObjectDlg dlg = new TrendlineObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					TrendlineObjectDlg dlg = (TrendlineObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 1:
		{
			HorzLineObjectDlg dlg = new HorzLineObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					HorzLineObjectDlg dlg = (HorzLineObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 2:
		{
			ChannelObjectDlg dlg = new ChannelObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ChannelObjectDlg dlg = (ChannelObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 3:
		{
			FibonacciExtObjectDlg dlg = new FibonacciExtObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					FibonacciExtObjectDlg dlg = (FibonacciExtObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 4:
		{
			FibonacciObjectDlg dlg = new FibonacciObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					FibonacciObjectDlg dlg = (FibonacciObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 5:
		{
			VertLineObjectDlg dlg = new VertLineObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					VertLineObjectDlg dlg = (VertLineObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 6:
		{
			RectangleObjectDlg dlg = new RectangleObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					RectangleObjectDlg dlg = (RectangleObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 7:
		{
			TriangleObjectDlg dlg = new TriangleObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					TriangleObjectDlg dlg = (TriangleObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			break;
		}
		case 8:
		{
			OvalObjectDlg dlg = new OvalObjectDlg(kernel, kernel.getChartDecDigCount());
			dlg.getProperty(gobject);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					OvalObjectDlg dlg = (OvalObjectDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty(gobject);
						buildList();
					}
				}
			});
			dlg.showDialog();
			// Every case ends in break, so only one editor opens per tap.
			break;
		}
		}
	}

	/**
	 * One list row; a null gobject marks a frame header row, and every object row keeps the frame
	 * it came from for deletion.
	 */
	public class ListItem {
		String name;
		DrawFrame frame;
		IGraphObject gobject;
		GObjectListDlg parentDlg;

		public ListItem(String name, DrawFrame frame, IGraphObject gobject, GObjectListDlg parentDlg) {
			this.name = name;
			this.frame = frame;
			this.gobject = gobject;
			this.parentDlg = parentDlg;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * The tick is read live from the object rather than stored in the row.
		 */
		public boolean isChecked() {
			if (gobject == null)
				return false;
			return gobject.isSelected();
		}

		public void setChecked(boolean sel) {
			if (gobject == null)
				return;
			gobject.setSelected(sel);
			// Recounts after each change, so the delete button label always matches the selection.
			parentDlg.onChangeItemChecked();
		}
	}
	/**
	 * Serves the items vector that buildList fills; positions index straight into it.
	 */
	public class ListAdapter extends BaseAdapter {
		GObjectListDlg parentDlg;
		public Vector<ListItem> items = new Vector<ListItem>();

		public ListAdapter(GObjectListDlg parentDlg) {
			this.parentDlg = parentDlg;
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
			// Position doubles as the id, so ids change whenever the list is rebuilt.
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call inflates a new row and binds new listeners.
			LayoutInflater vi = getLayoutInflater();
			ListItem data = (ListItem) getItem(position);
			// Header rows use the plain one-line layout and have no checkbox.
			if (data.gobject == null) {
				View row = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
				TextView text = (TextView) row.findViewById(android.R.id.text1);
				text.setText(data.toString());
				return row;
			}
			else {
				View row = vi.inflate(R.layout.check_label_row, parent, false);
				// Indents object rows under their header; API 17+ pads only the start side, while
				// older APIs pad both left and right.
				int paddingLeft = (int) kernel.getResources().getDimension(R.dimen.padding36);
				if (Build.VERSION.SDK_INT >= 17) {
					row.setPaddingRelative(paddingLeft, 0, 0, 0);
				}
				else {
					row.setPadding(paddingLeft, 0, paddingLeft, 0);
				}
				CheckBox cb = (CheckBox) row.findViewById(R.id.text1);
				// The state is set before the listener is attached, so filling in the row does not
				// write back to the object.
				cb.setChecked(data.isChecked());
				cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Looks the item up by position when the event fires, from the current
						// items vector.
						ListItem item = (ListItem) getItem(position);
						item.setChecked(isChecked);
					}
				});
				TextView name = (TextView) row.findViewById(R.id.text2);
				name.setText(data.toString());
				// Tapping the name opens the editor, while tapping the checkbox only toggles
				// selection.
				name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ListItem item = (ListItem) getItem(position);
						editGObject(item.gobject);
					}
				});
				return row;
			}
		}
	}
}
