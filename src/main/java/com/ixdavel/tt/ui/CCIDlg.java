/*
 * Lets the user edit the settings of a CCI chart indicator. The constructor sets defaults and
 * builds the list adapters, and getProperty can then copy an indicator's current values into the
 * same fields. onCreate builds the Data and View tabs and then calls onInitDialog, so the fields
 * must be filled before the dialog is shown for them to appear. OK validates the input, copies it
 * back into the fields and sets result to 1. putProperty then writes the fields back to an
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
import com.ixdavel.tt.go.CCI;
import com.ixdavel.tt.trans.Common;

public class CCIDlg extends CustomDialog {
	TextView stcTitle;
	Button btnOK, btnCancel;

	// Data Page
	EditText edtPeriod;
	EditText edtOffset;
	Spinner cmbMethod;
	Spinner cmbApply;

	// View Page
	TextView edtColor;
	Button btnColor;
	Spinner cmbStyle;
	Spinner cmbWidth;
	
	TabHost tabHost;

	/**
	 * Working copy of the settings: it starts from the constructor defaults, is overwritten by
	 * getProperty, and is rewritten from the views when OK is accepted.
	 */
	int period, offset, maType, calcType, style, width, color;
	ArrayAdapter<ListItem> adpMethod, adpApply, adpWidth, adpStyle;
	/**
	 * Stays 0 unless OK passes validation, so a cancelled dialog can be told apart by this value.
	 */
	public int result;

	public CCIDlg(TTMain kernel) {
		// Tablet layouts pass theme 0; other layouts take the theme from the kernel.
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
		isChild = true;

		period	= 14;		color = kernel.getDefaultColor(41);	// default CCI color
		offset	= 0;
		maType  = 0;
		// The value 5 is the ID given to the IDS_TYPICAL item in adpApply.
		calcType= 5;		//typical
		style	= 0;
		width	= 1;

		adpMethod=new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
		// After sorting, spinner positions no longer match the IDs. That is why onInitDialog
		// searches by ID and the OK handler maps positions back to IDs.
		adpMethod.sort(new ListItemComparator());

		adpApply=new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
		adpApply.sort(new ListItemComparator());

		adpStyle=new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		// Style and width are not sorted, so their items stay in the order they were added.
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		adpWidth=new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		
		result = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cci_dlg);
		setTitle((stcTitle = (TextView)findViewById(R.id.stcTitle)).getText());
		// The text was already passed to setTitle. The inner title view is hidden only on tablets
		// below Android M and shown everywhere else.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

	    tabHost = (TabHost) findViewById(android.R.id.tabhost);
	    tabHost.setup();

	    TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
	    spec.setContent(R.id.tabData);
	    spec.setIndicator(kernel.loadString(R.string.IDS_DATA));
	    tabHost.addTab(spec);

	    spec = tabHost.newTabSpec("tag2");
	    spec.setContent(R.id.tabView);
	    spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
	    tabHost.addTab(spec);

	    // Data Page
	    edtPeriod=(EditText)findViewById(R.id.edtPeriod);
	    edtOffset=(EditText)findViewById(R.id.edtOffset);
	    cmbMethod=(Spinner)findViewById(R.id.cmbMethod);
	    cmbApply=(Spinner)findViewById(R.id.cmbApply);

	    // View Page
	    edtColor=(TextView)findViewById(R.id.edtColor);
	    btnColor=(Button)findViewById(R.id.btnColor);
	    cmbStyle=(Spinner)findViewById(R.id.cmbStyle);
	    cmbWidth=(Spinner)findViewById(R.id.cmbWidth);

	    // The picker opens with the current colour. Each change it reports is stored in color and
	    // shown on the swatch at once, before OK or Cancel is pressed.
	    btnColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog dlgColor = new ColorPickerDialog();
				Bundle arg = new Bundle();
				arg.putInt("color", color);
				dlgColor.setArguments(arg);
				dlgColor.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int newValue) {
						edtColor.setBackgroundColor(color = newValue);
					}
				});
				dlgColor.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
	    
	    btnOK =(Button)findViewById(R.id.btnOK);
	    btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str;

				str = edtPeriod.getText().toString();
				// A failed check returns without dismissing, so the user can correct the value.
				// Period is stored before offset is checked, so if the offset is rejected the new
				// period stays in the field.
				if (!Common.DDV_IsLongValid(kernel, str, R.string.IDS_PERIOD)) {
					return;
				}
				period = Common.toInt(str);

				str = edtOffset.getText().toString();
				if (!Common.DDV_IsIntValid(kernel, str, R.string.IDS_OFFSET)) {
					return;
				}
				offset = Common.toInt(str);

				// Each spinner position is turned back into its ListItem ID through the matching
				// adapter, because the display order differs from the IDs.
				maType	 = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
				calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
				style	 = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
				width	 = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

				result = 1;
				dismiss();
			}
		});

	    btnCancel=(Button)findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		// Switching tabs hides the soft keyboard so it does not stay up over the other page.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				hideKeyboard();
			}
		});
	    
	    // This call must come after the views are looked up above, because onInitDialog writes
	    // into them.
	    onInitDialog();
	}

	public void onInitDialog() {
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_CCI));
		edtPeriod.setText(Common.toString(period));
		edtOffset.setText(Common.toString(offset));
		
		edtColor.setBackgroundColor(color);
		
	    cmbMethod.setAdapter(adpMethod);
	    // Linear search for the item whose ID equals the stored value. For example, maType 0
	    // selects the Simple entry wherever the sort placed it. If no ID matches, no selection is
	    // made and the spinner keeps its default position.
	    for (int i=0; i < adpMethod.getCount(); i++) {
	    	if (adpMethod.getItem(i).toID() == maType) {
	    		cmbMethod.setSelection(i, true);
	    		break;
	    	}
	    }
	    
	    cmbApply.setAdapter(adpApply);
	    for (int i=0; i < adpApply.getCount(); i++) {
	    	if (adpApply.getItem(i).toID() == calcType) {
	    		cmbApply.setSelection(i, true);
	    		break;
	    	}
	    }

	    cmbStyle.setAdapter(adpStyle);
	    for (int i=0; i < adpStyle.getCount(); i++) {
	    	if (adpStyle.getItem(i).toID() == style) {
	    		cmbStyle.setSelection(i, true);
	    		break;
	    	}
	    }

	    cmbWidth.setAdapter(adpWidth);
	    for (int i=0; i < adpWidth.getCount(); i++) {
	    	if (adpWidth.getItem(i).toID() == width) {
	    		cmbWidth.setSelection(i, true);
	    		break;
	    	}
	    }
	}

	/**
	 * With no focused view, the keyboard is hidden for both edit fields, since either of them may
	 * have raised it.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View vFocused = getWindow().getCurrentFocus();
		if (vFocused != null) {
			imm.hideSoftInputFromWindow(vFocused.getWindowToken(), 0);
		} else {
			imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
		}
	}
	
	/**
	 * Call this before the dialog is shown so that onInitDialog displays the indicator's values.
	 * The offset is read through getOffsetPure.
	 */
	public void getProperty(CCI cci) {
		maType	 = cci.getMAType();
		calcType = cci.getCalcType();
		period	 = cci.getPeriod();
		offset	 = cci.getOffsetPure();
		color	 = cci.getColor();
		style	 = cci.getStyle();
		width	 = cci.getWidth();
	}

	/**
	 * Copies the fields into the indicator and then refreshes its Y-axis caption from the chart
	 * name. The fields are only the confirmed values when result is 1.
	 */
	public void putProperty(CCI cci) {
		cci.setMAType(maType);
		cci.setCalcType(calcType);
		cci.setPeriod(period);
		cci.setOffset(offset);
		cci.setColor(color);
		cci.setStyle(style);
		cci.setWidth(width);
		cci.getYProvider().setCaption(cci.getChartName());
	}
}
