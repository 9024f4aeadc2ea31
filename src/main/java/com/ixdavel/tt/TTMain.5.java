package com.ixdavel.tt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.AccountPropertyDlg;
import com.ixdavel.tt.ui.ChangePasswordDlg;
import com.ixdavel.tt.ui.ChartColorSchemeDlg;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.CurrenciesBrowserDlg;
import com.ixdavel.tt.ui.CurrenciesInUsedDlg;
import com.ixdavel.tt.ui.IconContextMenu;
import com.ixdavel.tt.ui.LoginsDlg;
import com.ixdavel.tt.ui.MarginView;
import com.ixdavel.tt.ui.NetworkDlg;
import com.ixdavel.tt.ui.OperResultDlg;
import com.ixdavel.tt.ui.OrdHistView;
import com.ixdavel.tt.ui.OrdersView;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.SettingsMiscDlg;
import com.ixdavel.tt.ui.SettingsTradeDlg;
import com.ixdavel.tt.ui.SumPosView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main activity. It holds the eight page views, the Connection and the Storage, and routes
 * settings-menu, context-menu and dialog commands to them.
 */
public class TTMain extends AppCompatActivity
{
	public QuotesView quotesView = null;
	public ChartView chartView = null;
	public SumPosView sumposView = null;
	public PositionsView positionsView = null;
	public OrdersView ordersView = null;
	public MarginView marginView = null;
	public AccHistView acchistView = null;
	public OrdHistView ordhistView = null;
	
	/**
	 * Both are built at field initialization, before onCreate runs, with this activity as their
	 * owner.
	 */
	public Connection connection = new Connection(this);
	public Storage storage = new Storage(this);
	
	/**
	 * -1 until a page is selected. The switches below treat 0, 2, 3, 4, 7 and 8 as the quotes,
	 * summary-positions, positions, orders, account-history and order-history pages. Other values
	 * make page-dependent commands do nothing.
	 */
	public int view_page = -1;

	public TVersion appVersion = new TVersion(1, 15, 4, 3);

	public boolean login_changed = false;
	public int chart_currency;
	public boolean themeIsLight;

	/**
	 * English resources are used only for right-to-left locales, and only on API 17 and later.
	 * Otherwise the localized resources are returned.
	 */
	private Resources getEnglishResources() {
		if (!isRTL())
			return getResources();
		if (Build.VERSION.SDK_INT >= 17)
			return WrapNew.getEnglishResources(this);
		return getResources();
	}
	
	public TVersion getAppVersion()
	{
		return appVersion;
	}
	
	public int getLanguageID()
	{
		return languageID;
	}
	
	int languageID;
	public String ibCodeReal;
	public String ibCodeDemo;
	
	public String getRealIBCode()
	{
		return ibCodeReal;
	}
	
	public String getDemoIBCode()
	{
		return ibCodeDemo;
	}
	
	public int getNextOperId()
	{
		// Does not advance lastOperId, so repeated calls return the same id until the connection
		// updates it.
		return connection.lastOperId + 1;
	}

	public boolean isConnected()
	{
		return connection.isConnected;
	}

	public boolean isReal()
	{
		return connection.isReal;
	}

	public int getReconnectTime()
	{
		return connection.reconnect;
	}

	public Connection.ConnLogin getCurrentLogin()
	{
		return connection.getCurrentLogin();
	}

	public String getSafeLoginName()
	{
		return connection.getSafeLoginName();
	}

	public boolean isLoginChanged()
	{
		return login_changed;
	}

	public String loadString(int res_id)
	{
		return getResources().getString(res_id);
	}

	public String loadStringEn(int res_id)
	{
		return getEnglishResources().getString(res_id);
	}

	/**
	 * Under a right-to-left locale the English text is returned in place of the localized one.
	 */
	public String loadStringEx(int res_id)
	{
		if (isRTL())
			return loadStringEn(res_id);
		return loadString(res_id);
	}
	
