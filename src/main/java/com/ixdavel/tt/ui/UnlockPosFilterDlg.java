/*
 * Lets the user pick a symbol that has both buy and sell positions, then tick exactly two of its
 * positions on opposite sides to unlock. onCreateDialog reads the deal and currency arguments.
 * Each onStart runs initDialog, which registers the dialog with kernel, fills and sorts the symbol
 * spinner, picks a symbol, and fills the checkable position list through onSelchangeComboSymbol.
 * onResume replaces the OK handler so that checkInput can keep the dialog open. When checkInput
 * passes, result becomes 1 and idDeal1/idDeal2 hold the chosen deals. Dismissing calls
 * kernel.replaceWindow and then any listener set through setOnDismissListener.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;

public class UnlockPosFilterDlg extends DialogFragment implements IReceiverWnd
{
	protected TTMain kernel;
	DialogInterface.OnDismissListener onDismissListener = null;

	/**
	 * 0 after initDialog or Cancel, 1 only after onOK accepts the selection.
	 */
	int result;
	/**
	 * Filled by checkInput with the first and second checked deals, in list order.
	 */
	public long idDeal1, idDeal2;
	public int idCurrency;
	Storage.TCurrency currency;

	private Spinner cmbSymbol;
	private ListView listBox;

	private ArrayAdapter<ListItem> adpSymbol;
	private CheckListAdapter listAdapter;
	private EmpComparator cmpSymbol;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		kernel = (TTMain) getActivity();
		// A bundle argument overrides the field; when the key or the bundle is missing,
		// Common.Set_NL of the current field value is used.
		idDeal1 = getLong("deal1", Common.Set_NL(idDeal1));
		idDeal2 = getLong("deal2", Common.Set_NL(idDeal2));
		idCurrency = getInt("currency", Common.Set_NL(idCurrency));

		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The positive listener here is empty because onResume installs the real OK handler on the
		// button.
		builder.setView(inflater.inflate(R.layout.unlock_pos_filter_dlg, null))
				.setTitle(R.string.IDS_UNLOCK_POSITIONS_TITLE)
				.setPositiveButton(R.string.IDS_OK,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
							}
						})
				.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						result = 0;
					}
				});
		return builder.create();
	}


	/**
	 * Returns the default when there is no arguments bundle or the key is absent, so callers need
	 * not pass every argument.
	 */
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
	public void onResume()
	{
		super.onResume();
		final AlertDialog alertDialog = (AlertDialog) getDialog();
		if (alertDialog == null)
			return;

		// A View click listener set on the button replaces AlertDialog's own handler, which would
		// dismiss on any click. The dialog now closes only when onOK returns true.
		Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		if(positiveButton != null)
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(onOK())
						UnlockPosFilterDlg.this.dismiss();
				}
			});
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// kernel.replaceWindow runs before the external listener is told about the dismissal.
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
		// initDialog runs on every start, so adapters and selection are rebuilt and appendWindow
		// is called again each time.
		initDialog();
	}

	private boolean onOK()
	{
		if (!checkInput())
			return false;
		result = 1;
		return true;
	}

	void initDialog()
	{
		// Pairs with the replaceWindow call in onDismiss.
		kernel.appendWindow(this);
		result = 0;
		adpSymbol = new ArrayAdapter<>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpSymbol.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

		listAdapter = new CheckListAdapter(kernel);

		cmpSymbol = new EmpComparator();
		currency = kernel.storage.getCurrency(idCurrency);
		cmbSymbol = getDialog().findViewById(R.id.cmbSymbol);
		listBox = getDialog().findViewById(R.id.listView);

		cmbSymbol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				onSelchangeComboSymbol();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		listBox.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping anywhere on the row toggles its checkbox. The checkbox listener set in
				// getView also writes the state into the item.
				CheckBox chk = (CheckBox) view.findViewById(R.id.check);
				chk.setChecked(!chk.isChecked());
				ListItem item = listAdapter.getItem(position);
				item.setChecked(chk.isChecked());
			}
		});


		adpSymbol.clear();
		// only symbols that have both buy and sell positions can be unlocked
		for (Storage.TCurrency cur : kernel.storage.currencies.values())
		{
			if (!cur.isSubscribed() || cur.getPositionSize() == 0)
				continue;

			// Positions are iterated under the map's monitor, the same lock that
			// onSelchangeComboSymbol takes.
			synchronized (cur.positions)
			{
				// Bit 1 marks a buy (vol1 > 0) and bit 2 marks a sell. With positions of vol1 5
				// and -3, sum is 1|2 = 3, so the symbol is listed. Only buys give 1, so the symbol
				// is skipped.
				int sum = 0;
				for (Storage.TPosition pos : cur.positions.values())
				{
					sum |= pos.vol1 > 0 ? 1 : 2;
					if (sum == 3)
						break;
				}
				if (sum == 3)
					adpSymbol.add(new ListItem(cur.name, cur.id));
			}
		}
		adpSymbol.sort(cmpSymbol);
		cmbSymbol.setAdapter(adpSymbol);

		// With no currency given, the first sorted symbol is chosen. Otherwise the matching entry
		// is selected, and if none matches the adapter's default selection stays.
		if (Common.Is_NL(idCurrency) && adpSymbol.getCount() > 0)
		{
			idCurrency = (int) adpSymbol.getItem(0).toID();
			cmbSymbol.setSelection(0, true);
		}
		else
		{
			for (int i = 0; i < adpSymbol.getCount(); i++)
			{
				if (adpSymbol.getItem(i).toID() == idCurrency)
				{
					cmbSymbol.setSelection(i, true);
					break;
				}
			}
		}

		// Called directly as well as from the spinner listener. The clear() at the start of the
		// method keeps repeated calls from duplicating rows.
		onSelchangeComboSymbol();
	}

	private void onSelchangeComboSymbol()
	{
		listAdapter.clear();
		int i = cmbSymbol.getSelectedItemPosition();
		// With an empty spinner no position is selected, so the list stays empty.
		if (i < 0)
			return;
		idCurrency = (int) adpSymbol.getItem(i).toID();
		currency = kernel.storage.getCurrency(idCurrency);
		if (currency.valid())
		{
			synchronized (currency.positions)
			{
				for(Storage.TPosition pos: currency.positions.values())
				{
					String strDeal = Common.toString(pos.idDeal);
					// Side comes from the sign of vol1, and the volume is shown without its sign.
					String strSide = kernel.loadString(pos.vol1 > 0 ? R.string.IDS_BUY_ : R.string.IDS_SELL_) +
							": " + Common.toString(Math.abs(pos.vol1));
					String strOpenTime = Common.toString(pos.openTime, true, false);
					String strProfit;
					int color;
					// A positive profit gets an explicit "+" inside LEFT-TO-RIGHT EMBEDDING / POP
					// DIRECTIONAL FORMATTING marks, so the sign stays in front in right-to-left
					// layouts. Zero or negative profit uses toStringEx and the sell colour.
					if (pos.profitLoss2 > 0)
					{
						strProfit = "\u202A+" + Common.toString(pos.profitLoss2) + "\u202C";
						color = kernel.getResources().getColor(R.color.COLOR_BUY);
					}
					else
					{
						strProfit = Common.toStringEx(pos.profitLoss2);
						color = kernel.getResources().getColor(R.color.COLOR_SELL);
					}
					// The row's id is the deal id, which checkInput passes to storage.getPosition.
					listAdapter.add(new ListItem(strDeal, strSide, strOpenTime, strProfit, color, pos.idDeal));
				}
			}
		}
		listBox.setAdapter(listAdapter);
		listBox.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	private boolean checkInput()
	{
		if (!currency.valid())
			return false;

		// exactly two positions of opposite sides must be checked
		int n = 0;
		// side is reset by the first checked position: 1 if buy, else 0. The second adds bit value
		// 2 if it is a buy. Buy then sell gives 1, and sell then buy gives 2; both are accepted.
		// Two sells give 0 and two buys give 3; both are rejected.
		int side = 3;
		Storage.TPosition pos;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			ListItem itm = listAdapter.getItem(i);
			if (itm.isChecked())
			{
				n++;
				pos = kernel.storage.getPosition(itm.toID());
				if (n == 1)
				{
					idDeal1 = pos.idDeal;
					side = pos.vol1 > 0 ? 1 : 0;
				}
				else if (n == 2)
				{
					idDeal2 = pos.idDeal;
					side |= pos.vol1 > 0 ? 1 << 1: 0;
				}
				else
				{
					// A third checked row stops the scan; n = 3 then fails the count test below.
					break;
				}
			}
		}
		// Any count other than two shows a message and returns false, so the dialog stays open.
		if (n != 2)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
			builder.setMessage(kernel.loadString(R.string.IDS_NO_POSITION_FOR_UNLOCK))
					.setPositiveButton(kernel.loadString(R.string.IDS_OK),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							});
			builder.create().show();
			return false;
		}
		if (side == 0 || side == 3)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
			builder.setMessage(kernel.loadString(R.string.IDS_WRONG_POSITION_FOR_UNLOCK))
					.setPositiveButton(kernel.loadString(R.string.IDS_OK),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							});
			builder.create().show();
			return false;
		}
		return true;
	}

	@Override
	public void cancel()
	{
		dismiss();
	}

	@Override
	public boolean onReceiveData(final Common.ClOperType code, final int param, final int dataCount,
								 final long id, final long status, final String str1,
								 final String str2, final String str3, final String str4)
	{
		// Auth and disconnect events are consumed without action, a total disconnect closes the
		// dialog, and anything else returns false.
		switch (code)
		{
		case eAuthorized:
		case eDisconnected:
			break;
		case eTotalDisconnected:
			dismiss();
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean isMineRequest(int req)
	{
		// The dialog never sends requests, so no reply belongs to it.
		return false;
	}

	public void initKeyboard()
	{
	}

	@Override
	public void onConfigurationChanged()
	{
		initKeyboard();
	}


	/**
	 * Orders items by toString, which is value1_1, so symbols sort by name.
	 */
	public class EmpComparator implements Comparator<ListItem>
	{
		@Override
		public int compare(ListItem o1, ListItem o2)
		{
			return o1.toString().compareTo(o2.toString());
		}
	}


	/**
	 * One row type serves both adapters. Spinner rows carry a symbol name and currency id; list
	 * rows carry deal, side, open time, profit, profit colour and deal id. toString gives
	 * value1_1, which the spinner's ArrayAdapter displays.
	 */
	public class ListItem
	{
		String value1_1, value1_2, value2_1, value2_2;
		int color2_2;
		long id;
		boolean checked;

		/**
		 * color2_2 keeps its default of 0 in this form.
		 */
		public ListItem(String value1_1, long id)
		{
			this.value1_1 = value1_1;
			this.value1_2 = "";
			this.value2_1 = "";
			this.value2_2 = "";
			this.id = id;
			checked = false;
		}

		public ListItem(String value1_1, String value1_2, String value2_1, String value2_2, int color2_2, long id)
		{
			this.value1_1 = value1_1;
			this.value1_2 = value1_2;
			this.value2_1 = value2_1;
			this.value2_2 = value2_2;
			this.color2_2 = color2_2;
			this.id = id;
			checked = false;
		}

		@Override
		public String toString()
		{
			return value1_1;
		}

		public long toID()
		{
			return id;
		}

		public String toValue1_1()
		{
			return value1_1;
		}

		public String toValue1_2()
		{
			return value1_2;
		}

		public String toValue2_1()
		{
			return value2_1;
		}

		public String toValue2_2()
		{
			return value2_2;
		}

		public boolean isChecked()
		{
			return checked;
		}

		public void setChecked(boolean checked)
		{
			this.checked = checked;
		}
	}

	class CheckListAdapter extends ArrayAdapter<ListItem>
	{
		public CheckListAdapter(Context context)
		{
			super(context, R.layout.list_item_checked_4);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_item_checked_4, parent, false);

			CheckBox chk = convertView.findViewById(R.id.check);
			TextView text1_1 = convertView.findViewById(R.id.text1_1);
			TextView text1_2 = convertView.findViewById(R.id.text1_2);
			TextView text2_1 = convertView.findViewById(R.id.text2_1);
			TextView text2_2 = convertView.findViewById(R.id.text2_2);

			final ListItem item = getItem(position);
			// The old listener is removed first. Otherwise setChecked on a recycled view would
			// write this state into the item the view showed before.
			chk.setOnCheckedChangeListener(null);
			chk.setChecked(item.isChecked());
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					ListItem item = getItem(position);
					item.setChecked(isChecked);
				}
			});

			// The deal number is shown underlined with a "# " prefix.
			SpannableString spannableString = new SpannableString("# " + item.toValue1_1());
			spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
			text1_1.setText(spannableString);
			text1_2.setText(item.toValue1_2());
			text2_1.setText(item.toValue2_1());
			text2_2.setText(item.toValue2_2());
			text2_2.setTextColor(item.color2_2);

			return convertView;
		}
	}

}
