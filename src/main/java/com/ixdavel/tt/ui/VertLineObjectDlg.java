/*
 * Edits a vertical line object's single time, line color, text color, style and width in a dialog
 * with a data tab and a view tab. getProperty copies the object's values into the dialog's fields,
 * onCreate builds the views, and onInitDialog shows those fields. The date picker, the color
 * pickers and the OK handler write back into the same fields. putProperty then copies the fields
 * onto the object and has it reset its point indexes and apply the changes.
 */
package com.ixdavel.tt.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

/**
 * Editor for a vertical line's properties. Call getProperty before showing; the fields hold the
 * values while the dialog is open. Call putProperty only when result is 1.
 */
public class VertLineObjectDlg extends CustomDialog {
	TabHost tabHost;
	TextView stcTitle;
	Button btnOK;
	Button btnCancel;
	/**
	 * Starts at 0 and is set to 1 only by the OK handler; Cancel leaves it unchanged.
	 */
	public int result;
	EditText edtStartTime;
	TextView edtColor;
	Button btnColor;
	TextView edtTextColor;
	Button btnTextColor;
	Spinner cmbStyle;
	Spinner cmbWidth;
	
	/**
	 * Owned by the dialog and changed only through put, so the object's time is untouched until
	 * putProperty.
	 */
	CTTime startTime;
	int   color;
	int   text_color;
	/**
	 * style and width hold adapter IDs, not spinner positions.
	 */
	int   style;
	int   width;
	
	ArrayAdapter<ListItem> adpStyle;
	ArrayAdapter<ListItem> adpWidth;
	
	public VertLineObjectDlg(TTMain kernel, int _dec_dig_count) {
		// The digit count is taken for the same signature as the other object dialogs; a vertical
		// line has no rate to show.
		super(kernel, (kernel.isTabled) ? 0 :  kernel.getThemeId(true));
		this.isChild = true;
		
		startTime = new CTTime();
		
		// Dash has ID 1 at position 0 and Solid has ID 0 at position 1. A style of 0 is therefore
		// found at i = 1 in onInitDialog, and OK maps position 1 back to 0.
		adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		
		// Width IDs 1, 2 and 3 sit at positions 0, 1 and 2.
		adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		
		result = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vertline_dlg);
		
		stcTitle = findViewById(R.id.stcTitle);
		// The window title copies the layout's label before onInitDialog sets that label to the
		// vertical line string.
		setTitle(stcTitle.getText());
		// The label is hidden only when kernel.isTabled and the platform is older than Android M.
		stcTitle.setVisibility((kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? View.GONE : View.VISIBLE);
		
		tabHost = findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		TabHost.TabSpec spec;
		spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.tabData);
		spec.setIndicator(kernel.loadString(R.string.IDS_DATA));
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("tag2");
		spec.setContent(R.id.tabView);
		spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
		tabHost.addTab(spec);
		
		edtStartTime = findViewById(R.id.edtStartTime);
		edtColor = findViewById(R.id.edtColor);
		btnColor = findViewById(R.id.btnColor);
		edtTextColor = findViewById(R.id.edtTextColor);
		btnTextColor = findViewById(R.id.btnTextColor);
		cmbStyle = findViewById(R.id.cmbStyle);
		cmbWidth = findViewById(R.id.cmbWidth);
		
		// DateDlg is seeded with startTime's current value through the date argument. The picked
		// time is kept in the field even if the dialog is later canceled, but it never reaches the
		// object unless putProperty runs.
		edtStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DateDlg dialog = new DateDlg();
				Bundle args = new Bundle();
				args.putInt("date", startTime.get());
				dialog.setArguments(args);
				dialog.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
					@Override
					public void onValueChanged(CTTime tm) {
						// The time is copied into startTime, and the field text is refreshed.
						startTime.put(tm.get());
						edtStartTime.setText(Common.toString(startTime, true, false));
					}
				});
				dialog.show(kernel.getSupportFragmentManager(), "DateDlg");
			}
		});
		
		// color is assigned inside the setBackgroundColor call, so the field and the swatch change
		// together. The text color picker below works the same way with text_color.
		btnColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ColorPickerDialog dialog = new ColorPickerDialog();
		        Bundle args = new Bundle();
		        args.putInt("color", color);
		        dialog.setArguments(args);
		        dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int _color) {
						edtColor.setBackgroundColor(color = _color);
					}
		        });
		        dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});

		btnTextColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ColorPickerDialog dialog = new ColorPickerDialog();
		        Bundle args = new Bundle();
		        args.putInt("color", text_color);
		        dialog.setArguments(args);
		        dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int _color) {
						edtTextColor.setBackgroundColor(text_color = _color);
					}
		        });
		        dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});

		btnOK = findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The time is already set by the date dialog; only the spinners are read here.
				style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
				width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();
				
				// result is set before dismiss, so the caller sees 1 once the dialog closes.
				result = 1;
				dismiss();
			}
		});
		
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});
		
		// onInitDialog runs last because it uses every view found above.
		onInitDialog();
	}

	public void onInitDialog() {
		stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_VERTICAL));
		edtStartTime.setText(Common.toString(startTime, true, false));
		edtColor.setBackgroundColor(color);
		edtTextColor.setBackgroundColor(text_color);
		cmbStyle.setAdapter(adpStyle);
		
		// When no ID matches style, no selection is set, and OK writes back whatever item the
		// spinner shows.
		for (int i = 0, count = adpStyle.getCount(); i < count; i++) {
			if (adpStyle.getItem(i).toID() == style) {
				cmbStyle.setSelection(i, true);
				break;
			}
		}
		
		cmbWidth.setAdapter(adpWidth);
		for (int i = 0, count = adpWidth.getCount(); i < count; i++) {
			if (adpWidth.getItem(i).toID() == width) {
				cmbWidth.setSelection(i, true);
				break;
			}
		}
	}
	
	/** Retrieves properties of specified graphics object */
	public void getProperty(IGraphObject obj) {
		// Only the first point is used; its time is copied by value.
		startTime.put(obj.points[0].tm.get());
		color = obj.color;
		text_color = obj.text_color;
		style = obj.style;
		width = obj.width;
	}
	
	/** Applies current properties to specified graphics object */
	public void putProperty(IGraphObject go) {
		// tm.put copies the value into the object's existing CTTime. Only points[0] is written,
		// and any other points are left as they are.
		go.points[0].tm.put(startTime.get());
		go.color = color;
		go.text_color = text_color;
		go.style = style;
		go.width = width;
		// The bar index follows the new time before the changes are applied.
		go.resetPointIndexes();
		go.applyChanges();
	}
	
}
