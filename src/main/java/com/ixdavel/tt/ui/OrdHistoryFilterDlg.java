/*
 * Presents and persists an order-history filter made of six optional date bounds (created,
 * activated and closed, each with a from and a to), order type and order state bitmasks, and an
 * optional "last N" count. onCreateDialog builds the AlertDialog, onStart runs initDialog to load
 * the saved values and bind the views, and onResume replaces the button handlers so OK can reject
 * bad input without closing. On OK, checkInput clears the bounds whose boxes are unchecked and
 * parses the count, saveFilter writes every value to the login preferences, and the
 * OnCommittedListener receives the same values. Type and state selection is delegated to
 * MultiSelectDlg children, with -1 meaning no restriction.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class OrdHistoryFilterDlg  extends DialogFragment {

	
	/**
	 * Each checkbox decides whether its date bound applies; when it is unchecked at commit,
	 * checkInput clears the matching CTTime with Set_NL and the field is disabled while unchecked.
	 */
	private CheckBox chkCreatedFrom;
	private CheckBox chkCreatedTo;
	private CheckBox chkActivatedFrom;
	private CheckBox chkActivatedTo;
	private CheckBox chkClosedFrom;
	private CheckBox chkClosedTo;
	private EditText edtCreatedFrom;
	private EditText edtCreatedTo;
	private EditText edtActivatedFrom;
	private EditText edtActivatedTo;
	private EditText edtClosedFrom;
	private EditText edtClosedTo;
	private TextView edtTypes;
	private TextView edtStates;
	private CheckBox chkLast;
	private EditText edtLast;
	private TTMain kernel;
	private OnCommittedListener mListener;
	
	/**
	 * Bound values edited by the date pickers; "from" bounds are set with SetStartTime and "to"
	 * bounds with SetEndTime, and each is stored in preferences as the int returned by get().
	 */
	private CTTime 	dateCreatedFrom,    dateCreatedTo,
					dateActivatedFrom,  dateActivatedTo,
					dateClosedFrom,		dateClosedTo;
	
	/**
	 * Kept so closeFilterDlg can dismiss an open child selection dialog together with this one.
	 */
	private MultiSelectDlg types_dlg;
	private MultiSelectDlg states_dlg;
	
	/**
	 * Bitmasks whose bits match the ids given to MultiSelectDlg items; -1 (every bit set) means
	 * "all", and an empty selection is turned into -1 rather than 0.
	 */
	private byte types, states;
	/**
	 * Count for the "last" option; it is committed as 0 when the option is off, and initDialog
	 * then shows 10 as the suggested value.
	 */
	private int last;
	private boolean	isLastChecked;
	
	/**
	 * Dialog created in onCreateDialog; closeFilterDlg checks whether it is showing before
	 * dismissing anything.
	 */
	AlertDialog alert;


	/**
	 * Receives the committed filter after it has been saved; bounds whose boxes were unchecked
	 * arrive cleared by Set_NL, and last is 0 when isLastChecked is false.
	 */
	public interface OnCommittedListener {
		void onCommitted (boolean isLastChecked, 
				CTTime dateCreatedFrom, CTTime dateCreatedTo,
				CTTime dateActivatedFrom, CTTime dateActivatedTo,
				CTTime dateClosedFrom, CTTime dateClosedTo, int last,
				byte types, byte states);
	}


	/**
	 * @see DialogFragment#onCreateDialog(Bundle)
	 */
	public @Override Dialog onCreateDialog (Bundle savedInstanceState) {
		// The host activity must be TTMain, or this cast throws; kernel supplies the strings,
		// preferences, time offset and fragment manager, and it is the context for the date
		// pickers.
		kernel = (TTMain) getActivity();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.ordhistory_filter, null))
				.setTitle(R.string.IDS_ORDERS_HISTORY_FILTER)
				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
					// These empty listeners only make the buttons exist; AlertDialog would dismiss
					// after them, so onResume installs View listeners on the buttons to control
					// closing.
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		
        alert = builder.create();
		return alert;
	}

	
	/**
	 * @see DialogFragment#onResume()
	 */
	public @Override void onResume() {
		super.onResume();
		
		// Override default button click listener for positive button in onResume():
		final AlertDialog dialog = (AlertDialog)getDialog();
		// getDialog is null when the fragment is not shown as a dialog, and there are then no
		// buttons to rewire.
		if (null == dialog) return;
		
		Button positive_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positive_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the count fails validation, the dialog stays open and nothing is saved or
				// reported.
				if (checkInput()) {
					// commits the filter
					saveFilter();
					if (mListener != null)
						mListener.onCommitted(isLastChecked, 
								dateCreatedFrom, dateCreatedTo,
								dateActivatedFrom, dateActivatedTo,
								dateClosedFrom,	dateClosedTo, last,
								types, states);
					dismiss();
				}
			}
		});
		
		Button negative_button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (negative_button != null){
			negative_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// cancel the filter
					if (!chkCreatedFrom.isChecked()) dateCreatedFrom.Set_NL();
					if (!chkCreatedTo.isChecked()) dateCreatedTo.Set_NL();
					if (!chkActivatedFrom.isChecked()) dateActivatedFrom.Set_NL();
					if (!chkActivatedTo.isChecked()) dateActivatedTo.Set_NL();
					if (!chkClosedFrom.isChecked()) dateClosedFrom.Set_NL();
					if (!chkClosedTo.isChecked()) dateClosedTo.Set_NL();
					dismiss();
				}
			});
		}
	}
	
	
	/**
	 * @see DialogFragment#onStart()
	 */
	public @Override void onStart() {
		super.onStart();
		// initDialog runs on every start, so it rereads the preferences and replaces any edits
		// that were not committed.
		initDialog();
	}

	
	
	//
	// Init dialog here
	//
	void initDialog() {
		// Must come first, because the code below reads the loaded CTTime bounds, masks and count.
		loadFilter();
		
		// initialize dialog input boxes here:
		chkCreatedFrom = getDialog().findViewById(R.id.chkUseDeviation);
		edtCreatedFrom 	= getDialog().findViewById(R.id.edtCreatedFrom);
		chkCreatedTo = getDialog().findViewById(R.id.chkAnyValue);
		edtCreatedTo = getDialog().findViewById(R.id.edtCreatedTo);
		chkActivatedFrom = getDialog().findViewById(R.id.chkActivatedFrom);
		edtActivatedFrom = getDialog().findViewById(R.id.edtActivatedFrom);
		chkActivatedTo = getDialog().findViewById(R.id.chkActivatedTo);
		edtActivatedTo = getDialog().findViewById(R.id.edtActivatedTo);
		chkClosedFrom = getDialog().findViewById(R.id.chkClosedFrom);
		edtClosedFrom = getDialog().findViewById(R.id.edtClosedFrom);
		chkClosedTo = getDialog().findViewById(R.id.chkClosedTo);
		edtClosedTo = getDialog().findViewById(R.id.edtClosedTo);

		Button typesButton = getDialog().findViewById(R.id.typesButton);
		edtTypes = (TextView) getDialog().findViewById(R.id.types);
		Button statesButton = getDialog().findViewById(R.id.statesButton);
		edtStates = (TextView) getDialog().findViewById(R.id.states);
		chkLast = (CheckBox) getDialog().findViewById(R.id.chkLast);
		edtLast = (EditText) getDialog().findViewById(R.id.edtValue);

		// subscribe to ui events
		typesButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onTypesSelect();
			}
		});
		statesButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onStatesSelect();
			}
		});
		chkCreatedFrom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCheckCreatedFrom();
			}
		});
		chkCreatedTo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCheckCreatedTo();
			}
		});
		chkActivatedFrom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCheckActivatedFrom();
			}
		});
		chkActivatedTo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCheckActivatedTo();
			}
		});
		
        chkClosedFrom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCheckClosedFrom();
			}
		});
        chkClosedTo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCheckClosedTo();
			}
		});
		chkLast.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onCheckLast();
			}
		});
		
		edtCreatedFrom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// DatePicker months are 0-based and CTTime months 1-based, so the picker opens
				// with GetMonth()-1 and the result is stored with +1; choosing March gives
				// monthOfYear 2 and stores month 3.
				new DatePickerDialog(kernel, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateCreatedFrom.SetYear(year);
						dateCreatedFrom.SetMonth(monthOfYear+1);
						dateCreatedFrom.SetMDay(dayOfMonth);
						// Lower bounds take the start of the chosen day, so the whole day is
						// included.
						dateCreatedFrom.SetStartTime();
						edtCreatedFrom.setText(Common.toString(dateCreatedFrom,false, false));
					}
					}, dateCreatedFrom.GetYear(), dateCreatedFrom.GetMonth()-1, dateCreatedFrom.GetMDay()).show();
			}
		});
		
		edtCreatedTo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new DatePickerDialog(kernel, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateCreatedTo.SetYear(year);
						dateCreatedTo.SetMonth(monthOfYear+1);
						dateCreatedTo.SetMDay(dayOfMonth);
						// Upper bounds take the end of the chosen day, so orders created late on
						// that day still match.
						dateCreatedTo.SetEndTime();
						edtCreatedTo.setText(Common.toString(dateCreatedTo,false, false));
					}
					}, dateCreatedTo.GetYear(), dateCreatedTo.GetMonth()-1, dateCreatedTo.GetMDay()).show();
			}
		});
		
		edtActivatedFrom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new DatePickerDialog(kernel, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateActivatedFrom.SetYear(year);
						dateActivatedFrom.SetMonth(monthOfYear+1);
						dateActivatedFrom.SetMDay(dayOfMonth);
						dateActivatedFrom.SetStartTime();
						edtActivatedFrom.setText(Common.toString(dateActivatedFrom,false, false));
					}
					}, dateActivatedFrom.GetYear(), dateActivatedFrom.GetMonth()-1, dateActivatedFrom.GetMDay()).show();
			}
		});
		
		edtActivatedTo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new DatePickerDialog(kernel, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateActivatedTo.SetYear(year);
						dateActivatedTo.SetMonth(monthOfYear+1);
						dateActivatedTo.SetMDay(dayOfMonth);
						dateActivatedTo.SetEndTime();
						edtActivatedTo.setText(Common.toString(dateActivatedTo,false, false));
					}
					}, dateActivatedTo.GetYear(), dateActivatedTo.GetMonth()-1, dateActivatedTo.GetMDay()).show();
			}
		});
		
		edtClosedFrom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new DatePickerDialog(kernel, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateClosedFrom.SetYear(year);
						dateClosedFrom.SetMonth(monthOfYear+1);
						dateClosedFrom.SetMDay(dayOfMonth);
						dateClosedFrom.SetStartTime();
						edtClosedFrom.setText(Common.toString(dateClosedFrom,false, false));
					}
					}, dateClosedFrom.GetYear(), dateClosedFrom.GetMonth()-1, dateClosedFrom.GetMDay()).show();
			}
		});
		
		edtClosedTo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new DatePickerDialog(kernel, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						dateClosedTo.SetYear(year);
						dateClosedTo.SetMonth(monthOfYear+1);
						dateClosedTo.SetMDay(dayOfMonth);
						dateClosedTo.SetEndTime();
						edtClosedTo.setText(Common.toString(dateClosedTo,false, false));
					}
					}, dateClosedTo.GetYear(), dateClosedTo.GetMonth()-1, dateClosedTo.GetMDay()).show();
			}
		});
		
		// Types loading
		if (types == -1) edtTypes.setText(kernel.loadString(R.string.IDS_ALL));
		else {
			StringBuilder buf = new StringBuilder();
			if ((types & 8) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_ACTIVATION));
			}
			
			if ((types & 4) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_OCO));
			}
			
			if ((types & 2) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_PENDING));
			}
			
			if ((types & 0x10) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString (R.string.IDS_POSITION));
			}
			
			edtTypes.setText(buf);
		}
		
		// States loading
		if (states == -1) edtStates.setText (kernel.loadString (R.string.IDS_ALL));
		else {
			StringBuilder buf = new StringBuilder();
			// states is a byte, so it is sign-extended when promoted to int, and masking with
			// ~0x7f is non-zero exactly when bit 7 is set, which is the -128 id used in
			// onStatesSelect; -1 is handled above before this test.
			if ((states & ~0x7f) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_DELETED_BY_VOLUME));
			}
			
			if ((states & 0x40) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_DELETED_BY_MARGIN));
			}
			
			if ((states & 0x20) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_CHANGED));
			}
			
			if ((states & 0x10) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_DELETED_BY_TIMEOUT));
			}
			
			if ((states & 8) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_DELETED_BY_USER));
			}
			 
			if ((states & 4) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_CANCELLED));
			}
			
			if ((states & 2) != 0) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(kernel.loadString(R.string.IDS_COMPLETED));
			}
			edtStates.setText(buf.toString());
		}
		
		// Current date
		Calendar	c = new GregorianCalendar();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		// The checkbox reads validity before the default date is written, so a bound that was
		// unset stays unchecked even though it now holds today.
		chkCreatedFrom.setChecked(dateCreatedFrom.valid());
		if (!dateCreatedFrom.valid()) 
		{
			dateCreatedFrom.SetYear (year);
			dateCreatedFrom.SetMonth (month+1);
			dateCreatedFrom.SetMDay (day);
			dateCreatedFrom.SetStartTime();
		}
		// Enables the field to match its checkbox and shows the bound's text, so a disabled field
		// still shows the default date.
		onCheckCreatedFrom();
		
		chkCreatedTo.setChecked(dateCreatedTo.valid());
		if (!dateCreatedTo.valid()) 
		{
			dateCreatedTo.SetYear (year);
			dateCreatedTo.SetMonth (month+1);
			dateCreatedTo.SetMDay (day);
			dateCreatedTo.SetEndTime();
		}
		onCheckCreatedTo();
		
		chkActivatedFrom.setChecked(dateActivatedFrom.valid());
		if (!dateActivatedFrom.valid()) {
			dateActivatedFrom.SetYear(year);
			dateActivatedFrom.SetMonth(month+1);
			dateActivatedFrom.SetMDay(day);
			dateActivatedFrom.SetStartTime();
		}
		onCheckActivatedFrom();
		
		chkActivatedTo.setChecked(dateActivatedTo.valid());
		if (!dateActivatedTo.valid())
		{
			dateActivatedTo.SetYear(year);
			dateActivatedTo.SetMonth(month+1);
			dateActivatedTo.SetMDay(day);
			dateActivatedTo.SetEndTime();
		}
		onCheckActivatedTo();
		
		chkClosedFrom.setChecked(dateClosedFrom.valid());
		if (!dateClosedFrom.valid())
		{
			dateClosedFrom.SetYear(year);
			dateClosedFrom.SetMonth(month+1);
			dateClosedFrom.SetMDay(day);
			dateClosedFrom.SetStartTime();
		}
		onCheckClosedFrom();
		
		chkClosedTo.setChecked(dateClosedTo.valid());
		if (!dateClosedTo.valid())
		{
			dateClosedTo.SetYear(year);
			dateClosedTo.SetMonth(month+1);
			dateClosedTo.SetMDay(day);
			dateClosedTo.SetEndTime();
		}
		onCheckClosedTo();
		
		chkLast.setChecked(isLastChecked);
		// With the option off, the field suggests 10; the value used at commit is read again in
		// checkInput.
		if (!isLastChecked) last = 10;
		edtLast.setText(Common.toString(last));
		onCheckLast();
	} // End of initDialog:

	/**
	 * Called from the checkbox click and from initDialog; the other onCheck methods below follow
	 * the same pattern for their own bound.
	 */
	private void onCheckCreatedFrom() {
		edtCreatedFrom.setEnabled(chkCreatedFrom.isChecked());
		edtCreatedFrom.setText(Common.toString(dateCreatedFrom,false, false));
	}

	private void onCheckCreatedTo() {
		edtCreatedTo.setEnabled(chkCreatedTo.isChecked());
		edtCreatedTo.setText(Common.toString(dateCreatedTo,false, false));
	}
	private void onCheckActivatedFrom() {
		edtActivatedFrom.setEnabled(chkActivatedFrom.isChecked());
		edtActivatedFrom.setText(Common.toString(dateActivatedFrom,false, false));
	}
	private void onCheckActivatedTo() {
		edtActivatedTo.setEnabled(chkActivatedTo.isChecked());
		edtActivatedTo.setText(Common.toString(dateActivatedTo,false, false));
	}
	private void onCheckClosedFrom() {
		edtClosedFrom.setEnabled(chkClosedFrom.isChecked());
		edtClosedFrom.setText(Common.toString(dateClosedFrom,false, false));
	}
	private void onCheckClosedTo() {
		edtClosedTo.setEnabled(chkClosedTo.isChecked());
		edtClosedTo.setText(Common.toString(dateClosedTo,false, false));
	}
	private void onTypesSelect() {
		// A new MultiSelectDlg is built on each click, with item ids equal to the mask bits; when
		// types is -1 ("all"), no item starts checked.
		types_dlg = new MultiSelectDlg();
		
		Bundle args = new Bundle();
		args.putString("title", kernel.loadString(R.string.IDS_ORDER_TYPES));
		types_dlg.setArguments(args);
		
		types_dlg.addItem(kernel.loadString(R.string.IDS_ACTIVATION), 
				8, 
				types != -1 && (types & 8) != 0);
		
		types_dlg.addItem(kernel.loadString(R.string.IDS_OCO), 
				4, 
				types != -1 && (types & 4) != 0);
		
		types_dlg.addItem(kernel.loadString(R.string.IDS_PENDING), 
				2, 
				types != -1 && (types & 2) != 0);
		
		types_dlg.addItem(kernel.loadString(R.string.IDS_POSITION),
				16, 
				types != -1 && (types & 0x10) != 0);
		
		types_dlg.setOnValueChangedListener (new MultiSelectDlg.OnValueChangedListener() {
            @Override public void onValueChanged(Vector<MultiSelectDlg.ListItem> items) {
            	// The mask is rebuilt from scratch by OR-ing the ids of the checked items;
            	// checking the pending item (2) and the position item (16) gives 18, and checking
            	// nothing falls back to -1 and the "all" text.
            	types = 0;
            	StringBuilder buf = new StringBuilder();
            	for (int i = 0; i < items.size(); i++) {
            		MultiSelectDlg.ListItem item = items.elementAt(i);
            		if (item.isChecked()) {
            			// The compound assignment narrows the result to byte implicitly, which is
            			// why the -128 id in the state list can set the sign bit.
            			types |= item.toID();
            			if (buf.length() > 0) buf.append(", ");
            			buf.append(item.toString());
            		}
            	}
            	// nothing selected means all types
            	if (types == 0) {
            		types = -1;
            		buf = new StringBuilder(kernel.loadString(R.string.IDS_ALL));
            	}
            	edtTypes.setText(buf.toString());
            }
		});
		
		types_dlg.show(kernel.getSupportFragmentManager(), "MultiSelectDlg");
	}
	
	private void onStatesSelect() {
		// Same flow as onTypesSelect, with seven state items whose ids run from bit 7 down to bit
		// 1.
		states_dlg = new MultiSelectDlg();
		
		Bundle args = new Bundle();
		args.putString("title", kernel.loadString(R.string.IDS_ORDER_STATES));
		states_dlg.setArguments(args);
		
		states_dlg.addItem(kernel.loadString(R.string.IDS_DELETED_BY_VOLUME), 
				-128, 
				states != -1 && (states & ~0x7f) != 0);
		
		states_dlg.addItem(kernel.loadString(R.string.IDS_DELETED_BY_MARGIN), 
				64, 
				states != -1 && (states & 0x40) != 0);
		
		states_dlg.addItem(kernel.loadString(R.string.IDS_CHANGED), 
				32, 
				states != -1 && (states & 0x20) != 0);
		
		states_dlg.addItem(kernel.loadString(R.string.IDS_DELETED_BY_TIMEOUT), 
				16, 
				states != -1 && (states & 0x10) != 0);
		
		states_dlg.addItem(kernel.loadString(R.string.IDS_DELETED_BY_USER), 
				8, 
				states != -1 && (states & 8) != 0);
		
		states_dlg.addItem(kernel.loadString(R.string.IDS_CANCELLED), 
				4, 
				states != -1 && (states & 4) != 0);
		
		states_dlg.addItem(kernel.loadString(R.string.IDS_COMPLETED), 
				2, 
				states != -1 && (states & 2) != 0);
		
		states_dlg.setOnValueChangedListener (new MultiSelectDlg.OnValueChangedListener() {
            @Override public void onValueChanged(Vector<MultiSelectDlg.ListItem> items) {
            	// An empty state selection becomes -1 and shows the "all" text, the same as for
            	// types.
            	states = 0;
            	StringBuilder buf = new StringBuilder();
            	for (int i = 0; i < items.size(); i++) {
            		MultiSelectDlg.ListItem item = items.elementAt(i);
            		if (item.isChecked()) {
            			states |= item.toID();
            			if (buf.length() > 0) buf.append(", ");
            			buf.append(item.toString());
            		}
            	}
            	// nothing selected means all states
            	if (states == 0) {
            		states = -1;
            		buf = new StringBuilder(kernel.loadString(R.string.IDS_ALL));
            	}
            	edtStates.setText(buf.toString());
            }
		});
		
		states_dlg.show(kernel.getSupportFragmentManager(), "MultySelectDlg");
	}
	
	private void onCheckLast(){
		// Only controls whether the count field is editable; the checkbox value itself is read in
		// checkInput.
		edtLast.setEnabled(chkLast.isChecked());
	}
	
	
	private boolean checkInput() {
		// Captures the checkbox states into the fields that are committed, clears the unchecked
		// bounds, and parses the count when it is enabled; it returns false only when
		// DDV_IsLongValid rejects the count text, and in that case last keeps its previous value.
		boolean bPass = true;
		
		isLastChecked = chkLast.isChecked();
		// Bounds are cleared before the count is checked, so they stay cleared even when the
		// method returns false.
		if (!chkCreatedFrom.isChecked()) dateCreatedFrom.Set_NL();
		if (!chkCreatedTo.isChecked()) dateCreatedTo.Set_NL();
		if (!chkActivatedFrom.isChecked()) dateActivatedFrom.Set_NL();
		if (!chkActivatedTo.isChecked()) dateActivatedTo.Set_NL();
		if (!chkClosedFrom.isChecked()) dateClosedFrom.Set_NL();
		if (!chkClosedTo.isChecked()) dateClosedTo.Set_NL();
		
		if (isLastChecked) {
			String buf;
			
			buf = edtLast.getText().toString();
			if (Common.DDV_IsLongValid (kernel, buf, R.string.IDS_LAST_COUNT)) {
				last = Common.toInt(buf);
			} else { 
				bPass = false; 
			}
		} else {
			last = 0;
		}
		
		return bPass;
	}
	
	//
	// Loads filter's settings
	//
	private void loadFilter() {
		// Defaults apply when preferences are missing or lack a key: the created and activated
		// bounds start as CTTime(-1), and the closed bounds are built from the current time
		// adjusted by kernel.time_offset.
		isLastChecked	= false;
		last			= 10;
		types			= -1;
		states			= -1;
		CTTime timeNow = new CTTime();
		timeNow.GetCurTTime(kernel.time_offset);
		dateCreatedFrom	= new CTTime(-1);
		dateCreatedTo 	= new CTTime(-1);
		
		dateActivatedFrom	= new CTTime (-1);
		dateActivatedTo		= new CTTime (-1);
		dateClosedFrom  = new CTTime(timeNow, true);
		dateClosedTo 	= new CTTime(timeNow, false);
		
		SharedPreferences preferences = kernel.getLoginPreferences();
		if (preferences != null) {
			// Each getInt passes the current default, so a missing key leaves that default in
			// place.
			isLastChecked = preferences.getBoolean("OH_Settings_isLastChecked", isLastChecked);
			dateCreatedFrom.put (preferences.getInt("OH_Settings_dateCreatedFrom", dateCreatedFrom.get()));
			dateCreatedTo.put (preferences.getInt("OH_Settings_dateCreatedTo", dateCreatedTo.get()));
			dateActivatedFrom.put (preferences.getInt("OH_Settings_dateActivatedFrom", dateActivatedFrom.get()));
			dateActivatedTo.put (preferences.getInt("OH_Settings_dateActivatedTo", dateActivatedTo.get()));
			dateClosedFrom.put (preferences.getInt("OH_Settings_dateClosedFrom", dateClosedFrom.get()));
			dateClosedTo.put (preferences.getInt("OH_Settings_dateClosedTo", dateClosedTo.get()));
			last = preferences.getInt("OH_Settings_last", last);
			// The masks are stored as ints and narrowed back to byte; -1 and -126 round-trip
			// unchanged because putInt stores the sign-extended value.
			types = (byte)preferences.getInt("OH_Settings_types", types);
			states = (byte)preferences.getInt("OH_Settings_states", states);
		}
	}
	
	
	//
	// Saves filter's settings
	//
	private void saveFilter () {
		// When there are no login preferences, nothing is saved, but the caller still notifies the
		// listener.
		SharedPreferences preferences = kernel.getLoginPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("OH_Settings_isLastChecked", isLastChecked);
			editor.putInt("OH_Settings_dateCreatedFrom", dateCreatedFrom.get());
			editor.putInt("OH_Settings_dateCreatedTo", dateCreatedTo.get());
			editor.putInt("OH_Settings_dateActivatedFrom", dateActivatedFrom.get());			
			editor.putInt("OH_Settings_dateActivatedTo", dateActivatedTo.get());			
			editor.putInt("OH_Settings_dateClosedFrom", dateClosedFrom.get());			
			editor.putInt("OH_Settings_dateClosedTo", dateClosedTo.get());
			editor.putInt("OH_Settings_last", last);
			editor.putInt("OH_Settings_types", types);
			editor.putInt("OH_Settings_states", states);
			editor.commit();
		}
	}
	
	
	void closeFilterDlg () {
		// Returns early when the dialog is not showing; otherwise any child selection dialogs are
		// closed before this one.
		if (! alert.isShowing()) return;
		if (types_dlg != null) types_dlg.dismiss();
		if (states_dlg != null) states_dlg.dismiss();
		dismiss();
	}
	
	
    /**
     * Must be set before OK is pressed to receive the result; when it is null, OK still saves the
     * filter and closes.
     */
    void setOnCommittedListener (OnCommittedListener listener) {
        mListener = listener;
    }
}
