/*
 * Lets the user edit a chart oval: three time/value points plus outline colour, second colour,
 * line style and line width. The caller calls getProperty to copy an IGraphObject into the
 * dialog's fields before the dialog is shown, because onCreate wires every control and then
 * onInitDialog fills the controls from those fields. Dates and colours are written to the fields
 * as soon as they are picked, while rates, style and width are read only when OK passes
 * validation. OK sets result to 1; the caller can then call putProperty to write the fields back
 * and redraw the object.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

public class OvalObjectDlg extends CustomDialog
{
	boolean isRay;

	// Construction
	public OvalObjectDlg(TTMain kernel, int dec_dig_count)
	{
		// The theme argument is 0 when kernel.isTabled is set, otherwise kernel.getThemeId(true).
		super(kernel, kernel.isTabled? 0: kernel.getThemeId(true));
		isChild = true;
		this.dec_dig_count = dec_dig_count;

		// The three times are allocated once here and then changed in place through put, so
		// getProperty and the date listeners can copy values into them.
		time1 = new CTTime();
		time2 = new CTTime();
		time3 = new CTTime();

		// styles
		adpStyle = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// The second ListItem argument is the ID held in the style field (dash 1, solid 0);
		// onInitDialog selects the item whose ID matches style, and OK stores the selected item's
		// ID back into it.
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH), 1));
		adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID), 0));

		// widths
		adpWidth = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		// The IDs 1 to 3 are the pixel widths. A stored width with no matching ID leaves the
		// spinner on position 0, so a width of 5 becomes 1 when OK is pressed.
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX), 1));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX), 2));
		adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX), 3));

		// result stays 0 unless OK completes, so cancelling or dismissing in any other way reports
		// no change.
		result = 0;
	}

	// Dialog Data
	//{{AFX_DATA(OvalObjectDlg)
	int dec_dig_count;
	/**
	 * time1/rate1, time2/rate2 and time3/rate3 map to points[0], points[1] and points[2] in
	 * getProperty and putProperty.
	 */
	CTTime time1;
	float rate1;
	CTTime time2;
	float rate2;
	CTTime time3;
	float rate3;
	int color;
	int style;
	int width;
	int color2;
	//}}AFX_DATA

	// Overrides
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set layout, use TT style title
		setContentView(R.layout.oval_dlg);
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		setTitle(stcTitle.getText());
		// The title is hidden only when kernel.isTabled is set and the SDK is below Android M.
		stcTitle.setVisibility(!kernel.isTabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? View.VISIBLE: View.GONE);

		// tabs
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		TabHost.TabSpec ts1 = tabHost.newTabSpec("tag1");
		ts1.setContent(R.id.tabData);
		ts1.setIndicator(kernel.loadString(R.string.IDS_DATA));
		tabHost.addTab(ts1);
		TabHost.TabSpec ts2 = tabHost.newTabSpec("tag2");
		ts2.setContent(R.id.tabView);
		ts2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
		tabHost.addTab(ts2);

		// get controls
		edtTime1 = (EditText)findViewById(R.id.edtTime1);
		edtTime2 = (EditText)findViewById(R.id.edtTime2);
		edtTime3 = (EditText)findViewById(R.id.edtTime3);
		edtRate1 = (EditText)findViewById(R.id.edtRate1);
		edtRate2 = (EditText)findViewById(R.id.edtRate2);
		edtRate3 = (EditText)findViewById(R.id.edtRate3);
		edtColor = (TextView)findViewById(R.id.edtColor);
		btnColor = (Button)findViewById(R.id.btnColor);
		cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
		cmbWidth = (Spinner)findViewById(R.id.cmbWidth);
		edtColor2 = (TextView)findViewById(R.id.edtColor2);
		btnColor2 = (Button)findViewById(R.id.btnColor2);

		// listeners
		edtTime1.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
        {
			DateDlg dlg = new DateDlg();
			Bundle args = new Bundle();
			// The date picker opens on the point's current time, passed under the "date" key.
			args.putInt("date", time1.get());
			dlg.setArguments(args);
			dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener(){ @Override public void onValueChanged(CTTime newDate)
            {
				time1.put(newDate.get());
				// Picking the first date also moves the third point to that date and refreshes
				// both fields. Picking the third date afterwards changes only the third point.
				time3.put(newDate.get());
				edtTime1.setText(Common.toString(time1, true, false));
				edtTime3.setText(Common.toString(time3, true, false));
            }});
			dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
        }});

		edtTime2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
        {
			DateDlg dlg = new DateDlg();
			Bundle args = new Bundle();
			args.putInt("date", time2.get());
			dlg.setArguments(args);
			dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener(){ @Override public void onValueChanged(CTTime newDate)
            {
				time2.put(newDate.get());
				edtTime2.setText(Common.toString(time2, true, false));
            }});
			dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
        }});

		edtTime3.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
        {
			DateDlg dlg = new DateDlg();
			Bundle args = new Bundle();
			args.putInt("date", time3.get());
			dlg.setArguments(args);
			dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener(){ @Override public void onValueChanged(CTTime newDate)
            {
				time3.put(newDate.get());
				edtTime3.setText(Common.toString(time3, true, false));
            }});
			dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
        }});

		// oval
		edtRate1.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit of the first rate is copied into the second rate field, which
				// overwrites anything typed there. Because this watcher is attached before
				// onInitDialog runs, onInitDialog must set rate2 after rate1 so the stored rate2
				// replaces the mirrored text.
				edtRate2.setText(edtRate1.getText());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		btnColor.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View v)
		{
			ColorPickerDialog dlg = new ColorPickerDialog();
			Bundle args = new Bundle();
			args.putInt("color", color);
			dlg.setArguments(args);
			dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() { @Override public void onValueChanged(int newColor)
			{
				// The colour field is updated as soon as a colour is picked, before OK is pressed.
				edtColor.setBackgroundColor(color = newColor);
			}});
			dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
		}});

		btnColor2.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View v)
		{
			ColorPickerDialog dlg = new ColorPickerDialog();
			Bundle args = new Bundle();
			args.putInt("color", color2);
			dlg.setArguments(args);
			dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() { @Override public void onValueChanged(int newColor)
			{
				edtColor2.setBackgroundColor(color2 = newColor);
			}});
			dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
		}});

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View v)
		{

			// Rates are checked in order, and the first invalid one returns with the dialog still
			// open. Rates that were already parsed stay assigned: with a valid rate1 and an
			// invalid rate2, rate1 is updated, rate2 keeps its old value and result stays 0.
			String s = edtRate1.getText().toString();
			if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_RATE1))
				return;
			rate1 = Common.toFloat(s);
			s = edtRate2.getText().toString();
			if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_RATE2))
				return;
			rate2 = Common.toFloat(s);
			s = edtRate3.getText().toString();
			if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_RATE3))
				return;
			rate3 = Common.toFloat(s);

			// No DDX/DDV support
			style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
			width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();

			result = 1;
			dismiss();
		}});

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View v)
		{
			// cancel leaves result at 0. Dates and colours picked earlier remain in the fields.
			cancel();
		}});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String s)
			{
				// Switching tabs hides the soft keyboard so it does not stay open over the other
				// tab.
				hideKeyboard();
			}});

		// onInitDialog runs only after the controls are found and the listeners are attached,
		// because it writes into those controls.
		onInitDialog();
	}

	// Implementation
	//{{AFX_MSG(OvalObjectDlg)
	public void onInitDialog()
	{
		stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_OVAL_PROPERTY));

		edtTime1.setText(Common.toString(time1, true, false));
		edtTime2.setText(Common.toString(time2, true, false));
		edtTime3.setText(Common.toString(time3, true, false));
		// Rates are shown with dec_dig_count decimal places.
		edtRate1.setText(Common.toString(rate1, dec_dig_count));
		edtRate2.setText(Common.toString(rate2, dec_dig_count));
		edtRate3.setText(Common.toString(rate3, dec_dig_count));
		edtColor.setBackgroundColor(color);
		edtColor2.setBackgroundColor(color2);

		// styles
		cmbStyle.setAdapter(adpStyle);
		// If no ID matches style, the spinner keeps whatever position setAdapter left.
		for(int i = 0; i < adpStyle.getCount(); i++)
			if (adpStyle.getItem(i).toID() == style)
			{
				cmbStyle.setSelection(i, true);
				break;
			}

		// widths
		cmbWidth.setAdapter(adpWidth);
		for(int i = 0; i < adpWidth.getCount(); i++)
			if (adpWidth.getItem(i).toID() == width)
			{
				cmbWidth.setSelection(i, true);
				break;
			}
	}

	void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getWindow().getCurrentFocus();
		// When no view has focus, there is no single window token to use, so the keyboard is
		// hidden from each edit field's token in turn.
		if (focusedView != null)
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		else
		{
			// hide all edits
			imm.hideSoftInputFromWindow(edtTime1.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtTime2.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtTime3.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtRate1.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtRate2.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtRate3.getWindowToken(), 0);
		}
	}

	//}}AFX_MSG

	// Functions out of class
	public int result;

	/**
	 * Reads points[0] to points[2], so go must hold at least three points. text_color becomes the
	 * second colour.
	 */
	public void getProperty(IGraphObject go)
	{
		time1.put(go.points[0].tm.get());
		time2.put(go.points[1].tm.get());
		time3.put(go.points[2].tm.get());
		rate1 = go.points[0].value;
		rate2 = go.points[1].value;
		rate3 = go.points[2].value;
		color = go.color;
		style = go.style;
		width = go.width;
		color2 = go.text_color;
	}

	/**
	 * Writes the times and values of points[0] to points[2] first, then the colours, style and
	 * width.
	 */
	public void putProperty(IGraphObject go)
	{
		// сначала данные
		go.points[0].tm.put(time1.get());
		go.points[0].value = rate1;
		go.points[1].tm.put(time2.get());
		go.points[1].value = rate2;
		go.points[2].tm.put(time3.get());
		go.points[2].value = rate3;

		// остальные без прения
		go.color = color;
		go.style = style;
		go.width = width;
		go.text_color = color2;

		// и перерисовать по новой
		go.resetPointIndexes();
		go.applyChanges();
	}

	// tabbed custom controls
	TabHost tabHost;
	TextView stcTitle;
	EditText edtTime1;
	EditText edtRate1;
	EditText edtTime2;
	EditText edtRate2;
	EditText edtTime3;
	EditText edtRate3;
	TextView edtColor;
	Button btnColor;
	Spinner cmbStyle;
	Spinner cmbWidth;
	TextView edtColor2;
	Button btnColor2;

	// others
	Button btnOK;
	Button btnCancel;
	ArrayAdapter<ListItem> adpStyle;
	ArrayAdapter<ListItem> adpWidth;
}
