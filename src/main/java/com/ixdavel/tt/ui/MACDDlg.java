/*
 * Shows an editable form for the settings of a MACD indicator and keeps them in plain int fields
 * that act as the dialog's model. The constructor fills those fields with defaults and builds the
 * spinner adapters; a caller can overwrite the defaults from an existing indicator with
 * getProperty. When the dialog is created, onCreate binds the controls and wires their listeners,
 * then onInitDialog copies the fields into the controls, so getProperty has to run before the
 * dialog is shown for its values to appear. The OK button validates the text boxes, reads every
 * control back into the fields, sets result to 1 and dismisses. The caller can then check result
 * and copy the fields into a MACD with putProperty.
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
import com.ixdavel.tt.go.MACD;
import com.ixdavel.tt.trans.Common;

public class MACDDlg extends CustomDialog {

	/**
	 * Dialog controls
	 */
	TextView	stcTitle;
	/**
	 * Holds two tabs, Data and View, that are added in onCreate; switching between them hides the
	 * soft keyboard.
	 */
	TabHost		tabHost;
	/**
	 * The four EditTexts are parsed only when OK is pressed; until then their text is never read.
	 */
	EditText	edtPeriodQuick;
	EditText	edtPeriodSlow;
	EditText	edtPeriodSignal;
	EditText	edtOffset;
	Spinner  	cmbMethodMain;
	Spinner  	cmbApply;
	Spinner  	cmbMethodSignal;
	TextView	edtColorMain;
	Button		btnColorMain;
	Spinner  	cmbStyleMain;
	Spinner  	cmbWidthMain;
	TextView    edtColorSignal;
	Button		btnColorSignal;
	Spinner  	cmbStyleSignal;
	Spinner  	cmbWidthSignal;
	Spinner		cmbDrawType;
	Button	 	btnOK;
	Button	 	btnCancel;

	/**
	 * Properties used to init dialog and to return value after
	 */
	int 	periodQuick;
	int 	periodSlow;
	int		periodSignal;
	int		offset;
	/**
	 * Holds the ListItem ID of the chosen averaging method: 1 exponential, 0 simple, 2 smoothed,
	 * as registered in adpMethodMain.
	 */
	int		maTypeMain;
	/**
	 * ListItem ID of the price to apply, from 0 for close through 6 for weighted close, matching
	 * adpApply.
	 */
	int		calcType;
	int		maTypeSignal;
	/**
	 * The colour pickers write colorMain and colorSignal as soon as a colour is picked, not on OK,
	 * so these fields keep a picked colour even if the dialog is then cancelled.
	 */
	int		colorMain;
	int		colorSignal;
	/**
	 * Line style IDs: 0 solid, 1 dash. The width fields hold IDs 1 to 3, which equal the pixel
	 * counts shown.
	 */
	int		styleMain;
	int		styleSignal;
	int		widthMain;
	int		widthSignal;
	/**
	 * Draw type ID: 1 histogram, 0 line, as registered in adpDrawType.
	 */
	int		draw_type;

	/**
	 * Flag used to know if user press OK button
	 * or Cancel button
	 */
	public int		result;

	/**
	 * Controls adapters
	 */
	ArrayAdapter<ListItem>	adpMethodMain;
	/**
	 * Each adapter pairs a display string with an ID. A spinner position is turned back into a
	 * setting by calling getItem(position).toID() on the matching adapter.
	 */
	ArrayAdapter<ListItem>	adpApply;
	ArrayAdapter<ListItem>	adpStyleMain;
	ArrayAdapter<ListItem>	adpWidthMain;
	ArrayAdapter<ListItem>	adpMethodSignal;
	ArrayAdapter<ListItem>	adpStyleSignal;
	ArrayAdapter<ListItem>	adpWidthSignal;
	ArrayAdapter<ListItem>	adpDrawType;
	
	/**
	 * Sets the defaults 12, 26 and 9 for the quick, slow and signal periods, with an exponential
	 * main average, a simple signal average and a histogram. It also builds every adapter once, so
	 * the adapters exist before onCreate attaches them.
	 */
	public MACDDlg(TTMain main) {
		// Passes theme 0 on tablets; otherwise it uses the theme that main returns for
		// getThemeId(true).
		super(main, main.isTabled ? 0 : main.getThemeId(true));
		// Set this dialog as child dialog
		isChild = true;
		
		// Init properties
		periodQuick = 12;
		periodSlow = 26;
		periodSignal = 9;
		offset = 0;
		maTypeMain = 1;	// Exponential
		calcType = 0;
		maTypeSignal = 0;	// Simple
		// Default colours are taken from main's palette through getDefaultColor instead of being
		// fixed here.
		colorMain = main.getDefaultColor(51);
		colorSignal = main.getDefaultColor(41);
		styleMain = 0;
		styleSignal = 0;
		widthMain = 1;
		widthSignal = 1;
		draw_type = 1;	// Histogram

		// Fill method main adapters
		adpMethodMain = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpMethodMain.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpMethodMain.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
		adpMethodMain.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
		adpMethodMain.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
		// After sorting, a spinner's positions no longer follow the order in which items were
		// added. This is why onInitDialog finds the selection by comparing IDs and never uses a
		// stored position.
		adpMethodMain.sort(new ListItemComparator());
		
		// Fill apply adapter
		adpApply = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpApply.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
		adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
		adpApply.sort(new ListItemComparator());

		// Fill style main adapters
		adpStyleMain = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyleMain.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyleMain.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		// The style and width adapters are not sorted, so they show items in insertion order, for
		// example Dash before Solid.
		adpStyleMain.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		// Fill width main adapters
		adpWidthMain = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidthMain.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidthMain.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidthMain.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidthMain.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		// Fill method signal adapters
		adpMethodSignal = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpMethodSignal.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpMethodSignal.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
		adpMethodSignal.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
		adpMethodSignal.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
		adpMethodSignal.sort(new ListItemComparator());

		// Fill style signal adapters
		adpStyleSignal = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyleSignal.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyleSignal.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyleSignal.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		// Fill width signal adapters
		adpWidthSignal = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidthSignal.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidthSignal.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidthSignal.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidthSignal.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		// Fill draw type adapter
		adpDrawType = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpDrawType.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpDrawType.add(new ListItem(kernel.loadString(R.string.IDS_HISTOGRAM), 1));
		adpDrawType.add(new ListItem(kernel.loadString(R.string.IDS_LINE), 0));
		adpDrawType.sort(new ListItemComparator());

		// Set return code to Cancel button
		result = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup would return
		// null.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.macd_dlg);
        
		// Get controls
        stcTitle = (TextView)findViewById(R.id.stcTitle);
        // The window title is copied from the layout's text here, before onInitDialog replaces
        // stcTitle's text with the MACD string, so the two can differ.
        setTitle(stcTitle.getText());
        // The in-layout title is visible on API 23 and later, or on any device that is not a
        // tablet; otherwise it is hidden.
        stcTitle.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || !kernel.isTabled ? View.VISIBLE : View.GONE);
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// setup() must be called before addTab when the TabHost is found with findViewById rather
		// than hosted by a TabActivity.
		tabHost.setup();
		
		// The tags "tag1" and "tag2" are the tab IDs later passed to onTabChanged; the handler
		// there ignores them.
		TabHost.TabSpec tab1 = tabHost.newTabSpec("tag1");
		tab1.setContent(R.id.tabData);
		tab1.setIndicator(kernel.loadString(R.string.IDS_DATA));
		tabHost.addTab(tab1);
		
		TabHost.TabSpec tab2 = tabHost.newTabSpec("tag2");
		tab2.setContent(R.id.tabView);
		tab2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
		tabHost.addTab(tab2);

		edtPeriodQuick = (EditText)findViewById(R.id.edtQuickPeriod);
        edtPeriodSlow = (EditText)findViewById(R.id.edtSlowPeriod);
        edtPeriodSignal = (EditText)findViewById(R.id.edtPeriodSignal);
        edtOffset = (EditText)findViewById(R.id.edtOffset);
        cmbMethodMain = (Spinner)findViewById(R.id.cmbMethodMain);
        cmbApply = (Spinner)findViewById(R.id.cmbApply);
        cmbMethodSignal = (Spinner)findViewById(R.id.cmbMethodSignal);
        edtColorMain = (TextView)findViewById(R.id.edtMainColor);
        btnColorMain = (Button)findViewById(R.id.btnMainColor);
        cmbStyleMain = (Spinner)findViewById(R.id.cmbMainStyle);
        cmbWidthMain = (Spinner)findViewById(R.id.cmbMainWidth);
        edtColorSignal = (TextView)findViewById(R.id.edtSignalColor);
        btnColorSignal = (Button)findViewById(R.id.btnSignalColor);
        cmbStyleSignal = (Spinner)findViewById(R.id.cmbSignalStyle);
        cmbWidthSignal = (Spinner)findViewById(R.id.cmbSignalWidth);
        cmbDrawType = (Spinner)findViewById(R.id.cmbDrawType);
        
        // Add a listener to handle color buttons
        btnColorMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new picker is created on each click and seeded with the current colorMain
				// through the "color" argument.
				final ColorPickerDialog colorDlg = new ColorPickerDialog();
				Bundle args = new Bundle();
		        args.putInt("color", colorMain);
		        colorDlg.setArguments(args);
		        colorDlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						// The assignment inside the call updates colorMain and the swatch
						// together, so both show the same colour at once.
						edtColorMain.setBackgroundColor(colorMain = color);
					}
				});
		        colorDlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
        btnColorSignal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Works the same way as the main colour button, but reads and writes colorSignal
				// and its swatch.
				final ColorPickerDialog colorDlg = new ColorPickerDialog();
				Bundle args = new Bundle();
		        args.putInt("color", colorSignal);
		        colorDlg.setArguments(args);
		        colorDlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorSignal.setBackgroundColor(colorSignal = color);
					}
				});
		        colorDlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
        
        // Add a listener to handle ok button
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// One local string is reused in turn for each of the four text boxes.
		    	String period;
		    	
		    	// Save period quick
		    	period = edtPeriodQuick.getText().toString();
		    	// If validation fails, the handler returns at once, leaving result at 0 and the
		    	// dialog open. Fields assigned earlier stay changed; for example, with a valid
		    	// quick period and an invalid slow one, periodQuick is updated while periodSlow
		    	// keeps its old value.
		    	if (!Common.DDV_IsLongValid(kernel, period, R.string.IDS_QUICK_PERIOD)) return;
		    	periodQuick = Common.toInt(period);
		    	
		    	// Save period slow
		    	period = edtPeriodSlow.getText().toString();
		    	if (!Common.DDV_IsLongValid(kernel, period, R.string.IDS_SLOW_PERIOD)) return;
		    	periodSlow = Common.toInt(period);
		    	
		    	// Save period signal
		    	period = edtPeriodSignal.getText().toString();
		    	if (!Common.DDV_IsLongValid(kernel, period, R.string.IDS_SIGNAL_PERIOD)) return;
		    	periodSignal = Common.toInt(period);

		    	// Save offset
		    	period = edtOffset.getText().toString();
		    	// The offset is checked with the int validator, while the three periods use the
		    	// long validator.
		    	if (!Common.DDV_IsIntValid(kernel, period, R.string.IDS_OFFSET)) return;
		    	// The spinner fields that follow are read without any check. Each one maps the
		    	// selected position back to its ID through the same adapter that onInitDialog
		    	// attached.
		    	offset = Common.toInt(period);
		    	
		    	// Save method main
		    	maTypeMain = adpMethodMain.getItem(cmbMethodMain.getSelectedItemPosition()).toID();
		    	
		    	// Save apply to
		    	calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
		    	
		    	// Save method signal
		    	maTypeSignal = adpMethodSignal.getItem(cmbMethodSignal.getSelectedItemPosition()).toID();

		    	// Save style main
		    	styleMain = adpStyleMain.getItem(cmbStyleMain.getSelectedItemPosition()).toID();
		    	
		    	// Save width main
		    	widthMain = adpWidthMain.getItem(cmbWidthMain.getSelectedItemPosition()).toID();

		    	// Save style signal
		    	styleSignal = adpStyleSignal.getItem(cmbStyleSignal.getSelectedItemPosition()).toID();
		    	
		    	// Save width signal
		    	widthSignal = adpWidthSignal.getItem(cmbWidthSignal.getSelectedItemPosition()).toID();

		    	// Save draw type
		    	draw_type = adpDrawType.getItem(cmbDrawType.getSelectedItemPosition()).toID();
		    	
		    	// Set return to ok
		    	result = 1;
		    	
		        // Dismiss
		        dismiss();
			}
		});
        
        // Add a listener to handle cancel button
        btnCancel = (Button)findViewById(R.id.btnCancel);
        // Cancelling leaves result at 0 and does not write the text boxes or spinners back into
        // the fields.
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Cancel
		        cancel();
			}
		});

		// Register tab changed event
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Hides the keyboard so it does not stay open over the View tab, which has no text
			// boxes.
			@Override
			public void onTabChanged(String tabId) {
				// Hide keyboard
				hideKeyboard();
			}
		});

		// Initialize dialog
		onInitDialog();
	}
	
	/**
	 * Method called when dialog is created
	 */
	public void onInitDialog() {
		// Set title
    	stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_MACD));
    	
    	// Set period
    	edtPeriodQuick.setText(Common.toString(periodQuick));
		edtPeriodSlow.setText(Common.toString(periodSlow));
		edtPeriodSignal.setText(Common.toString(periodSignal));
    	
		// Set offset
		edtOffset.setText(Common.toString(offset));
		
    	// Set method main combobox and select current method main
    	cmbMethodMain.setAdapter(adpMethodMain);
		// Selects the position whose ID matches the stored value. If no item matches, no selection
		// is made and the spinner shows its default first item. The same search is repeated below
		// for each spinner.
		for (int i = 0; i < adpMethodMain.getCount(); i++) {
			if (adpMethodMain.getItem(i).toID() == maTypeMain) {
				cmbMethodMain.setSelection(i, true);
				break;
			}
		}

		// Set method signal combobox and select current method signal
    	cmbMethodSignal.setAdapter(adpMethodSignal);
		for (int i = 0; i < adpMethodSignal.getCount(); i++) {
			if (adpMethodSignal.getItem(i).toID() == maTypeSignal) {
				cmbMethodSignal.setSelection(i, true);
				break;
			}
		}
		
    	// Set apply combobox and select current apply
    	cmbApply.setAdapter(adpApply);
		for (int i = 0; i < adpApply.getCount(); i++) {
			if (adpApply.getItem(i).toID() == calcType) {
				cmbApply.setSelection(i, true);
				break;
			}
		}
    
    	// The colour swatches are plain views whose background is the stored colour; the colour
    	// buttons change them.
    	edtColorMain.setBackgroundColor(colorMain);

    	// Set style main combobox and select current style main
    	cmbStyleMain.setAdapter(adpStyleMain);
		for (int i = 0; i < adpStyleMain.getCount(); i++) {
			if (adpStyleMain.getItem(i).toID() == styleMain) {
				cmbStyleMain.setSelection(i, true);
				break;
			}
		}
		
    	// Set width main combobox and select current width main
    	cmbWidthMain.setAdapter(adpWidthMain);
		for (int i = 0; i < adpWidthMain.getCount(); i++) {
			if (adpWidthMain.getItem(i).toID() == widthMain) {
				cmbWidthMain.setSelection(i, true);
				break;
			}
		}

    	// The signal swatch starts with colorSignal, which is either the default or the value
    	// loaded by getProperty.
    	edtColorSignal.setBackgroundColor(colorSignal);

    	// Set style signal combobox and select current style signal
    	cmbStyleSignal.setAdapter(adpStyleSignal);
		for (int i = 0; i < adpStyleSignal.getCount(); i++) {
			if (adpStyleSignal.getItem(i).toID() == styleSignal) {
				cmbStyleSignal.setSelection(i, true);
				break;
			}
		}
		
    	// Set width signal combobox and select current width signal
    	cmbWidthSignal.setAdapter(adpWidthSignal);
		for (int i = 0; i < adpWidthSignal.getCount(); i++) {
			if (adpWidthSignal.getItem(i).toID() == widthSignal) {
				cmbWidthSignal.setSelection(i, true);
				break;
			}
		}

		// Set draw type combobox and select current draw type
		cmbDrawType.setAdapter(adpDrawType);
		// For draw type the loop selects the item whose ID is 1 or 0, wherever sorting has placed
		// it.
		for (int i = 0; i < adpDrawType.getCount(); i++) {
			if (adpDrawType.getItem(i).toID() == draw_type) {
				cmbDrawType.setSelection(i, true);
				break;
			}
		}
	}

	/**
	 * Hides the soft keyboard using the token of the focused view when there is one. With no focus
	 * it asks for each EditText's token in turn; they all belong to this dialog's window.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can be null, for example right after a tab switch, which is why the else
		// branch exists.
		View focusedView = getWindow().getCurrentFocus();
		if (focusedView != null) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		} else {
			imm.hideSoftInputFromWindow(edtPeriodQuick.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtPeriodSlow.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtPeriodSignal.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
		}
	}

	/**
	 * Get all data from a MACD class
	 * @param macd			MACD class to get data
	 */
	public void getProperty(MACD macd) {
		// Copies every setting from an existing indicator into the fields. The values reach the
		// controls only when onInitDialog runs, which happens in onCreate.
		periodQuick = macd.getPeriodQuick();
		periodSlow = macd.getPeriodSlow();
		periodSignal = macd.getPeriodSignal();
		offset = macd.getOffset();
		maTypeMain = macd.getMATypeMain();
		maTypeSignal = macd.getMATypeSignal();
		calcType = macd.getCalcType();
		colorMain = macd.getColorMain();
		colorSignal = macd.getColorSignal();
		styleMain = macd.getStyleMain();
		styleSignal = macd.getStyleSignal();
		widthMain = macd.getWidthMain();
		widthSignal = macd.getWidthSignal();
		draw_type = macd.getDrawType();
	}

	/**
	 * Put all data into a MACD class
	 * @param macd			MACD class to put data into
	 */
	public void putProperty(MACD macd) {
		// Writes every field back to the indicator, including the colours, which the pickers may
		// have changed even without OK.
		macd.setPeriodQuick(periodQuick);
		macd.setPeriodSlow(periodSlow);
		macd.setPeriodSignal(periodSignal);
		macd.setOffset(offset);
		macd.setMATypeMain(maTypeMain);
		macd.setMATypeSignal(maTypeSignal);
		macd.setCalcType(calcType);
		macd.setColorMain(colorMain);
		macd.setColorSignal(colorSignal);
		macd.setStyleMain(styleMain);
		macd.setStyleSignal(styleSignal);
		macd.setWidthMain(widthMain);
		macd.setWidthSignal(widthSignal);
		macd.setDrawType(draw_type);
		// Runs after all setters so the caption is taken from getChartName only once every new
		// value has been applied.
		macd.getYProvider().setCaption(macd.getChartName());
	}

}
