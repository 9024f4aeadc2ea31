/*
 * Edits the settings of an Envelopes chart object. The constructor sets default field values and
 * builds the spinner adapters. getProperty overwrites the fields from an object and must run
 * before the first show, because onCreate copies the fields into the widgets only once, through
 * onInitDialog. OK validates the text fields, reads every widget back, sets result to 1 and
 * dismisses; putProperty then writes the fields to an Envelopes object. Colour picks are stored in
 * the fields as soon as they are made.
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
import com.ixdavel.tt.go.Envelopes;
import com.ixdavel.tt.trans.Common;

public class EnvelopesDlg extends CustomDialog {

	TabHost tabHost;
	TextView stcTitle;
	EditText edtPeriod;
	EditText edtOffset;
	EditText edtDeviation;
	Spinner cmbMethod;
	Spinner cmbApply;
	TextView edtColorUp;
	Button btnColorUp;
	TextView edtColorMA;
	Button btnColorMA;
	TextView edtColorDn;
	Button btnColorDn;
	Spinner cmbStyle;
	Spinner cmbWidth;
	Button btnOK;
	Button btnCancel;

	/**
	 * Stays 0 unless OK passes every check, so 1 marks an accepted edit.
	 */
	public int		result;
	int		period;
	int		offset;
	float	deviation;
	/**
	 * Holds an adpMethod ID, 1 for exponential and 0 for simple; calcType holds an adpApply ID
	 * from 0 to 6.
	 */
	int		maType;
	int		calcType;
	int		colorUp;
	int		colorMA;
	int		colorDn;
	int		style;
	int		width;
	
	ArrayAdapter<ListItem> adpMethod;
	ArrayAdapter<ListItem> adpApply;
	ArrayAdapter<ListItem> adpStyle;
	ArrayAdapter<ListItem> adpWidth;

	public EnvelopesDlg(TTMain main) {
		// Theme 0 is passed when main.isTabled is set, otherwise main.getThemeId(true).
		super(main, main.isTabled ? 0 : main.getThemeId(true));
		isChild = true;
		period = 21;
		offset = 0;
		maType = 0;
		calcType = 0;
		deviation = 0.30f;
		colorDn = main.getDefaultColor(40);
		colorMA = main.getDefaultColor(40);
		colorUp = main.getDefaultColor(40);
		style = 0;
		width = 1;

		// The adapters are built once here, before any views exist, and hold ListItem entries
		// whose IDs are the stored values.
		adpMethod = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
		// After sorting, display order need not match insertion order, so selections are always
		// mapped through each item's ID, never its index.
		adpMethod.sort(new ListItemComparator());
		
		adpApply = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
		adpApply.sort(new ListItemComparator());
		
		adpStyle = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// The style and width lists are not sorted and keep their insertion order.
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		
		adpWidth = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		
		result = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate layout
		setContentView(R.layout.envelopes_dlg);

		stcTitle = (TextView)findViewById(R.id.stcTitle);
		setTitle(stcTitle.getText());
		// The title view is hidden only when kernel.isTabled is set and the platform is below API
		// 23.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < 23 ? View.GONE : View.VISIBLE);
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() has to run before addTab on a TabHost looked up with findViewById.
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
		 
		edtPeriod = (EditText)findViewById(R.id.edtPeriod);
		edtOffset = (EditText)findViewById(R.id.edtOffset);
		edtDeviation = (EditText)findViewById(R.id.edtDeviation);
		cmbMethod = (Spinner)findViewById(R.id.cmbMethod);
		cmbApply = (Spinner)findViewById(R.id.cmbApply);
		edtColorUp = (TextView) findViewById(R.id.edtColorUpper);
		btnColorUp = (Button) findViewById(R.id.btnColorUpper);
		edtColorMA = (TextView) findViewById(R.id.edtColorMA);
		btnColorMA = (Button) findViewById(R.id.btnColorMA);
		edtColorDn = (TextView) findViewById(R.id.edtColorLower);
		btnColorDn = (Button)findViewById(R.id.btnColorLower);
		cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
		cmbWidth = (Spinner)findViewById(R.id.cmbWidth);

		// Each colour button opens a picker seeded with the current colour. A pick writes the
		// field and paints the swatch in one step, so a later Cancel does not restore the old
		// value in the field.
		btnColorUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog colorPicker = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorUp);
				colorPicker.setArguments(args);
				colorPicker.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorUp.setBackgroundColor(colorUp = color);
					}
				});
				colorPicker.show(kernel.getSupportFragmentManager(),"ColorPickerDialog");
			}
		});

		btnColorMA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog colorPicker = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorMA);
				colorPicker.setArguments(args);
				colorPicker.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorMA.setBackgroundColor(colorMA = color);
					}
				});
				colorPicker.show(kernel.getSupportFragmentManager(),"ColorPickerDialog");
			}
		});

		btnColorDn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog colorPicker = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorDn);
				colorPicker.setArguments(args);
				colorPicker.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorDn.setBackgroundColor(colorDn = color);
					}
				});
				colorPicker.show(kernel.getSupportFragmentManager(),"ColorPickerDialog");
			}
		});

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strPeriod = edtPeriod.getText().toString();
				// Checks run in order, and the first failure returns with the dialog still open.
				// Fields parsed before it are already changed: a valid period with a bad offset
				// updates period while result stays 0.
				if (!Common.DDV_IsLongValid(kernel, strPeriod, R.string.IDS_PERIOD)) return;
				period = Common.toInt(strPeriod);
				
				String strOffset = edtOffset.getText().toString();
				if (!Common.DDV_IsIntValid(kernel, strOffset, R.string.IDS_OFFSET)) return;
				offset = Common.toInt(strOffset);
				
				String strDeviation = edtDeviation.getText().toString();
				if (!Common.DDV_IsFloatValid(kernel, strDeviation, R.string.IDS_DEVIATION_FIELD)) return;deviation = Common.toFloat(strDeviation);
				
				// Spinner positions are turned into IDs through the same adapters onInitDialog
				// used, so the sorted order does not matter.
				maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
				calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
				
				style	=adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
				width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();
				
				result = 1;
				dismiss();
			}
		});
		
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v) {
				// cancel() leaves result at 0.
				cancel();
			}
		});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	        public void onTabChanged(String tabId) {
	        	// Hides the soft keyboard so it does not stay open after leaving a tab with a text
	        	// field.
	        	hideKeyboard();
	        }
		});

		// Runs last, once every view is bound and every listener is set.
		onInitDialog();
	}
	
	/**
	 * Each spinner gets its adapter, then the position whose item ID equals the stored value. If
	 * no ID matches, no selection is made and the spinner keeps its default.
	 */
	public void onInitDialog() {
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_ENVELOPE));
		edtPeriod.setText(Common.toString(period));
		edtOffset.setText(Common.toString(offset));
		edtDeviation.setText(Common.toString(deviation,2));
		cmbMethod.setAdapter(adpMethod);
		// Example: a maType of 0 selects the simple-average entry wherever sorting placed it.
		for (int i = 0; i < adpMethod.getCount(); i++) {
			if (adpMethod.getItem(i).toID() == maType) {
				cmbMethod.setSelection(i, true); break;
			}
		}
		cmbApply.setAdapter(adpApply);
		for (int i = 0; i < adpApply.getCount(); i++) {
			if (adpApply.getItem(i).toID() == calcType) {
				cmbApply.setSelection(i, true); break;
			}
		}
		edtColorUp.setBackgroundColor(colorUp);
		edtColorMA.setBackgroundColor(colorMA);
		edtColorDn.setBackgroundColor(colorDn);
		cmbStyle.setAdapter(adpStyle);
		for (int i = 0; i < adpStyle.getCount(); i++) {
			if (adpStyle.getItem(i).toID() == style) {
				cmbStyle.setSelection(i, true); break;
			}
		}
		cmbWidth.setAdapter(adpWidth);
		for (int i = 0; i < adpWidth.getCount(); i++) {
			if (adpWidth.getItem(i).toID() == width) {
				cmbWidth.setSelection(i, true); break;
			}
		}
	}

	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the focused view's window token if there is one; with nothing focused it tries the
		// tokens of all three text fields.
		View view = getWindow().getCurrentFocus();
		if (view != null) {  
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtDeviation.getWindowToken(), 0);
		}
	}

	/**
	 * Loads every editable value from the object; call it before the first show so onInitDialog
	 * displays these values.
	 */
	public void getProperty(Envelopes go) {
		maType = go.getMAType();
		calcType = go.getCalcType();
		period = go.getPeriod();
		offset = go.getOffset();
		deviation = go.getDeviation();
		colorUp = go.getColorUp();
		colorMA = go.getColorMA();
		colorDn = go.getColorDn();
		style = go.getStyle();
		width = go.getWidth();
	}

	/**
	 * Mirrors getProperty and writes the fields back as they stand; result shows whether OK stored
	 * the widget values into them.
	 */
	public void putProperty(Envelopes go) {
		go.setMAType(maType);
		go.setCalcType(calcType);
		go.setPeriod(period);
		go.setOffset(offset);
		go.setDeviation(deviation);
		go.setColorUp(colorUp);
		go.setColorMA(colorMA);
		go.setColorDn(colorDn);
		go.setStyle(style);
		go.setWidth(width);
	}

}
