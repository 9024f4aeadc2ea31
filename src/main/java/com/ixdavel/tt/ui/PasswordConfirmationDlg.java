/*
 * Shows a confirmation dialog for a newly issued password, reading "isPhone" and "password" from
 * the fragment arguments. onCreateDialog builds an AlertDialog whose positive button does nothing
 * by itself. onResume then routes that button to onOK, and onStart (through initDialog) fills the
 * views, registers the window with the kernel and keeps OK disabled until chkConfirm is ticked. On
 * dismissal the window is handed back with kernel.replaceWindow and any listener set through
 * setOnDismissListener runs. A total disconnection reported by the kernel closes the dialog.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class PasswordConfirmationDlg extends DialogFragment implements IReceiverWnd {

	protected TTMain kernel;

	/**
	 * 0 after every onStart and 1 once onOK has run, so after dismissal it tells whether OK was
	 * accepted.
	 */
	public int result;

	private String password;

	private boolean isPhone;

	private CheckBox chkAutosave;

	private CheckBox chkConfirm;

	private DialogInterface.OnDismissListener onDismissListener = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		kernel = (TTMain)getActivity();
		isPhone = getBoolean("isPhone", false);
		password = getString("password", "");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.password_confirmation_dlg, null))
		.setTitle(isPhone ? R.string.IDS_NEW_PHONE_PASSWORD_DESC : R.string.IDS_NEW_PASSWORD_DESC)
		.setPositiveButton(R.string.IDS_OK, new Dialog.OnClickListener() {

            // Left empty on purpose: the button has to be declared so getButton can find it, and
            // onResume replaces its click handling.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

		return builder.create();
	}

	/**
	 * Falls back to d when there are no arguments or the key is absent, so a dialog shown without
	 * arguments acts as the non-phone case.
	 */
	boolean getBoolean(String key, boolean d) {
		if (getArguments() == null) return d;
		if (!getArguments().containsKey(key)) return d;
		return getArguments().getBoolean(key);
	}

	/**
	 * A key that is present but mapped to null still returns null, not defaultValue.
	 */
	String getString(String key, String defaultValue) {
		if (getArguments() == null) return defaultValue;
		if (!getArguments().containsKey(key)) return defaultValue;
		return getArguments().getString(key);
	}

	public void onResume()
	{
	    super.onResume();

	    AlertDialog d = (AlertDialog)getDialog();
	    if(d == null) return;

	    Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
	    if(positiveButton != null) {
		    // Setting the Button's own listener bypasses AlertDialog's automatic dismiss, so the
		    // dialog closes only when onOK returns true.
		    positiveButton.setOnClickListener(new Button.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            if (onOK()) {
		                    PasswordConfirmationDlg.this.dismiss();
		            }
		        }
		    });
	    }
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		onDismiss();
		// Runs after onDismiss() has returned the window to the kernel.
		if (onDismissListener != null) onDismissListener.onDismiss(getDialog());
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.onDismissListener = listener;
	}

	/**
	 * Runs on every onStart. Each run registers the window with the kernel again, resets result to
	 * 0 and enables OK only if chkConfirm is ticked.
	 */
	void initDialog() {
		kernel.appendWindow(this);
		result = 0;
		TextView stcParams = (TextView)getDialog().findViewById(R.id.stcParams);
		EditText edtParams = (EditText)getDialog().findViewById(R.id.edtParams);
		chkAutosave = (CheckBox)getDialog().findViewById(R.id.chkAutosave);
		chkConfirm = (CheckBox)getDialog().findViewById(R.id.chkConfirm);
		// Keeps OK enabled only while chkConfirm is ticked; registering the listener does not fire
		// it, so the initial state is set again further down.
		chkConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AlertDialog d = (AlertDialog)getDialog();
			    if(d == null) return;
			    Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			    if(positiveButton != null) {
			    	positiveButton.setEnabled(chkConfirm.isChecked());
			    }
			}

		});
		if (isPhone) {
			stcParams.setText(kernel.loadString(R.string.IDS_NEW_PHONE_PASSWORD_DESC));
			chkAutosave.setVisibility(View.GONE);
		} else {
			stcParams.setText(kernel.loadString(R.string.IDS_NEW_PASSWORD_DESC));
			chkAutosave.setVisibility(View.VISIBLE);
		}
		edtParams.setText(password);
		AlertDialog d = (AlertDialog)getDialog();
	    if(d != null) {
		    Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
		    if(positiveButton != null) {
			    positiveButton.setEnabled(chkConfirm.isChecked());
		    }
	    }
		// Back key and outside taps do not close it; only an accepted OK, cancel() or
		// eTotalDisconnected do.
		getDialog().setCancelable(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		initDialog();
	}

	public void onDismiss() {
		kernel.replaceWindow(this);
	}

	@Override
	public boolean onReceiveData(Common.ClOperType clOper, int senderCookie,
			int recvCookie, long sn, long nRetCode, String str1, String str2,
			String str3, String str4) {
		// eAuthorized and eDisconnected are reported as handled with no action; any other
		// operation returns false.
		switch (clOper) {
		case eAuthorized:
		case eDisconnected:
			return true;
		case eTotalDisconnected:
			dismiss();
			return true;
		}
		return false;
	}

	@Override
	public boolean isMineRequest(int recvCookie) {
		return false;
	}

	@Override
	public void cancel() {
		dismiss();
	}

	public void onConfigurationChanged() {
		initKeyboard();
	}

	public void initKeyboard() {
	}

    /**
     * The autosave box is hidden in phone mode, and only the non-phone case saves the login with
     * its state and the password.
     */
    public boolean onOK() {
        result = 1;
		if (!isPhone) {
			boolean autosave = chkAutosave.isChecked();
			kernel.saveCurrentLogin(autosave, password);
		}
        return true;
    }

}
