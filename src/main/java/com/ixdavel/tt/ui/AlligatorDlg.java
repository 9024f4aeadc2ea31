/*
 * Edits the settings of an Alligator indicator in a two-tab dialog: a data tab with periods,
 * offsets, averaging method and price source, and a view tab with colour, line style and width for
 * the jaws, teeth and lips lines. The fields are the shared state. getProperty copies an Alligator
 * into them, and onCreate then pushes them into the widgets through onInitDialog. The OK handler
 * validates the text boxes, reads the spinners back into the fields and sets result to 1. The
 * caller is expected to call putProperty only in that case, to write the fields back. Because
 * onCreate reads the fields, getProperty has to run before the dialog is first shown.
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
import com.ixdavel.tt.go.Alligator;
import com.ixdavel.tt.trans.Common;

/**
 * Jaws values map to the BA accessors of Alligator, teeth to RA and lips to GA, as getProperty and
 * putProperty show.
 */
public class AlligatorDlg extends CustomDialog {

	Button btnCancel, btnOK;
	Button btnJawsColor, btnTeethColor, btnLipsColor;
	Spinner cmbApply, cmbMethod;
	Spinner cmbJawsStyle, cmbJawsWidth;
	Spinner cmbTeethStyle, cmbTeethWidth;
	Spinner cmbLipsStyle, cmbLipsWidth;
	
	TextView stcTitle;
	TabHost tabHost;

	EditText edtJawsPeriod, edtJawsOffset;
	EditText edtTeethPeriod, edtTeethOffset;
	EditText edtLipsPeriod, edtLipsOffset;
	TextView edtJawsColor, edtTeethColor, edtLipsColor;

	/**
	 * Defaults for a fresh dialog; getProperty overwrites every one of these fields. The colour
	 * defaults use kernel, so they rely on it being set before field initializers run, which
	 * happens after the superclass constructor returns.
	 */
	int periodJaws = 13;
	int offsetJaws = 8;
	int colorJaws = kernel.getDefaultColor(42);
	int styleJaws = 0;
	int widthJaws = 1;

	int periodTeeth = 8;
	int offsetTeeth = 5;
	int colorTeeth = kernel.getDefaultColor(41);
	int styleTeeth = 0;
	int widthTeeth = 1;

	int periodLips = 5;
	int offsetLips = 3;
	int colorLips = kernel.getDefaultColor(40);
	int styleLips = 0;
	int widthLips = 1;
	
	/**
	 * maType and calcType hold list-item IDs, not spinner positions; the defaults 2 and 5 select
	 * the smoothed method and the typical price entry.
	 */
	int maType = 2;
	int calcType = 5;

    /**
     * Built once in the constructor and attached to the spinners in onInitDialog, so the adapters
     * outlive any recreation of the dialog's views.
     */
    ArrayAdapter<ListItem>	adpMethod, adpApply;
    ArrayAdapter<ListItem>	adpJawsStyle, adpJawsWidth;
    ArrayAdapter<ListItem>	adpTeethStyle, adpTeethWidth;
    ArrayAdapter<ListItem>	adpLipsStyle, adpLipsWidth;

	/**
	 * Stays 0 unless OK passes every validation; cancel leaves it untouched, so the caller tells
	 * OK from cancel by reading this after dismissal.
	 */
	public int result;

