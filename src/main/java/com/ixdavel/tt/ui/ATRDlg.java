/*
 * Edits the settings of an ATR indicator (period, offset, line color, style and width) in a
 * two-tab dialog. The constructor fills the fields with defaults and builds the spinner adapters,
 * and the caller may then call getProperty to load an existing indicator before the dialog is
 * shown. onCreate binds the views and wires the tabs and buttons, then onInitDialog copies the
 * fields into the widgets. OK validates the text fields, reads the spinners, sets result to 1 and
 * dismisses. The caller checks result and calls putProperty to write the fields back to the
 * indicator.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.ATR;
import com.ixdavel.tt.trans.Common;

public class ATRDlg extends CustomDialog
{
	TabHost tabHost;
	EditText edtPeriod;
	EditText edtOffset;
	TextView edtColor;
	Button btnColor;
	Spinner cmbStyle;
	Spinner cmbWidth;
	Button btnOK;
	Button btnCancel;
	TextView stcTitle;
	
	int period;
	int offset;
	int color;
	int style;
	int width;
	public int result;
	
	ArrayAdapter<ListItem> adpStyle;
	ArrayAdapter<ListItem> adpWidth;
	
	public ATRDlg(TTMain kernel)
	{
		// On a tabled layout the theme id passed is 0; otherwise the kernel supplies the theme id.
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
		this.isChild = true;

		// Defaults that are shown only when getProperty is not called before the dialog is
		// created.
		period = 14;
		offset = 0;
		color = kernel.getDefaultColor(45);
		style = 0;
		width = 1;

		adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// Adapter position and ID differ: dash sits at position 0 with ID 1. The spinners are
		// therefore always matched by ID, never by position.
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// The ID of each width item is the value stored in width, from 1 to 3.
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		// Stays 0 on cancel or failed validation; only a successful OK sets it to 1.
		result = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atr_dlg);
		
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		setTitle(stcTitle.getText());
		// The title text view is hidden only when the layout is tabled and the SDK level is below
		// 23.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < 23 ? View.GONE:View.VISIBLE);
		
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must run before addTab for a TabHost found by id.
		tabHost.setup();
		//Data
		TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("tag1");
		tabSpec1.setContent(R.id.tabData);
		tabSpec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
		tabHost.addTab(tabSpec1);      
		//View
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tag2");
		tabSpec2.setContent(R.id.tabView);
		tabSpec2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
		tabHost.addTab(tabSpec2);
		
		edtPeriod = (EditText)findViewById(R.id.edtPeriod);
		edtOffset = (EditText)findViewById(R.id.edtOffset);
		edtColor = (TextView)findViewById(R.id.edtColor);
		btnColor = (Button)findViewById(R.id.btnColor);
		cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
		cmbWidth = (Spinner)findViewById(R.id.cmbWidth);

		//color picker
		btnColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ColorPickerDialog colorPicker = new ColorPickerDialog();
				Bundle args = new Bundle();
				// The picker starts from the current color. Its callback assigns the color field
				// and repaints the swatch at once, so the new value stands even before OK.
				args.putInt("color", color);
				colorPicker.setArguments(args);
				colorPicker.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int Color) {
						edtColor.setBackgroundColor(color = Color);
					}
				});
				colorPicker.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pericodStr = edtPeriod.getText().toString();
				// A failed check returns and leaves the dialog open. Period is stored before
				// offset is checked, so an invalid offset can leave period already updated while
				// result is still 0.
				if (Common.DDV_IsLongValid(kernel, pericodStr, R.string.IDS_PERIOD) == false) return;
				period = Common.toInt(pericodStr);
				
				String offsetStr = edtOffset.getText().toString();
				if (Common.DDV_IsIntValid(kernel, offsetStr, R.string.IDS_OFFSET) == false) return;
				offset = Common.toInt(offsetStr);
				
				// The selected position is mapped back to its ID. For example, position 0 gives
				// style 1 (dash).
				style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
				width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

				result = 1;
				dismiss();
			}
		});
		
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Closes the soft keyboard when the user switches tabs.
				hideKeyboard();
			}
		});

		// Must run after the views are bound, since it writes into them.
		onInitDialog();
	}
	
	public void onInitDialog()
	{
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_ATR));

		edtPeriod.setText(Common.toString(period));
		edtOffset.setText(Common.toString(offset));

		edtColor.setBackgroundColor(color);

		cmbStyle.setAdapter(adpStyle);
		// For example, style 0 matches index 1 (solid). If no ID matches, the spinner keeps its
		// default selection.
		for (int i = 0; i < adpStyle.getCount(); ++i)
			if (adpStyle.getItem(i).toID() == style) {
				cmbStyle.setSelection(i, true);
				break;
			}
		cmbWidth.setAdapter(adpWidth);
		for (int i = 0; i < adpWidth.getCount(); ++i)
			if (adpWidth.getItem(i).toID() == width) {
				cmbWidth.setSelection(i, true);
				break;
			}
	}
	
	void hideKeyboard()
	{
	    InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View focus = getWindow().getCurrentFocus();
	    if (focus != null)
	    	imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	    else {
		    imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
	    }
	}
	
	public void getProperty(ATR indicator)
	{
		// Call before the dialog is created so that onInitDialog shows these values.
		period = indicator.getPeriod();
		offset = indicator.getOffset();
		color  = indicator.getColor();
		style  = indicator.getStyle();
		width  = indicator.getWidth();
	}

	public void putProperty(ATR indicator)
	{
		indicator.setPeriod(period);
		indicator.setOffset(offset);
		indicator.setColor(color);
		indicator.setStyle(style);
		indicator.setWidth(width);
		
		// The Y provider caption is reset from the chart name after all setters have run.
		indicator.getYProvider().setCaption(indicator.getChartName());
	}
}
