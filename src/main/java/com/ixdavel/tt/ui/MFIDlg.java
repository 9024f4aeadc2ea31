/*
 * Edits four settings of an MFI indicator (period, color, line style and width) in a two-tab
 * dialog. The caller first copies the indicator's values into the dialog's fields with
 * getProperty; onCreate builds the tabs and wires the buttons, then onInitDialog pushes those
 * fields into the widgets. OK validates the period, reads the spinner choices back into the
 * fields, sets result to 1 and dismisses. The caller can then write the fields back with
 * putProperty. The four fields are the state shared between the indicator transfer methods and the
 * widgets, so getProperty must run before the dialog is shown for the indicator's values to
 * appear.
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
import com.ixdavel.tt.go.MFI;
import com.ixdavel.tt.trans.Common;

public class MFIDlg extends CustomDialog
{
	int period;
	int color;
	int style;
	int width;

	public int result;

	Spinner cmbStyle, cmbWidth;  //!< combo box for styles and widths
	ArrayAdapter<CustomDialog.ListItem> adpStyle, adpWidth;

	Button btnColor, btnOK, btnCancel;  //!< color, OK and cancel buttons
	TextView stcTitle, edtColor;  //!< static title and edit box for color
	EditText edtPeriod;  //!< period edit box
	TabHost tabHost;

	public MFIDlg(TTMain k)
	{
		// Passes 0 as the theme when the kernel is tabled, otherwise the theme id taken from the
		// kernel.
		super(k, k.isTabled ? 0 : k.getThemeId(true));
		isChild = true;

		// Defaults shown when getProperty is not called before the dialog opens.
		period = 14;
		color = k.getDefaultColor(45);
		style = 0;  //!< PS_SOLID
		width = 1;

		adpStyle = new ArrayAdapter<ListItem>(kernel, 
			R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// Dash is listed before solid, so list position and style id differ: style 0 is at
		// position 1 and style 1 at position 0.
		adpStyle.add(new CustomDialog.ListItem(kernel.loadString(R.string.IDS_DASH), 1));    //!< PS_DASH
		adpStyle.add(new CustomDialog.ListItem(kernel.loadString(R.string.IDS_SOLID), 0));   //!< PS_SOLID

		adpWidth = new ArrayAdapter<ListItem>(kernel, 
			R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// Ids equal the pixel widths 1 to 3; a width outside that range matches no item in
		// onInitDialog, so the spinner keeps its default position.
		adpWidth.add(new CustomDialog.ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new CustomDialog.ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new CustomDialog.ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		// Stays 0 unless OK passes validation; Cancel and a total disconnect leave it at 0.
		result = 0;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mfi_dlg);

		stcTitle = (TextView)findViewById(R.id.stcTitle);
		setTitle(stcTitle.getText());
		// The title view is hidden on tabled kernels below API 23 and shown otherwise.
		if (kernel.isTabled && Build.VERSION.SDK_INT < 23)
			stcTitle.setVisibility(View.GONE);
		else
		{
			stcTitle.setVisibility(View.VISIBLE);
		}
		
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() is required before addTab when the TabHost is looked up by id rather than hosted
		// by a TabActivity.
		tabHost.setup();
		
		// create data tab
		TabHost.TabSpec specData = tabHost.newTabSpec("tag1");
		specData.setContent(R.id.tabData);
		specData.setIndicator(kernel.loadString(R.string.IDS_DATA));
		tabHost.addTab(specData);
		
		// create view tab
		TabHost.TabSpec specView = tabHost.newTabSpec("tag2");
		specView.setContent(R.id.tabView);
		specView.setIndicator(kernel.loadString(R.string.IDS_VIEW));
		tabHost.addTab(specView);

		edtPeriod = (EditText)findViewById(R.id.edtPeriod);
		edtColor = (TextView)findViewById(R.id.edtColor);
		btnColor = (Button)findViewById(R.id.btnColor);
		cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
		cmbWidth = (Spinner)findViewById(R.id.cmbWidth);

		btnColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				ColorPickerDialog colorDlg = new ColorPickerDialog();
				Bundle args = new Bundle();
				// The picker opens on the current color, and the listener updates the field and
				// the swatch at once. A picked color therefore stays in the field even if the
				// dialog is then cancelled, though result stays 0.
				args.putInt("color", color);
				colorDlg.setArguments(args);
				colorDlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					public void onValueChanged(int value)
					{
						edtColor.setBackgroundColor(color = value);
					}
				});
				colorDlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				String temp;
				temp = edtPeriod.getText().toString();
				// When the period check fails the handler returns, leaving the dialog open and the
				// fields unchanged.
				if (!Common.DDV_IsLongValid(kernel, temp, R.string.IDS_PERIOD))
				{
					return;
				}
				period = Common.toInt(temp);

				// Maps each spinner position back to its stored id through the adapter item,
				// undoing the position/id mismatch set up in the constructor.
				style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
				width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

				result = 1;
				dismiss();
			}
		});

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				cancel();
			}
		});
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tag)
			{
				// Hides the soft keyboard on a tab switch so it does not stay over the other tab's
				// content.
				hideKeyboard();
			}
		});
		
		// Must run after the findViewById calls above, since it writes into those views.
		onInitDialog();
	}

	public void onInitDialog()
	{
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_MFI));
		edtPeriod.setText(Common.toString(period));
		edtColor.setBackgroundColor(color);

		cmbStyle.setAdapter(adpStyle);
		// Linear search for the item whose id equals style; for example, style 0 selects position
		// 1 (Solid).
		for (int i = 0; i < adpStyle.getCount(); i++)
			if (adpStyle.getItem(i).toID() == style)
			{
				cmbStyle.setSelection(i, true);
				break;
			}

		cmbWidth.setAdapter(adpWidth);
		for (int i = 0; i < adpWidth.getCount(); i++)
			if (adpWidth.getItem(i).toID() == width)
			{
				cmbWidth.setSelection(i, true);
				break;
			}
	}	
	
	void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) 
			kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Falls back to the period box's window token when nothing in the window has focus.
		View view = getWindow().getCurrentFocus();
		if (view != null)  
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		else
			imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
	}

	public void getProperty(MFI indicator)
	{
		period = indicator.getPeriod();
		color = indicator.getColor();
		style = indicator.getStyle();
		width = indicator.getWidth();
	}

	public void putProperty(MFI indicator)
	{
		indicator.setPeriod(period);
		indicator.setColor(color);
		indicator.setStyle(style);
		indicator.setWidth(width);
		// The y provider's caption is refreshed from the indicator's chart name after the new
		// values are set.
		indicator.getYProvider().setCaption(indicator.getChartName());
	}

	@Override public boolean onReceiveData(Common.ClOperType type, int objID, int objType, long res, long grID, String s1, String s2, String s3, String s4)
	{
		switch (type)
		{
		case eTotalDisconnected:
			cancel();
			break;
		default:
			break;
		}
		return true;
	}

}
