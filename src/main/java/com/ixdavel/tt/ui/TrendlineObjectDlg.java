/*
 * Edits a trendline chart object: its two anchor points (time and rate), color, line style, width
 * and ray flag. The caller first copies an IGraphObject into the dialog's fields with getProperty,
 * then shows the dialog. onCreate builds two tabs, wires the pickers and buttons, and ends with
 * onInitDialog, which pushes the fields into the widgets. OK validates both rate texts, reads the
 * spinners and checkbox back into the fields, sets result to 1 and dismisses. putProperty then
 * writes the fields back into an object. The time and color pickers update their fields as soon as
 * they return, not only on OK.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

public class TrendlineObjectDlg extends CustomDialog {
	
	TextView	stcTitle;
	TabHost		tabHost;

	EditText		edtStartTime;
	EditText		edtEndTime;
	EditText		edtStartRate;
	EditText		edtEndRate;
	TextView		edtColor;
	Button			btnColor;
	Spinner			cmbStyle;
	Spinner			cmbWidth;
	CheckBox		chkRay;
	
	Button			btnOK;
	Button			btnCancel;
	
	
	/**
	 * Number of decimals used when onInitDialog formats the two rates as text.
	 */
	int				dec_dig_count;
	/**
	 * Working copy of the object's properties: filled by getProperty, shown by onInitDialog,
	 * updated by the pickers and the OK handler, and read by putProperty.
	 */
	CTTime			startTime;
	CTTime			endTime;
	float			startRate;
	float			endRate;
	int				color;
	int				style;
	int				width;
	boolean			isRay;
	
	/**
	 * Each item pairs a display label with a numeric ID, and the ID is what gets stored in style
	 * or width. Style lists dash (ID 1) before solid (ID 0), so position and ID differ.
	 */
	ArrayAdapter<ListItem>		adpStyle;
	ArrayAdapter<ListItem>		adpWidth;
	
	/**
	 * Stays 0 until OK passes validation and becomes 1. Cancel leaves it at 0, so the caller can
	 * tell the two apart after the dialog closes.
	 */
	public int		result;
	
	public TrendlineObjectDlg(TTMain kernel, int dec_dig_count) {
		// On a tablet kernel the theme argument is 0; otherwise the kernel's theme ID is used.
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
		isChild = true;
		this.dec_dig_count = dec_dig_count;
		startTime	= new CTTime();
		endTime		= new CTTime();
		adpStyle	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH),  1));
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		adpWidth	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		result		= 0;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trendline_dlg);
        
        stcTitle	= (TextView)findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // The in-layout title is hidden on tablets below API 23 (M) and shown everywhere else.
        stcTitle.setVisibility((kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? View.GONE : View.VISIBLE);
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById must have setup() called before addTab.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tabData);
        spec.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tabView);
        spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec);
        
        edtStartTime	= (EditText)findViewById(R.id.edtStartTime);
        edtEndTime		= (EditText)findViewById(R.id.edtEndTime);
        edtStartRate	= (EditText)findViewById(R.id.edtStartRate);
        edtEndRate		= (EditText)findViewById(R.id.edtEndRate);
        edtColor		= (TextView)findViewById(R.id.edtColor);
        btnColor		= (Button)findViewById(R.id.btnColor);
        cmbStyle		= (Spinner)findViewById(R.id.cmbStyle);
        cmbWidth		= (Spinner)findViewById(R.id.cmbWidth);
        chkRay			= (CheckBox)findViewById(R.id.chkRay);
        
        // The time field is not typed into. A click opens DateDlg seeded with startTime packed as
        // an int, and the callback copies the chosen date back and refreshes the text.
        edtStartTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateDlg dlg = new DateDlg();
                Bundle b = new Bundle();
                b.putInt("date", startTime.get());
                dlg.setArguments(b);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
                    public void onValueChanged(CTTime date) {
                        startTime.put(date.get());
                        edtStartTime.setText(Common.toString(startTime, true, false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });
        
        // Same flow as the start time, but for endTime and its field.
        edtEndTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateDlg dlg = new DateDlg();
                Bundle b = new Bundle();
                b.putInt("date", endTime.get());
                dlg.setArguments(b);
                dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() {
                    public void onValueChanged(CTTime date) {
                        endTime.put(date.get());
                        edtEndTime.setText(Common.toString(endTime, true, false));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
            }
        });
        
        
        btnColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorPickerDialog dlg = new ColorPickerDialog();
                Bundle b = new Bundle();
                b.putInt("color", color);
                dlg.setArguments(b);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
                    public void onValueChanged(int _color) {
                        // This assignment stores the new color in the field and paints the swatch
                        // in one step.
                        edtColor.setBackgroundColor(color = _color);
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
            }
        });
        
        
        
        btnOK	= (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Each rate is validated before it is parsed. If the start rate is valid but the
        		// end rate is not, startRate already holds the new value when the handler returns,
        		// while result stays 0.
        		String	strStartRate	= edtStartRate.getText().toString();
        		if (!Common.DDV_IsFloatValid(kernel, strStartRate, R.string.IDS_START_RATE))
        			return;
        		startRate	= Common.toFloat(strStartRate);
        		
        		String	strEndRate	= edtEndRate.getText().toString();
        		if (!Common.DDV_IsFloatValid(kernel, strEndRate, R.string.IDS_END_RATE))
        			return;
        		endRate		= Common.toFloat(strEndRate);
        		
        		// The selected position is mapped back to its ID through the adapter. For example,
        		// style position 0 gives ID 1 (dash), and width position 2 gives ID 3.
        		style		= adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
        		width		= adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();
        		
        		isRay		= chkRay.isChecked();
        		
        		// Set only after both rates have been parsed, just before the dialog closes.
        		result		= 1;
        		
        		dismiss();
        	}
        });
        
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Closes the dialog without touching result, so it stays 0.
        		cancel();
        	}
        });
        
        
        chkRay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // isRay follows the checkbox as it changes, and the OK handler reads it again
                // anyway.
                isRay		= isChecked;
                stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_TRENDLINE_PROPERTY));
            }
        });

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				// Switching tabs hides the soft keyboard, so it does not stay over the other tab's
				// widgets.
				hideKeyboard();
			}
		});
        // Runs after every widget has been found, so getProperty must already have filled the
        // fields before the dialog is shown.
        onInitDialog();
    }
    
	public void onInitDialog() {
		stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_TRENDLINE_PROPERTY));
		edtStartTime.setText(Common.toString(startTime, true, false));
		edtEndTime.setText(Common.toString(endTime, true, false));
		edtStartRate.setText(Common.toString(startRate, dec_dig_count));
		edtEndRate.setText(Common.toString(endRate, dec_dig_count));
		edtColor.setBackgroundColor(color);
		
        cmbStyle.setAdapter(adpStyle);
		// Searches the adapter for the stored ID. For example, width 2 matches position 1. If no
		// ID matches, setSelection is never called and the spinner keeps its default item.
		for (int i = 0; i < adpStyle.getCount(); i ++) {
			if (adpStyle.getItem(i).toID() == style) {
				cmbStyle.setSelection(i, true);
				break;
			}
		}
		
        cmbWidth.setAdapter(adpWidth);
		for (int i = 0; i < adpWidth.getCount(); i ++) {
			if (adpWidth.getItem(i).toID() == width) {
				cmbWidth.setSelection(i, true);
				break;
			}
		}
		
		chkRay.setChecked(isRay);
		
	}
	
	/**
	 * Hides the keyboard using the focused view's window token. With no focused view, it tries the
	 * token of each of the four edit fields.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View	focusView = getWindow().getCurrentFocus();
		if (focusView != null)
			imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);    
		else {
			imm.hideSoftInputFromWindow(edtStartTime.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtEndTime.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtStartRate.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtEndRate.getWindowToken(), 0);
		}
	}
	
	public void getProperty(IGraphObject go) {
		// Needs go.points to hold at least two entries: index 0 is the start point and index 1 is
		// the end point. Times are moved through get/put into the dialog's own CTTime objects, not
		// by keeping a reference to the object's times.
		startTime.put(go.points[0].tm.get());
		startRate	= go.points[0].value;
		endTime.put(go.points[1].tm.get());
		endRate		= go.points[1].value;
		
		color		= go.color;
		style		= go.style;
		width		= go.width;
		
		// The object's endless flag is shown to the user as the ray checkbox.
		isRay		= go.isEndless();
	}

	/**
	 * This is the reverse of getProperty: it writes the two points, color, style, width and
	 * endless flag back into go.
	 */
	public void putProperty(IGraphObject go) {
		go.points[0].tm.put(startTime.get());
		go.points[0].value	= startRate;
		go.points[1].tm.put(endTime.get());
		go.points[1].value	= endRate;

		go.color	= color;
		go.style	= style;
		go.width	= width;
		
		go.setEndless(isRay);

		// Runs only after the points and attributes are written, so both calls see the new values.
		go.resetPointIndexes();
		go.applyChanges();
	}
}
