/*
 * Lets the user edit a Bollinger band indicator's settings in a dialog with a data tab and a view
 * tab. The caller loads the working fields from an indicator with getProperty and then shows the
 * dialog. onCreate finds the views and onInitDialog pushes the fields into them. OK validates the
 * three text fields, reads each spinner's item ID back into the fields, sets result to 1 and
 * dismisses. The caller can then write the fields into an indicator with putProperty. Cancel
 * leaves result at 0.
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
import com.ixdavel.tt.go.Bollinger;
import com.ixdavel.tt.trans.Common;

public class BollingerDlg extends CustomDialog {
	
    TabHost tabHost;
    
    EditText edtPeriod;
    EditText edtOffset;
    EditText edtFluctuation;
    Spinner cmbMethod;
    Spinner cmbApply;
    TextView edtColor;
    Button btnColor;
    Spinner cmbStyle;
    Spinner cmbWidth;
    Button btnOK;
    Button btnCancel;
	
	/**
	 * Working copies of the settings; these defaults are what the dialog shows when getProperty is
	 * not called before it opens. maType, calcType, style and width hold ListItem IDs, not spinner
	 * positions.
	 */
	int period = 20;
	int offset = 0;
	int maType = 0;
	int calcType = 0;
	float fluctuation = 2.0f;
	int color;
	int style = 0;
	int width = 1;
	
	/**
	 * Set to 1 only by the OK handler, after every text field has passed validation; the
	 * constructor sets it to 0 and Cancel leaves it there.
	 */
	public int result;

	/**
	 * The adapters are built in the constructor, so they already exist when onInitDialog attaches
	 * them to the spinners.
	 */
	ArrayAdapter<ListItem> adpMethod;
	ArrayAdapter<ListItem> adpApply;
	ArrayAdapter<ListItem> adpStyle;
	ArrayAdapter<ListItem> adpWidth;
	
	TextView stcTitle;

	public BollingerDlg(TTMain kernel) {
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
		isChild = true;
		// Default line colour, kept unless getProperty replaces it.
		color = kernel.getDefaultColor(46);

        adpMethod = new ArrayAdapter<ListItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adpMethod.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        // Items are added out of ID order and then sorted, so a list position need not equal its
        // ID; selection and reading therefore always go through toID.
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
        adpMethod.sort(new ListItemComparator());
        
        adpApply = new ArrayAdapter<ListItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adpApply.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_CLOSE), 0));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_HIGH), 1));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_LOW), 2));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_MEDIAN), 3));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_OPEN), 4));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_TYPICAL), 5));
        adpApply.add(new ListItem(kernel.loadString(R.string.IDS_WEIGHTEDCLOSE), 6));
        adpApply.sort(new ListItemComparator());

        adpStyle = new ArrayAdapter<ListItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adpStyle.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        // Style and width lists are not sorted, so they keep insertion order: Dash (ID 1) comes
        // before Solid (ID 0).
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
        adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

        adpWidth = new ArrayAdapter<ListItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adpWidth.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
        adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

        result = 0;	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.bollinger_dlg);
        stcTitle = (TextView)findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        // The title text is hidden only on a tablet running an SDK below M.
        stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() has to run before addTab on a TabHost obtained with findViewById.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.tabData);
        spec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec1);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("tag2");
            spec3.setContent(R.id.tabView);
            spec3.setIndicator(kernel.loadString(R.string.IDS_VIEW));
            tabHost.addTab(spec3);

        edtPeriod = (EditText)findViewById(R.id.edtPeriod);
        edtOffset = (EditText)findViewById(R.id.edtOffset);
        edtFluctuation = (EditText)findViewById(R.id.edtFluctuation);

        cmbMethod = (Spinner)findViewById(R.id.cmbMethod);
        cmbApply = (Spinner)findViewById(R.id.cmbApply);
        edtColor = (TextView)findViewById(R.id.edtColor);
        btnColor = (Button)findViewById(R.id.btnColor);
        cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
        cmbWidth = (Spinner)findViewById(R.id.cmbWidth);

       	// The picker callback writes the colour field at once, so a picked colour stays in the
       	// field even if this dialog is then cancelled.
       	btnColor.setOnClickListener(new View.OnClickListener() {
       		public void onClick(View v) {
       			ColorPickerDialog d = new ColorPickerDialog();
       			Bundle args = new Bundle();
       			args.putInt("color", color);
       			d.setArguments(args);
       		  	d.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
       		  		public void onValueChanged(int newColor) {
       		  			edtColor.setBackgroundColor(color = newColor);
       		  		}
       		  	});
       		  	d.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
   			}
        });
       	btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String s;
            	s = edtPeriod.getText().toString();
            	// Each failed check returns early and leaves the dialog open. Fields assigned
            	// earlier in the chain keep their new values; for example, a valid period with a
            	// bad offset still updates period. Period is checked as a long but stored with
            	// toInt.
            	if(!Common.DDV_IsLongValid(kernel, s, R.string.IDS_PERIOD)) return;
            	period = Common.toInt(s);

            	s = edtOffset.getText().toString();
            	if(!Common.DDV_IsIntValid(kernel, s, R.string.IDS_OFFSET)) return;
            	offset = Common.toInt(s);

            	s = edtFluctuation.getText().toString();
            	if(!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_FLUCTUATION)) return;
            	fluctuation = Common.toFloat(s);

            	// Maps each spinner's selected position back through its adapter to the stored ID.
            	// For example, choosing the Simple entry gives maType 0, wherever sorting placed
            	// it.
            	maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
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

        // Switching tabs hides the soft keyboard, so it does not stay open over fields that are no
        // longer shown.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
       		public void onTabChanged (String tabId){
       			hideKeyboard();
       		}
        });
        // Runs only after every view above has been looked up, because it writes into all of them.
        onInitDialog();
    }

    public void onInitDialog()
    {
    	stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_BOLLINGER));
    	
    	edtPeriod.setText(Common.toString(period));
    	edtOffset.setText(Common.toString(offset));
    	edtColor.setBackgroundColor(color);
    	edtFluctuation.setText(Common.toString(fluctuation, 3));
    	// setAdapter must come before setSelection. The loop selects the entry whose ID matches
    	// the field, so a maType of 2 selects the Smoothed entry. If no ID matches, the spinner
    	// keeps its initial selection.
    	cmbMethod.setAdapter(adpMethod);
    	for(int i = 0; i < adpMethod.getCount(); i++)
    		if(adpMethod.getItem(i).toID() == maType) {
    			cmbMethod.setSelection(i, true);
    			break;
    		}

    	cmbApply.setAdapter(adpApply);
    	for(int i = 0; i < adpApply.getCount(); i++)
    		if(adpApply.getItem(i).toID() == calcType) {
    			cmbApply.setSelection(i, true);
    			break;
    		}
    	
    	cmbStyle.setAdapter(adpStyle);
    	for(int i = 0; i < adpStyle.getCount(); i++)
    		if(adpStyle.getItem(i).toID() == style) {
    			cmbStyle.setSelection(i, true);
    			break;
    		}
    	
    	cmbWidth.setAdapter(adpWidth);
    	for(int i = 0; i < adpWidth.getCount(); i++)
    		if(adpWidth.getItem(i).toID() == width) {
    			cmbWidth.setSelection(i, true);
    			break;
    		}    	
    }

    /**
     * Uses the focused view's window token when there is one. Otherwise it asks to hide the
     * keyboard for each of the three edit fields.
     */
    void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getWindow().getCurrentFocus();
		if(focusedView != null)
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		else {
	        imm.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
	        imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
	        imm.hideSoftInputFromWindow(edtFluctuation.getWindowToken(), 0);
		}
    }

    /**
     * Copies an indicator's settings into the working fields; call it before the dialog is shown
     * so that onInitDialog displays them. Offset is read through getOffsetPure.
     */
    public void getProperty(Bollinger p)
    {
    	fluctuation = p.getFluctuation();
    	maType = p.getMAType();
    	calcType = p.getCalcType();
    	period = p.getPeriod();
    	offset = p.getOffsetPure();
    	color = p.getColor();
    	style = p.getStyle();
    	width = p.getWidth();
    }

    /**
     * Writes the working fields into p. After a cancel, these are the values from getProperty,
     * unless the colour picker or a partly validated OK has changed them.
     */
    public void putProperty(Bollinger p)
    {
    	p.setFluctuation(fluctuation);
    	p.setMAType(maType);
    	p.setCalcType(calcType);
    	p.setPeriod(period);
    	p.setOffset(offset);
    	p.setColor(color);
    	p.setStyle(style);
    	p.setWidth(width);
    }
}
