/*
 * Collects payment-method details and a secret word, then submits them with the personal data held
 * in the public fields as a new real-account request. onCreate binds the views, limits input with
 * filters, and onInitDialog shows only the sections whose ids appear in the pm_ids_list resource.
 * OK calls onFinish, which validates each partly filled section through processField against field
 * rules from PMS and gathers accepted values into pms_values. It then blocks the inputs and calls
 * kernel.newRealAccountRequest. The personal fields are passed through unchanged, and no view in
 * this dialog sets them.
 */
package com.ixdavel.tt.ui;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdavel.tt.PMS;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TrRec_PMSField;

import java.util.TreeMap;
import java.util.Vector;

public class PaymentsDlg extends Dialog {

	TextView stcTitle;

	TTMain kernel;

	EditText edtBankName;
	EditText edtBankAddress;
	EditText edtBankSWIFT;
	EditText edtBankIBAN;
	EditText edtBankAccountNo;
	EditText edtBankAdditional;
	EditText edtLibertyAccountNo;
	EditText edtWebMoneyWMID;
	EditText edtWebMoneyWMZPurse;
	EditText edtSecretWord;

	Button btnOK;
	Button btnCancel;

	public TreeMap<Integer, Storage.TPMSValue> pms_values;

	public PMS pms;

	public boolean empty;

	public boolean processing;

	public String title;
	public String firstName;
	public String middleName;
	public String lastName;
	public String citizenship;
	public String ssn;
	public String country;
	public String city;
	public String state;
	public String zip;
	public String email;
	public byte emailType;
	public String residentalAddress;
	public String phone;
	public int leverage;
	public byte accountType;
	public byte gender;
    public byte maritalStatus;
    public byte tradingExperience;

    public String secretWord;
    public int idValBal;

    public CTTime dateOfBirth;

