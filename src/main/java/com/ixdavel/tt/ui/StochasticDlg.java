/*
 * Edits the settings of a Stochastic indicator in a two-tab dialog: three periods, an offset and
 * an averaging method on one tab, and colour, line style and width of the quick and slow lines on
 * the other. The plain int fields are the state shared between the indicator and the widgets.
 * getProperty fills them from an indicator, onCreate finds the views and then onInitDialog copies
 * the fields into them. OK validates the text fields, reads every widget back into the fields,
 * sets result to 1 and dismisses, so a caller can test result and write the values back with
 * putProperty.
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
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.Stochastic;
import com.ixdavel.tt.trans.Common;

public class StochasticDlg extends CustomDialog {
	/**
	 * Defaults used until getProperty overwrites them; onInitDialog displays whatever these hold
	 * when the dialog is created.
	 */
	int periodQuick = 5;
	int periodSlow = 3;
	int periodBase = 3;
	int offset = 0;
	int maType = 0;
	
	/**
	 * Colours are taken from the owner in the constructor and replaced immediately when a colour
	 * is picked, not only on OK.
	 */
	int colorQuick;
	int colorSlow;
	int styleQuick = 0;
	int styleSlow = 1;
	int widthQuick = 1;
	int widthSlow = 1;
	
	EditText edtPeriodQuick;
	EditText edtPeriodSlow;
	EditText edtPeriodBase;
	EditText edtOffset;
	Spinner cmbMethod;
	
	TextView edtColorQuick;
	Button btnColorQuick;
	Spinner cmbStyleQuick;
	Spinner cmbWidthQuick;
	
	TextView edtColorSlow;
	Button btnColorSlow;
	Spinner cmbStyleSlow;
	Spinner cmbWidthSlow;
	
	/**
	 * Each adapter holds ListItem entries whose toID value is what gets stored in the matching int
	 * field, so a spinner position never gets stored directly.
	 */
	ArrayAdapter<ListItem> adpMethod;
	ArrayAdapter<ListItem> adpStyleQuick;
	ArrayAdapter<ListItem> adpWidthQuick;
	ArrayAdapter<ListItem> adpStyleSlow;
	ArrayAdapter<ListItem> adpWidthSlow;
	
	Button btnOK;
	Button btnCancel;

    TextView stcTitle;
	TabHost tabHost;

	/**
	 * Stays 0 on cancel or when validation fails; only the OK handler sets it to 1 after every
	 * field has been read.
	 */
	public int result = 0;

	public StochasticDlg(TTMain owner) {
		// When the owner reports isTabled the dialog passes theme 0, otherwise the owner's theme
		// id.
		super(owner, owner.isTabled?0:owner.getThemeId(true));
		isChild=true;
		
		colorQuick = owner.getDefaultColor(51);
		colorSlow = owner.getDefaultColor(41);
		
		adpMethod = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
	    adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
	    adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
	    adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
	    adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
	    // Only the method list is sorted, so its positions depend on ListItemComparator rather
	    // than the order of the add calls; onInitDialog finds the selection by id because of this.
	    adpMethod.sort(new ListItemComparator());
	    
	    // The style and width lists are not sorted and keep the order they were added in.
	    adpStyleQuick = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
	    adpStyleQuick.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
	    adpStyleQuick.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
	    adpStyleQuick.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
	    adpWidthQuick = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
	    adpWidthQuick.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
	    adpWidthQuick.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
	    adpWidthQuick.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
	    adpWidthQuick.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
	    adpStyleSlow = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
	    adpStyleSlow.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
	    adpStyleSlow.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
	    adpStyleSlow.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
	    adpWidthSlow = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
	    adpWidthSlow.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
	    adpWidthSlow.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
	    adpWidthSlow.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
	    adpWidthSlow.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.stochastic_dlg);
	    
	    stcTitle = (TextView)findViewById(R.id.stcTitle);
	    setTitle(stcTitle.getText());
	    // The title view is hidden only when the owner is tabled and the platform is older than
	    // Android M; the text is still passed to setTitle above.
	    if(kernel.isTabled && Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
	        stcTitle.setVisibility(View.GONE);
	    } else {
	        stcTitle.setVisibility(View.VISIBLE);
	    }
	    
	    // setup() must run before addTab when the TabHost is found by id rather than hosted in a
	    // TabActivity.
	    tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();
        /*
         * Tab [Data]
         */
       
        TabSpec spec1=tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.tabData);
        spec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec1);
        /*
         * Tab [View]
         */
        TabSpec spec2=tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.tabView);
        spec2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec2);
	    
	    edtPeriodQuick = (EditText)findViewById(R.id.edtPeriodQuick);
	    edtPeriodSlow = (EditText)findViewById(R.id.edtPeriodSlow);
	    edtPeriodBase = (EditText)findViewById(R.id.edtPeriodBase);
	    edtOffset = (EditText)findViewById(R.id.edtOffset);
	    cmbMethod = (Spinner)findViewById(R.id.cmbMethod);
	    
	    edtColorQuick = (TextView)findViewById(R.id.edtColorQuick);
	    btnColorQuick = (Button)findViewById(R.id.btnColorQuick);
	    cmbStyleQuick = (Spinner)findViewById(R.id.cmbStyleQuick);
	    cmbWidthQuick = (Spinner)findViewById(R.id.cmbWidthQuick);
        edtColorSlow = (TextView)findViewById(R.id.edtColorSlow);
        btnColorSlow = (Button)findViewById(R.id.btnColorSlow);
        cmbStyleSlow = (Spinner)findViewById(R.id.cmbStyleSlow);
        cmbWidthSlow = (Spinner)findViewById(R.id.cmbWidthSlow);
        
        btnColorQuick.setOnClickListener(new Button.OnClickListener() {
    		@Override
    		public void onClick(View v) {
                ColorPickerDialog dlg=new ColorPickerDialog();
                
                Bundle b=new Bundle();
                // The current colour is handed to the picker through its arguments bundle so it
                // opens on that value.
                b.putInt("color", colorQuick);
                dlg.setArguments(b);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener(){
					@Override
					public void onValueChanged(int color) {
						// The assignment inside the call both stores the picked colour and paints
						// the preview swatch; Cancel does not undo it.
						edtColorQuick.setBackgroundColor(colorQuick=color);
					}
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
    		}
	    });
        
        btnColorSlow.setOnClickListener(new Button.OnClickListener() {
    		@Override
    		public void onClick(View v) {
                ColorPickerDialog dlg=new ColorPickerDialog();
                Bundle b=new Bundle();
                b.putInt("color", colorSlow);
                dlg.setArguments(b);
                dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener(){
					@Override
					public void onValueChanged(int color) {
						edtColorSlow.setBackgroundColor(colorSlow=color);
					}
                });
                dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
    		}
	    });
	    btnOK = (Button)findViewById(R.id.btnOK);
	    btnOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each text field is checked and converted in turn; a failed check returns early,
				// leaving the dialog open and result at 0, though fields checked before it have
				// already been updated.
				String sPeriodQuick = edtPeriodQuick.getText().toString();
		        if(!Common.DDV_IsLongValid(kernel, sPeriodQuick, R.string.IDS_PERIOD_QUICK))
		        	return;
		        
		        periodQuick = Common.toInt(sPeriodQuick);
		        
				String sPeriodSlow = edtPeriodSlow.getText().toString();
		        if(!Common.DDV_IsLongValid(kernel, sPeriodSlow, R.string.IDS_PERIOD_SLOW))
		        	return;
		        
		        periodSlow = Common.toInt(sPeriodSlow);
		        
				String sPeriodBase = edtPeriodBase.getText().toString();
		        if(!Common.DDV_IsLongValid(kernel, sPeriodBase, R.string.IDS_PERIOD_BASE))
		        	return;
		        
		        periodBase = Common.toInt(sPeriodBase);
		        
				String sOffset = edtOffset.getText().toString();
		        // The offset goes through the int check while the three periods use the long
		        // check.
		        if(!Common.DDV_IsIntValid(kernel, sOffset, R.string.IDS_OFFSET))
		        	return;
		        
		        offset = Common.toInt(sOffset);
		        
		        // Spinner positions are mapped back to stored ids through the adapters; for
		        // example, choosing the entry labelled with IDS_MA_SMOOTHED stores 2 whatever
		        // position sorting gave it.
		        maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
		        styleQuick = adpStyleQuick.getItem(cmbStyleQuick.getSelectedItemPosition()).toID();
		        widthQuick = adpWidthQuick.getItem(cmbWidthQuick.getSelectedItemPosition()).toID();
		        styleSlow = adpStyleSlow.getItem(cmbStyleSlow.getSelectedItemPosition()).toID();
		        widthSlow = adpWidthSlow.getItem(cmbWidthSlow.getSelectedItemPosition()).toID();
       			
				result = 1;
		        dismiss();
			}
		});
	    btnCancel = (Button)findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() leaves result at 0 so a caller can tell the dialog was not confirmed.
				cancel();
			}
		});
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				// Switching tabs can leave the soft keyboard open for a field that is no longer
				// visible, so it is hidden on every tab change.
				hideKeyboard();
			}
	    });
	    // Runs last so every view field above is already bound before onInitDialog writes to it.
	    onInitDialog();
	}
	/**
	 * Pushes the current field values into the widgets. Each spinner selection is found by
	 * matching toID against the stored value; for example, with maType 1 the loop stops at the
	 * item built from IDS_MA_EXPONENTIAL at its sorted position. If no item matches, the loop
	 * selects nothing and the spinner keeps its current position.
	 */
	public void onInitDialog() {
	    stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_STOCHASTIC));
	    edtPeriodQuick.setText(Common.toString(periodQuick));
	    edtPeriodSlow.setText(Common.toString(periodSlow));
	    edtPeriodBase.setText(Common.toString(periodBase));
	    edtOffset.setText(Common.toString(offset));
	    
	    // The adapter must be attached before setSelection, since positions refer to the adapter's
	    // items.
	    cmbMethod.setAdapter(adpMethod);
	    for(int i = 0; i< adpMethod.getCount(); i++) {
	    	if(adpMethod.getItem(i).toID() == maType) {
	    		cmbMethod.setSelection(i, true);
	    		break;
	    	}
	    }
	    
	    edtColorQuick.setBackgroundColor(colorQuick);
	    cmbStyleQuick.setAdapter(adpStyleQuick);
	    for(int i = 0; i< adpStyleQuick.getCount(); i++) {
	    	if(adpStyleQuick.getItem(i).toID() == styleQuick) {
	    		cmbStyleQuick.setSelection(i, true);
	    		break;
	    	}
	    }
	    cmbWidthQuick.setAdapter(adpWidthQuick);
	    for(int i = 0; i< adpWidthQuick.getCount(); i++) {
	    	if(adpWidthQuick.getItem(i).toID() == widthQuick) {
	    		cmbWidthQuick.setSelection(i, true);
	    		break;
	    	}
	    }
        
	    edtColorSlow.setBackgroundColor(colorSlow);
        cmbStyleSlow.setAdapter(adpStyleSlow);
	    for(int i = 0; i< adpStyleSlow.getCount(); i++) {
	    	if(adpStyleSlow.getItem(i).toID() == styleSlow) {
	    		cmbStyleSlow.setSelection(i, true);
	    		break;
	    	}
	    }
        cmbWidthSlow.setAdapter(adpWidthSlow);
	    for(int i = 0; i< adpWidthSlow.getCount(); i++) {
	    	if(adpWidthSlow.getItem(i).toID() == widthSlow) {
	    		cmbWidthSlow.setSelection(i, true);
	    		break;
	    	}
	    }
	}
    /**
     * Hides the soft keyboard via the focused view's window token; when nothing has focus it tries
     * the token of each of the four edit fields instead.
     */
    void hideKeyboard() {
        InputMethodManager imm=(InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v=getWindow().getCurrentFocus();
        if(v!=null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        else {
        	imm.hideSoftInputFromWindow(edtPeriodQuick.getWindowToken(), 0);
        	imm.hideSoftInputFromWindow(edtPeriodSlow.getWindowToken(), 0);
        	imm.hideSoftInputFromWindow(edtPeriodBase.getWindowToken(), 0);
        	imm.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
        }
    }
    
    /**
     * Copies every setting from the indicator into the fields; call it before the dialog is
     * created so onInitDialog shows these values rather than the defaults.
     */
    public void getProperty(Stochastic ind) {
        periodQuick = ind.getPeriodQuick();
        periodSlow = ind.getPeriodSlow();
        periodBase = ind.getPeriodBase();
        offset = ind.getOffset();
        maType = ind.getMAType();
        
        colorQuick = ind.getColorQuick();
        colorSlow = ind.getColorSlow();
        styleQuick = ind.getStyleQuick();
        styleSlow = ind.getStyleSlow();
        widthQuick = ind.getWidthQuick();
        widthSlow = ind.getWidthSlow();
    }
    /**
     * Writes every field back into the indicator, then refreshes the caption of its Y provider
     * from getChartName so the chart label matches the new settings.
     */
    public void putProperty(Stochastic ind) {
        ind.setPeriodQuick(periodQuick);
        ind.setPeriodSlow(periodSlow);
        ind.setPeriodBase(periodBase);
        ind.setOffset(offset);
        ind.setMAType(maType);

        ind.setColorQuick(colorQuick);
        ind.setColorSlow(colorSlow);
        ind.setStyleQuick(styleQuick);
        ind.setStyleSlow(styleSlow);
        ind.setWidthQuick(widthQuick);
        ind.setWidthSlow(widthSlow);
        ind.getYProvider().setCaption(ind.getChartName());
    }
}
