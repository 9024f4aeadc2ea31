/*
 * Shows a two-tab dialog for editing Ichimoku indicator settings: three periods, plus a color,
 * style and width for each of the TS, KS and CS lines and the UK and DK hatches. The constructor
 * fills the fields with defaults and builds the spinner adapters. getProperty can then overwrite
 * the fields from an Ichimoku item before the dialog is shown. onCreate looks up the widgets,
 * wires the listeners and calls onInitDialog, which copies the fields into the widgets. Colors are
 * stored the moment they are picked, while periods, styles and widths are read only when OK passes
 * validation, which sets result to 1 so putProperty can copy the fields back to an item.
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
import com.ixdavel.tt.go.Ichimoku;
import com.ixdavel.tt.trans.Common;

//! ichimoku
public class IchimokuDlg extends CustomDialog {
	public IchimokuDlg(TTMain k) {
		// On a tablet (kernel.isTabled) theme id 0 is passed to the parent; otherwise the theme
		// comes from kernel.getThemeId(true).
		super(k, k.isTabled ? 0 : k.getThemeId(true));
		isChild = true;
		// Default periods 9, 26 and 52 stay in effect unless getProperty replaces them before the
		// dialog is created.
		periodTS = 9;
		periodKS = 26;
		periodSSB = 52;
		// Default colors come from kernel.getDefaultColor by index. The lines default to style 0
		// (solid) and the two hatches to style 1 (dash), all at width 1.
		colorTS = k.getDefaultColor(41);
		styleTS = 0;
		widthTS = 1;
		colorKS = k.getDefaultColor(42);
		styleKS = 0;
		widthKS = 1;
		colorCS = k.getDefaultColor(40);
		styleCS = 0;
		widthCS = 1;
		colorUK = k.getDefaultColor(47);
		styleUK = 1;
		widthUK = 1;
		colorDK = k.getDefaultColor(48);
		styleDK = 1;
		widthDK = 1;
		// style items: id 1 = dash, id 0 = solid
		adpStyleTS = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		// Each of the ten spinners gets its own adapter. The adapter is also used to map a spinner
		// position back to its stored ID. Dash is added first, so position 0 means ID 1 and
		// position 1 means ID 0; in the width adapters the ID equals the pixel count, 1 to 3.
		adpStyleTS.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyleTS.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyleTS.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		adpWidthTS = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidthTS.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidthTS.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidthTS.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidthTS.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		adpStyleKS = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyleKS.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyleKS.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyleKS.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		adpWidthKS = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidthKS.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidthKS.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidthKS.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidthKS.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		adpStyleCS = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyleCS.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyleCS.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyleCS.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		adpWidthCS = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidthCS.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidthCS.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidthCS.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidthCS.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		adpStyleUK = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyleUK.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyleUK.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyleUK.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		adpWidthUK = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidthUK.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidthUK.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidthUK.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidthUK.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		adpStyleDK = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyleDK.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpStyleDK.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyleDK.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));
		adpWidthDK = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidthDK.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpWidthDK.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidthDK.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidthDK.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));
		// result stays 0 unless OK passes validation, so a cancelled or dismissed dialog reads as
		// not accepted.
		result = 0;
	}

	/**
	 * The suppression covers the TabHost API used below, which the platform has deprecated.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ichimoku_dlg);
		stcTitle = findViewById(R.id.stcTitle);
		setTitle(stcTitle.getText());
		// The title view is hidden only on a tablet running below API 23 (M); in every other case
		// it stays visible.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);
		tabHost = findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is obtained with findViewById rather
		// than from a TabActivity.
		tabHost.setup();
		TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
		spec1.setContent(R.id.tabData);
		spec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
		tabHost.addTab(spec1);
		TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
		spec2.setContent(R.id.tabView);
		spec2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
		tabHost.addTab(spec2);
		edtPeriodTS = findViewById(R.id.edtPeriodTS);
		edtPeriodKS = findViewById(R.id.edtPeriodKS);
		edtPeriodSSB = findViewById(R.id.edtPeriodSSB);
		edtColorTS = findViewById(R.id.edtColorTS);
		btnColorTS = findViewById(R.id.btnColorTS);
		cmbStyleTS = findViewById(R.id.cmbStyleTS);
		cmbWidthTS = findViewById(R.id.cmbWidthTS);
		edtColorKS = findViewById(R.id.edtColorKS);
		btnColorKS = findViewById(R.id.btnColorKS);
		cmbStyleKS = findViewById(R.id.cmbStyleKS);
		cmbWidthKS = findViewById(R.id.cmbWidthKS);
		edtColorCS = findViewById(R.id.edtColorCS);
		btnColorCS = findViewById(R.id.btnColorCS);
		cmbStyleCS = findViewById(R.id.cmbStyleCS);
		cmbWidthCS = findViewById(R.id.cmbWidthCS);
		edtColorUK = findViewById(R.id.edtColorUK);
		btnColorUK = findViewById(R.id.btnColorUK);
		cmbStyleUK = findViewById(R.id.cmbStyleUK);
		cmbWidthUK = findViewById(R.id.cmbWidthUK);
		edtColorDK = findViewById(R.id.edtColorDK);
		btnColorDK = findViewById(R.id.btnColorDK);
		cmbStyleDK = findViewById(R.id.cmbStyleDK);
		cmbWidthDK = findViewById(R.id.cmbWidthDK);
		// Opens the color picker seeded with the current colorTS through the "color" argument. The
		// picker's callback stores the new color and repaints the swatch at once, without waiting
		// for OK.
		btnColorTS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ColorPickerDialog dialog = new ColorPickerDialog();
				Bundle arguments = new Bundle();
				arguments.putInt("color", colorTS);
				dialog.setArguments(arguments);
				dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						// The assignment expression updates colorTS and passes the same value as
						// the swatch background.
						edtColorTS.setBackgroundColor(colorTS = color);
					}
				});
				dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		// The KS, CS, UK and DK buttons repeat the TS pattern, each reading and writing only its
		// own color field and swatch.
		btnColorKS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ColorPickerDialog dialog = new ColorPickerDialog();
				Bundle arguments = new Bundle();
				arguments.putInt("color", colorKS);
				dialog.setArguments(arguments);
				dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorKS.setBackgroundColor(colorKS = color);
					}
				});
				dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnColorCS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ColorPickerDialog dialog = new ColorPickerDialog();
				Bundle arguments = new Bundle();
				arguments.putInt("color", colorCS);
				dialog.setArguments(arguments);
				dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorCS.setBackgroundColor(colorCS = color);
					}
				});
				dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnColorUK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ColorPickerDialog dialog = new ColorPickerDialog();
				Bundle arguments = new Bundle();
				arguments.putInt("color", colorUK);
				dialog.setArguments(arguments);
				dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorUK.setBackgroundColor(colorUK = color);
					}
				});
				dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnColorDK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ColorPickerDialog dialog = new ColorPickerDialog();
				Bundle arguments = new Bundle();
				arguments.putInt("color", colorDK);
				dialog.setArguments(arguments);
				dialog.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
					@Override
					public void onValueChanged(int color) {
						edtColorDK.setBackgroundColor(colorDK = color);
					}
				});
				dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});
		btnOK = findViewById(R.id.btnOK);
		// Checks the periods in the order TS, KS, SSB and stops at the first text
		// Common.DDV_IsLongValid rejects, passing that field's label resource to it. The return
		// comes before the spinners are read or result is set, so the dialog stays open.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String text;
				text = edtPeriodTS.getText().toString();
				if (!Common.DDV_IsLongValid(kernel, text, R.string.IDS_PERIOD_TS))
					return;
				// The text is converted only after validation has accepted it.
				periodTS = Common.toInt(text);
				text = edtPeriodKS.getText().toString();
				if (!Common.DDV_IsLongValid(kernel, text, R.string.IDS_PERIOD_KS))
					return;
				periodKS = Common.toInt(text);
				text = edtPeriodSSB.getText().toString();
				if (!Common.DDV_IsLongValid(kernel, text, R.string.IDS_PERIOD_SSB))
					return;
				periodSSB = Common.toInt(text);
				// Each spinner's selected position is turned back into an ID through the same
				// adapter onInitDialog attached. For example, choosing "solid" (position 1) in
				// cmbStyleTS gives styleTS = 0.
				styleTS = adpStyleTS.getItem(cmbStyleTS.getSelectedItemPosition()).toID();
				widthTS = adpWidthTS.getItem(cmbWidthTS.getSelectedItemPosition()).toID();
				styleKS = adpStyleKS.getItem(cmbStyleKS.getSelectedItemPosition()).toID();
				widthKS = adpWidthKS.getItem(cmbWidthKS.getSelectedItemPosition()).toID();
				styleCS = adpStyleCS.getItem(cmbStyleCS.getSelectedItemPosition()).toID();
				widthCS = adpWidthCS.getItem(cmbWidthCS.getSelectedItemPosition()).toID();
				styleUK = adpStyleUK.getItem(cmbStyleUK.getSelectedItemPosition()).toID();
				widthUK = adpWidthUK.getItem(cmbWidthUK.getSelectedItemPosition()).toID();
				styleDK = adpStyleDK.getItem(cmbStyleDK.getSelectedItemPosition()).toID();
				widthDK = adpWidthDK.getItem(cmbWidthDK.getSelectedItemPosition()).toID();
				// result is set just before dismiss(), so anyone watching the dismissal sees 1
				// only for an accepted dialog.
				result = 1;
				dismiss();
			}
		});
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// cancel() leaves result at 0, so none of the OK-side reads have happened.
				cancel();
			}
		});
		// Hides the soft keyboard on every tab switch, so a keyboard opened from a period field
		// does not stay up over the other tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				hideKeyboard();
			}
		});
		// Runs only after every widget has been looked up above, because onInitDialog dereferences
		// all of them.
		onInitDialog();
	}

	/**
	 * Copies the current fields into the widgets. Each spinner gets its adapter and is then set to
	 * the first item whose ID matches the field. For example, styleTS = 0 stops the loop at index
	 * 1 ("solid"). If no item matches, such as a width of 5, no setSelection call happens and the
	 * spinner keeps its default first item.
	 */
	public void onInitDialog() {
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_ICHIMOKU));
		edtPeriodTS.setText(Common.toString(periodTS));
		edtPeriodKS.setText(Common.toString(periodKS));
		edtPeriodSSB.setText(Common.toString(periodSSB));
		edtColorTS.setBackgroundColor(colorTS);
		edtColorKS.setBackgroundColor(colorKS);
		edtColorCS.setBackgroundColor(colorCS);
		edtColorUK.setBackgroundColor(colorUK);
		edtColorDK.setBackgroundColor(colorDK);
		cmbStyleTS.setAdapter(adpStyleTS);
		for (int i = 0; i < adpStyleTS.getCount(); i++)
			if (adpStyleTS.getItem(i).toID() == styleTS) {
				// The break ends the search at the first match, so IDs are expected to be unique
				// within each adapter.
				cmbStyleTS.setSelection(i, true);
				break;
			}
		cmbWidthTS.setAdapter(adpWidthTS);
		for (int i = 0; i < adpWidthTS.getCount(); i++)
			if (adpWidthTS.getItem(i).toID() == widthTS) {
				cmbWidthTS.setSelection(i, true);
				break;
			}
		cmbStyleKS.setAdapter(adpStyleKS);
		for (int i = 0; i < adpStyleKS.getCount(); i++)
			if (adpStyleKS.getItem(i).toID() == styleKS) {
				cmbStyleKS.setSelection(i, true);
				break;
			}
		cmbWidthKS.setAdapter(adpWidthKS);
		for (int i = 0; i < adpWidthKS.getCount(); i++)
			if (adpWidthKS.getItem(i).toID() == widthKS) {
				cmbWidthKS.setSelection(i, true);
				break;
			}
		cmbStyleCS.setAdapter(adpStyleCS);
		for (int i = 0; i < adpStyleCS.getCount(); i++)
			if (adpStyleCS.getItem(i).toID() == styleCS) {
				cmbStyleCS.setSelection(i, true);
				break;
			}
		cmbWidthCS.setAdapter(adpWidthCS);
		for (int i = 0; i < adpWidthCS.getCount(); i++)
			if (adpWidthCS.getItem(i).toID() == widthCS) {
				cmbWidthCS.setSelection(i, true);
				break;
			}
		cmbStyleUK.setAdapter(adpStyleUK);
		for (int i = 0; i < adpStyleUK.getCount(); i++)
			if (adpStyleUK.getItem(i).toID() == styleUK) {
				cmbStyleUK.setSelection(i, true);
				break;
			}
		cmbWidthUK.setAdapter(adpWidthUK);
		for (int i = 0; i < adpWidthUK.getCount(); i++)
			if (adpWidthUK.getItem(i).toID() == widthUK) {
				cmbWidthUK.setSelection(i, true);
				break;
			}
		cmbStyleDK.setAdapter(adpStyleDK);
		for (int i = 0; i < adpStyleDK.getCount(); i++)
			if (adpStyleDK.getItem(i).toID() == styleDK) {
				cmbStyleDK.setSelection(i, true);
				break;
			}
		cmbWidthDK.setAdapter(adpWidthDK);
		for (int i = 0; i < adpWidthDK.getCount(); i++)
			if (adpWidthDK.getItem(i).toID() == widthDK) {
				cmbWidthDK.setSelection(i, true);
				break;
			}
	}

	/**
	 * Closes the soft keyboard using the window token of the focused view. If nothing in the
	 * dialog window has focus, it asks to hide it using each period field's token in turn.
	 */
	void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getWindow().getCurrentFocus();
		if (focus != null)
			mgr.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		else {
			mgr.hideSoftInputFromWindow(edtPeriodTS.getWindowToken(), 0);
			mgr.hideSoftInputFromWindow(edtPeriodKS.getWindowToken(), 0);
			mgr.hideSoftInputFromWindow(edtPeriodSSB.getWindowToken(), 0);
		}
	}

	/**
	 * Loads every setting from an Ichimoku item into the fields. It must be called before the
	 * dialog is created for the values to appear, because onInitDialog reads the fields in
	 * onCreate. The UK and DK values come from the item's hatch getters, the others from its line
	 * getters.
	 */
	public void getProperty(Ichimoku item) {
		periodTS = item.getPeriodTS();
		periodKS = item.getPeriodKS();
		periodSSB = item.getPeriodSSB();
		colorTS = item.getColorLineTS();
		styleTS = item.getStyleLineTS();
		widthTS = item.getWidthLineTS();
		colorKS = item.getColorLineKS();
		styleKS = item.getStyleLineKS();
		widthKS = item.getWidthLineKS();
		colorCS = item.getColorLineCS();
		styleCS = item.getStyleLineCS();
		widthCS = item.getWidthLineCS();
		colorUK = item.getColorHatchUK();
		styleUK = item.getStyleHatchUK();
		widthUK = item.getWidthHatchUK();
		colorDK = item.getColorHatchDK();
		styleDK = item.getStyleHatchDK();
		widthDK = item.getWidthHatchDK();
	}

	/**
	 * Writes all eighteen fields back to the item without checking result. Colors picked before a
	 * cancel are already in the fields, and the other fields keep their loaded or default values
	 * unless OK succeeded.
	 */
	public void putProperty(Ichimoku item) {
		item.setPeriodTS(periodTS);
		item.setPeriodKS(periodKS);
		item.setPeriodSSB(periodSSB);
		item.setColorLineTS(colorTS);
		item.setStyleLineTS(styleTS);
		item.setWidthLineTS(widthTS);
		item.setColorLineKS(colorKS);
		item.setStyleLineKS(styleKS);
		item.setWidthLineKS(widthKS);
		item.setColorLineCS(colorCS);
		item.setStyleLineCS(styleCS);
		item.setWidthLineCS(widthCS);
		item.setColorHatchUK(colorUK);
		item.setStyleHatchUK(styleUK);
		item.setWidthHatchUK(widthUK);
		item.setColorHatchDK(colorDK);
		item.setStyleHatchDK(styleDK);
		item.setWidthHatchDK(widthDK);
	}

	/**
	 * Adapters whose ListItem IDs are the stored style and width values. Both OK and onInitDialog
	 * translate between spinner positions and IDs through them.
	 */
	ArrayAdapter<CustomDialog.ListItem> adpStyleTS;
	ArrayAdapter<CustomDialog.ListItem> adpWidthTS;
	ArrayAdapter<CustomDialog.ListItem> adpStyleKS;
	ArrayAdapter<CustomDialog.ListItem> adpWidthKS;
	ArrayAdapter<CustomDialog.ListItem> adpStyleCS;
	ArrayAdapter<CustomDialog.ListItem> adpWidthCS;
	ArrayAdapter<CustomDialog.ListItem> adpStyleUK;
	ArrayAdapter<CustomDialog.ListItem> adpWidthUK;
	ArrayAdapter<CustomDialog.ListItem> adpStyleDK;
	ArrayAdapter<CustomDialog.ListItem> adpWidthDK;
	TabHost tabHost;
	/**
	 * Title view whose text is loaded in onInitDialog. Its layout text is passed to setTitle
	 * first, before onInitDialog replaces it.
	 */
	TextView stcTitle;
	EditText edtPeriodTS;
	EditText edtPeriodKS;
	EditText edtPeriodSSB;
	/**
	 * Color swatches whose only role here is showing the chosen color as their background.
	 */
	TextView edtColorTS;
	Button btnColorTS;
	Spinner cmbStyleTS;
	Spinner cmbWidthTS;
	TextView edtColorKS;
	Button btnColorKS;
	Spinner cmbStyleKS;
	Spinner cmbWidthKS;
	TextView edtColorCS;
	Button btnColorCS;
	Spinner cmbStyleCS;
	Spinner cmbWidthCS;
	TextView edtColorUK;
	Button btnColorUK;
	Spinner cmbStyleUK;
	Spinner cmbWidthUK;
	TextView edtColorDK;
	Button btnColorDK;
	Spinner cmbStyleDK;
	Spinner cmbWidthDK;
	Button btnOK;
	Button btnCancel;
	/**
	 * 1 after a validated OK, otherwise the 0 set in the constructor.
	 */
	public int result;
	/**
	 * Periods are parsed with Common.toInt only after validation in OK.
	 */
	int periodTS;
	int periodKS;
	int periodSSB;
	/**
	 * Color values are passed straight to setBackgroundColor and to the Ichimoku color setters.
	 */
	int colorTS;
	/**
	 * Style IDs match the ListItem IDs: 1 dash, 0 solid.
	 */
	int styleTS;
	/**
	 * Width IDs match the ListItem IDs: 1 to 3 pixels.
	 */
	int widthTS;
	int colorKS;
	int styleKS;
	int widthKS;
	int colorCS;
	int styleCS;
	int widthCS;
	int colorUK;
	int styleUK;
	int widthUK;
	int colorDK;
	int styleDK;
	int widthDK;
}
