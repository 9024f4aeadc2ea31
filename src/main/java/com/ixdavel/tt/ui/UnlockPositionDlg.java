/*
 * Confirms and sends an unlock request for two deals of one symbol. onCreateDialog reads the deal
 * and currency arguments. Each onStart runs initDialog, which describes both positions and enables
 * the Unlock button according to the symbol's trade state. The button calls unlockPosition, which
 * sends the request through kernel, keeps its request id and blocks the dialog. onReceiveData then
 * unblocks the dialog on error or reconnection, disables the button on disconnect, and closes the
 * dialog on success or total disconnect.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class UnlockPositionDlg extends DialogFragment implements IReceiverWnd
{
	protected TTMain kernel;
	private DialogInterface.OnDismissListener onDismissListener = null;

	private long idDeal1, idDeal2;
	public int idCurrency;

	/**
	 * Compared by isMineRequest to match the server's answer to this dialog.
	 */
	protected int requestID;
	/**
	 * True from block until unblock or blockOnDisconnect. It keeps eQuoteSubscribe from
	 * re-enabling the button while a request is outstanding.
	 */
	private boolean processing;
	private Button btnUnlock;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		kernel = (TTMain) getActivity();
		idDeal1 = getLong("deal1", Common.Set_NL(idDeal1));
		idDeal2 = getLong("deal2", Common.Set_NL(idDeal2));
		idCurrency = getInt("currency", Common.Set_NL(idCurrency));
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.unlock_position_dlg, null))
				.setTitle(R.string.IDS_UNLOCK_POSITION);
		return builder.create();
	}


	int getInt(String arg, int _default)
	{
		if(getArguments() == null)
			return _default;
		if(!getArguments().containsKey(arg))
			return _default;
		return getArguments().getInt(arg);
	}

	long getLong(String arg, long _default)
	{
		if(getArguments() == null)
			return _default;
		if(!getArguments().containsKey(arg))
			return _default;
		return getArguments().getLong(arg);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		onDismiss();
		if(onDismissListener == null)
			return;
		onDismissListener.onDismiss(getDialog());
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		onDismissListener = dismissListener;
	}

	public void onDismiss()
	{
		kernel.replaceWindow(this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		initDialog();
	}

	void initDialog()
	{
		// initDialog runs on each onStart. Each time, replaceWindow is called before appendWindow,
		// matching the replaceWindow call in onDismiss.
		kernel.replaceWindow(this);
		kernel.appendWindow(this);

		TextView stcDescription = getDialog().findViewById(R.id.stcDescription);
		btnUnlock = getDialog().findViewById(R.id.btnUnlock);

		processing = false;

		Storage.TPosition pos1 = kernel.storage.getPosition(idDeal1);
		Storage.TPosition pos2 = kernel.storage.getPosition(idDeal2);
		Storage.TCurrency cur = kernel.storage.getCurrency(idCurrency);

		String deal1Rate = Common.toString(pos1.openRate, cur.decDigCount);
		String deal2Rate = Common.toString(pos2.openRate, cur.decDigCount);
		// Unlock is offered only while the symbol is trading; otherwise the button shows the
		// out-of-trade label.
		if (Common.isTradeStarted(cur.tradeState))
			btnUnlock.setEnabled(true);
		else
		{
			btnUnlock.setEnabled(false);
			btnUnlock.setText(R.string.IDS_OUT_OF_TRADE);
		}

		String message = kernel.loadString(R.string.IDS_UNLOCK_POSITION_QUESTION);
		message += "\n";

		String posDesc = kernel.loadString(R.string.IDS_POSITION_DESCRIPTION);

		// Each line formats deal id, symbol, vol1, vol2 and open rate, with the rate at the
		// symbol's decDigCount digits.
		message += String.format(Common.locale, kernel.loadString(R.string.IDS_POSITION_DESCRIPTION),
				Common.toString(idDeal1), cur.name, Common.toString(pos1.vol1), Common.toString(pos1.vol2), deal1Rate);
		message += "\n";
		message += String.format(Common.locale, kernel.loadString(R.string.IDS_POSITION_DESCRIPTION),
				Common.toString(idDeal2), cur.name, Common.toString(pos2.vol1), Common.toString(pos2.vol2), deal2Rate);

		stcDescription.setText(message);

		btnUnlock.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				unlockPosition();
			}
		});
	}

	void unlockPosition()
	{
		// Returns without feedback when kernel is not connected or the symbol is invalid.
		if (!kernel.isConnected())
			return;
		Storage.TCurrency cur = kernel.storage.getCurrency(idCurrency);
		if (!cur.valid())
			return;

		String posInfo = kernel.getUnlockPositionsDescription(idDeal1, idDeal2, cur.name);
		String mes = kernel.loadStringEx(R.string.IDS_UNLOCK_POSITIONS_REQUEST) + ' ' + posInfo;

		kernel.trace(mes);
		// The id is stored before block() so the eUnlockPositions answer is recognised.
		requestID = kernel.unlockPositions(cur.id, idDeal1, idDeal2, posInfo);
		block();
	}

	void setTitle(CharSequence title)
	{
		getDialog().setTitle(title);
	}

	void block()
	{
		// The dialog is not cancelable and Unlock stays disabled until an answer or a connection
		// event arrives.
		processing = true;
		setTitle(kernel.loadString(R.string.IDS_UNLOCK_POSITION_P));
		getDialog().setCancelable(false);
		btnUnlock.setEnabled(false);
	}

	void unblock()
	{
		processing = false;
		getDialog().setCancelable(true);
		// Unlock is re-enabled only if the symbol's trade state still shows trading.
		btnUnlock.setEnabled(Common.isTradeStarted(kernel.storage.getCurrency(idCurrency).tradeState));
		setTitle(kernel.loadString(R.string.IDS_UNLOCK_POSITION));
	}

	/**
	 * The dialog can be closed, but Unlock stays disabled until eAuthorized calls unblock.
	 */
	void blockOnDisconnect()
	{
		processing = false;
		getDialog().setCancelable(true);
		btnUnlock.setEnabled(false);
		setTitle(kernel.loadString(R.string.IDS_UNLOCK_POSITION));
	}

	@Override
	public void cancel()
	{
		dismiss();
	}

	public void initKeyboard()
	{
	}

	@Override
	public void onConfigurationChanged()
	{
		initKeyboard();
	}

	@Override
	public boolean isMineRequest(int req)
	{
		return requestID == req;
	}

	@Override
	public boolean onReceiveData(final Common.ClOperType code, final int param, final int dataCount,
								 final long id, final long status, final String str1,
								 final String str2, final String str3, final String str4)
	{
		switch (code)
		{
		case eAuthorized:
			unblock();
			break;
		case eDisconnected:
			blockOnDisconnect();
			break;
		case eQuoteSubscribe:
			// After a reconnect the trade state arrives with this symbol's subscription answer.
			if (dataCount == idCurrency && id == 0 && !processing)
				unblock();
			break;
		case eTotalDisconnected:
			dismiss();
			break;
		case eUnlockPositions:
			// A nonzero id means failure, and a non-empty str2 is appended as the reason. On
			// success str2 goes to showDealSuccess after the dialog is dismissed.
			if (id != 0)
			{
				String mes = kernel.loadString(R.string.IDS_UNLOCK_POSITIONS_ERROR);
				if (str2.length() > 0)
					mes += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + str2;
				kernel.showError(mes);
				unblock();
			}
			else
			{
				dismiss();
				if (kernel.show_deal_res)
					kernel.showDealSuccess(str2);
			}
			break;
		default:
			return false;
		}
		return true;
	}

}
