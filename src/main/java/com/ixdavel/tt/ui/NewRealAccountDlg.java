/*
 * Collects the personal, contact and trading details needed to open a real account, checks them
 * and passes them to a PaymentsDlg, which is then shown. The constructor sets the birth date to
 * today and creates the payment dialog; onCreate inflates the layout, adds input filters and
 * adapters, wires the listeners, then calls onInitDialog to fill the spinners. Choosing an account
 * type rebuilds the leverage list from that type's allowed range. onFinish copies each field into
 * dlgPayment and stops at the first failed check. onReceiveData reacts to connection and
 * authorization events by unblocking or closing both dialogs, and dlgPayment's accountType and
 * leverage are shared between the listener, onInitDialog and onFinish.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TTTradeInfo;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NewRealAccountDlg extends CustomDialog {
	/**
	 * Spinner entry that pairs display text with a numeric value; ArrayAdapter shows toString, and
	 * the value is what gets stored in dlgPayment; ext carries the third numeric field of a
	 * currency entry and is 0 elsewhere.
	 */
	public class TComboItem {
		String text;
		long value;
		double ext;

		public TComboItem(String text, long value) {
			super();
			this.text = text;
			this.value = value;
			this.ext = 0;
		}
		
		public TComboItem(String text, long value, double ext) {
			super();
			this.text = text;
			this.value = value;
			this.ext = ext;
		}
		
		@Override
		public String toString() {
			return this.text;
		}
		
		public long toParam() {
			return this.value;
		}
	}

	/**
	 * String-valued spinner entry, used for countries, where the value is the country map key and
	 * the text is the shown name.
	 */
	public class TComboSItem {
		String text;
		String value;

		public TComboSItem(String text, String value) {
			super();
			this.text = text;
			this.value = value;
		}

		@Override
		public String toString() {
			return this.text;
		}

		public String toParam() {
			return this.value;
		}
	}

	/**
	 * Orders countries by their shown name with String.compareTo, so the order is case-sensitive
	 * and follows character codes.
	 */
	public class CountryComparator implements Comparator<TComboSItem> {
		@Override
		public int compare(TComboSItem cs1, TComboSItem cs2) {
			return cs1.toString().compareTo(cs2.toString());
		}
	}
	
	/**
	 * Orders currencies by their shown name in the same way as CountryComparator.
	 */
	public class ValutaComparator implements Comparator<TComboItem> {
		@Override
		public int compare(TComboItem cs1, TComboItem cs2) {
			return cs1.toString().compareTo(cs2.toString());
		}
	}

	/**
	 * Source of account type data (names, ids, leverage min, max and default) for both the account
	 * type list and the leverage rebuild.
	 */
	TTTradeInfo tradeinfo = new TTTradeInfo(kernel);

	TextView stcTitle;
	Spinner cmbTitle;
	EditText edtFirstname;
	EditText edtMiddlename;
	EditText edtLastname;
	EditText edtBirth;
	EditText edtCitizenship;
	Spinner cmbGender;
	Spinner cmbMarital;
	Spinner cmbExperience;
	EditText edtSSN;
	Spinner cmbCountry;
	EditText edtCity;
	EditText edtState;
	EditText edtZIP;
	EditText edtEMail;
	EditText edtAddress;
	EditText edtPhone;
	Spinner cmbAccType;
	Spinner cmbEMailType;
	Spinner cmbLeverage;
	Spinner cmbValuta;
	Button btnOK;
	Button btnCancel;

	ArrayAdapter<TComboItem> adpTitle;
	ArrayAdapter<TComboItem> adpGender;
	ArrayAdapter<TComboItem> adpMarital;
	ArrayAdapter<TComboItem> adpExperience;
	ArrayAdapter<TComboSItem> adpCountry;
	ArrayAdapter<TComboItem> adpAccType;
	ArrayAdapter<TComboItem> adpEMailType;
	ArrayAdapter<TComboItem> adpLeverage;
	ArrayAdapter<TComboItem> adpValuta;
	
	/**
	 * Starts as CTTime(-1); the constructor overwrites it with today at midnight, the date picker
	 * writes the chosen date back, and onFinish copies it into dlgPayment.
	 */
	CTTime dateBirth = new CTTime(-1);

	/**
	 * Receives every collected value and is shown last; dismissing it cancels this dialog too.
	 */
	PaymentsDlg dlgPayment;

	public NewRealAccountDlg(final TTMain kernel) {
		// Tablets pass theme 0, other devices pass the kernel's theme id.
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));

		// Calendar.MONTH is zero-based while CTTime takes 1..12, so March (2) is stored as 3.
		Calendar c = new GregorianCalendar();
		dateBirth.SetYear(c.get(Calendar.YEAR));
		dateBirth.SetMonth(c.get(Calendar.MONTH) + 1);
		dateBirth.SetMDay(c.get(Calendar.DAY_OF_MONTH));
		dateBirth.SetHour(0);
		dateBirth.SetMinute(0);
		dateBirth.SetSecond(0);

		dlgPayment = new PaymentsDlg(this.kernel);
		// Whatever closes the payment dialog also cancels this form, so the user does not land
		// back on it.
		dlgPayment.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cancel();
			}
		});

		// Type 0 means no type chosen; onInitDialog matches it against the offered ids to pick the
		// initial account type selection.
		dlgPayment.accountType = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_real_account_dlg);

		stcTitle = (TextView) findViewById(R.id.stcTitle);		
		// The overridden setTitle also writes stcTitle, so stcTitle must already be assigned here
		// or it would throw.
		setTitle(stcTitle.getText());
		// On tablets before Android M the in-layout title is hidden.
		stcTitle.setVisibility((!kernel.isTabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? View.VISIBLE : View.GONE);

		cmbTitle = (Spinner) findViewById(R.id.cmbTitle);
		edtFirstname = (EditText) findViewById(R.id.edtFirstname);
		edtMiddlename = (EditText) findViewById(R.id.edtMiddlename);
		edtLastname = (EditText) findViewById(R.id.edtLastname);
		edtBirth = (EditText) findViewById(R.id.edtBirth);
		edtCitizenship = (EditText) findViewById(R.id.edtCitizenship);
		cmbGender = (Spinner) findViewById(R.id.cmbGender);
		cmbMarital = (Spinner) findViewById(R.id.cmbMarital);
		cmbExperience = (Spinner) findViewById(R.id.cmbExperience);
		edtSSN = (EditText) findViewById(R.id.edtSSN);
		cmbCountry = (Spinner) findViewById(R.id.cmbCountry);
		edtCity = (EditText) findViewById(R.id.edtCity);
		edtState = (EditText) findViewById(R.id.edtState);
		edtZIP = (EditText) findViewById(R.id.edtZIP);
		edtEMail = (EditText) findViewById(R.id.edtEMail);
		edtAddress = (EditText) findViewById(R.id.edtAddress);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		cmbAccType = (Spinner) findViewById(R.id.cmbAccType);
		cmbEMailType = (Spinner) findViewById(R.id.cmbEMailType);
		cmbLeverage = (Spinner) findViewById(R.id.cmbLeverage);
		cmbValuta = (Spinner) findViewById(R.id.cmbValuta);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		// Each text field gets an English-only filter plus a maximum length; every field gets its
		// own filter array.
		InputFilter[] InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(20)};
		edtFirstname.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(20)};
		edtMiddlename.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(20)};
		edtLastname.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(40)};
		edtCitizenship.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(25)};
		edtSSN.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(30)};
		edtCity.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(30)};
		edtState.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(10)};
		edtZIP.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(40)};
		edtEMail.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(160)};
		edtAddress.setFilters(InpFlt);
		InpFlt = new InputFilter[]{new Common.EnglishFilter(), new InputFilter.LengthFilter(60)};
		edtPhone.setFilters(InpFlt);

		// Every adapter uses the same support-library dropdown item layout for both the closed
		// spinner and its open list.
		adpTitle = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpTitle.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpGender = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpGender.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpMarital = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpMarital.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpAccType = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpAccType.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpEMailType = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpEMailType.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpLeverage = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpLeverage.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpExperience = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpExperience.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpCountry = new ArrayAdapter<TComboSItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpCountry.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpValuta = new ArrayAdapter<TComboItem>(kernel, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		adpValuta.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
		
		// Rebuilds the leverage choices whenever the account type changes. With the "unselected"
		// entry, type and leverage are reset to 0; otherwise the type id and the currently chosen
		// leverage are kept. Example: a type with min 1, max 100, default 100 and no leverage
		// chosen gives entries unselected, 1:1, 1:2, 1:10, 1:20, 1:25, 1:33, 1:50, 1:100, and
		// position 8 is selected.
		cmbAccType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int cur_id = 0;
				int val = 0;
				
				if(cmbAccType.getSelectedItemPosition() == 0) {
					dlgPayment.accountType = 0;
					dlgPayment.leverage = 0;
				} else {
					TComboItem ci = (TComboItem)cmbAccType.getSelectedItem();
					dlgPayment.accountType = (byte)ci.toParam();

					cur_id = 0;
					if(cmbLeverage.getSelectedItemPosition() > 0) {
						ci = (TComboItem)cmbLeverage.getSelectedItem();
						cur_id = (int)ci.toParam();
					}
					dlgPayment.leverage = cur_id;
				}
				// Looks the chosen type up by id, with the same first argument 1 used for account
				// types throughout this dialog.
				TTTradeInfo.TAccountTypeInfo type_info = tradeinfo.AccountTypeInfoFindByID(1, dlgPayment.accountType, kernel.getLanguageID());
				int min_l, max_l, def_l;
				min_l = type_info.leverage_min;
				max_l = type_info.leverage_max;
				// No leverage yet means the type's default is used; a leverage outside [min, max]
				// is cleared to 0, which matches no ratio and leaves "unselected" chosen.
				if(dlgPayment.leverage == 0) {
					def_l = type_info.leverage_def;
					dlgPayment.leverage = def_l;
				} else {
					if((dlgPayment.leverage < type_info.leverage_min) || (dlgPayment.leverage > type_info.leverage_max)) {
						dlgPayment.leverage = 0;
					}
				}
				
				// cur_id now counts the items added after the "unselected" entry
				cur_id = 0;
				adpLeverage.clear();
				adpLeverage.add(new TComboItem(kernel.loadString(R.string.IDS_UNSELECTED), 0));
				// Each ratio that fits the range advances cur_id, so when leverage equals that
				// ratio val records its spinner position; a default not in this fixed list, such
				// as 30, leaves val at 0.
				if(addLeverage(1, min_l, max_l))  {
					cur_id+=1;
					if(dlgPayment.leverage == 1) {
						val = cur_id;
					}
				}
				if(addLeverage(2, min_l, max_l))  {
					cur_id+=1;
					if(dlgPayment.leverage == 2) {
						val = cur_id;
					}
				}
				if(addLeverage(10, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 10) {
						val = cur_id;
					}
				}
				if(addLeverage(20, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 20) {
						val = cur_id;
					}
				}
				if(addLeverage(25, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 25) {
						val = cur_id;
					}
				}
				if(addLeverage(33, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 33) {
						val = cur_id;
					}
				}
				if(addLeverage(50, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 50) {
						val = cur_id;
					}
				}
				if(addLeverage(100, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 100) {
						val = cur_id;
					}
				}
				if(addLeverage(200, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 200) {
						val = cur_id;
					}
				}
				if(addLeverage(300, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 300) {
						val = cur_id;
					}
				}
				if(addLeverage(400, min_l, max_l)) {
					cur_id+=1;
					if(dlgPayment.leverage == 400) {
						val = cur_id;
					}
				}
				// The adapter is set again after refilling it, and val is selected; val 0 means
				// the "unselected" entry.
				cmbLeverage.setAdapter(adpLeverage);
				cmbLeverage.setSelection(val, true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		

		// commands
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				NewRealAccountDlg.this.onDismiss();
			}
		});
		// onFinish shows the payment dialog only if every check passes.
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinish();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		// The picker opens on the current birth date, with the month turned back to zero-based by
		// subtracting 1.
		edtBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DatePickerDialog pick = new DatePickerDialog(kernel, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, so 1 is added; the time is cleared to
						// midnight and the text field is refreshed.
						dateBirth.SetYear(year);
						dateBirth.SetMonth(monthOfYear+1);
						dateBirth.SetMDay(dayOfMonth);
						dateBirth.SetHour(0);
						dateBirth.SetMinute(0);
						dateBirth.SetSecond(0);
						edtBirth.setText(Common.toString(dateBirth, false, false));
					}
				}, dateBirth.GetYear(), dateBirth.GetMonth()-1, dateBirth.GetMDay());
				pick.show();
			}
		});

		// Must run after the adapters above exist, since it only adds items to them.
		onInitDialog();
	}

	/**
	 * Keeps the window title and the in-layout title text the same.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		stcTitle.setText(title);
	}
	
	/**
	 * Adds a "1:val" entry only if val lies in the inclusive range [min, max] and reports whether
	 * it did, so the caller can count positions. With max 100, 50 adds "1:50" and returns true,
	 * while 200 adds nothing and returns false. Locale.ENGLISH keeps the digits ASCII.
	 */
	boolean addLeverage(int val, int min, int max) {
		if((val < min) || (val > max)) {
			return false;
		}
		
		String tmp = String.format(Locale.ENGLISH, "1:%d", val);
		adpLeverage.add(new TComboItem(tmp, (long)val));
		return true;
	}

	public void onInitDialog() {
		// Titles carry values 0 to 2, and the first one is preselected.
		adpTitle.add(new TComboItem(kernel.loadString(R.string.IDS_MR), 0));
		adpTitle.add(new TComboItem(kernel.loadString(R.string.IDS_MRS), 1));
		adpTitle.add(new TComboItem(kernel.loadString(R.string.IDS_MS), 2));
		cmbTitle.setAdapter(adpTitle);
		cmbTitle.setSelection(0, true);

		// Gender values are 1 and 2; marital status preselects position 1, the entry with value 2.
		adpGender.add(new TComboItem(kernel.loadString(R.string.IDS_MALE), 1));
		adpGender.add(new TComboItem(kernel.loadString(R.string.IDS_FEMALE), 2));
		cmbGender.setAdapter(adpGender);
		cmbGender.setSelection(0, true);

		adpMarital.add(new TComboItem(kernel.loadString(R.string.IDS_MARRIED), 1));
		adpMarital.add(new TComboItem(kernel.loadString(R.string.IDS_SINGLE), 2));
		cmbMarital.setAdapter(adpMarital);
		cmbMarital.setSelection(1, true);
		
		// Allowed account type ids come from a comma-separated string resource; Integer.parseInt
		// throws on any non-numeric entry, and the set drops duplicates.
		Set<Integer> set = new HashSet<Integer>();
		String[] sacc_types = kernel.getString(R.string.new_acc_types_real).split("\\,");
		int idx;
		for(idx = 0; idx < sacc_types.length; idx++) {
			int type_id = Integer.parseInt(sacc_types[idx]);
			set.add(type_id);
		}
		
		// Only group-1 types whose id is in the allowed set are offered, in tradeinfo's order
		// after the "unselected" entry; sel becomes the position of the type equal to
		// dlgPayment.accountType.
		adpAccType.clear();
		adpAccType.add(new TComboItem(kernel.loadString(R.string.IDS_UNSELECTED), 0));
		idx = 0;
		int sel = 0;
		for(; idx < TTTradeInfo.AccountTypeGetCount(1); idx++) {
			TTTradeInfo.TAccountTypeInfo type_info;
			type_info = tradeinfo.AccountTypeInfoGetByIdx(1, idx, kernel.getLanguageID());
			if(set.contains(type_info.id)) {
				adpAccType.add(new TComboItem(type_info.name, type_info.id));
				if(dlgPayment.accountType == type_info.id) {
					sel = adpAccType.getCount()-1;
				}
			}
		}
		cmbAccType.setAdapter(adpAccType);
		// The leverage spinner is filled only by the account type listener, so it stays empty
		// until that listener runs for a selection.
		cmbAccType.setSelection(sel, true);

		// Email format values are 0 and 1, and the first is preselected.
		adpEMailType.add(new TComboItem(kernel.loadString(R.string.IDS_HTML), 0));
		adpEMailType.add(new TComboItem(kernel.loadString(R.string.IDS_PLAIN_TEXT), 1));
		cmbEMailType.setAdapter(adpEMailType);
		cmbEMailType.setSelection(0 ,true);

		// Experience values run from 1 to 6, and the first is preselected.
		adpExperience.add(new TComboItem(kernel.loadString(R.string.IDS_NONE), 1));
		adpExperience.add(new TComboItem(kernel.loadString(R.string.IDS_UP_TO_1_YEAR), 2));
		adpExperience.add(new TComboItem(kernel.loadString(R.string.IDS_FROM_1_TO_3_YEARS), 3));
		adpExperience.add(new TComboItem(kernel.loadString(R.string.IDS_FROM_3_TO_5_YEARS), 4));
		adpExperience.add(new TComboItem(kernel.loadString(R.string.IDS_FROM_5_TO_10_YEARS), 5));
		adpExperience.add(new TComboItem(kernel.loadString(R.string.IDS_MORE_THAN_10_YEARS), 6));
		cmbExperience.setAdapter(adpExperience);
		cmbExperience.setSelection(0 ,true);

		// The country map's values are shown and its keys are stored; sorting happens before the
		// "unselected" entry is inserted so it stays at position 0, which onFinish rejects.
		for(Iterator<Map.Entry<String, String>> it = kernel.country_list.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> p = it.next();
			adpCountry.add(new TComboSItem(p.getValue(), p.getKey()));
		}
		adpCountry.sort(new CountryComparator());
		adpCountry.insert(new TComboSItem(kernel.loadString(R.string.IDS_UNSELECTED), " "), 0);
		cmbCountry.setAdapter(adpCountry);
		cmbCountry.setSelection(0 ,true);
		
		// The currency resource holds '|'-separated entries of the form id;name;number, and
		// entries without exactly three fields are skipped. val keeps the id of the first valid
		// entry, and after sorting by name the loop below finds and selects its new position.
		// Example: "5;USD;1000|3;EUR;500" gives first id 5, EUR sorts to 0 and USD to 1, so
		// position 1 is selected.
		String[] bal_info = kernel.loadString(R.string.bal_currency_list_demo).split("\\|");
		int cur_id;
		int val = 0;
		for(cur_id = 0; cur_id < bal_info.length; cur_id++) {
			String[] inf = bal_info[cur_id].split("\\;");
			if(inf.length != 3)
				continue;
			int id = Common.toInt(inf[0]);
			adpValuta.add(new TComboItem(inf[1], id, Common.toDouble(inf[2])));
			// A count of 1 means the entry just added is the first valid one.
			if(adpValuta.getCount() == 1)
				val = id;
		}
		adpValuta.sort(new ValutaComparator());
		cmbValuta.setAdapter(adpValuta);
		
		for(cur_id = 0; cur_id < adpValuta.getCount(); cur_id++) {
			TComboItem ci = adpValuta.getItem(cur_id);
			if(ci.value == val) {
				cmbValuta.setSelection(cur_id);
				break;
			}
		}

		// Shows the initial birth date, today, until the user picks one.
		edtBirth.setText(Common.toString(dateBirth, false, false));
	}

	/**
	 * Copies the fields into dlgPayment in form order; each check shows its own message and
	 * returns at the first failure, leaving later fields as they were. First and last name,
	 * citizenship, country, city, state, email (also checked for format), phone, account type,
	 * leverage and currency are required; middle name, SSN, ZIP and address are taken as typed.
	 */
	public void onFinish() {
		int cur_id = 0;
		TComboItem ci;
		TComboSItem si;

		dlgPayment.title = "";
		// A negative position means nothing is selected; the title is stored as its shown text,
		// not its value.
		if(cmbTitle.getSelectedItemPosition() >= 0) {
			ci = (TComboItem)cmbTitle.getSelectedItem();
			dlgPayment.title = ci.toString();
		}

		dlgPayment.firstName = edtFirstname.getText().toString();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.firstName, R.string.IDS_FIRST_NAME)) {
			return;
		}
		
		dlgPayment.middleName = edtMiddlename.getText().toString();
		
		dlgPayment.lastName = edtLastname.getText().toString();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.lastName, R.string.IDS_LAST_NAME)) {
			return;
		}
		
		dlgPayment.dateOfBirth.put(dateBirth.get());
		
		dlgPayment.citizenship = edtCitizenship.getText().toString();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.citizenship, R.string.IDS_CITIZENSHIP)) {
			return;
		}

		dlgPayment.ssn = edtSSN.getText().toString();

		dlgPayment.country = "";
		// Position 0 is the "unselected" entry, so it counts as an empty country.
		if(cmbCountry.getSelectedItemPosition() <= 0) {
			Common.MessageBox(kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString(R.string.IDS_COUNTRY));
			return;
		}
		si = (TComboSItem)cmbCountry.getSelectedItem();
		dlgPayment.country = si.toParam();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.country, R.string.IDS_COUNTRY)) {
			return;
		}

		dlgPayment.city = edtCity.getText().toString();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.city, R.string.IDS_CITY)) {
			return;
		}

		dlgPayment.state = edtState.getText().toString();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.state, R.string.IDS_STATE_PROVINCE)) {
			return;
		}

		dlgPayment.zip = edtZIP.getText().toString();
		
		dlgPayment.email = edtEMail.getText().toString();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.email, R.string.IDS_EMAIL_ADDRESS)) {
			return;
		}
		if(!Common.DDV_EMail(kernel, dlgPayment.email, R.string.IDS_EMAIL_ADDRESS)) {
			return;
		}

		dlgPayment.residentalAddress = edtAddress.getText().toString();
		
		dlgPayment.phone = edtPhone.getText().toString();
		if(!Common.DDV_StringEditNotEmpty(kernel, dlgPayment.phone, R.string.IDS_PHONE_NUMBER_FIELD)) {
			return;
		}
		
		// With nothing selected, gender falls back to 1 and marital status to 2, the values the
		// first or preselected entries carry.
		if(cmbGender.getSelectedItemPosition() < 0) {
			cur_id = 1;
		} else {
			ci = (TComboItem)cmbGender.getSelectedItem();
			cur_id = (int)ci.toParam();
		}
		dlgPayment.gender = (byte)cur_id;
		
		if(cmbMarital.getSelectedItemPosition() < 0) {
			cur_id = 2;
		} else {
			ci = (TComboItem)cmbMarital.getSelectedItem();
			cur_id = (int)ci.toParam();
		}
		dlgPayment.maritalStatus = (byte)cur_id;
		
		if(cmbAccType.getSelectedItemPosition() < 0) {
			dlgPayment.accountType = 0;
		} else {
			ci = (TComboItem)cmbAccType.getSelectedItem();
			dlgPayment.accountType = (byte)ci.toParam();
		}
		// Type 0 is rejected only when group 1 defines at least one account type; with none
		// defined it passes.
		if(dlgPayment.accountType == 0 && TTTradeInfo.AccountTypeGetCount(1) > 0) {
			Common.MessageBox(kernel, R.string.IDS_FIELD_IS_EMPTY, R.string.IDS_ACCOUNT_TYPE);
			return;
		}

		if(cmbEMailType.getSelectedItemPosition() < 0) {
			cur_id = 0;
		} else {
			ci = (TComboItem)cmbEMailType.getSelectedItem();
			cur_id = (int)ci.toParam();
		}
		dlgPayment.emailType = (byte)cur_id;

		if(cmbEMailType.getSelectedItemPosition() < 0) {
			cur_id = 1;
		} else {
			ci = (TComboItem)cmbExperience.getSelectedItem();
			cur_id = (int)ci.toParam();
		}
		dlgPayment.tradingExperience = (byte)cur_id;

		// Position 0 is "unselected"; otherwise the stored leverage is the entry's value, so
		// "1:100" stores 100.
		if(cmbLeverage.getSelectedItemPosition() <= 0) {
			Common.MessageBox(kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString(R.string.IDS_LEVERAGE));
			return;
		}
		ci = (TComboItem)cmbLeverage.getSelectedItem();
		dlgPayment.leverage = (int)ci.toParam();

		// idValBal is -1 until a selected currency supplies its id.
		dlgPayment.idValBal = -1;
		if(cmbValuta.getSelectedItemPosition() >= 0) {
			TComboItem item = (TComboItem)cmbValuta.getSelectedItem();
			dlgPayment.idValBal = (int)item.value;
		} else {
			Common.MessageBox(kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString(R.string.IDS_VALUTA));
			return;
		}

		// All checks passed, so the payment dialog takes over; its dismissal also cancels this
		// form.
		dlgPayment.show();
	}

	/**
	 * Handles connection and authorization events for both dialogs and always returns false. Where
	 * edtBankName is checked, the payment dialog is unblocked only when that field has been set.
	 */
	public boolean onReceiveData(Common.ClOperType oper, int rc, int error_code, long reply_id, long command_id, String message, String status, String text2, String text3) {
		boolean ret = false;
		switch(oper) {
		// Successful authorization closes the payment dialog, if its edtBankName is set, and this
		// form.
		case eAuthorized:
			if(dlgPayment.edtBankName != null) {
				dlgPayment.unblock();
				dlgPayment.cancel();
			}
			this.cancel();
			break;
		case eDisconnected:
			if(dlgPayment.edtBankName != null) {
				dlgPayment.unblock();
			}
			break;
		// A total disconnect unblocks the payment dialog only when rc is 1.
		case eTotalDisconnected:
			if(rc == 1) {
				if(dlgPayment.edtBankName != null) {
					dlgPayment.unblock();
				}
			}
			break;
		// Failed authorization unblocks the payment dialog without checking edtBankName and leaves
		// both dialogs open.
		case eAuthorizationFailed:
			dlgPayment.unblock();
			break;
		// Shows the returned message in an error box that can only be closed with OK, then closes
		// both dialogs.
		case eAuthorizationFailedEx:
			{
				dlgPayment.unblock();
				AlertDialog.Builder bld = new AlertDialog.Builder(kernel);
				bld .setCancelable(false)
				.setTitle(R.string.IDS_ERROR)
				.setMessage(message)
				.setPositiveButton(kernel.loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
				});
				bld.create().show();
				dlgPayment.cancel();
				this.cancel();
			}
			break;
		// Once the new account is opened, both dialogs close.
		case eOpenNewAccount:
			dlgPayment.cancel();
			this.cancel();
			break;
		default:
			break;
		}
		
		return ret;
	}
	
	/**
	 * Claims every request, whatever the flags.
	 */
	@Override
	public boolean isMineRequest(int flags) {
		return true;
	}
}