	public String getIndicatorName(int indicator_id)
	{
		// Maps a numeric indicator id to its display name. 0 is the main chart, and unknown ids
		// give an empty string.
		switch (indicator_id)
		{
			case 1:			return loadString(R.string.IDS_INDICATORS_MA);
			case 11:		return loadString(R.string.IDS_INDICATORS_ICHIMOKU);
			case 15:		return loadString(R.string.IDS_INDICATORS_ALLIGATOR);
			case 16:		return loadString(R.string.IDS_INDICATORS_GATOR);
			case 2:			return loadString(R.string.IDS_INDICATORS_MACD);
			case 22:		return loadString(R.string.IDS_INDICATORS_OSMA);
			case 5:			return loadString(R.string.IDS_INDICATORS_MOMENTUM);
			case 7:			return loadString(R.string.IDS_INDICATORS_RSI);
			case 27:		return loadString(R.string.IDS_INDICATORS_VOLUMES);
			case 17:		return loadString(R.string.IDS_INDICATORS_BW_MFI);
			case 24:		return loadString(R.string.IDS_INDICATORS_MFI);
			case 23:		return loadString(R.string.IDS_INDICATORS_ACCUMULATION);
			case 26:		return loadString(R.string.IDS_INDICATORS_OBV);
			case 3:			return loadString(R.string.IDS_INDICATORS_BOLLINGER);
			case 4:			return loadString(R.string.IDS_INDICATORS_ENVELOPE);
			case 14:		return loadString(R.string.IDS_INDICATORS_FRACTALS);
			case 18:		return loadString(R.string.IDS_INDICATORS_ATR);
			case 25:		return loadString(R.string.IDS_INDICATORS_FRC);
			case 9:			return loadString(R.string.IDS_INDICATORS_PARABOLIC);
			case 13:		return loadString(R.string.IDS_INDICATORS_ACCELERATOR);
			case 12:		return loadString(R.string.IDS_INDICATORS_AWESOME);
			case 21:		return loadString(R.string.IDS_INDICATORS_PERCENT_RANGE);
			case 8:			return loadString(R.string.IDS_INDICATORS_STOCHASTIC);
			case 6:			return loadString(R.string.IDS_INDICATORS_CCI);
			case 19:		return loadString(R.string.IDS_INDICATORS_DEM);
			case 20:		return loadString(R.string.IDS_INDICATORS_RVI);
			case 10:		return loadString(R.string.IDS_INDICATORS_ADX);
			case 0:			return loadString(R.string.IDS_INDICATORS_MAIN);
			default:	return "";
		}
	}

	IconContextMenu settingsMenu;
	AlertDialog alertDialog;

