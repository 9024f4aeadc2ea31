package com.ixdavel.tt;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.ActivationOrderDlg;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.CloseAllPositionsDlg;
import com.ixdavel.tt.ui.CustomerAgreementDlg;
import com.ixdavel.tt.ui.IndicatorsAddDlg;
import com.ixdavel.tt.ui.IndicatorsEditDlg;
import com.ixdavel.tt.ui.MakeDealDlg;
import com.ixdavel.tt.ui.NewDemoAccountDlg;
import com.ixdavel.tt.ui.NewWebAccountDlg;
import com.ixdavel.tt.ui.OcoOrderDlg;
import com.ixdavel.tt.ui.OrdHistView;
import com.ixdavel.tt.ui.OrdersView;
import com.ixdavel.tt.ui.PendingOrderDlg;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.SumPosView;
import java.util.Vector;

/**
 * Main activity. It owns the connection, the storage and the page views, and it opens the trading
 * and account dialogs. Every trading action first checks the connection and quote state, then
 * makes sure no custom dialog is already open.
 */
public class TTMain extends AppCompatActivity {
	AlertDialog alertDialog;

	public QuotesView quotesView = null;
	public ChartView chartView = null;
	public SumPosView sumposView = null;
	public PositionsView positionsView = null;
	public OrdersView ordersView = null;
	public AccHistView acchistView = null;
	public OrdHistView ordhistView = null;

	/**
	 * A non-empty list means a custom dialog is open. The trade, order and indicator actions then
	 * return without doing anything. Each check locks on this list.
	 */
	final Vector<IReceiverWnd> customDialogs=new Vector<IReceiverWnd>();
	public Connection connection = new Connection(this);
	public Storage storage = new Storage(this);

	/**
	 * Index of the page being shown. The currency switches map it this way: 0 quotes, 1 chart, 2
	 * summary, 3 positions, 4 orders, 7 account history, 8 order history. Any other value,
	 * including the initial -1, leaves the currency at -1.
	 */
	public int view_page = -1;
	boolean quotesSubscribed;

	public void createNewAccount(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] list = {loadString(R.string.IDS_NEW_ACCOUNT_DEMO),
				loadString(R.string.IDS_NEW_ACCOUNT_REAL),
				loadString(R.string.IDS_NEW_ACCOUNT_EXISTS)};

