/*
 * Edits the settings of an RSI chart indicator in a two-tab dialog: a Data tab with period, offset
 * and applied price, and a View tab with line color, style and width. The caller copies an RSI's
 * values into the fields with getProperty, and the dialog shows them through onCreate and
 * onInitDialog. OK validates the input, stores it back into the fields and sets result to 1; the
 * caller then writes them out with putProperty. The same fields hold the defaults, the loaded
 * values and the edited values, so getProperty must run before the dialog is created for the
 * loaded values to appear.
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
import com.ixdavel.tt.go.RSI;
import com.ixdavel.tt.trans.Common;

public class RSIDlg extends CustomDialog 
{

	TextView stcTitle;
	TabHost  tabHost;
	EditText edtPeriod, edtOffset;
	Spinner  cmbApply, cmbStyle, cmbWidth;
	TextView edtColor;
	Button   btnColor, btnOK, btnCancel;
	
	/**
	 * Working copies of the indicator settings: the constructor sets defaults, getProperty
	 * overwrites them, the OK handler replaces them with user input, and putProperty copies them
	 * out.
	 */
	int  period;
	int  offset, calcType;
	int  color, style, width;
	
	ArrayAdapter<ListItem> adpApply, adpStyle, adpWidth;

	/**
	 * Stays 0 after Cancel or a back press and becomes 1 only when OK passes validation, so the
	 * caller can tell whether to call putProperty.
	 */
	public int result;
	
	public RSIDlg(TTMain context)
	{
		// When isTabled is set, theme id 0 is passed; otherwise the theme comes from
		// getThemeId(true).
		super(context, context.isTabled? 0: context.getThemeId(true));
		
        isChild    = true;		
        period     = 14;
        offset     = 0;
        calcType   = 0;
        color      = context.getDefaultColor(41);
        style      = 0;
        width      = 1;
        
        // The adapters are built once here, so their items do not depend on the layout and exist
        // before onInitDialog binds them.
        adpApply = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item); 
        adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
		// Sorting reorders the items, so a spinner position no longer equals its ID; onInitDialog
		// and the OK handler translate between the two through toID.
		adpApply.sort(new ListItemComparator());
		
        adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item); 
        adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// Dash is listed first with ID 1, so the default style 0 selects position 1 (Solid), not
		// position 0.
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item); 
        adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		
		result = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rsi_dlg);
		
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		// The window title takes the layout's title text before onInitDialog replaces that text
		// with the RSI caption.
		setTitle(stcTitle.getText());
		// The in-layout title is hidden only on tablets running below API level 23 and is shown in
		// every other case.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < 23? View.GONE: View.VISIBLE);
		
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
	    tabHost.setup();

	    TabHost.TabSpec spec = tabHost.newTabSpec("tag1"); 
	    spec.setContent(R.id.tabData);
	    spec.setIndicator(kernel.loadString(R.string.IDS_DATA));
	    tabHost.addTab(spec);

	    spec = tabHost.newTabSpec("tag2");
	    spec.setContent(R.id.tabView);
	    spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
	    tabHost.addTab(spec);

	    edtPeriod = (EditText)findViewById(R.id.edtPeriod);
	    edtOffset = (EditText)findViewById(R.id.edtOffset);
	    cmbApply  = (Spinner)findViewById(R.id.cmbApply);

	    edtColor = (TextView)findViewById(R.id.edtColor);
	    btnColor = (Button)findViewById(R.id.btnColor);
	    cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
	    cmbWidth = (Spinner)findViewById(R.id.cmbWidth);
	    btnColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("color", color);
				dlg.setArguments(bundle);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					public void onValueChanged(int value) {
						// The field changes as soon as the picker reports a color, not on OK, so a
						// later Cancel does not restore the previous color field.
						edtColor.setBackgroundColor(color = value); 
					}
				});
			    dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
	    btnOK = (Button)findViewById(R.id.btnOK);
	    btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String szValue;
				
				// On failed validation the handler returns and the dialog stays open; if only the
				// offset fails, period has already been overwritten.
				if (!Common.DDV_IsLongValid(kernel, szValue = edtPeriod.getText().toString(), R.string.IDS_PERIOD))
					return;
				period = Common.toInt(szValue);

				if (!Common.DDV_IsIntValid(kernel, szValue = edtOffset.getText().toString(), R.string.IDS_OFFSET))
					return;
				offset = Common.toInt(szValue);

				// The selected position is converted to its item's ID, because the applied-price
				// list was sorted.
				calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
				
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

	    // Switching tabs hides the soft keyboard so it does not stay open over the other tab's
	    // controls.
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				hideKeyboard();
			}
		});
	    
		// Called last, after every view has been found and the adapters can be attached.
		onInitDialog();
	}
	
	public void onInitDialog() 
	{
		int i;
		
	    stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_RSI));
	    
	    edtPeriod.setText(Common.toString(period));
	    edtOffset.setText(Common.toString(offset));
	    
	    cmbApply.setAdapter(adpApply); 
		// Searches by ID, not by position: with calcType 0 the loop selects whichever position the
		// sort gave the Close item. If no ID matches, the spinner keeps its default selection.
		for (i = 0; i < adpApply.getCount(); i++) {
			if (adpApply.getItem(i).toID() == calcType) {
				cmbApply.setSelection(i, true);
				break;
			}
		}
		edtColor.setBackgroundColor(color);
		
	    cmbStyle.setAdapter(adpStyle); 
		for (i = 0; i < adpStyle.getCount(); i++) {
			if (adpStyle.getItem(i).toID() == style) {
				cmbStyle.setSelection(i, true);
				break;
			}
		}
		
	    cmbWidth.setAdapter(adpWidth); 
		for (i = 0; i < adpWidth.getCount(); i++) {
			if (adpWidth.getItem(i).toID() == width) {
				cmbWidth.setSelection(i, true);
				break;
			}
		}
	}

	/**
	 * Uses the focused view's window token; if nothing has focus, it tries the tokens of both edit
	 * fields.
	 */
	void hideKeyboard()
	{
		View v;
		InputMethodManager m = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if ((v = getWindow().getCurrentFocus()) != null)
	    	m.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    else {
			m.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
			m.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
	    }
	}

	public void getProperty(RSI rsi)
	{
		calcType = rsi.getCalcType();
	    period   = rsi.getPeriod();
	    offset   = rsi.getOffset();
	    color    = rsi.getColor();
	    style    = rsi.getStyle();
	    width    = rsi.getWidth();
	}

	/**
	 * The caption is set after all the setters, so it is built from the RSI with its new values in
	 * place.
	 */
	public void putProperty(RSI rsi)
	{
		rsi.setCalcType(calcType);
		rsi.setPeriod(period);
		rsi.setOffset(offset);
		rsi.setColor(color);
		rsi.setStyle(style);
		rsi.setWidth(width);
		
		rsi.getYProvider().setCaption(rsi.getChartName());
	}
}