	public void prepareSettingsMenu(Dialog id)
	{
		// Items are rebuilt on every preparation so their enabled states stay current. Without the
		// reset they would pile up.
		settingsMenu.resetItems();

		final int TRADE_SETTINGS		= 34;
		final int MISC_SETTINGS			= 35;

		Resources res = getResources();
		// The last argument is !isConnected(), so these items follow the connection state at the
		// moment the menu is built. The click handler checks isConnected() again because the state
		// can change before a click.
		settingsMenu.addItem(res, loadString(R.string.IDS_USED_CURRENCIES), R.drawable.icon_98_m, 18, !isConnected());
		settingsMenu.addItem(res, loadString(R.string.IDS_CURRENCY_BROWSER), R.drawable.icon_302_m, 19, !isConnected());
		// An empty item with icon -1 and id 0. No case in the click handler matches id 0.
		settingsMenu.addItem(res, "", -1, 0, true);
		settingsMenu.addItem(res, loadString(R.string.IDS_CHANGE_PASSWORD), R.drawable.icon_17_m, 16, !isConnected());
		settingsMenu.addItem(res, loadString(R.string.IDS_CHANGE_PHONE_PASSWORD), R.drawable.icon_18_m, 17, !isConnected());
		settingsMenu.addItem(res, "", -1, 0, true);
		settingsMenu.addItem(res, loadString(R.string.IDS_TRADE_SETTINGS), R.drawable.icon_303_m, TRADE_SETTINGS, !isConnected());
		settingsMenu.addItem(res, loadString(R.string.IDS_MISC_SETTINGS), R.drawable.icon_304_m, MISC_SETTINGS, !isConnected());
		settingsMenu.addItem(res, "", -1, 0, true);
		settingsMenu.addItem(res, loadString(R.string.IDS_APP_THEME), R.drawable.icon_332_m, 55);
		settingsMenu.addItem(res, loadString(R.string.IDS_CHART_COLOR_SCHEME), R.drawable.icon_327_m, 48);
		settingsMenu.addItem(res, loadString(R.string.IDS_LOGINS), R.drawable.icon_96_m, 20);
		settingsMenu.addItem(res, loadString(R.string.IDS_NETWORK), R.drawable.icon_305_m, 21);

		settingsMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
		{
			// Must overwrite onClick function of IconContextMenuOnClickListener
			public void onClick(int menuId)
			{
				switch (menuId)
				{
					case TRADE_SETTINGS: {
						if (isConnected())
							new SettingsTradeDlg().show(getSupportFragmentManager(), "SettingsTradeDlg");
						break;
					}
					case MISC_SETTINGS: {
						if (isConnected())
							new SettingsMiscDlg().show(getSupportFragmentManager(), "SettingsMiscDlg");
						break;
					}
					case 16:
						if (isConnected()) {
							ChangePasswordDlg dlg = new ChangePasswordDlg();
							Bundle args = new Bundle();
							args.putBoolean("isPhone", false);
							dlg.setArguments(args);
							dlg.show(getSupportFragmentManager(), "ChangePasswordDlg");
						}
						break;
					case 17:
						if (isConnected()) {
							ChangePasswordDlg dlg = new ChangePasswordDlg();
							Bundle args = new Bundle();
							args.putBoolean("isPhone", true);
							dlg.setArguments(args);
							dlg.show(getSupportFragmentManager(), "ChangePasswordDlg");
						}
						break;
					case 18:
						if (isConnected())
							new CurrenciesInUsedDlg().show(getSupportFragmentManager(), "CurrenciesInUsedDlg");
						break;
					case 19:
						if (isConnected())
							new CurrenciesBrowserDlg().show(getSupportFragmentManager(), "CurrenciesBrowserDlg");
						break;
					case 48:
						new ChartColorSchemeDlg().show(getSupportFragmentManager(), "ChartColorSchemeDlg");
						break;
					case 20:
						new LoginsDlg().show(getSupportFragmentManager(), "LoginsDlg");
						break;
					case 21:
						// Stops the address sort before the network dialog opens.
						connection.stopSortAddresses(true);
						new NetworkDlg().show(getSupportFragmentManager(), "NetworkDlg");
						break;
					case 55:
						ArrayList<ListItem> items = new ArrayList<>();
						final int ID_APP_THEME_LIGNT			= 1;
						final int ID_APP_THEME_DARK			= 0;
						items.add(new ListItem(loadString(R.string.IDS_APP_THEME_LIGNT), ID_APP_THEME_LIGNT));
						items.add(new ListItem(loadString(R.string.IDS_APP_THEME_DARK), ID_APP_THEME_DARK));
						int sel = 0;
						// Finds the index of the current theme. If nothing matches, the loop ends
						// at items.size(), and -1 then means no item is pre-checked.
						for (sel = 0; sel < items.size(); sel++)
							if ((items.get(sel).id == ID_APP_THEME_LIGNT) == themeIsLight)
								break;
						if (sel >= items.size())
							sel = -1;
						List<CharSequence> pairedDevicesNames = new ArrayList<>();

						for (int i=0; i < items.size(); i++)
							pairedDevicesNames.add(items.get(i).toString());

						CharSequence[] cs = pairedDevicesNames.toArray(new CharSequence[pairedDevicesNames.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(TTMain.this);
						builder.setTitle(loadString(R.string.IDS_APP_THEME));
						builder.setSingleChoiceItems(cs, sel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// which indexes items, so items and cs must stay in the same
								// order.
								boolean theme = items.get(which).id == ID_APP_THEME_LIGNT;
								// Choosing the current theme writes nothing and shows no prompt.
								if (theme == themeIsLight)
									return;
								// Only the stored preference changes here. The running activity
								// keeps its current theme.
								SharedPreferences sp = getSharedPreferences("COMMON", 0);
								if (sp != null) {
									SharedPreferences.Editor e = sp.edit();
									e.putBoolean("app_theme", theme);
									e.commit();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(TTMain.this);
								builder.setMessage(loadString(R.string.IDS_THEME_QUESTION))
										.setCancelable(false)
										.setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
						// Kept in a field so the theme chooser stays reachable after this handler
						// returns.
						alertDialog = builder.create();
						alertDialog.show();
						break;
				}
			}
		});

		// Binds the freshly built items and click handler to the dialog being prepared.
		settingsMenu.initDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	boolean contextMenuRaised;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View src, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only one context menu may be open at a time. The flag is set just before show and
		// cleared in onContextMenuClosed, which runs on item click and on dismiss.
		if (contextMenuRaised)
			return;

		IconContextMenu cm = new IconContextMenu(this, 0);
		cm.resetItems();

		// Every view field must be non-null here. Each view adds only the items that belong to
		// src.
		quotesView.onCreateContextMenu(cm, src);
		chartView.onCreateContextMenu(cm, src);
		sumposView.onCreateContextMenu(cm, src);
		positionsView.onCreateContextMenu(cm, src);
		ordersView.onCreateContextMenu(cm, src);
		marginView.onCreateContextMenu(cm, src);
		acchistView.onCreateContextMenu(cm, src);
		ordhistView.onCreateContextMenu(cm, src);

		// No view added an item for this source, so no dialog is shown and the flag stays clear.
		if (cm.isEmpty())
			return;

		Dialog dialog = cm.createMenu("");

		cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
			{
				public void onClick(int menuId)
				{
					onContextItemSelected(menuId);
					// закрываем объект контекстного меню
					onContextMenuClosed();
				}
			}
		);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					onContextMenuClosed();
				}
			}
		);