		builder.setTitle(loadString(R.string.IDS_NEW_ACCOUNT_QUESTION));
		builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Runs for every choice, including adding an existing login, before the dialog
				// closes.
				connection.stopSortAddresses(true);
				dialog.dismiss();
				switch (which) {
					case 0:
						// A non-empty link resource selects the web signup dialog. An empty one
						// falls back to the in-app dialog.
						if(getString(R.string.open_new_acc_demo_link).length()>0)
							new NewWebAccountDlg(TTMain.this, false).showDialog();
						else
							new NewDemoAccountDlg(TTMain.this).showDialog();
						break;
					case 1:
						if(getString(R.string.open_new_acc_real_link).length()>0)
							new NewWebAccountDlg(TTMain.this, true).showDialog();
						else
							new CustomerAgreementDlg(TTMain.this).showDialog();
						break;
					case 2:
						addExistentLogin(false);
						break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void makeDeal(){
		makeDeal(-1);
	}
	public void makeDeal(int id_currency){
		// Returns without any message when offline or not subscribed to quotes.
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		MakeDealDlg dlg = new MakeDealDlg(this);
		dlg.idCurrency = id_currency;
		// -1 means "take the instrument selected on the current page".
		if(id_currency==-1)
			switch (view_page) {
				case 0:	dlg.idCurrency = quotesView.getCurrID(); break;
				case 1:	dlg.idCurrency = chart_currency ; break;
				case 2:	dlg.idCurrency = sumposView.getCurrID(); break;
				case 3:	dlg.idCurrency = positionsView.getCurrID(); break;
				case 4:	dlg.idCurrency = ordersView.getCurrID(); break;
				case 7:	dlg.idCurrency = acchistView.getCurrID(); break;
				case 8:	dlg.idCurrency = ordhistView.getCurrID(); break;
			}

		dlg.showDialog();
	}

	public void setOrder(){
		setOrder(-1);
	}
	public void setOrder(int id_currency){
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		if(id_currency==-1)
			switch (view_page) {
				case 0:	id_currency = quotesView.getCurrID(); break;
				case 1:	id_currency = chart_currency ; break;
				case 2:	id_currency = sumposView.getCurrID(); break;
				case 3:	id_currency = positionsView.getCurrID(); break;
				case 4:	id_currency = ordersView.getCurrID(); break;
				case 7:	id_currency = acchistView.getCurrID(); break;
				case 8:	id_currency = ordhistView.getCurrID(); break;
			}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] list = {loadString(R.string.IDS_PENDING),
				loadString(R.string.IDS_OCO),
				loadString(R.string.IDS_ACTIVATION)};

		builder.setTitle(loadString(R.string.IDS_NEW_ORDER_QUESTION));
		// Needs a final copy because the listener captures it and id_currency may have been
		// reassigned above.
		final int id_curr = id_currency;
		builder.setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
					case 0:
						PendingOrderDlg dlg0 = new PendingOrderDlg(TTMain.this);
						dlg0.idCurrency = id_curr;
						dlg0.setOrder();
						break;
					case 1:
						OcoOrderDlg dlg1 = new OcoOrderDlg(TTMain.this);
						dlg1.idCurrency = id_curr;
						dlg1.setOrder();
						break;
					case 2:
						ActivationOrderDlg dlg2=new ActivationOrderDlg(TTMain.this);
						dlg2.idCurrency = id_curr;
						dlg2.setOrder();
						break;
				}
			}
		});
		// Only this dialog is kept in the alertDialog field.
		alertDialog = builder.create();
		alertDialog.show();
	}

	public void closeAllPositions(final int idCurrency){
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		// Checked before the open-dialog test, so the "nothing to close" message still appears
		// while another dialog is open.
		if(CloseAllPositionsDlg.isPositionListEmpty(this, idCurrency)){
			Common.MessageBox(this, loadString(R.string.IDS_CLOSE_ALLPOSITIONS_EMPTY));
			return;
		}

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// When Common.Is_NL returns false, the question names the instrument. Otherwise the
		// generic wording is used.
		if(!Common.Is_NL(idCurrency))
			builder.setMessage(String.format(loadString(R.string.IDS_CLOSE_ALLPOSITIONS_CUR_QUESTION), storage.getCurrencyName(idCurrency)));
		else
			builder.setMessage(loadString(R.string.IDS_CLOSE_ALLPOSITIONS_QUESTION));

		builder.setCancelable(true)
			.setPositiveButton(loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					CloseAllPositionsDlg dlg=new CloseAllPositionsDlg(TTMain.this);
					dlg.idCurrency = idCurrency;
					dlg.showDialog();
				}
			}).setNegativeButton(loadString(R.string.IDS_NO),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}

	public void closeAllOrders(){
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		if(CloseAllPositionsDlg.isOrderListEmpty(this)){
			Common.MessageBox(this, loadString(R.string.IDS_CLOSE_ALLORDERS_EMPTY));
			return;
		}

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(loadString(R.string.IDS_CLOSE_ALLORDERS_QUESTION));

		builder.setCancelable(true)
			.setPositiveButton(loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					CloseAllPositionsDlg dlg=new CloseAllPositionsDlg(TTMain.this);
					// The same dialog closes orders when this flag is cleared. idCurrency is left
					// unset.
					dlg.isClosingPositions = false;
					dlg.showDialog();
				}
			}).setNegativeButton(loadString(R.string.IDS_NO),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}

	public void showInstrumentProperty(final int idCurrency){
		if(Common.Is_NL(idCurrency)) return;

		requestInstrumentInfo(idCurrency);
	}

	public void editIndicators(Boolean add) {
		// Unlike the trade actions, this does not require anySubscribed().
		if(!isConnected()|| !quotesSubscribed) return;
		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		// checking for indicators
		boolean is_indicator_chosen = false;
		// A chart type other than 0 counts as an indicator. The break leaves only the inner loop,
		// but the flag stays set.
		if(add){
			for(int i=0; i<chartView.draw_frames.size(); ++i){
				DrawFrame df  = chartView.draw_frames.get(i);
				for(int j=0; j<df.chart_list.size(); ++j){
					if(df.chart_list.get(j).getChartType()!=0){
						is_indicator_chosen = true;
						break;
					}
				}
			}
		}

		// Adding with no indicator on any frame opens the add dialog. Every other case opens the
		// editor.
		if(!is_indicator_chosen && add)
		{
			final IndicatorsAddDlg dlg = new IndicatorsAddDlg(this);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Redraws the chart so that indicator changes show after the dialog closes.
					chartView.invalidate();
				}
			});

			dlg.showDialog();
		}
		else
		{
			final IndicatorsEditDlg dlg = new IndicatorsEditDlg(this);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					chartView.invalidate();
				}
			});

			dlg.showDialog();
		}
	}

	void messageBox(String st){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(st).setCancelable(true)
				.setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	/**
	 * Instrument used for page 1 (chart) when no currency is given.
	 */
	public int chart_currency;
}