	public PaymentsDlg(TTMain kernel) {
		// On tablets theme 0 keeps the default dialog theme; otherwise the theme from
		// kernel.getThemeId(true) is used.
		super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
		this.kernel = kernel;
		pms_values = new TreeMap<Integer, Storage.TPMSValue>();
		pms = new PMS(kernel);
		processing = false;
		// Passed to the request unchanged unless a caller replaces it.
		dateOfBirth = new CTTime(-1);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pms_dlg);
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		setTitle(stcTitle.getText());
		// The same text is already set as the window title; the in-layout copy is hidden only on
		// tablets below API 23.
		stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);
		edtBankName = (EditText)findViewById(R.id.edtBankName);
		edtBankAddress = (EditText)findViewById(R.id.edtBankAddress);
		edtBankSWIFT = (EditText)findViewById(R.id.edtBankSWIFT);
		edtBankIBAN = (EditText)findViewById(R.id.edtBankIBAN);
		edtBankAccountNo = (EditText)findViewById(R.id.edtBankAccountNo);
		edtBankAdditional = (EditText)findViewById(R.id.edtBankAdditional);
		edtLibertyAccountNo = (EditText)findViewById(R.id.edtLibertyAccountNo);
		edtWebMoneyWMID = (EditText)findViewById(R.id.edtWebMoneyWMID);
		edtWebMoneyWMZPurse = (EditText)findViewById(R.id.edtWebMoneyWMZPurse);
		edtSecretWord = (EditText)findViewById(R.id.edtSecretWord);

		// Each field accepts only what Common.EnglishFilter lets through, capped at a fixed
		// length; for example SWIFT stops at 15 characters. processField later applies the PMS
		// minimum and maximum as well.
		edtBankName.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(75)});
		edtBankAddress.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(200)});
		edtBankSWIFT.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(15)});
		edtBankIBAN.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(50)});
		edtBankAccountNo.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(25)});
		edtBankAdditional.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(400)});
		edtLibertyAccountNo.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(12)});
		edtWebMoneyWMID.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(12)});
		edtWebMoneyWMZPurse.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(13)});
		edtSecretWord.setFilters(new InputFilter[] {new Common.EnglishFilter(), new InputFilter.LengthFilter(50)});
		btnOK = (Button)findViewById(R.id.btnOK);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		onInitDialog();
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


	}

	public void onInitDialog() {
		Vector<Short> pm_ids = new Vector<Short>();
		// For example "1,4" yields {1, 4}, showing the bank and id 4 rows and hiding the id 6
		// rows. Entries must be plain integers without spaces, or parseShort throws.
		String[] strings = kernel.getString(R.string.pm_ids_list).split("\\,");
		for (int i = 0; i < strings.length; i++) {
			pm_ids.add(Short.parseShort(strings[i]));
		}

		// The short casts are required: an int literal would box to Integer and never equal a
		// stored Short.
		if (pm_ids.contains((short) 1)) {
			findViewById(R.id.trowBankAccount).setVisibility(View.VISIBLE);
			findViewById(R.id.trowBankName).setVisibility(View.VISIBLE);
			findViewById(R.id.trowBankAddress).setVisibility(View.VISIBLE);
			findViewById(R.id.trowBankSWIFT).setVisibility(View.VISIBLE);
			findViewById(R.id.trowBankIBAN).setVisibility(View.VISIBLE);
			findViewById(R.id.trowBankAccountNo).setVisibility(View.VISIBLE);
			findViewById(R.id.trowBankAdditional).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.trowBankAccount).setVisibility(View.GONE);
			findViewById(R.id.trowBankName).setVisibility(View.GONE);
			findViewById(R.id.trowBankAddress).setVisibility(View.GONE);
			findViewById(R.id.trowBankSWIFT).setVisibility(View.GONE);
			findViewById(R.id.trowBankIBAN).setVisibility(View.GONE);
			findViewById(R.id.trowBankAccountNo).setVisibility(View.GONE);
			findViewById(R.id.trowBankAdditional).setVisibility(View.GONE);
		}

		if (pm_ids.contains((short) 6)) {
			findViewById(R.id.trowLibertyReserveAccount).setVisibility(View.VISIBLE);
			findViewById(R.id.trowLibertyAccountNo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.trowLibertyReserveAccount).setVisibility(View.GONE);
			findViewById(R.id.trowLibertyAccountNo).setVisibility(View.GONE);
		}

		if (pm_ids.contains((short) 4)) {
			findViewById(R.id.trowWebMoney).setVisibility(View.VISIBLE);
			findViewById(R.id.trowWebMoneyWMID).setVisibility(View.VISIBLE);
			findViewById(R.id.trowWebMoneyWMZPurse).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.trowWebMoney).setVisibility(View.GONE);
			findViewById(R.id.trowWebMoneyWMID).setVisibility(View.GONE);
			findViewById(R.id.trowWebMoneyWMZPurse).setVisibility(View.GONE);
		}
	}

	/**
	 * Checks one value against the PMS field rules and shows a message on the first rule it
	 * breaks, returning false. A blank value in an optional field passes and is not stored.
	 * Example: with MinLength 8, "12345" gives the "must have N symbols" message with 8 and
	 * returns false.
	 */
	public boolean processField(short idPMS, int idField, String value) {
		TrRec_PMSField field = pms.PMSGetField(idPMS, idField);
		// bit 1: required field
		if ((field.Attr & 1) > 0) {
			if (!Common.DDV_StringEditNotEmpty(kernel, value, field.Name))
	            return false;
		}
		// Format and length rules apply only to non-empty values, so a required blank field is
		// caught only by the check above.
		if (value.length() > 0) {
			// bit 4: digits only
			if ((field.Attr & 4) > 0) {
				for (int i = 0; i < value.length(); i++) {
					if (!Common.isDigit(value.charAt(i))) {
						Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, field.Name);
						return false;
					}
				}
			}
			if (value.length() < field.MinLength) {
				String text = String.format(Common.locale, kernel.loadString(R.string.IDS_FIELD_MUST_HAVE_N_SYMBOLS), field.Name, Common.toString(field.MinLength));
				Common.MessageBox(kernel, text);
				return false;
			}
			if (value.length() > field.MaxLength) {
				String text = String.format(Common.locale, kernel.loadString(R.string.IDS_FIELD_MUST_HAVE_N_SYMBOLS), field.Name, Common.toString(field.MaxLength));
				Common.MessageBox(kernel, text);
				return false;
			}
			// Cleared only when a value passes every check, which is how onFinish learns that at
			// least one method was given.
			empty = false;
			// One entry per (PMS, field) pair; the TreeMap keeps entries ordered by this key.
			int key = Common.MAKELPARAM(field.IdPMS, (short)field.IdField);
			// The first value stored for a key is kept. onFinish clears the map first, so each key
			// gets one entry per press.
			if (!pms_values.containsKey(key)) {
				Storage.TPMSValue pv = kernel.storage.new TPMSValue();
				pv.IdPMS = field.IdPMS;
				pv.IdField = field.IdField;
				pv.Value = new String(value);
				pms_values.put(key, pv);
			}
		}
		return true;
	}

	/**
	 * Freezes input and OK while the request is outstanding; Cancel stays enabled.
	 */
	void block() {
		edtBankName.setEnabled(false);
		edtBankAddress.setEnabled(false);
		edtBankSWIFT.setEnabled(false);
		edtBankIBAN.setEnabled(false);
		edtBankAccountNo.setEnabled(false);
		edtBankAdditional.setEnabled(false);
		edtLibertyAccountNo.setEnabled(false);
		edtWebMoneyWMID.setEnabled(false);
		edtWebMoneyWMZPurse.setEnabled(false);
		edtSecretWord.setEnabled(false);
		btnOK.setEnabled(false);
		processing = true;
	}

	/**
	 * Reverses block and clears processing first.
	 */
	void unblock() {
		processing = false;
		edtBankName.setEnabled(true);
		edtBankAddress.setEnabled(true);
		edtBankSWIFT.setEnabled(true);
		edtBankIBAN.setEnabled(true);
		edtBankAccountNo.setEnabled(true);
		edtBankAdditional.setEnabled(true);
		edtLibertyAccountNo.setEnabled(true);
		edtWebMoneyWMID.setEnabled(true);
		edtWebMoneyWMZPurse.setEnabled(true);
		edtSecretWord.setEnabled(true);
		btnOK.setEnabled(true);
	}

	public void onFinish()
    {
		// Reset on every press so values from an earlier failed attempt are not sent.
		empty = true;
		pms_values.clear();
		String bankName = edtBankName.getText().toString();
		String bankAddress = edtBankAddress.getText().toString();
		String bankSWIFT = edtBankSWIFT.getText().toString();
		String bankIBAN = edtBankIBAN.getText().toString();
		String bankAccountNo = edtBankAccountNo.getText().toString();
		String bankAdditional = edtBankAdditional.getText().toString();
		String libertyAccountNo = edtLibertyAccountNo.getText().toString();
		String webMoneyWMID = edtWebMoneyWMID.getText().toString();
		String webMoneyWMZPurse = edtWebMoneyWMZPurse.getText().toString();
		// If any bank field is filled, all six are validated, so required bank fields left blank
		// are reported. IBAN (field 6) is checked before the account number (field 4).
		if (bankName.length() > 0 || bankAddress.length() > 0 || bankSWIFT.length() > 0 || bankIBAN.length() > 0 || bankAccountNo.length() > 0 || bankAdditional.length() > 0) {
			if (!processField((short) 1, 1, bankName)) return;
			if (!processField((short) 1, 2, bankAddress)) return;
			if (!processField((short) 1, 3, bankSWIFT)) return;
			if (!processField((short) 1, 6, bankIBAN)) return;
			if (!processField((short) 1, 4, bankAccountNo)) return;
			if (!processField((short) 1, 5, bankAdditional)) return;
		}
		if (edtLibertyAccountNo.getText().length() > 0) {
			if (!processField((short) 6, 1, libertyAccountNo)) return;
		}
		if (edtWebMoneyWMID.getText().length() > 0 || edtWebMoneyWMZPurse.getText().length() > 0) {
			if (!processField((short) 4, 1, webMoneyWMID)) return;
			if (!processField((short) 4, 2, webMoneyWMZPurse)) return;
		}

		// Still true when no section supplied an accepted non-empty value, for example when every
		// payment field is blank.
		if (empty) {
			Common.MessageBox(kernel, kernel.loadString(R.string.IDS_MUST_HAVE_PMS));
			return;
		}
		secretWord = edtSecretWord.getText().toString();
		// The secret word is required whatever methods were entered.
		if (!Common.DDV_StringEditNotEmpty(kernel, secretWord, R.string.IDS_SECRET_WORD))
            return;
		// Blocked before sending so OK cannot submit a second request while the first is pending.
		block();
		kernel.newRealAccountRequest(title, firstName, middleName, lastName, citizenship, ssn,
                country, city, state, zip, email, residentalAddress, phone, emailType, leverage,
                accountType, dateOfBirth, gender, maritalStatus, tradingExperience, pms_values,
                secretWord, idValBal);
    }

}
