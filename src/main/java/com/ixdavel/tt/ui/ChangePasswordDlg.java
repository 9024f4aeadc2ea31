/*
 * Asks for the current account password, or the phone password as numeric input when the "isPhone"
 * argument is true, and passes it to the kernel. The AlertDialog is built with placeholder button
 * handlers. onResume replaces them so a failed check keeps the dialog open, while onStart
 * registers the fragment with the kernel's window list and fills in the views. Dismissal calls
 * replaceWindow again and forwards to an optional listener. A total-disconnect notice received
 * through IReceiverWnd closes the dialog.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class ChangePasswordDlg extends DialogFragment implements IReceiverWnd {

	// code logic for IReceiverWnd
	private int requestID = 0;

	protected TTMain kernel;	
	private EditText edtPassword;
	/**
	 * Holds the last entered text, which initDialog writes back into the field on each start.
	 */
	private String password;
	private boolean isPhone;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		kernel = (TTMain)getActivity();
		isPhone = getBoolean("isPhone", false);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.change_password_dlg, null))
			.setTitle(isPhone ? R.string.IDS_CHANGE_PHONE_PASS_CAPTION : R.string.IDS_CHANGE_PASS_CAPTION)
			.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
				// These empty handlers make the buttons exist so that onResume can fetch them with
				// getButton and replace their clicks.
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		return builder.create();
	}

	public void onResume() {
		super.onResume();
		// replace the buttons' default handlers so the dialog stays open when validation fails
		AlertDialog dlg = (AlertDialog) getDialog();
		// getDialog can return null, and then there are no buttons to rewire.
		if (dlg == null) return;
		Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onOK()) {
						dismiss();
					}
				}
			});
		}
		btn = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onCancel()) {
						dismiss();
					}
				}
			});
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		onDismiss();
		// The optional external listener is called after the kernel bookkeeping in onDismiss().
		if (onDismissListener != null) {
			onDismissListener.onDismiss(getDialog());
		}
	}

	private DialogInterface.OnDismissListener onDismissListener = null;
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		onDismissListener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Views are looked up here because they exist only once the dialog is shown. This runs on
		// every start; replaceWindow keeps the window listed once.
		initDialog();
	}

	public void onDismiss() {
		// Calls replaceWindow with this fragment, the same call initDialog makes before
		// appendWindow.
		kernel.replaceWindow(this);
	}

	/**
	 * Returns defVal when there is no arguments bundle or the key is absent. For example, a dialog
	 * opened without "isPhone" runs in account-password mode.
	 */
	boolean getBoolean(String key, boolean defVal) {
		if (getArguments() == null) return defVal;
		if (!getArguments().containsKey(key)) return defVal;
		return getArguments().getBoolean(key);
	}

	String getString(String key, String defVal) {
		if (getArguments() == null) return defVal;
		if (!getArguments().containsKey(key)) return defVal;
		return getArguments().getString(key);
	}

	int getInt(String key, int defVal) {
		if (getArguments() == null) return defVal;
		if (!getArguments().containsKey(key)) return defVal;
		return getArguments().getInt(key);
	}

	long getLong(String key, long defVal) {
		if (getArguments() == null) return defVal;
		if (!getArguments().containsKey(key)) return defVal;
		return getArguments().getLong(key);
	}

	void initDialog() {
		kernel.replaceWindow(this);
		kernel.appendWindow(this);
	    TextView stcPass = (TextView)getDialog().findViewById(R.id.stcPassword);
	    edtPassword = (EditText)getDialog().findViewById(R.id.edtPassword);
	    // The phone password field accepts only digits.
	    if (isPhone) {
			stcPass.setText(R.string.IDS_CURRENT_PHONE_PASS);
			edtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			stcPass.setText(R.string.IDS_CURRENT_PASS);
	    }
	    edtPassword.setText(password);
	}

	/**
	 * Returns false to keep the dialog open when the field is empty. The text is stored in
	 * password first, so a later restart shows what was typed.
	 */
	public boolean onOK() {
		password = edtPassword.getText().toString();
		if (isPhone) {
			if (!Common.DDV_StringEditNotEmpty(kernel, password, R.string.IDS_PHONE_PASSWORD)) {
				return false;
			}
			kernel.changePhonePassword(password);
		} else {
			if (!Common.DDV_StringEditNotEmpty(kernel, password, R.string.IDS_PASSWORD)) {
				return false;
			}
			kernel.changePassword(password);
		}
		return true;
	}
	
	/**
	 * Always allows the dialog to close.
	 */
	private boolean onCancel() {
		return true;
	}

	// -------------------- IReceiverWnd interface implementation ---------------------
	@Override
	public boolean isMineRequest(int requestId) {
		return (requestId == requestID);
	}

	@Override public void cancel() {
		dismiss();
	}

	public void initKeyboard() {
	}

	@Override public void onConfigurationChanged() {
		initKeyboard();
	}
	/**
	 * Only eTotalDisconnected has an effect, closing the dialog. Every path returns false.
	 */
	@Override public boolean onReceiveData(Common.ClOperType clOperId, int rc, int requestId, long index, long size, String key, String desc, String extra, String data) {
		switch (clOperId) {
		case eTotalDisconnected:
			cancel();
			break;
		default:
			break;
		}
		return false;
	}
}
