/*
 * Edits the start, maximum and step values and the colour of a Parabolic indicator. The
 * constructor sets default values; getProperty can replace them with an indicator's current
 * settings before the dialog is shown, and onInitDialog copies the fields into the controls during
 * onCreate. OK validates the three numbers, stores them, sets result to 1 and dismisses. The
 * caller can then apply the fields with putProperty.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.Parabolic;
import com.ixdavel.tt.trans.Common;

public class ParabolicDlg extends CustomDialog
{
	// Construction
	public ParabolicDlg(TTMain kernel)
	{
		super(kernel, kernel.isTabled? 0: kernel.getThemeId(true));
		isChild = true;
		// Defaults are start 0.02, maximum 0.2 and step 0.02. They remain unless getProperty
		// overwrites them before show.
		acbeg = 0.02f;
		acmax = 0.2f;
		acstep = 0.02f;
		// The default colour comes from kernel.getDefaultColor(41). result stays 0 unless OK
		// completes.
		color = kernel.getDefaultColor(41);
		result = 0;
	}

	// Dialog Data
	//{{AFX_DATA(ParabolicDlg)
	float acbeg;
	float acmax;
	float acstep;
	int color;
	//}}AFX_DATA

	// Overrides
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set layout, use TT style title
		setContentView(R.layout.parabolic_dlg);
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

		edtAcbeg = (EditText)findViewById(R.id.edtAcbeg);
		edtAcmax = (EditText)findViewById(R.id.edtAcmax);
		edtAcstep = (EditText)findViewById(R.id.edtAcstep);
		edtColor = (TextView) findViewById(R.id.edtColor);
		btnColor = (Button)findViewById(R.id.btnColor);
		btnColor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ColorPickerDialog dlg = new ColorPickerDialog();
				Bundle args = new Bundle();
				// The colour picker opens on the current colour, passed under the "color" key.
				args.putInt("color", color);
				dlg.setArguments(args);
				dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener()
				{
					@Override
					public void onValueChanged(int newColor)
					{
						// The colour field and its swatch update as soon as a colour is picked, so
						// the new colour is kept even if the dialog is later cancelled.
						edtColor.setBackgroundColor(color = newColor);
					}
				});
				dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
			}
		});

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View v)
		{
			// Fields are checked in order, and the first invalid one returns with the dialog open.
			// Values that were already parsed stay assigned: with a valid start and an invalid
			// maximum, acbeg changes while acmax, acstep and result keep their old values.
			String s = edtAcbeg.getText().toString();
			if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_ACBEG))
				return;
			acbeg = Common.toFloat(s);
			s = edtAcmax.getText().toString();
			if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_ACMAX))
				return;
			acmax = Common.toFloat(s);
			s = edtAcstep.getText().toString();
			if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_ACSTEP))
				return;
			acstep = Common.toFloat(s);

			result = 1;
			dismiss();
		}});

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() { @Override  public void onClick(View v)
		{
			// cancel leaves result at 0.
			cancel();
		}});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String s)
			{
				// Switching tabs hides the soft keyboard.
				hideKeyboard();
		}});

		// Runs after the controls and listeners are set up, because it writes the fields into the
		// edits.
		onInitDialog();
	}

	// Implementation
	//{{AFX_MSG(ParabolicDlg)
	public void onInitDialog()
	{
		stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_PARABOLIC));

		// Uses Common.toString without a digit count.
		edtAcbeg.setText(Common.toString(acbeg));
		edtAcmax.setText(Common.toString(acmax));
		edtAcstep.setText(Common.toString(acstep));
		edtColor.setBackgroundColor(color);
	}

	void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = getWindow().getCurrentFocus();
		// With no focused view, the keyboard is hidden from each edit field's window token in
		// turn.
		if (focusedView != null)
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		else
		{
			// hide all edits
			imm.hideSoftInputFromWindow(edtAcbeg.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtAcmax.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(edtAcstep.getWindowToken(), 0);
		}
	}
	//}}AFX_MSG

	// Functions out of class
	public int result;

	/**
	 * Replaces the constructor defaults with the indicator's current settings. Call it before the
	 * dialog is shown so onInitDialog displays these values.
	 */
	public void getProperty(Parabolic par)
	{
		acbeg = par.getAcbeg();
		acmax = par.getAcmax();
		acstep = par.getAcstep();
		color = par.getColor();
	}

	/**
	 * Copies the four fields into the indicator through its setters.
	 */
	public void putProperty(Parabolic par)
	{
		par.setAcbeg(acbeg);
		par.setAcmax(acmax);
		par.setAcstep(acstep);
		par.setColor(color);
	}

	// tabbed custom controls
	TabHost tabHost;
	TextView stcTitle;
	EditText edtAcbeg;
	EditText edtAcmax;
	EditText edtAcstep;
	TextView edtColor;
	Button btnColor;

	// others
	Button btnOK;
	Button btnCancel;
}