    /**
     * Builds every spinner adapter up front, pairing each display string with a numeric ID that
     * the indicator stores.
     */
    public AlligatorDlg(TTMain kernel) {
		// On a tablet layout a theme id of 0 is passed; otherwise the kernel supplies the theme.
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
		isChild = true;

		adpMethod = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL), 1));
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE), 0));
		adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SMOOTHED), 2));
		// Sorting reorders items away from insertion order, so positions and IDs no longer line
		// up. Code must therefore search by ID when selecting an item and read toID back from the
		// adapter when saving.
		adpMethod.sort(new ListItemComparator());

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

		adpJawsStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpJawsStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// Style IDs are 0 for solid and 1 for dash; width IDs are the pixel count, 1 to 3. These
		// two adapters are not sorted, so they keep insertion order.
		adpJawsStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpJawsStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		adpJawsWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpJawsWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpJawsWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpJawsWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpJawsWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		adpTeethStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpTeethStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpTeethStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpTeethStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		adpTeethWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpTeethWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpTeethWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpTeethWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpTeethWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		adpLipsStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpLipsStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpLipsStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpLipsStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		adpLipsWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpLipsWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpLipsWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpLipsWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpLipsWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		
		// Reset here so that a reused instance starts as not confirmed.
		result = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every widget lookup below depends on this layout having been set first.
		setContentView(R.layout.alligator_dlg);

		stcTitle = (TextView)findViewById(R.id.stcTitle);	
		// The window title takes the layout's initial text. onInitDialog later replaces only the
		// TextView's text, not the window title.
		setTitle(stcTitle.getText());
		// The in-layout title is hidden only on tablets running below API 23; everywhere else it
		// is shown.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

		// setup() must precede addTab when the TabHost is found in a layout rather than hosted by
		// a TabActivity.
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

		edtJawsPeriod = (EditText)findViewById(R.id.edtJawsPeriod);
		edtJawsOffset = (EditText)findViewById(R.id.edtJawsOffset);
		edtTeethPeriod = (EditText)findViewById(R.id.edtTeethPeriod);
		edtTeethOffset = (EditText)findViewById(R.id.edtTeethOffset);
		edtLipsPeriod = (EditText)findViewById(R.id.edtLipsPeriod);
		edtLipsOffset = (EditText)findViewById(R.id.edtLipsOffset);
		cmbMethod = (Spinner)findViewById(R.id.cmbMethod);
		cmbApply = (Spinner)findViewById(R.id.cmbApply);
		edtJawsColor = (TextView)findViewById(R.id.edtJawsColor);
		btnJawsColor = (Button)findViewById(R.id.btnJawsColor);
		cmbJawsStyle = (Spinner)findViewById(R.id.cmbJawsStyle);
		cmbJawsWidth = (Spinner)findViewById(R.id.cmbJawsWidth);
		edtTeethColor = (TextView)findViewById(R.id.edtTeethColor);
		btnTeethColor = (Button)findViewById(R.id.btnTeethColor);
		cmbTeethStyle = (Spinner)findViewById(R.id.cmbTeethStyle);
		cmbTeethWidth = (Spinner)findViewById(R.id.cmbTeethWidth);
		edtLipsColor = (TextView)findViewById(R.id.edtLipsColor);
		btnLipsColor = (Button)findViewById(R.id.btnLipsColor);
		cmbLipsStyle = (Spinner)findViewById(R.id.cmbLipsStyle);
		cmbLipsWidth = (Spinner)findViewById(R.id.cmbLipsWidth);

		// Each colour button opens a picker seeded with the current colour. The chosen colour is
		// stored in the field and painted as the swatch background in one step, so the swatch
		// always matches what putProperty will write.
		btnJawsColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorJaws);
				dlg.setArguments(args);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtJawsColor.setBackgroundColor(colorJaws = color);
					}
				});
				dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnTeethColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorTeeth);
				dlg.setArguments(args);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtTeethColor.setBackgroundColor(colorTeeth = color);
					}
				});
				dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnLipsColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle args = new Bundle();
				args.putInt("color", colorLips);
				dlg.setArguments(args);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtLipsColor.setBackgroundColor(colorLips = color);
					}
				});
				dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});

		btnOK = (Button)findViewById(R.id.btnOK);
		// Fields are validated and assigned in order, jaws to lips. A failed check returns early,
		// leaving the dialog open and result at 0, while fields parsed before the failure already
		// hold their new values.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = edtJawsPeriod.getText().toString();
				// Periods go through the long check and offsets through the int check; both are
				// then converted with toInt.
				if (!Common.DDV_IsLongValid(kernel, str, R.string.IDS_JAWS_PERIOD))
					return;
				periodJaws = Common.toInt(str);	

				str = edtJawsOffset.getText().toString();
				if (!Common.DDV_IsIntValid(kernel, str, R.string.IDS_JAWS_OFFSET))
					return;
				offsetJaws = Common.toInt(str);

				str = edtTeethPeriod.getText().toString();
				if (!Common.DDV_IsLongValid(kernel, str, R.string.IDS_TEETH_PERIOD))
					return;
				periodTeeth = Common.toInt(str);	

				str = edtTeethOffset.getText().toString();
				if (!Common.DDV_IsIntValid(kernel, str, R.string.IDS_TEETH_OFFSET))
					return;
				offsetTeeth = Common.toInt(str);

				str = edtLipsPeriod.getText().toString();
				if (!Common.DDV_IsLongValid(kernel, str, R.string.IDS_LIPS_PERIOD))
					return;
				periodLips = Common.toInt(str);	

				str = edtLipsOffset.getText().toString();
				if (!Common.DDV_IsIntValid(kernel, str, R.string.IDS_LIPS_OFFSET))
					return;
				offsetLips = Common.toInt(str);

				// Spinner positions are turned into stored IDs through the same sorted adapter.
				// For example, if the sorted method list puts smoothed at position 2, selecting it
				// yields ID 2 regardless of insertion order.
				maType = adpMethod.getItem(cmbMethod.getSelectedItemPosition()).toID();
				calcType = adpApply.getItem(cmbApply.getSelectedItemPosition()).toID();
				styleJaws = adpJawsStyle.getItem(cmbJawsStyle.getSelectedItemPosition()).toID();
				widthJaws = adpJawsWidth.getItem(cmbJawsWidth.getSelectedItemPosition()).toID();
				styleTeeth = adpTeethStyle.getItem(cmbTeethStyle.getSelectedItemPosition()).toID();
				widthTeeth = adpTeethWidth.getItem(cmbTeethWidth.getSelectedItemPosition()).toID();
				styleLips = adpLipsStyle.getItem(cmbLipsStyle.getSelectedItemPosition()).toID();
				widthLips = adpLipsWidth.getItem(cmbLipsWidth.getSelectedItemPosition()).toID();
				
				// Set before dismiss() so that a dismiss listener already sees the confirmed
				// state.
				result = 1;
				dismiss();
			}
		});

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss(), so any cancel listener fires and result keeps
				// its 0.
				cancel();
			}
		});

		// Switching tabs hides the soft keyboard so it does not cover the view tab's controls.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				hideKeyboard();
			}
		});

		// Runs after all widgets are found, because it writes into every one of them.
		onInitDialog();
	}
	
	/**
	 * Copies the fields into the widgets. Numbers become text, and colours become swatch
	 * backgrounds.
	 */
	public void onInitDialog() {
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_ALLIGATOR));

		edtJawsPeriod.setText(Common.toString(periodJaws));
		edtJawsOffset.setText(Common.toString(offsetJaws));
		edtTeethPeriod.setText(Common.toString(periodTeeth));
		edtTeethOffset.setText(Common.toString(offsetTeeth));
		edtLipsPeriod.setText(Common.toString(periodLips));
		edtLipsOffset.setText(Common.toString(offsetLips));
		cmbMethod.setAdapter(adpMethod);
		// Linear search for the item whose ID matches the stored value. If no ID matches, no
		// selection is made and the spinner keeps its default first item. The same pattern repeats
		// for each spinner below.
		for (int i = 0; i < adpMethod.getCount(); i++) {
			if (adpMethod.getItem(i).toID() == maType) {
				cmbMethod.setSelection(i, true);
				break;
			}
		}
		cmbApply.setAdapter(adpApply);
		for (int i = 0; i < adpApply.getCount(); i++) {
			if (adpApply.getItem(i).toID() == calcType) {
				cmbApply.setSelection(i, true);
				break;
			}
		}
		// The swatches are plain TextViews, so the colour lives only in the field and this
		// background.
		edtJawsColor.setBackgroundColor(colorJaws);
		edtTeethColor.setBackgroundColor(colorTeeth);
		edtLipsColor.setBackgroundColor(colorLips);
		cmbJawsStyle.setAdapter(adpJawsStyle);
		for (int i = 0; i < adpJawsStyle.getCount(); i++) {
			if (adpJawsStyle.getItem(i).toID() == styleJaws) {
				cmbJawsStyle.setSelection(i, true);
				break;
			}
		}
		cmbJawsWidth.setAdapter(adpJawsWidth);
		for (int i = 0; i < adpJawsWidth.getCount(); i++) {
			if (adpJawsWidth.getItem(i).toID() == widthJaws) {
				cmbJawsWidth.setSelection(i, true);
				break;
			}
		}
		cmbTeethStyle.setAdapter(adpTeethStyle);
		for (int i = 0; i < adpTeethStyle.getCount(); i++) {
			if (adpTeethStyle.getItem(i).toID() == styleTeeth) {
				cmbTeethStyle.setSelection(i, true);
				break;
			}
		}
		cmbTeethWidth.setAdapter(adpTeethWidth);
		for (int i = 0; i < adpTeethWidth.getCount(); i++) {
			if (adpTeethWidth.getItem(i).toID() == widthTeeth) {
				cmbTeethWidth.setSelection(i, true);
				break;
			}
		}
		cmbLipsStyle.setAdapter(adpLipsStyle);
		for (int i = 0; i < adpLipsStyle.getCount(); i++) {
			if (adpLipsStyle.getItem(i).toID() == styleLips) {
				cmbLipsStyle.setSelection(i, true);
				break;
			}
		}
		cmbLipsWidth.setAdapter(adpLipsWidth);
		for (int i = 0; i < adpLipsWidth.getCount(); i++) {
			if (adpLipsWidth.getItem(i).toID() == widthLips) {
				cmbLipsWidth.setSelection(i, true);
				break;
			}
		}		
	}

	/**
	 * The soft keyboard is hidden through the token of the focused view's window.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getWindow().getCurrentFocus();
		if (view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		else {
			imm.hideSoftInputFromWindow(edtJawsPeriod.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtJawsOffset.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtTeethPeriod.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtTeethOffset.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtLipsPeriod.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtLipsOffset.getWindowToken(), 0);
		}
	}
	
	/**
	 * Loads every indicator setting into the dialog's fields. Call it before show() so
	 * onInitDialog displays the indicator's values instead of the defaults.
	 */
	public void getProperty(Alligator ind) {
		maType = ind.getMAType();
		calcType = ind.getCalcType();
		periodJaws = ind.getBAPeriod();
		offsetJaws = ind.getBAOffset();
		periodTeeth = ind.getRAPeriod();
		offsetTeeth = ind.getRAOffset();
		periodLips = ind.getGAPeriod();
		offsetLips = ind.getGAOffset();
		colorJaws = ind.getBAColor();
		styleJaws = ind.getBAStyle();
		widthJaws = ind.getBAWidth();
		colorTeeth = ind.getRAColor();
		styleTeeth = ind.getRAStyle();
		widthTeeth = ind.getRAWidth();
		colorLips = ind.getGAColor();
		styleLips = ind.getGAStyle();
		widthLips = ind.getGAWidth();
	}

	/**
	 * Writes all seventeen fields back to the indicator unconditionally. Callers check result == 1
	 * first so a cancelled dialog does not apply its values.
	 */
	public void putProperty(Alligator ind) {
		ind.setMAType(maType);
		ind.setCalcType(calcType);
		ind.setBAPeriod(periodJaws);
		ind.setBAOffset(offsetJaws);
		ind.setRAPeriod(periodTeeth);
		ind.setRAOffset(offsetTeeth);
		ind.setGAPeriod(periodLips);
		ind.setGAOffset(offsetLips);
		ind.setBAColor(colorJaws);
		ind.setBAStyle(styleJaws);
		ind.setBAWidth(widthJaws);
		ind.setRAColor(colorTeeth);
		ind.setRAStyle(styleTeeth);
		ind.setRAWidth(widthTeeth);
		ind.setGAColor(colorLips);
		ind.setGAStyle(styleLips);
		ind.setGAWidth(widthLips);
	}
}