		contextMenuRaised = true;
		dialog.show();
	}

	public void onContextItemSelected(int menuId)
	{
		switch (menuId)
		{
			case 15:
				if (isConnected())
					new AccountPropertyDlg().show(getSupportFragmentManager(), "AccountPropertyDlg");
				break;

			case 18:
				new CurrenciesInUsedDlg().show(getSupportFragmentManager(), "CurrenciesInUsedDlg");
				break;

			case 19:
				new CurrenciesBrowserDlg().show(getSupportFragmentManager(), "CurrenciesBrowserDlg");
				break;

			case 23:
				makeDeal();
				break;

			case 24:
				setOrder();
				break;

			case 25:
				positionsView.closePosition();
				break;

			case 26:
				positionsView.unlockPosition();
				break;

			case 27:
				positionsView.positionOrders();
				break;
				
			case 28:
				ordersView.editOrder();
				break;
				
			case 29:
				ordersView.deleteOrder();
				break;

			case 30:
				switch (view_page)
				{
					case 7:	acchistView.onFilter();		break;
					case 8:	ordhistView.onFilter();		break;
				}
				break;
			
			case 33:
				switch (view_page)
				{
					case 7:	acchistView.stopLoading();	break;
					case 8:	ordhistView.stopLoading();	break;
				}
				break;

			case 37:
				setChart();
				break;
			
			case 38:
				switch (view_page)
				{
					case 0:	quotesView.showSortMenu();	break;
					case 2:	sumposView.showSortMenu();	break;
					case 3:	positionsView.showSortMenu();			break;
					case 4:	ordersView.showSortMenu();	break;
					case 7:	acchistView.showSortMenu();	break;
					case 8:	ordhistView.showSortMenu();	break;
				}
				break;

			case 39:
				if (view_page == 2)
					sumposView.switchOpenedOnly();
				break;

			case 40:
				switch (view_page)
				{
					case 7:	acchistView.onRefresh();	break;
					case 8:	ordhistView.onRefresh();	break;
				}
				break;

			case 42:
				editIndicators(true);
				break;

			case 43:
				makeDeal(quotesView.getCurrID());
				break;

			case 44:
				setOrder(quotesView.getCurrID());
				break;

			case 45:
				// The chart tab is selected first, then the instrument is set on it.
				setCurrentTab(1);
				setChart(quotesView.getCurrID());
				break;

			case 47:
				// -1 is used when the quotes view is missing. The deletion stops if Common.Is_NL
				// accepts curr or canCurrencyDelete refuses it.
				int curr = (quotesView != null) ? quotesView.getCurrID() : -1;
				
				if (Common.Is_NL(curr) || !canCurrencyDelete(curr))
					break;

				// the chart switches to another subscribed instrument before this one is removed
				if (curr == chart_currency)
					for (Storage.TCurrency cur : storage.currencies.values())
					{
						// If no other subscribed currency exists, the chart keeps the currency
						// being removed.
						if (cur.id == chart_currency || !cur.isSubscribed())
							continue;
						setChart(cur.id, false);
						break;
					}

				unsubscribeQuote(curr);
				break;

			case 48:
				new ChartColorSchemeDlg().show(getSupportFragmentManager(), "ChartColorSchemeDlg");
				break;
				
			case 49:
				switch (view_page)
				{
					case 0:	showInstrumentProperty(quotesView.getCurrID());		break;
					case 2:	showInstrumentProperty(sumposView.getCurrID());		break;
					case 3:	showInstrumentProperty(positionsView.getCurrID());		break;
					case 4:	showInstrumentProperty(ordersView.getCurrID());		break;
					case 7:	showInstrumentProperty(acchistView.getCurrID());	break;
					case 8:	showInstrumentProperty(ordhistView.getCurrID());	break;
				}
				break;

			case 50:
				showInstrumentProperty(quotesView.getCurrID());
				break;
				
			case 51:
				closeAllOrders();
				break;
			
			case 52:
				closeAllPositions(-1);
				break;
				
			case 53:
				switch (view_page)
				{
					case 2:	closeAllPositions(sumposView.getCurrID());	break;
					case 3:	closeAllPositions(positionsView.getCurrID());			break;
				}
				break;

			default:
				// Ids of 100 and above are chart commands. Unmatched ids below 100 do nothing.
				if (menuId >= 100)
					chartView.onCommand(menuId);
		}
	}

	public void onContextMenuClosed()
	{
		quotesView.cancelContextMenu();
		chartView.cancelContextMenu();
		sumposView.cancelContextMenu();
		positionsView.cancelContextMenu();
		ordersView.cancelContextMenu();
		marginView.cancelContextMenu();
		acchistView.cancelContextMenu();
		ordhistView.cancelContextMenu();
		contextMenuRaised = false;
	}

	OperResultDlg operSuccessDlg, operErrorDlg;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// These ids must match the ones in onPrepareDialog.
		final int SETTINGS_MENU_ID = 2;
		final int OPER_RESULT_SUCCESS	= 8;
		final int OPER_RESULT_ERROR		= 9;

		super.onCreateDialog(id);
		switch (id)
		{
			case SETTINGS_MENU_ID:
				// settingsMenu can still be null here. The NullPointerException is turned into
				// null, so no dialog is created.
				try {
					return settingsMenu.createMenu(loadString(R.string.IDS_SETTINGS));
				}
				catch (NullPointerException e)
				{
					return null;
				}
			// The same OperResultDlg instances are returned. onPrepareDialog re-initialises them
			// before every showing.
			case OPER_RESULT_SUCCESS:	return operSuccessDlg;
			case OPER_RESULT_ERROR:		return operErrorDlg;
		}

		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		final int SETTINGS_MENU_ID = 2;
		final int OPER_RESULT_SUCCESS	= 8;
		final int OPER_RESULT_ERROR		= 9;

		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case SETTINGS_MENU_ID:
				// Runs before each showing of the settings dialog, which is why the menu is
				// rebuilt here and not in onCreateDialog.
				prepareSettingsMenu(dialog);
				break;

			case OPER_RESULT_SUCCESS:
				((OperResultDlg)dialog).onInitDialog();
				break;
			case OPER_RESULT_ERROR:
				((OperResultDlg)dialog).onInitDialog();
				break;
		}
	}
	
	public int getRemainToReconnect()
	{
		long current_time = System.currentTimeMillis() / 1000;
		// lastConnect is in milliseconds and is cut to whole seconds before reconnect, in seconds,
		// is added. For example, lastConnect 1000500 ms, reconnect 30 and a current time of 1010 s
		// give 1000 + 30 - 1010 = 20. The result goes negative once the reconnect moment has
		// passed.
		return (int)(connection.lastConnect / 1000 + getReconnectTime() - current_time);
	}

	public void gobjectSelectChanged()
	{
		chartView.gobjectSelectChanged();
	}

	/**
	 * A display name paired with a numeric id. The theme chooser maps a selected row back to its
	 * choice by the id.
	 */
	public class ListItem implements Comparable<ListItem>
	{
		String name;
		int id;

		public ListItem(String name, int id)
		{
			this.name = name;
			this.id = id;
		}
		public String toString() { return name; }

		@Override
		public int compareTo (ListItem p) {
			// Case-insensitive ordering by name, using the default locale's upper-casing.
			return this.toString().toUpperCase(Locale.getDefault()).compareTo(p.toString().toUpperCase(Locale.getDefault()));
		}
	}
}
