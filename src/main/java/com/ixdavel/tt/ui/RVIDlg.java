/*
 * Edits the settings of an RVI chart indicator, which draws an RVI line and a signal line, in a
 * two-tab dialog: a period on the Data tab, and a color, style and width for each line on the View
 * tab. A caller loads an RVI's values into the fields with getProperty, and onCreate then builds
 * the views and calls onInitDialog to show them. OK validates the period, reads the four spinners
 * and sets result to 1. The caller then copies the fields back with putProperty. getProperty has
 * to run before the dialog is created, or onInitDialog shows the constructor defaults.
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
import com.ixdavel.tt.go.RVI;
import com.ixdavel.tt.trans.Common;

public class RVIDlg extends CustomDialog
{
	TextView stcTitle;
	TabHost  tabHost;
	EditText edtPeriod;
	TextView edtColorRVI, edtColorSignal;
	Button   btnColorRVI, btnColorSignal;
	Spinner  cmbStyleRVI, cmbWidthRVI;
	Spinner  cmbStyleSignal, cmbWidthSignal;
	Button   btnOK, btnCancel;
	
	/**
	 * Working copies of the indicator settings, shared by the constructor defaults, getProperty,
	 * the OK handler and putProperty; the color fields are also changed directly by the color
	 * pickers.
	 */
	int colorRVI, colorSignal;
	int period, styleRVI, styleSignal;
	int widthRVI, widthSignal;

	/**
	 * Each spinner gets its own adapter, even though the style lists and the width lists hold the
	 * same items.
	 */
	ArrayAdapter<ListItem> adpStyleRVI, adpWidthRVI;
	ArrayAdapter<ListItem> adpStyleSignal, adpWidthSignal;

	/**
	 * 0 after construction and after Cancel; set to 1 only by an OK that passes period validation.
	 */
	public int result;
	
	public RVIDlg(TTMain context)
	{
		// A tablet passes theme id 0; other devices use getThemeId(true).
		super(context, context.isTabled? 0: context.getThemeId(true));
		
        isChild = true;		
        period  = 10;
        colorRVI = context.getDefaultColor(40);
        colorSignal = context.getDefaultColor(41);
        styleRVI  = 0;
        styleSignal = 0;
        widthRVI  = 1;
        widthSignal  = 1;
        
        adpStyleRVI = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item); 
        adpStyleRVI.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Dash is first with ID 1 and Solid second with ID 0, so positions and IDs differ and all
        // lookups go through toID.
        adpStyleRVI.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyleRVI.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidthRVI = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item); 
        adpWidthRVI.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthRVI.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthRVI.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthRVI.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
        
        adpStyleSignal = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item); 
        adpStyleSignal.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpStyleSignal.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyleSignal.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidthSignal = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item); 
        adpWidthSignal.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthSignal.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidthSignal.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidthSignal.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		result   = 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rvi_dlg);
		
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		// The window title copies the layout text before onInitDialog sets stcTitle to the RVI
		// caption.
		setTitle(stcTitle.getText());
		// Hidden only when isTabled is set and the API level is below 23; visible otherwise.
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
	    edtColorRVI = (TextView)findViewById(R.id.edtRVIColor);
	    btnColorRVI = (Button)findViewById(R.id.btnRVIColor);
	    cmbStyleRVI = (Spinner)findViewById(R.id.cmbRVIStyle);
	    cmbWidthRVI = (Spinner)findViewById(R.id.cmbRVIWidth);
	    edtColorSignal = (TextView)findViewById(R.id.edtSignalColor);
	    btnColorSignal = (Button)findViewById(R.id.btnSignalColor);
	    cmbStyleSignal = (Spinner)findViewById(R.id.cmbSignalStyle);
	    cmbWidthSignal = (Spinner)findViewById(R.id.cmbSignalWidth);
	    
	    // Each color button opens a picker seeded with its own line's current color and writes the
	    // result to only that line's field and swatch.
	    btnColorRVI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("color", colorRVI);
				dlg.setArguments(bundle);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					public void onValueChanged(int value) {
						// Assigns the field immediately, so the chosen color remains in colorRVI
						// even if the dialog is later cancelled.
						edtColorRVI.setBackgroundColor(colorRVI = value); 
					}
				});
			    dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
	    btnColorSignal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("color", colorSignal);
				dlg.setArguments(bundle);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					public void onValueChanged(int value) {
						// Same as for the RVI line, but for the signal line's color and swatch.
						edtColorSignal.setBackgroundColor(colorSignal = value); 
					}
				});
			    dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
	    
	    btnOK = (Button)findViewById(R.id.btnOK);
	    btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String szValue;
				
				// If period validation fails, the handler returns before any field changes, and
				// the dialog stays open with result still 0.
				if (!Common.DDV_IsLongValid(kernel, szValue = edtPeriod.getText().toString(), R.string.IDS_PERIOD))
					return;
				period = Common.toInt(szValue);

				// Each spinner position is turned into its item's ID. For example, position 0 of a
				// style spinner gives Dash, ID 1.
				styleRVI  = adpStyleRVI.getItem(cmbStyleRVI.getSelectedItemPosition()).toID();
				widthRVI  = adpWidthRVI.getItem(cmbWidthRVI.getSelectedItemPosition()).toID();
				styleSignal  = adpStyleSignal.getItem(cmbStyleSignal.getSelectedItemPosition()).toID();
				widthSignal  = adpWidthSignal.getItem(cmbWidthSignal.getSelectedItemPosition()).toID();
				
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

	    // Hides the soft keyboard whenever the user switches between the Data and View tabs.
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				hideKeyboard();
			}
		});

		// Runs after all the views and listeners exist, because it writes into those views.
		onInitDialog();
	}
	
	/**
	 * Pushes the current fields into the views: the period as text, the two colors as swatch
	 * backgrounds, and the four spinner selections found by ID.
	 */
	public void onInitDialog() 
	{
		int i;
		
	    stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_RVI));
	    
	    edtPeriod.setText(Common.toString(period));

	    edtColorRVI.setBackgroundColor(colorRVI);
		edtColorSignal.setBackgroundColor(colorSignal);
		
	    cmbStyleRVI.setAdapter(adpStyleRVI); 
		// With styleRVI 0 the loop stops at position 1 (Solid). An ID missing from the list leaves
		// the spinner on its default position.
		for (i = 0; i < adpStyleRVI.getCount(); i++) {
			if (adpStyleRVI.getItem(i).toID() == styleRVI) {
				cmbStyleRVI.setSelection(i, true);
				break;
			}
		}
		
	    cmbWidthRVI.setAdapter(adpWidthRVI); 
		for (i = 0; i < adpWidthRVI.getCount(); i++) {
			if (adpWidthRVI.getItem(i).toID() == widthRVI) {
				cmbWidthRVI.setSelection(i, true);
				break;
			}
		}

	    cmbStyleSignal.setAdapter(adpStyleSignal); 
		for (i = 0; i < adpStyleSignal.getCount(); i++) {
			if (adpStyleSignal.getItem(i).toID() == styleSignal) {
				cmbStyleSignal.setSelection(i, true);
				break;
			}
		}
		
	    cmbWidthSignal.setAdapter(adpWidthSignal); 
		for (i = 0; i < adpWidthSignal.getCount(); i++) {
			if (adpWidthSignal.getItem(i).toID() == widthSignal) {
				cmbWidthSignal.setSelection(i, true);
				break;
			}
		}
	}

	/**
	 * Uses the focused view's window token, or the period field's token when no view has focus.
	 */
	void hideKeyboard()
	{
		View v;
		InputMethodManager m = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if ((v = getWindow().getCurrentFocus()) != null)
	    	m.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    else {
			m.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
	    }
	}

	/**
	 * Must be called before the dialog is shown, so onInitDialog displays these values instead of
	 * the defaults.
	 */
	public void getProperty(RVI rvi)
	{
	    period   = rvi.getPeriod();
	    colorRVI = rvi.getColorRVI();
	    colorSignal = rvi.getColorSignal();
	    styleRVI  = rvi.getStyleRVI();
	    styleSignal  = rvi.getStyleSignal();
	    widthRVI  = rvi.getWidthRVI();
	    widthSignal  = rvi.getWidthSignal();
	}

	/**
	 * Intended for after OK (result 1). It writes every field, including colors picked before a
	 * Cancel, so the result check belongs to the caller.
	 */
	public void putProperty(RVI rvi)
	{
		rvi.setPeriod(period);
		rvi.setColorRVI(colorRVI);
		rvi.setColorSignal(colorSignal);
		rvi.setStyleRVI(styleRVI);
		rvi.setStyleSignal(styleSignal);
		rvi.setWidthRVI(widthRVI);
		rvi.setWidthSignal(widthSignal);
		
		// Updated after the setters, so the caption is read from the RVI with its new values in
		// place.
		rvi.getYProvider().setCaption(rvi.getChartName());
	}
}
